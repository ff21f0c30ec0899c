/*
 * Builds the reveal command for the current platform and runs it, waiting until it finishes. On
 * Windows Explorer selects the file, on macOS open -R reveals it, and elsewhere xdg-open opens the
 * file's folder, or the folder itself when one is given.
 */
package sybeLia.GUItools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import sybeLia.CommandExecutor;
import sybeLia.SystemCommander;

/**
 * Shows a file in the system's file manager (its folder on Linux).
 */
public class BrowseFileLocation {

    public static void browse(File file) throws IOException, InterruptedException {
        String path = file.getAbsolutePath();
        SystemCommander.OsType os = SystemCommander.getOsType();
        ArrayList<String> cmd = new ArrayList<>(os == SystemCommander.OsType.Windows ? Arrays.asList("explorer", "/select," + path)
                : os == SystemCommander.OsType.Mac ? Arrays.asList("open", "-R", path)
                : Arrays.asList("xdg-open", file.isDirectory() ? path : file.getAbsoluteFile().getParent()));
        CommandExecutor.excuCommandWithPipe(cmd);
    }
}
