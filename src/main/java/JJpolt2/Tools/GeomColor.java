package JJpolt2.Tools;

import java.awt.Color;
import java.util.ArrayList;

import gartero.OtherTools.ColorMapperContinous;

/**
 * Colours numbers (given as text) on a low - mid - high gradient over the range of the values.
 */
public class GeomColor {

    private final ColorMapperContinous mapper = new ColorMapperContinous();

    public GeomColor(ArrayList<String> values, Color low, Color mid, Color high) {
        ArrayList<Double> numbers = new ArrayList<>();
        for (String v : values) {
            numbers.add(Double.parseDouble(v));
        }
        ArrayList<Color> anchors = new ArrayList<>();
        anchors.add(low);
        anchors.add(mid);
        anchors.add(high);
        mapper.setDefinedColorAnchor(anchors);
        mapper.setInArr(numbers);
        mapper.Init();
    }

    public Color getColorOf(String value) {
        return mapper.getColorOf(Double.parseDouble(value));
    }
}
