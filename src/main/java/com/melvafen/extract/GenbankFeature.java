/*
 * Holds one GenBank feature: its type, the raw location text, a parsed LocationInfo and a map of
 * qualifiers. The constructor parses the location once into ordered LocationSegments, noting an
 * outer complement and a join, and LocationInfo sums their inclusive lengths. Qualifiers are added
 * one at a time, and a repeated key keeps only the last value. The gene, product and translation
 * accessors read fixed keys from that map, and isProteinCoding needs a CDS type plus a non-blank
 * translation.
 */
package com.melvafen.extract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenbankFeature {
    private String featureType;
    private String locationString;
    /**
     * Derived from locationString in the constructor; the class has no setter for either.
     */
    private LocationInfo location;
    private Map<String, String> qualifiers;
    
    public GenbankFeature(String featureType, String locationString) {
        this.featureType = featureType;
        this.locationString = locationString;
        this.location = parseLocation(locationString);
        this.qualifiers = new HashMap<>();
    }
    
    public void addQualifier(String key, String value) {
        qualifiers.put(key, value);
    }
    
    public String getQualifier(String key) {
        return qualifiers.get(key);
    }
    
    public String getGeneName() {
        return qualifiers.get("gene");
    }
    
    public String getProduct() {
        return qualifiers.get("product");
    }
    
    public String getTranslation() {
        return qualifiers.get("translation");
    }
    
    public boolean hasTranslation() {
        return qualifiers.containsKey("translation") && 
               qualifiers.get("translation") != null && 
               !qualifiers.get("translation").trim().isEmpty();
    }
    
    public String getFeatureType() {
        return featureType;
    }
    
    public String getLocationString() {
        return locationString;
    }
    
    public LocationInfo getLocation() {
        return location;
    }
    
    public boolean isProteinCoding() {
        return "CDS".equals(featureType) && hasTranslation();
    }
    
    public boolean isGene() {
        return "gene".equals(featureType);
    }
    
    private LocationInfo parseLocation(String locationStr) {
        LocationInfo info = new LocationInfo();
        info.originalLocation = locationStr;
        
        // Handle complement
        if (locationStr.contains("complement(")) {
            // Any complement( in the string sets this flag, but the anchored regex strips only a
            // complement(...) that wraps the whole location. join(complement(...),...) is left as
            // is for the join branch.
            info.isComplement = true;
            locationStr = locationStr.replaceAll("^\\s*complement\\((.*)\\)\\s*$", "$1");
        }
        
        // Handle join
        if (locationStr.contains("join(")) {
            info.isJoined = true;
            // The greedy (.*) runs to the last closing parenthesis, so nested complement(...)
            // parts stay inside content.
            String content = locationStr.replaceAll("join\\((.*)\\)", "$1");
            String[] parts = content.split(",");
            for (String part : parts) {
                // Each comma-separated part becomes one segment with its own complement(...)
                // wrapper removed; e.g. join(complement(4918..5163),complement(2691..4633)) ends
                // as 2691..4633 then 4918..5163.
                info.segments.add(parseSegment(part.trim().replaceAll("^complement\\((.*)\\)$", "$1")));
            }
            // join(complement(b),complement(a)) is complement(join(a,b)), so the segments go
            // back to forward order before the whole is reverse-complemented.
            if (content.contains("complement(")) {
                Collections.reverse(info.segments);
            }
        } else {
            info.segments.add(parseSegment(locationStr.trim()));
        }
        
        return info;
    }
    
    /**
     * A range a..b sets start and end; a single position sets both, e.g. "42" gives 42..42.
     */
    private LocationSegment parseSegment(String segment) {
        LocationSegment seg = new LocationSegment();
        if (segment.contains("..")) {
            String[] parts = segment.split("\\.\\.");
            try {
                seg.start = Integer.parseInt(parts[0].trim());
                seg.end = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                // Unparseable positions (e.g. "<1" or ">500") fall back to 1
                seg.start = 1;
                seg.end = 1;
            }
        } else {
            try {
                seg.start = seg.end = Integer.parseInt(segment.trim());
            } catch (NumberFormatException e) {
                // An unparseable single position gets the same 1..1 fallback as a range.
                seg.end = 1;
                seg.start = 1;
            }
        }
        return seg;
    }
    
    @Override
    public String toString() {
        return String.format("%s [%s] gene=%s product=%s hasTranslation=%s",
                             featureType, locationString, getGeneName(), 
                             getProduct(), hasTranslation());
    }
    
    public static class LocationInfo {
        public String originalLocation;
        public boolean isComplement = false;
        public boolean isJoined = false;
        public List<LocationSegment> segments = new ArrayList<>();
        
        public int getTotalLength() {
            // Segments count inclusively, e.g. 1..5 and 10..20 give 5 + 11 = 16.
            return segments.stream().mapToInt(s -> s.end - s.start + 1).sum();
        }
        
        @Override
        public String toString() {
            return originalLocation + " (complement=" + isComplement + ", joined=" + isJoined + ", segments=" + segments.size() + ")";
        }
    }
    
    public static class LocationSegment {
        public int start;
        public int end;
        
        @Override
        public String toString() {
            return start + ".." + end;
        }
    }
}
