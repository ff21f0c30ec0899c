package org.obnelix.util;

import dev.ludovic.netlib.blas.BLAS;
import dev.ludovic.netlib.lapack.LAPACK;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.netlib.util.intW;

/**
 * Linear system solver using Netlib BLAS/LAPACK for matrix operations.
 */
public class NetlibSolver {

    /**
     * Both instances are chosen once when the class loads and are shared by every call.
     */
    private static final BLAS blas = BLAS.getInstance();
    private static final LAPACK lapack = LAPACK.getInstance();

    /**
     * Compute sandwich variance: inv * A * inv, where inv = (A + ridge)^-1
     *
     * @param A Matrix A (n × n)
     * @param ridge Ridge penalty matrix (n × n)
     * @return Sandwich variance inv * A * inv (n × n)
     */
    public static RealMatrix computeSandwichVariance(RealMatrix A, RealMatrix ridge) {
        // n comes from the row count alone, so A and ridge are assumed to be square and of equal
        // size.
        int n = A.getRowDimension();

        // Convert to column-major arrays for LAPACK
        double[] A_data = toColumnMajor(A);
        double[] ridge_data = toColumnMajor(ridge);

        // H = A + ridge
        double[] A_plus_ridge = new double[n * n];
        for (int i = 0; i < n * n; i++) {
            // Element-wise addition works directly on the flat arrays because both use the same
            // layout.
            A_plus_ridge[i] = A_data[i] + ridge_data[i];
        }

        // Hinv = inv(H) using LU decomposition
        double[] inv = invertMatrix(A_plus_ridge, n);

        // sigma = inv * A * inv
        double[] inv_A = matrixMultiply(inv, A_data, n, n, n);
        double[] sigma = matrixMultiply(inv_A, inv, n, n, n);

        return fromColumnMajor(sigma, n, n);
    }

    /**
     * Invert a matrix using LU decomposition (DGETRF + DGETRI).
     *
     * @param A Matrix to invert (n × n)
     * @return Inverted matrix A^-1 (n × n)
     */
    public static RealMatrix invert(RealMatrix A) {
        int n = A.getRowDimension();
        double[] data = toColumnMajor(A);
        double[] inv = invertMatrix(data, n);
        return fromColumnMajor(inv, n, n);
    }

    private static double[] invertMatrix(double[] A, int n) {
        // dgetrf and dgetri overwrite their matrix in place; the copy leaves the caller's array
        // untouched.
        double[] a = A.clone();
        int[] ipiv = new int[n];
        org.netlib.util.intW info = new org.netlib.util.intW(0);

        // LU decomposition
        lapack.dgetrf(n, n, a, n, ipiv, info);
        if (info.val != 0) {
            // Under LAPACK's convention a positive info means an exactly zero pivot, so the matrix
            // is singular, and a negative info means a bad argument.
            throw new RuntimeException("LAPACK DGETRF failed with info = " + info.val);
        }

        // Matrix inversion
        int lwork = n * n;
        double[] work = new double[lwork];
        lapack.dgetri(n, a, n, ipiv, work, lwork, info);
        if (info.val != 0) {
            throw new RuntimeException("LAPACK DGETRI failed with info = " + info.val);
        }

        return a;
    }

    private static double[] matrixMultiply(double[] A, double[] B, int m, int k, int n) {
        double[] C = new double[m * n];
        // C = A * B
        blas.dgemm("N", "N", m, n, k, 1.0, A, m, B, k, 0.0, C, m);
        return C;
    }

    private static double[] toColumnMajor(RealMatrix matrix) {
        int rows = matrix.getRowDimension();
        int cols = matrix.getColumnDimension();
        double[] result = new double[rows * cols];
        int idx = 0;
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                result[idx++] = matrix.getEntry(i, j);
            }
        }
        return result;
    }

    private static RealMatrix fromColumnMajor(double[] data, int rows, int cols) {
        double[][] matrix = new double[rows][cols];
        int idx = 0;
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                matrix[i][j] = data[idx++];
            }
        }
        // With false, the array is used directly rather than copied.
        return new Array2DRowRealMatrix(matrix, false);
    }
}
