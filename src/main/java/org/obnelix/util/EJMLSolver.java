package org.obnelix.util;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.dense.row.factory.LinearSolverFactory_DDRM;
import org.ejml.interfaces.linsol.LinearSolverDense;

/**
 * EJML-based linear system solver for ObneLix GLM operations
 *
 * This utility class provides QR decomposition-based solving, matrix inversion
 * and sandwich variance computation using the EJML library.
 */
public class EJMLSolver {

    /**
     * Solve linear system Ax = b using QR decomposition
     *
     * @param A Design matrix (n × p)
     * @param b Response vector (n × 1)
     * @return Solution vector x (p × 1)
     */
    public static RealVector solveQR(RealMatrix A, RealVector b) {
        // Convert to EJML format
        DMatrixRMaj A_ej = toEJML(A);
        DMatrixRMaj b_ej = toEJML(b);

        // Create QR solver
        LinearSolverDense<DMatrixRMaj> solver =
            LinearSolverFactory_DDRM.qr(A_ej.numRows, A_ej.numCols);

        // Set the matrix (performs QR decomposition)
        if (!solver.setA(A_ej)) {
            // setA returns false when the decomposition cannot be used, and this turns that into
            // an exception instead of a wrong solution.
            throw new RuntimeException("Matrix is singular or ill-conditioned");
        }

        // Solve
        DMatrixRMaj x_ej = new DMatrixRMaj(A_ej.numCols, 1);
        // x has one row per column of A, so p × 1.
        solver.solve(b_ej, x_ej);

        // Convert back to Apache Commons Math
        return toCommonsMath(x_ej);
    }

    /**
     * Convert Apache Commons Math RealMatrix to EJML format
     */
    private static DMatrixRMaj toEJML(RealMatrix matrix) {
        int rows = matrix.getRowDimension();
        int cols = matrix.getColumnDimension();
        DMatrixRMaj result = new DMatrixRMaj(rows, cols);

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                result.set(i, j, matrix.getEntry(i, j));
            }
        }

        return result;
    }

    /**
     * Convert Apache Commons Math RealVector to EJML format (column vector)
     */
    private static DMatrixRMaj toEJML(RealVector vector) {
        int dim = vector.getDimension();
        DMatrixRMaj result = new DMatrixRMaj(dim, 1);

        for (int i = 0; i < dim; i++) {
            result.set(i, 0, vector.getEntry(i));
        }

        return result;
    }

    /**
     * Convert EJML matrix to Apache Commons Math RealVector (assumes column vector)
     */
    private static RealVector toCommonsMath(DMatrixRMaj matrix) {
        // Only single-column results are accepted here; matrices go through toCommonsMathMatrix.
        if (matrix.numCols != 1) {
            throw new IllegalArgumentException("Expected column vector");
        }

        double[] data = new double[matrix.numRows];
        for (int i = 0; i < matrix.numRows; i++) {
            data[i] = matrix.get(i, 0);
        }

        return MatrixUtils.createRealVector(data);
    }

    /**
     * Convert EJML matrix to Apache Commons Math RealMatrix
     */
    private static RealMatrix toCommonsMathMatrix(DMatrixRMaj matrix) {
        int rows = matrix.numRows;
        int cols = matrix.numCols;
        double[][] data = new double[rows][cols];

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                data[i][j] = matrix.get(i, j);
            }
        }

        return MatrixUtils.createRealMatrix(data);
    }

    /**
     * Invert a matrix
     *
     * @param A Matrix to invert (n × n)
     * @return Inverted matrix A^-1 (n × n)
     * @throws RuntimeException if matrix is singular
     */
    public static RealMatrix invert(RealMatrix A) {
        DMatrixRMaj A_ej = toEJML(A);
        DMatrixRMaj inv_ej = new DMatrixRMaj(A_ej.numRows, A_ej.numCols);

        // invert reports a singular matrix by returning false rather than by throwing.
        if (!org.ejml.dense.row.CommonOps_DDRM.invert(A_ej, inv_ej)) {
            throw new RuntimeException("Matrix is singular or ill-conditioned");
        }

        return toCommonsMathMatrix(inv_ej);
    }

    /**
     * Compute sandwich variance: inv * A * inv, where inv = (A + ridge)^-1
     *
     * @param A Matrix A (n × n)
     * @param ridge Ridge penalty matrix (n × n), added element-wise to A
     * @return Sandwich variance inv * A * inv
     */
    public static RealMatrix computeSandwichVariance(RealMatrix A, RealMatrix ridge) {
        // Convert to EJML
        DMatrixRMaj A_ej = toEJML(A);
        DMatrixRMaj ridge_ej = toEJML(ridge);

        // H = A + ridge (element-wise addition)
        DMatrixRMaj A_plus_ridge = new DMatrixRMaj(A_ej.numRows, A_ej.numCols);
        // A and ridge must have the same dimensions for the element-wise add.
        org.ejml.dense.row.CommonOps_DDRM.add(A_ej, ridge_ej, A_plus_ridge);

        // Hinv = inv(H)
        DMatrixRMaj inv = new DMatrixRMaj(A_plus_ridge.numRows, A_plus_ridge.numCols);
        if (!org.ejml.dense.row.CommonOps_DDRM.invert(A_plus_ridge, inv)) {
            throw new RuntimeException("Matrix is singular or ill-conditioned");
        }

        // sigma = inv * A * inv
        DMatrixRMaj inv_A = new DMatrixRMaj(inv.numRows, A_ej.numCols);
        // Multiplies inv·A first, then the result by inv; both factors are n × n.
        org.ejml.dense.row.CommonOps_DDRM.mult(inv, A_ej, inv_A);

        DMatrixRMaj sigma = new DMatrixRMaj(inv_A.numRows, inv.numCols);
        org.ejml.dense.row.CommonOps_DDRM.mult(inv_A, inv, sigma);

        // With an all-zero ridge this reduces to A⁻¹·A·A⁻¹ = A⁻¹.
        return toCommonsMathMatrix(sigma);
    }
}
