/*
 * Prints which BLAS and LAPACK implementations were selected at runtime and checks one dot product
 * against a known value.
 */
package org.obnelix.test;

import dev.ludovic.netlib.blas.BLAS;
import dev.ludovic.netlib.lapack.LAPACK;

public class TestBLASVersion {
    public static void main(String[] args) {
        BLAS blas = BLAS.getInstance();
        LAPACK lapack = LAPACK.getInstance();

        System.out.println("BLAS implementation: " + blas.getClass().getName());
        System.out.println("LAPACK implementation: " + lapack.getClass().getName());

        // Test BLAS ddot function
        double[] x = {1.0, 2.0, 3.0};
        double[] y = {4.0, 5.0, 6.0};
        // Length 3 with stride 1 on both arrays gives 1·4 + 2·5 + 3·6 = 32.
        double result = blas.ddot(3, x, 1, y, 1);
        System.out.println("BLAS ddot test: " + result + " (expected: 32.0)");
    }
}
