package org.obnelix.math;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Matrix helpers of the GLM and dispersion code, on commons-math3 types.
 */
public final class MatrixUtils {

    private MatrixUtils() {
    }

    /** A dense, writable copy of the data. */
    public static RealMatrix createMatrix(double[][] data) {
        return new Array2DRowRealMatrix(data);
    }

    public static RealMatrix createDiagonalMatrix(double[] diag) {
        return org.apache.commons.math3.linear.MatrixUtils.createRealDiagonalMatrix(diag);
    }

    public static RealVector createVector(double[] data) {
        return new ArrayRealVector(data);
    }

    public static double determinant(RealMatrix m) {
        return new LUDecomposition(m).getDeterminant();
    }

    /** Throws SingularMatrixException when m has no inverse. */
    public static RealMatrix inverse(RealMatrix m) {
        return new LUDecomposition(m).getSolver().getInverse();
    }
}
