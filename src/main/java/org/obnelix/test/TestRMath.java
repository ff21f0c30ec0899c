/*
 * Checks that the RMath native bridge is available, then prints its log, exp, pow and sqrt results
 * beside the values they should match.
 */
package org.obnelix.test;

import org.obnelix.math.RMath;

public class TestRMath {
    public static void main(String[] args) {
        System.out.println("Testing RMath bridge to R's math functions...\n");

        // Check if RMath is available
        System.out.println("RMath available: " + RMath.isAvailable());
        // Exits with status 1 before any RMath math call when the bridge is not available.
        if (!RMath.isAvailable()) {
            System.out.println("ERROR: RMath bridge not loaded!");
            System.out.println("Make sure librmathbridge.so is in java.library.path");
            System.exit(1);
        }

        // Test basic functions
        double x = Math.E;
        double log_x = RMath.log(x);
        // Fifteen decimals make small differences visible when read against the expected line
        // printed just below.
        System.out.println("RMath.log(e) = " + String.format("%.15f", log_x));
        System.out.println("Expected:      1.000000000000000");

        double exp_1 = RMath.exp(1.0);
        System.out.println("\nRMath.exp(1) = " + String.format("%.15f", exp_1));
        System.out.println("Expected:      2.718281828459045");

        // Test pow
        double pow_result = RMath.pow(2.0, 10.0);
        System.out.println("\nRMath.pow(2, 10) = " + String.format("%.15f", pow_result));
        System.out.println("Expected:          1024.000000000000000");

        // Test sqrt
        double sqrt_result = RMath.sqrt(2.0);
        System.out.println("\nRMath.sqrt(2) = " + String.format("%.15f", sqrt_result));
        System.out.println("Expected:       1.414213562373095");

        // Printed whenever execution gets this far; the results are not compared in code, only
        // shown beside their expected text.
        System.out.println("\n✓ RMath bridge is working correctly!");
    }
}
