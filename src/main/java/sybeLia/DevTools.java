package sybeLia;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Developer logging. Everything goes to standard error, which the running-log dialog shows and
 * keeps in the log file.
 */
public class DevTools {

    public static void recordLog(String message) {
        System.err.println("[" + CurrTime.fetchPretty() + "] " + message);
    }

    public static void VarPrint(String name, String[] value) {
        recordLog(name + "=" + Arrays.toString(value));
    }

    /**
     * Prints the first ten lines of the file.
     */
    public static void FilePrint(File inFile) {
        FilePrint(inFile, 10);
    }

    public static void FilePrint(File inFile, int maxLines) {
        try {
            recordLog("Head of " + inFile.getAbsolutePath() + ":\n" + FileTools.head(inFile, maxLines));
        } catch (IOException ex) {
            recordLog("Cannot read " + inFile.getAbsolutePath() + ": " + ex.getMessage());
        }
    }
}
