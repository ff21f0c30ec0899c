/*
 * Checks whether a required callback class can be loaded, printing a confirmation if so and
 * otherwise showing an error dialog and ending the process.
 */
package brasalor.GUIexcutors.misc;

import javax.swing.JOptionPane;

public class CheckJxBrowserCallback {
    public static void main(String[] args) {
        String callbackClassName = "com.teamdev.jxbrowser.callback.Callback";
        if (!isClassPresent(callbackClassName)) {
            showErrorAndExit("安装包不完整，请完全卸载后重装");
        } else {
            System.out.println("JxBrowser Callback 类检测通过");
        }
    }

    public static boolean isClassPresent(String className) {
        try {
            // Only ClassNotFoundException maps to false; a successful load also initializes the
            // class.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void showErrorAndExit(String message) {
        JOptionPane.showMessageDialog(null, message, "错误", JOptionPane.ERROR_MESSAGE);
        // Exit status 1 follows the modal dialog, which blocks until the user dismisses it.
        System.exit(1);
    }
}
