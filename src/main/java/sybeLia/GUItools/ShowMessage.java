package sybeLia.GUItools;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window showing a text that can be selected and copied.
 */
public class ShowMessage extends JFrame {

    public ShowMessage(String title, String text) {
        super(title);
        JTextArea textArea = new JTextArea(text);
        textArea.setEditable(false);
        add(new JScrollPane(textArea));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(420, 320);
        setLocationRelativeTo(null);
    }
}
