package JJpolt2.dataframe.OtherTools;

/**
 * The linear map of the older plotting API; the same as gartero.OtherTools.Scalar.
 */
public class Scalar extends gartero.OtherTools.Scalar {

    public Scalar(double inMin, double inMax, double outMin, double outMax) {
        super(inMin, inMax, outMin, outMax);
    }
}
