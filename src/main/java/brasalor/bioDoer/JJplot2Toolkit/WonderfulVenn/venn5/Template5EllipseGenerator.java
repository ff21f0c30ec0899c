package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn5;

/**
 * Produces five ellipses from TemplateConfig: for i in 0..4, theta_i = theta0 + 72*i (deg),
 * phi_i = theta_i + delta_i; center = (rho*R*cos(theta_i), rho*R*sin(theta_i)).
 *
 */
public final class Template5EllipseGenerator
{

    private static final double DEG2RAD = Math.PI / 180.0;
    private static final int[] BITS = { 1, 2, 4, 8, 16 };

    /**
     * Compute five ellipses from the given template config.
     */
    public static Ellipse2D[] generate(TemplateConfig config)
    {
        double R = config.getR();
        double rho = config.getRho();
        double a = config.getA();
        double b = config.getB();
        double theta0Rad = config.getTheta0Deg() * DEG2RAD;
        Ellipse2D[] out = new Ellipse2D[5];
        for (int i = 0; i < 5; i++) {
            // 72 degrees is 360/5, so centers sit on pentagon corners starting at theta0.
            double thetaRad = theta0Rad + i * 72.0 * DEG2RAD;
            double phiRad = thetaRad + config.getDeltaDeg(i) * DEG2RAD;
            // Centers lie on a circle of radius rho*R; defaults give 0.58 * 2.2 = 1.276.
            double cx = rho * R * Math.cos(thetaRad);
            double cy = rho * R * Math.sin(thetaRad);
            // BITS[i] is 1 << i, tying ellipse i to bit i of a region mask.
            out[i] = new Ellipse2D(cx, cy, a, b, phiRad, BITS[i]);
        }
        return out;
    }

    /**
     * Generate ellipses using default template config.
     */
    public static Ellipse2D[] generateDefault()
    {
        return generate(TemplateConfig.defaults());
    }

}
