package sybeLia.GUItools;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

public class GUItools {

    /** The scale Java applies to the default screen (1.0 = no scaling). */
    public static double uiScale() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getDefaultTransform().getScaleX();
    }

    /** The scale worked out from the screen resolution, 96 dpi being 1.0. */
    public static double uiScaleDiyCalc() {
        return Toolkit.getDefaultToolkit().getScreenResolution() / 96.0;
    }
}
