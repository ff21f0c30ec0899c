/*
 * Opens one tool panel alone in its own frame, chosen by the single command-line argument. If the
 * argument is an existing folder, PluginUtils.readPluginDirJAR supplies the title and the panel.
 * Otherwise the argument is loaded as a class with a public no-argument constructor and cast to
 * JPanel. All building happens on the Swing event thread, and closing the frame or any failure
 * ends the process.
 */
package brasalor.GUIexcutors;

import Plugin.PluginUtils;

import java.awt.BorderLayout;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Target of the desktop shortcuts: opens one tool alone in its own window. The argument is either
 * the class name of a tool panel or the folder of an installed plugin.
 */
public class QuickStartTBtoolsFun {

    public static void main(String[] args) {
        // Without an argument nothing is built, and main returns after printing the usage line.
        if (args == null || args.length < 1) {
            System.err.println("Usage: QuickStartTBtoolsFun <panel class name | plugin folder>");
            return;
        }
        String classPath = args[0];
        SwingUtilities.invokeLater(() -> {
            try {
                String title;
                JPanel panel;
                File pluginDir = new File(classPath);
                if (pluginDir.isDirectory()) {
                    Object[] nameAndPanel = PluginUtils.readPluginDirJAR(pluginDir);
                    if (nameAndPanel == null) {
                        throw new IllegalArgumentException("No valid plugin in [" + classPath + "].");
                    }
                    title = (String) nameAndPanel[0];
                    panel = (JPanel) nameAndPanel[1];
                } else {
                    panel = (JPanel) Class.forName(classPath).getDeclaredConstructor().newInstance();
                    // The title is the simple class name, so brasalor.tools.Foo gives Foo; a name
                    // with no dot is kept whole because lastIndexOf gives -1 and the substring
                    // then starts at 0.
                    title = classPath.substring(classPath.lastIndexOf('.') + 1);
                }
                JFrame frame = new JFrame(title);
                URL logo = QuickStartTBtoolsFun.class.getResource("/Icons/TBtoolsLogo.png");
                if (logo != null) {
                    frame.setIconImage(new ImageIcon(logo).getImage());
                }
                // Closing this frame ends the whole JVM, since it is the only window the run
                // creates.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setLayout(new BorderLayout());
                frame.add(panel, BorderLayout.CENTER);
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure is shown in a dialog and then the process exits with status 1,
                // including a class that is not a JPanel (ClassCastException) or one without a
                // no-argument constructor.
                JOptionPane.showMessageDialog(null, "Cannot open [" + classPath + "]:\n" + ex);
                System.exit(1);
            }
        });
    }
}
