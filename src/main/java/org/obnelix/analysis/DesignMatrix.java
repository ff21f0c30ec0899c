package org.obnelix.analysis;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.data.DESeqDataSet;
import org.obnelix.math.MatrixUtils;

/**
 * Utility class for creating design matrices from experimental designs
 */
public class DesignMatrix {
    
    /**
     * Creates a simple design matrix from a condition factor.
     * For a design like ~ condition with two levels (untrt, trt),
     * creates a matrix with intercept and treatment effect.
     * 
     * Design matrix structure (for untrt=0, trt=1):
     * - Column 1: Intercept (all 1s)
     * - Column 2: Treatment effect (0 for control, 1 for treatment)
     * 
     * @param dds The DESeqDataSet containing the design information
     * @return The design matrix
     */
    public static RealMatrix createSimpleDesignMatrix(DESeqDataSet dds) {
        // The factor must be named exactly "condition". Without it the method throws instead of
        // building a matrix.
        List<String> conditions = dds.getColData().getFactor("condition");
        if (conditions == null) {
            throw new IllegalArgumentException("Design must include 'condition' factor");
        }
        
        // Get unique levels in order of first appearance
        List<String> levels = new ArrayList<>(new LinkedHashSet<>(conditions));
        if (levels.size() != 2) {
            throw new IllegalArgumentException(
                "Simple design matrix currently supports only two-level factors");
        }
        
        // Create design matrix
        int numSamples = conditions.size();
        double[][] design = new double[numSamples][2];
        
        // First level is reference (will have treatment effect = 0)
        String controlLevel = levels.get(0);
        
        for (int i = 0; i < numSamples; i++) {
            // Intercept column
            design[i][0] = 1;
            
            // Treatment effect column (0 for control, 1 for others)
            design[i][1] = conditions.get(i).equals(controlLevel) ? 0 : 1;
        }
        
        return MatrixUtils.createMatrix(design);
    }
    
    /**
     * Gets the column names for a simple design matrix
     * @param dds The DESeqDataSet containing the design information
     * @return Array of column names
     */
    public static String[] getDesignMatrixColumnNames(DESeqDataSet dds) {
        List<String> conditions = dds.getColData().getFactor("condition");
        List<String> levels = new ArrayList<>(new LinkedHashSet<>(conditions));
        
        String[] names = new String[2];
        names[0] = "Intercept";
        // The name relies on the same first-appearance order as createSimpleDesignMatrix, so it
        // labels column 2 of that matrix. With fewer than two levels, levels.get(1) throws
        // IndexOutOfBoundsException.
        names[1] = "condition_" + levels.get(1) + "_vs_" + levels.get(0);
        
        return names;
    }
    
    /**
     * Creates an intercept-only design matrix
     * 
     * @param numSamples Number of samples
     * @return Design matrix with just intercept column
     */
    public static RealMatrix createInterceptOnlyDesignMatrix(int numSamples) {
        double[][] design = new double[numSamples][1];
        for (int i = 0; i < numSamples; i++) {
            design[i][0] = 1.0;
        }
        return MatrixUtils.createMatrix(design);
    }
}
