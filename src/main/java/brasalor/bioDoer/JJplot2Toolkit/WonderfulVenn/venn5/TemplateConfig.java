package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn5;

/**
 * Single-interface public config for the 5-ellipse Venn template.
 * Parameters: center ring radius R, ring scale rho, common ellipse a/b (x,y radius),
 * inclination theta0 (deg), and five rotation offsets delta[0..4] (deg). Ellipse i has angle phi_i = theta_i + delta_i.
 *
 */
public final class TemplateConfig
{

    private final double R;
    private final double rho;
    private final double a;
    private final double b;
    private final double theta0Deg;
    /** Five rotation offsets (deg) for the five ellipses. */
    private final double[] deltaDeg;

    public TemplateConfig(double R, double rho, double a, double b, double theta0Deg, double[] deltaDeg)
    {
        this.R = R;
        this.rho = rho;
        this.a = a;
        this.b = b;
        this.theta0Deg = theta0Deg;
        // A null array or one shorter than five falls back to all-zero offsets; otherwise the
        // given array is stored as is, so later writes to it change this config.
        this.deltaDeg = (deltaDeg != null && deltaDeg.length >= 5) ? deltaDeg : new double[] { 0, 0, 0, 0, 0 };
    }

    /**
     * Default config: pentagon-like layout with overlap for common center.
     */
    public static TemplateConfig defaults()
    {
        double R = 2.2;
        double rho = 0.58;
        // a0 = 2 * 2.2 * 0.80 / 2 = 1.76, b0 = 0.88; after scale 2.5, a = 4.4 and b = 2.2.
        double a0 = 2.0 * R * 0.80 / 2.0;
        double b0 = a0*0.5 ;
        double scale = 2.5;
        double a = a0 * scale;
        double b = b0 * scale;
        double theta0Deg = 90.0;
        double[] deltaDeg = { 15.0, 15.0, 15.0, 15.0, 15.0 };
        return new TemplateConfig(R, rho, a, b, theta0Deg, deltaDeg);
    }

    public double getR()
    {
        return R;
    }

    public double getRho()
    {
        return rho;
    }

    public double getA()
    {
        return a;
    }

    public double getB()
    {
        return b;
    }

    public double getTheta0Deg()
    {
        return theta0Deg;
    }

    public double getDeltaDeg(int i)
    {
        // The generator reads only indices 0..4, which the constructor guarantees exist.
        return deltaDeg[i];
    }

}
