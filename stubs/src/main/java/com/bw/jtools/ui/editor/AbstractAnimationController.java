// Stand-in for the animation controller type of the jSVGIcon library (not served by any registry).
package com.bw.jtools.ui.editor;

import com.bw.jtools.shape.AbstractShape;

/**
 * Drives the animation of a shape.
 */
public abstract class AbstractAnimationController {

    public abstract AbstractShape getShape();
}
