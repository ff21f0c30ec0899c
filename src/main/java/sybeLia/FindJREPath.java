/*
 * Picks the path of a java executable by searching a directory chosen per operating system,
 * falling back to the bare command "java" when the directory or the file is not found.
 */
package sybeLia;

import java.io.File;
import java.util.ArrayList;

public class FindJREPath {

    public static String fetchJavaExe() {
        SystemCommander.OsType curOs = SystemCommander.getOsType();
        // user.dir is the working directory, so Windows looks in its jre subfolder and macOS in
        // Contents, or in the parent itself when that parent is named TBtools-II.
        String javaHome = System.getProperty("user.dir");
        if (curOs == SystemCommander.OsType.Windows) {
            javaHome = System.getProperty("user.dir") + File.separator + "jre";
        } else if (curOs == SystemCommander.OsType.Mac) {
            if (new File(javaHome).getParentFile().getName().equals("TBtools-II")) {
                DevTools.recordLog("Possible under MacOS14+");
                javaHome= new File(javaHome).getParentFile().getAbsolutePath();
            } else {
                javaHome = System.getProperty("user.dir") + File.separator + "Contents";
            }
        } else {
            System.err.println("In Linux: use java.home");
            javaHome = System.getProperty("java.home");
        }
        DevTools.recordLog("javaHome:" + javaHome);
        String curJava;
        // A null java.home or a missing directory both yield "java", leaving the lookup to the
        // PATH of whatever runs the command.
        if (javaHome == null || !(new File(javaHome).exists())) {
            curJava = "java";
        } else {
            ArrayList<File> javaFileArr = new ArrayList<>();
            String targetPattern = null;
            if (curOs == SystemCommander.OsType.Windows) {
                targetPattern = "java.exe";
            } else {
                targetPattern = "java";
            }
            FindFileUtil.findFiles(javaHome, targetPattern, javaFileArr);
            // Takes the first file findFiles returned; with none found, the bare name "java".
            curJava = javaFileArr.isEmpty() ? "java" : javaFileArr.get(0).getAbsolutePath();
        }
        return curJava;
    }

}
