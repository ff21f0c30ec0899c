/*
 * Creates a desktop shortcut that starts a jar with a given java executable and arguments. process
 * checks its inputs and the Desktop folder, then picks the format from SystemCommander's OS type.
 * Windows gets a .lnk made by a PowerShell script, macOS gets an executable .command shell script,
 * and any other OS gets a .desktop entry. Each failure is mapped to a Result value, and nothing is
 * thrown to the caller.
 */
package brasalor.GUIexcutors.CommonTools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import sybeLia.SystemCommander;

/**
 * Puts a desktop shortcut that runs {@code <java> -jar <jar> <arguments>}: a .desktop file on
 * Linux, a .command script on macOS and a .lnk shell link on Windows (made by PowerShell).
 */
public class ShortcutCreator {

    /**
     * Each failure kind is a separate value: bad inputs, an unusable Desktop folder, or a failed
     * write or link.
     */
    public enum Result {
        SUCCESS, DESKTOP_PATH_ERROR, PATH_VALIDATION_ERROR, CREATION_ERROR
    }

    /**
     * Validation is done before the Desktop check, so bad arguments report PATH_VALIDATION_ERROR
     * even when no Desktop folder exists.
     */
    public Result process(String javaExe, String jarPath, String arguments, String shortcutName) {
        File jar = jarPath == null ? null : new File(jarPath);
        if (jar == null || !jar.isFile() || javaExe == null || javaExe.trim().isEmpty() || shortcutName == null
                || shortcutName.trim().isEmpty() || shortcutName.matches(".*[\\\\/:*?\"<>|].*")) {
            return Result.PATH_VALIDATION_ERROR;
        }
        // The Desktop folder is taken as user.home plus "Desktop"; if it is missing or not
        // writable, nothing is created.
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (!desktop.isDirectory() || !desktop.canWrite()) {
            return Result.DESKTOP_PATH_ERROR;
        }
        // The jar's own folder becomes the working directory on every OS, so the program starts
        // next to its jar.
        String dir = jar.getAbsoluteFile().getParent();
        try {
            switch (SystemCommander.getOsType()) {
                case Windows:
                    return windowsLink(new File(desktop, shortcutName + ".lnk"), javaExe, jar, dir, arguments);
                case Mac: {
                    File f = new File(desktop, shortcutName + ".command");
                    // The script cds into the jar's folder, then runs java; arguments is appended
                    // unquoted, so it is split by the shell.
                    Files.write(f.toPath(), ("#!/bin/sh\ncd \"" + dir + "\"\n\"" + javaExe + "\" -jar \"" + jar.getAbsolutePath()
                            + "\" " + arguments + "\n").getBytes(StandardCharsets.UTF_8));
                    // The file counts as created only if the execute bit could be set, since
                    // otherwise it cannot be launched by a double-click.
                    return f.setExecutable(true) ? Result.SUCCESS : Result.CREATION_ERROR;
                }
                default: {
                    File f = new File(desktop, shortcutName + ".desktop");
                    // The Path key sets the working directory to the jar's folder, matching the cd
                    // in the macOS script.
                    Files.write(f.toPath(), ("[Desktop Entry]\nType=Application\nName=" + shortcutName + "\nExec=\"" + javaExe
                            + "\" -jar \"" + jar.getAbsolutePath() + "\" " + arguments + "\nPath=" + dir
                            + "\nTerminal=false\n").getBytes(StandardCharsets.UTF_8));
                    return f.setExecutable(true) ? Result.SUCCESS : Result.CREATION_ERROR;
                }
            }
        } catch (IOException e) {
            return Result.CREATION_ERROR;
        }
    }

    /**
     * Builds one PowerShell command that uses the WScript.Shell COM object to create the shortcut,
     * set its target, arguments and working directory, and save it.
     */
    private static Result windowsLink(File lnk, String javaExe, File jar, String dir, String arguments) throws IOException {
        String script = "$s=(New-Object -ComObject WScript.Shell).CreateShortcut('" + q(lnk.getAbsolutePath()) + "');"
                + "$s.TargetPath='" + q(javaExe) + "';$s.Arguments='-jar \"" + q(jar.getAbsolutePath()) + "\" " + q(arguments)
                + "';$s.WorkingDirectory='" + q(dir) + "';$s.Save()";
        // Output is merged and discarded, so the child process never blocks on a full pipe that
        // nobody reads.
        Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // exitValue is only called after waitFor has returned true, so it is never called on a
            // process that is still running; success also requires that the .lnk now exists.
            boolean ok = p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0 && lnk.isFile();
            return ok ? Result.SUCCESS : Result.CREATION_ERROR;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see the interrupt.
            Thread.currentThread().interrupt();
            return Result.CREATION_ERROR;
        }
    }

    /** Doubles single quotes for a PowerShell single-quoted string. */
    private static String q(String s) {
        return s.replace("'", "''");
    }
}
