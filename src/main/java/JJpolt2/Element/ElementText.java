package JJpolt2.Element;

import java.awt.Color;
import java.text.DecimalFormat;

import JJpolt2.dataframe.OtherTools.Scalar;
import gartero.engine.JIGConstants.ElementType;

/**
 * A text whose baseline starts at a data point.
 */
public class ElementText extends GeomElement {

    private final String text;

    private ElementText(String text) {
        this.text = text;
    }

    public static ElementText getOneText(double x, double y, String text, Scalar[] scalar) {
        ElementText t = new ElementText(text);
        t.element.setElementType(ElementType.Text);
        t.element.setPoints(toPixels(new double[]{x, y}, scalar));
        t.element.setText(text);
        t.element.setDrawColor(Color.BLACK);
        return t;
    }

    /** Shows a numeric text in the DecimalFormat pattern; other text stays as it is. */
    public ElementText setValueFormat(String pattern) {
        try {
            element.setText(new DecimalFormat(pattern).format(Double.parseDouble(text)));
        } catch (NumberFormatException e) {
            element.setText(text);
        }
        return this;
    }
}
