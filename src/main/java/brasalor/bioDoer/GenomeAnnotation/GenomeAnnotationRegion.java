package brasalor.bioDoer.GenomeAnnotation;

import java.util.Comparator;
import java.util.Objects;

/**
 * A region on one sequence, 1-based and inclusive at both ends. Equal when chr, start and end are
 * equal, so it can key a map.
 */
public class GenomeAnnotationRegion {

    /** By chr, then start, then end. */
    public static final Comparator<GenomeAnnotationRegion> COMPARATOR = Comparator
            .comparing(GenomeAnnotationRegion::getChr)
            .thenComparingInt(GenomeAnnotationRegion::getStart)
            .thenComparingInt(GenomeAnnotationRegion::getEnd);

    private final String chr;
    private final int start;
    private final int end;

    public GenomeAnnotationRegion(String chr, int start, int end) {
        this.chr = chr;
        this.start = start;
        this.end = end;
    }

    public String getChr() {
        return chr;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int length() {
        return end - start + 1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GenomeAnnotationRegion)) {
            return false;
        }
        GenomeAnnotationRegion r = (GenomeAnnotationRegion) o;
        return start == r.start && end == r.end && chr.equals(r.chr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(chr, start, end);
    }

    @Override
    public String toString() {
        return chr + ":" + start + "-" + end;
    }
}
