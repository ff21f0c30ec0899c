/*
 * A single picker window created on first use: getInstance builds it on the first call and returns
 * the same frame after that. display sets the chooser to a colour, centres the frame and brings it
 * forward. Every change in the chooser rewrites the read-only field with the colour's hex and RGB
 * values.
 */
package sybeLia.GUItools;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * The one colour picker window; it shows the chosen colour as hex and RGB text to copy.
 */
public class ColorSelector extends JFrame {

    private static ColorSelector instance;
    private final JColorChooser chooser = new JColorChooser();
    private final JTextField codeField = new JTextField();

    private ColorSelector() {
        super("Color Picker");
        codeField.setEditable(false);
        chooser.getSelectionModel().addChangeListener(e -> showCode(chooser.getColor()));
        add(chooser, BorderLayout.CENTER);
        add(codeField, BorderLayout.SOUTH);
        pack();
    }

    public static synchronized ColorSelector getInstance() {
        if (instance == null) {
            instance = new ColorSelector();
        }
        return instance;
    }

    public void display(Color color) {
        chooser.setColor(color);
        showCode(color);
        setLocationRelativeTo(null);
        setVisible(true);
        toFront();
    }

    private void showCode(Color c) {
        // For example, orange (255, 128, 0) shows "#FF8000    RGB(255, 128, 0)".
        codeField.setText(String.format("#%02X%02X%02X    RGB(%d, %d, %d)", c.getRed(), c.getGreen(), c.getBlue(),
                c.getRed(), c.getGreen(), c.getBlue()));
    }
}
