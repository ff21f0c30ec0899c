/*
 * Base Swing panel tied to an animation controller: construction builds the UI, then shows the
 * controller's current shape.
 */
package com.bw.jtools.ui.editor;

import com.bw.jtools.shape.AbstractShape;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class AbstractAnimationOptionPanel<T extends AbstractAnimationController> extends JPanel {

	protected T ctrl_;

	protected AbstractAnimationOptionPanel(LayoutManager layout, T ctrl) {
		super(layout);
		ctrl_ = ctrl;
		// Runs inside this constructor, before any subclass field initializers execute.
		createUI();
		setShape(ctrl_.getShape());
	}

	protected abstract void createUI();

	public abstract void setShape(AbstractShape shape);
}
