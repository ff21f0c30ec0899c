/*
 * Checks an SVG file by reading it whole as text and running regex and substring tests over it,
 * without parsing the XML. validateSVGFile feeds the text through four checks in a fixed order:
 * coordinate transform, element bounds, structure and group labels. Each check records its
 * findings in one shared ValidationResult. Any error marks the result invalid, while warnings,
 * including the purely informational group-label count, never do. Width, height and coordinate
 * values come from the first or from every matching attribute anywhere in the text, whatever
 * element it belongs to, and printValidationResults writes the outcome to standard output.
 */
package velranex.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validator for SVG files to help debug layout issues.
 */
public class SVGValidator {
    
    /**
     * Accumulates findings. It starts valid with empty lists and becomes invalid on the first
     * addError, never returning to valid.
     */
    public static class ValidationResult {
        private boolean isValid;
        private List<String> errors;
        private List<String> warnings;
        
        public ValidationResult() {
            this.isValid = true;
            this.errors = new ArrayList<>();
            this.warnings = new ArrayList<>();
        }
        
        public void addError(String error) {
            this.errors.add(error);
            this.isValid = false;
        }
        
        public void addWarning(String warning) {
            this.warnings.add(warning);
        }
        
        public boolean isValid() { return isValid; }
        /**
         * Hands back the live lists, so callers that modify them change the result.
         */
        public List<String> getErrors() { return errors; }
        public List<String> getWarnings() { return warnings; }
    }
    
