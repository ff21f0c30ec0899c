/*
 * Immutable pairing of a genome region with its label string, as produced by the region parser and
 * written out per line.
 */
package brasalor.bioDoer.GenomeAnnotation;

public class RegionWithLabel {
    private final GenomeAnnotationRegion region;
    private final String label;

    public RegionWithLabel(GenomeAnnotationRegion region, String label) {
        this.region = region;
        this.label = label;
    }

    public GenomeAnnotationRegion getRegion() {
        return region;
    }

    public String getLabel() {
        return label;
    }
}
