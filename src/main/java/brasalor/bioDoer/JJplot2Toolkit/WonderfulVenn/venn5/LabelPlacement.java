/*
 * Immutable holder pairing a region mask with an anchor point (x, y) and a safety score; all four
 * values are set once in the constructor and only read back through getters.
 */
package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn5;

/**
 * Stored label anchor for a region, with its safety score.
 *
 */
public final class LabelPlacement
{

    private final int mask;
    private final double x;
    private final double y;
    /**
     * Stored exactly as given; nothing here checks or bounds the score.
     */
    private final double safety;

    public LabelPlacement(int mask, double x, double y, double safety)
    {
        this.mask = mask;
        this.x = x;
        this.y = y;
        this.safety = safety;
    }

    public int getMask()
    {
        return mask;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getSafety()
    {
        return safety;
    }

}
