package JJpolt2.Advance;

import java.awt.event.MouseAdapter;

/**
 * The mouse handler of a JJplot2GUI, handed to the actions of its elements.
 */
public class JJMouseAdapter extends MouseAdapter {
}
