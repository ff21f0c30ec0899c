/*
 * Returns one minus the mean of overlap/predictLen and overlap/refLen, so full agreement gives 0.
 */
package brasalor.bioDoer.GXFUtils.GSAssess.GSAlign;

public class AEDcalculate {
	
	public double calcAED(double predictLen, double refLen, double overlap) {
	    double sp = overlap / predictLen;
	    double sn = overlap / refLen;
	    double c = (sp + sn) / 2.0;
	    return 1.0 - c;
	}

}
