/*
 * Builds a popup menu whose items call the text component's own clipboard and selection methods,
 * then attaches it as that component's popup menu.
 */
package sybeLia.GUItools;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Right-click menu with cut, copy, paste and select all for a text component.
 */
public class MyPopupMenu {

    public static void installToTextComponent(JTextComponent text) {
        JPopupMenu menu = new JPopupMenu();
        addItem(menu, "Cut", text::cut);
        addItem(menu, "Copy", text::copy);
        addItem(menu, "Paste", text::paste);
        addItem(menu, "Select All", text::selectAll);
        text.setComponentPopupMenu(menu);
    }

    /**
     * Any Runnable can back an item, including a method reference bound to one component; each
     * click runs it on the event thread.
     */
    private static void addItem(JPopupMenu menu, String label, Runnable action) {
        JMenuItem item = new JMenuItem(label);
        item.addActionListener(e -> action.run());
        menu.add(item);
    }
}
