// Stand-in for the paint context of the jSVGIcon library (not served by any registry).
package com.bw.jtools.shape;

import java.awt.Graphics2D;

/**
 * The graphics an AbstractShape paints on.
 */
public class Context {

    public final Graphics2D g2D;

    public Context(Graphics2D g2D) {
        this.g2D = g2D;
    }
}