    /**
     * Validate an SVG file and return validation results.
     */
    public static ValidationResult validateSVGFile(File svgFile) throws IOException {
        ValidationResult result = new ValidationResult();
        
        // Read file content
        StringBuilder content = new StringBuilder();
        // Lines are rejoined with "\n", so the original line endings are not kept; a read failure
        // propagates as IOException before any check runs.
        try (BufferedReader reader = new BufferedReader(new FileReader(svgFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        }
        
        String svgContent = content.toString();
        
        // Validate coordinate system transformation
        validateCoordinateSystem(svgContent, result);
        
        // Validate element positioning
        validateElementBounds(svgContent, result);
        
        // Validate SVG structure
        validateSVGStructure(svgContent, result);
        
        // Validate group labels
        validateGroupLabels(svgContent, result);
        
        return result;
    }
    
    /**
     * Validate that the coordinate system transformation is correct.
     */
    private static void validateCoordinateSystem(String svgContent, ValidationResult result) {
        // Check for the critical transformation
        Pattern transformPattern = Pattern.compile("transform=\"translate\\(0,\\s*(\\d+)\\)\\s+scale\\(1,-1\\)\"");
        // Looks for translate(0,N) directly followed by scale(1,-1). Only the first match is used,
        // and N must be a plain run of digits.
        Matcher matcher = transformPattern.matcher(svgContent);
        
        // Without the transform this returns early, so the Y orientation and Y bounds checks are
        // skipped too.
        if (!matcher.find()) {
            result.addError("Missing or incorrect coordinate system transformation. Expected: transform=\"translate(0,height) scale(1,-1)\"");
            return;
        }
        
        // Get actual SVG height
        int svgHeight = extractSVGHeight(svgContent);
        
        // Extract height from the transformation
        int transformHeight = Integer.parseInt(matcher.group(1));
        
        // Compares N with the first height attribute in the text, or with 600 when none is found.
        if (svgHeight != transformHeight) {
            result.addError("Coordinate system transformation height (" + transformHeight + 
                          ") does not match SVG height (" + svgHeight + ")");
        }
        
        // Validate Y coordinate orientation
        validateYCoordinateOrientation(svgContent, result);
    }
    
    /**
     * Validate that Y coordinates are oriented correctly.
     */
    private static void validateYCoordinateOrientation(String svgContent, ValidationResult result) {
        // Find all Y coordinates in the SVG
        List<Double> yCoords = extractYCoordinates(svgContent);
        
        // Y values are the raw attribute values before the flip the transform applies; fewer than
        // two gives only a warning.
        if (yCoords.size() < 2) {
            result.addWarning("Not enough Y coordinates to validate orientation");
            return;
        }
        
        // Check if Y coordinates make sense (should be within reasonable bounds)
        double minY = yCoords.stream().min(Double::compare).orElse(0.0);
        double maxY = yCoords.stream().max(Double::compare).orElse(0.0);
        
        // A spread under 10 only warns, as with values from 295 to 300.
        if (Math.abs(maxY - minY) < 10) {
            result.addWarning("Y coordinates have very little variation (min: " + minY + ", max: " + maxY + ")");
        }
        
        // Check if Y coordinates are within SVG bounds
        int svgHeight = extractSVGHeight(svgContent);
        // Each out-of-range value adds its own error, so one misplaced element can produce
        // several.
        for (double y : yCoords) {
            if (y < 0 || y > svgHeight) {
                result.addError("Y coordinate " + y + " is outside SVG bounds (0-" + svgHeight + ")");
            }
        }
    }
    
    /**
     * Validate that elements are within the SVG bounds.
     */
    private static void validateElementBounds(String svgContent, ValidationResult result) {
        // Both dimensions fall back to 800 and 600 when no width or height attribute matches.
        int svgWidth = extractSVGWidth(svgContent);
        int svgHeight = extractSVGHeight(svgContent);
        
        // Extract all coordinates
        List<Double> xCoords = extractXCoordinates(svgContent);
        List<Double> yCoords = extractYCoordinates(svgContent);
        
        // Check X coordinates
        for (double x : xCoords) {
            // Only X gets bounds errors here; Y bounds are checked in the orientation pass.
            if (x < 0 || x > svgWidth) {
                result.addError("X coordinate " + x + " is outside SVG bounds (0-" + svgWidth + ")");
            }
        }
        
        // Check for elements that might be too close to the edge
        double edgeMargin = 50;
        // Counts X and Y values within 50 of an edge separately, so a single point can count
        // twice.
        long elementsNearEdge = xCoords.stream()
            .mapToLong(x -> (x < edgeMargin || x > svgWidth - edgeMargin) ? 1 : 0)
            .sum() +
            yCoords.stream()
            .mapToLong(y -> (y < edgeMargin || y > svgHeight - edgeMargin) ? 1 : 0)
            .sum();
            
        // The combined count is compared with half the number of Y values only: with 10 Y values,
        // 6 near-edge values trigger the warning.
        if (elementsNearEdge > yCoords.size() * 0.5) {
            result.addWarning("Many elements (" + elementsNearEdge + ") are near the SVG edges");
        }
    }
    
    /**
     * Validate basic SVG structure.
     */
    private static void validateSVGStructure(String svgContent, ValidationResult result) {
        // Check for required SVG elements
        if (!svgContent.contains("<svg")) {
            result.addError("Missing SVG root element");
        }
        
        // These are plain substring tests. The namespace must appear with double quotes exactly as
        // written, and "<svg" anywhere satisfies the root check.
        if (!svgContent.contains("xmlns=\"http://www.w3.org/2000/svg\"")) {
            result.addError("Missing SVG namespace declaration");
        }
        
        // Check for required drawing elements
        if (!svgContent.contains("<line") && !svgContent.contains("<path")) {
            // Missing drawing elements are only warnings, so a file with no lines, paths, circles
            // or text can still be valid.
            result.addWarning("No line or path elements found (tree branches missing?)");
        }
        
        if (!svgContent.contains("<circle")) {
            result.addWarning("No circle elements found (tree nodes missing?)");
        }
        
        if (!svgContent.contains("<text")) {
            result.addWarning("No text elements found (labels missing?)");
        }
    }
    
    /**
     * Validate group labels in the SVG.
     */
    private static void validateGroupLabels(String svgContent, ValidationResult result) {
        // Check for group label patterns
        Pattern groupPattern = Pattern.compile("G\\d+-\\d+");
        // Counts every occurrence of G, digits, hyphen, digits anywhere in the text, including
        // inside attributes or repeated text.
        Matcher matcher = groupPattern.matcher(svgContent);
        
        int groupLabelCount = 0;
        while (matcher.find()) {
            groupLabelCount++;
        }
        
        // Zero matches is an error that makes the whole file invalid; any count above zero is
        // reported as a warning.
        if (groupLabelCount == 0) {
            result.addError("No group labels found in SVG");
        } else {
            result.addWarning("Found " + groupLabelCount + " group labels in SVG");
        }
    }
    
    // Helper methods to extract dimensions and coordinates
    private static int extractSVGWidth(String svgContent) {
        // The first width="digits" in the text wins, and it may belong to any element, including a
        // stroke-width attribute; a value with decimals or units is not matched.
        Pattern pattern = Pattern.compile("width=\"(\\d+)\"");
        Matcher matcher = pattern.matcher(svgContent);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 800;
    }
    
    private static int extractSVGHeight(String svgContent) {
        Pattern pattern = Pattern.compile("height=\"(\\d+)\"");
        Matcher matcher = pattern.matcher(svgContent);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 600;
    }
    
    private static List<Double> extractXCoordinates(String svgContent) {
        List<Double> coords = new ArrayList<>();
        
        // Extract from cx attributes (circles)
        Pattern cxPattern = Pattern.compile("cx=\"(-?[\\d\\.]+)\"");
        // Values must be digits and dots with an optional leading minus. A value such as 1e5 is
        // skipped, while a malformed one like 1.2.3 matches and makes parseDouble throw
        // NumberFormatException.
        Matcher cxMatcher = cxPattern.matcher(svgContent);
        while (cxMatcher.find()) {
            coords.add(Double.parseDouble(cxMatcher.group(1)));
        }
        
        // Extract from x1, x2 attributes (lines)
        Pattern x12Pattern = Pattern.compile("x[12]=\"(-?[\\d\\.]+)\"");
        Matcher x12Matcher = x12Pattern.matcher(svgContent);
        while (x12Matcher.find()) {
            coords.add(Double.parseDouble(x12Matcher.group(1)));
        }
        
        // Extract from x attributes (text)
        Pattern xPattern = Pattern.compile("\\bx=\"(-?[\\d\\.]+)\"");
        // The word boundary keeps cx=, dx= and similar from matching here, and x1= fails because
        // the x must be followed directly by =, so the three patterns do not overlap.
        Matcher xMatcher = xPattern.matcher(svgContent);
        while (xMatcher.find()) {
            coords.add(Double.parseDouble(xMatcher.group(1)));
        }
        
        return coords;
    }
    
    private static List<Double> extractYCoordinates(String svgContent) {
        List<Double> coords = new ArrayList<>();
        
        // Extract from cy attributes (circles)
        Pattern cyPattern = Pattern.compile("cy=\"(-?[\\d\\.]+)\"");
        // Mirrors the X extraction with cy, y1/y2 and standalone y attributes, using the same
        // number rule.
        Matcher cyMatcher = cyPattern.matcher(svgContent);
        while (cyMatcher.find()) {
            coords.add(Double.parseDouble(cyMatcher.group(1)));
        }
        
        // Extract from y1, y2 attributes (lines)
        Pattern y12Pattern = Pattern.compile("y[12]=\"(-?[\\d\\.]+)\"");
        Matcher y12Matcher = y12Pattern.matcher(svgContent);
        while (y12Matcher.find()) {
            coords.add(Double.parseDouble(y12Matcher.group(1)));
        }
        
        // Extract from y attributes (text)
        Pattern yPattern = Pattern.compile("\\by=\"(-?[\\d\\.]+)\"");
        Matcher yMatcher = yPattern.matcher(svgContent);
        while (yMatcher.find()) {
            coords.add(Double.parseDouble(yMatcher.group(1)));
        }
        
        return coords;
    }
    
    /**
     * Print validation results to console.
     */
    public static void printValidationResults(ValidationResult result) {
        // The banner lines and validity flag always appear; the error and warning sections are
        // printed only when non-empty.
        System.out.println("=== SVG Validation Results ===");
        System.out.println("Valid: " + result.isValid());
        
        if (!result.getErrors().isEmpty()) {
            System.out.println("\nErrors:");
            for (String error : result.getErrors()) {
                System.out.println("  - " + error);
            }
        }
        
        if (!result.getWarnings().isEmpty()) {
            System.out.println("\nWarnings:");
            for (String warning : result.getWarnings()) {
                System.out.println("  - " + warning);
            }
        }
        
        System.out.println("==============================");
    }
}
