package brasalor.bioDoer.GarteRoToolkit.Dist;

/**
 * Distances and correlations between two value vectors of the same length.
 */
public class DistanceAdvanced {

    /** Pearson's r; NaN when either vector has no variance. */
    public static double getPearsonCorrelationCoefficient(double[] a, double[] b) {
        int n = Math.min(a.length, b.length);
        double meanA = 0, meanB = 0;
        for (int i = 0; i < n; i++) {
            meanA += a[i];
            meanB += b[i];
        }
        meanA /= n;
        meanB /= n;
        double cov = 0, varA = 0, varB = 0;
        for (int i = 0; i < n; i++) {
            double da = a[i] - meanA, db = b[i] - meanB;
            cov += da * db;
            varA += da * da;
            varB += db * db;
        }
        return cov / Math.sqrt(varA * varB);
    }

    /** Euclidean distance over the positions where both values are numbers. */
    static double getEuclideanDistance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            if (!Double.isNaN(a[i]) && !Double.isNaN(b[i])) {
                sum += (a[i] - b[i]) * (a[i] - b[i]);
            }
        }
        return Math.sqrt(sum);
    }
}
