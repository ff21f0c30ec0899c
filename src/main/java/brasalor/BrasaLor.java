/*
 * Starts the application in one of several modes, chosen from the command-line arguments and this
 * JVM's maximum heap. With no arguments, or with a first argument containing "QuickStart" followed
 * by a class path, it normally launches a second JVM, copies that child's stdout and stderr to the
 * console and to an appended StartUp.log, and exits. A heap of 989 MB or less gives a child with a
 * fixed 1G heap instead, and if that fails the application opens in this JVM. Other first
 * arguments select a debug start, version printing or a command-line tool lookup. Before
 * launching, a cached jar copy in the user home directory is compared by version with the running
 * jar to decide which jar the child runs.
 */
package brasalor;

import brasalor.GUIexcutors.TBtools;
import brasalor.commandLineExecutors.BrasaLorCommandLine;
import brasalor.commandLineExecutors.GetAvailableMain;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import sybeLia.CommandExecutor;
import sybeLia.CommandResult;
import sybeLia.CommandStream;
import sybeLia.CopyFileUtil;
import sybeLia.DevTools;
import sybeLia.SystemCommander;
import sybeLia.getProgramPath;

public class BrasaLor
{
    /**
     * Name of an image file looked up in the user home directory; when it exists, the
     * normal-memory start passes it to the child JVM as its -splash image.
     */
    public static String splashFileName = "TBtools.gif";

    public static boolean BrasaLorExit = false;

    /**
     * Find a usable log file path (platform log dir, or a folder in the temp dir).
     */
    public static Path getWritableLogFilePath(String filename) throws IOException {
        // Candidates are tried in order, so the tbtools_logs folder under java.io.tmpdir is used
        // only when the platform log directory fails.
        Path[] candidates = new Path[]{
                getPlatformLogDir(),
                Paths.get(System.getProperty("java.io.tmpdir"), "tbtools_logs")
        };
        // Keeps the latest failure so that, when both candidates fail, the thrown exception
        // carries the temp-directory error as its cause.
        IOException last = null;
        for (Path dir : candidates) {
            try {
                // Creates any missing parent folders; an existing directory is not an error.
                Files.createDirectories(dir);
                Path logFile = dir.resolve(filename);
                // The existence check stops createFile from failing on a log that is already
                // there; the APPEND open below never truncates it.
                if (!Files.exists(logFile)) {
                    Files.createFile(logFile);
                }
                try (OutputStream out = Files.newOutputStream(logFile, StandardOpenOption.APPEND, StandardOpenOption.WRITE)) {
                    // just check we can open for write
                }
                // A path is returned only after the test open succeeded, and that stream is
                // already closed, so callers open their own writer.
                return logFile;
            } catch (IOException e) {
                last = e;
                // A failing candidate is reported on stderr and the loop moves on instead of
                // aborting.
                System.err.printf("Cannot use log dir %s: %s%n", dir, e.getMessage());
            }
        }
        throw new IOException("Unable to locate a writable log file path", last);
    }

    /**
     * Return platform-specific log directory without creating it.
     */
    private static Path getPlatformLogDir() {
        // This is a substring test on the lower-cased os.name, so any name containing "win" takes
        // the Windows branch.
        String os = System.getProperty("os.name").toLowerCase();
        String userHome = System.getProperty("user.home");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            // An unset or empty APPDATA falls back to the Roaming folder under user.home, so both
            // Windows branches end in TBtools/logs.
            if (appData != null && !appData.isEmpty()) {
                return Paths.get(appData, "TBtools", "logs");
            } else {
                return Paths.get(userHome, "AppData", "Roaming", "TBtools", "logs");
            }
        } else {
            // Every other system gets a hidden .tbtools/logs folder in the home directory.
            return Paths.get(userHome, ".tbtools", "logs");
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
        // Failures while setting up the log, and write errors outside the inner try blocks, land
        // in the catch at the bottom, which only logs them.
        try
        {
            File mainHome = TBtools.USERHOME();
            if (!mainHome.exists())
            {
                // A failed mkdirs is only recorded, and startup continues.
                if (!mainHome.mkdirs())
                {
                    DevTools.recordLog("Fail to Create TBtools mainHome.");
                }
            }

            // The log location comes from getWritableLogFilePath, so it can lie outside mainHome,
            // for example in the temp directory.
            File totalLog = getWritableLogFilePath("StartUp.log").toFile();
            // Passing true as the second argument limits write permission to the owner.
            mainHome.setWritable(true, true);
            totalLog.setWritable(true, true);
            // The log is opened in append mode. Most writes below are followed by flush so the
            // file stays current, and the stream-reader threads share this same writer.
            BufferedWriter bw = new BufferedWriter(new FileWriter(totalLog, true));

            SystemCommander.getOsType();
            // Set only in QuickStart mode. It selects Java run mode and is passed to the child as
            // its argument.
            String quickStartClassPath = null;

            if (args.length > 0)
            {
                // The match ignores case, and find() matches "QuickStart" anywhere in
                // the first argument. The second argument is then taken as the class path.
                Pattern quickStart = Pattern.compile("QuickStart", Pattern.CASE_INSENSITIVE);
                // With a single argument, a QuickStart match is ignored: quickStartClassPath stays
                // null and control goes to argument mode.
                if (quickStart.matcher(args[0]).find() && args.length > 1)
                {
                    quickStartClassPath = args[1];
                }
            }


            // Java run mode covers both no arguments and QuickStart, and everything else goes to
            // argument mode.
            if (quickStartClassPath != null || args.length <= 0)
            {
                // Java RUN  mode
                String preLoadLibPath = System.getProperty("java.class.path");
                StringBuilder preLoadLibSb = new StringBuilder();
                // Windows entries are split and joined with ";", other systems with ":".
                if (SystemCommander.getOsType() == SystemCommander.OsType.Windows)
                {
                    for (String curLibPath : preLoadLibPath.split(";"))
                    {
                        if (new File(curLibPath).isDirectory())
                        {
                            preLoadLibSb.append(";").append(curLibPath).append(File.separator).append("*");
                        } else
                        {
                            preLoadLibSb.append(";").append(curLibPath);
                        }
                    }
                } else
                {
                    for (String curLibPath : preLoadLibPath.split(":"))
                    {
                        if (new File(curLibPath).isDirectory())
                        {
                            preLoadLibSb.append(":").append(curLibPath).append(File.separator).append("*");
                        } else
                        {
                            preLoadLibSb.append(":").append(curLibPath);
                        }
                    }
                }
                try
                {
                    // Every child JVM below is started with this executable. If locating it
                    // throws, the catch at the end of this block lists the command-line tools
                    // instead.
                    String curJava = sybeLia.FindJREPath.fetchJavaExe();
                    System.err.println("Use Java:" + curJava);
                    bw.write("Use Java:" + curJava);
                    bw.newLine();
                    bw.flush();

                    int MIN_HEAP = 989;
                    // maxMemory is divided as a long before the float conversion, so the value is
                    // whole megabytes. For example, a 4 GiB heap gives 4096, which is above 989
                    // and takes the normal mode.
                    float heapSizeMegs = Runtime.getRuntime().maxMemory() / 1024 / 1024;

                    if (heapSizeMegs > MIN_HEAP)
                    {
                        System.err.println("In Normal Memory mode....");
                        bw.write("In Normal Memory mode....");
                        bw.newLine();
                        bw.flush();

                        try
                        {

                            // A debug start opens the application in this same JVM, with no child
                            // process, no cached-jar check and no System.exit.
                            if (TBtools.debugMode)
                            {
                                System.err.println("[Debug] Start from DEBUG mode....");
                                bw.write("[Debug] Start from DEBUG mode....");
                                bw.newLine();
                                bw.flush();
                                TBtools.open();
                            } else
                            {

                                File splashFile = new File(TBtools.USERHOME(), BrasaLor.splashFileName);
                                String pathToJar = null;
                                // The cached jar copy in the user home directory; whichever of it
                                // and the running jar has the higher version becomes pathToJar.
                                File pathToJarFile = new File(TBtools.USERHOME(), "TBtools_JRE1.6.jar");

                                if (pathToJarFile.exists())
                                {
                                    try
                                    {
                                        ArrayList<String> curArr = new ArrayList<>();
                                        // Asks the cached jar for its version by running it with
                                        // the single argument "version"; its stdout is then parsed
                                        // as a double.
                                        curArr.addAll(Arrays.asList(new String[]{curJava, "-jar", pathToJarFile.getAbsolutePath(), "version"}));
                                        System.err.println("[From HomeDir TBtools_JRE1.6.jar] [BrasaLor-Starting]:" + curArr);
                                        bw.write("[From HomeDir TBtools_JRE1.6.jar]  [BrasaLor-Starting]:" + curArr);
                                        bw.newLine();
                                        bw.flush();
                                        // The parsed output is compared with curVersionNo. Cached
                                        // 1.5 against running 1.4 picks the cached jar. A cached
                                        // 1.3 is overwritten by the running jar, which is then
                                        // used. Equal versions leave pathToJar null, so the
                                        // running jar is chosen below.
                                        CommandResult cr = CommandExecutor.excuCommandWithPipe(curArr);
                                        DevTools.recordLog("cr.getStdout():" + cr.getStdout());
                                        // new ver Check and Select
                                        if (Double.parseDouble(cr.getStdout()) > Double.parseDouble(TBtools.curVersionNo))
                                        {
                                            System.err.println("Swicthing to a newer version.");
                                            pathToJar = pathToJarFile.toURI().getPath();
                                        } else if (Double.parseDouble(cr.getStdout()) < Double.parseDouble(TBtools.curVersionNo))
                                        {
                                            System.err.println("Overwrite .TBtools cache version.");
                                            CopyFileUtil.copyFile(TBtools.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(),
                                                    pathToJarFile.getAbsolutePath(), true);
                                            pathToJar = TBtools.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                                        }

                                    } catch (Exception e)
                                    {

                                        // Any failure here, including output that does not parse
                                        // as a number, deletes the cached jar and leaves pathToJar
                                        // null. This start then uses the running jar, and the next
                                        // start copies it to the cache again.
                                        e.printStackTrace();
                                        System.err.println("Fail to start a new version.");
                                        bw.write("Fail to start a new version.");
                                        bw.newLine();
                                        bw.flush();
                                        pathToJarFile.delete();
                                    }
                                } else
                                {
                                    // With no cached copy yet, the running jar is copied there,
                                    // but this start still runs from the running jar.
                                    System.err.println("Copy to .TBtools cache version.");
                                    CopyFileUtil.copyFile(TBtools.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(),
                                            pathToJarFile.getAbsolutePath(), true);
                                }

                                // Reached when no newer cached version was found or the version
                                // check failed.
                                if (pathToJar == null)
                                {
                                    pathToJar = TBtools.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                                }

                                ArrayList<String> commandArr = new ArrayList<>();
                                commandArr.add(curJava);

                                // Passing sun.java2d.d3d=false turns off the Direct3D rendering
                                // pipeline in the child whenever the J2D_D3D setting is false.
                                if (!TBtools.J2D_D3D())
                                {
                                    commandArr.add("-Dsun.java2d.d3d=false");
                                }
                                // NaN is treated as no scale. Any other value is passed on, so 1.5
                                // becomes -Dsun.java2d.uiScale=1.5.
                                if (!Float.isNaN(TBtools.UI_SCALE()) )
                                {
                                    commandArr.add( "-Dsun.java2d.uiScale="+Float.toString(TBtools.UI_SCALE()) );
                                }

                                OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                                // The child's -Xmx is the machine's total physical memory in
                                // megabytes; for example, 16 GiB gives -Xmx16384m.
                                long maxMemory = osBean.getTotalPhysicalMemorySize() / 1024 / 1024;

                                commandArr.add("-Xmx" + maxMemory + "m");

                                if (splashFile.exists())
                                {
                                    commandArr.add("-splash:" + splashFile.getAbsoluteFile().getAbsolutePath());
                                }
                                commandArr.add("-classpath");
                                // The chosen jar comes first, and the leading separator of the
                                // rebuilt class path joins it to the remaining entries.
                                commandArr.add(pathToJar + preLoadLibSb.toString());


                                // In QuickStart mode the child runs QuickStartTBtoolsFun with the
                                // class path from the second argument; otherwise it runs the
                                // TBtools class.
                                if (quickStartClassPath != null)
                                {
                                    // QuickStart Module
                                    commandArr.add("brasalor.GUIexcutors.QuickStartTBtoolsFun");
                                    commandArr.add(quickStartClassPath);
                                } else
                                {
                                    commandArr.add("brasalor.GUIexcutors.TBtools");
                                }

                                // The child JVM runs with the "bin" folder next to the jar as its
                                // working directory and first on its PATH.
                                String bin = getProgramPath.getJarRealPath(BrasaLor.class) + File.separator + "bin";
                                CommandStream cs = new CommandStream();
                                System.err.println("[Normal Start] [BrasaLor-Starting]:" + commandArr);
                                System.err.println("[Normal Start] [BrasaLor-Starting]:" + bin);
                                bw.write("[Normal Start]  [BrasaLor-Starting]:" + commandArr);
                                bw.write("[Normal Start]  [BrasaLor-Starting]:" + bin);
                                bw.newLine();
                                bw.flush();

                                // Starts the child with bin as its working directory and an
                                // environment map that sets PATH. The two threads below read the
                                // child's streams through cs.
                                CommandExecutor.excuCommandWithPipeWithDirectoyWithGetStreamSTDOUTandSTERR(commandArr,
                                    java.util.Map.of("PATH", bin + File.pathSeparator + System.getenv("PATH")), bin, cs);

                                // Copies each stderr line of the child to this console and to the
                                // log. The writer bw is shared with the stdout thread.
                                new Thread() {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            BufferedReader br = cs.getStdErrBr();
                                            String inLine;
                                            while ((inLine = br.readLine()) != null)
                                            {
                                                System.err.println("[Catched-STDERR-BrasaLor]:" + inLine);
                                                bw.write("[Catched-STDERR-BrasaLor]:" + inLine);
                                                bw.newLine();
                                                bw.flush();
                                            }
                                            br.close();
                                        } catch (IOException ex)
                                        {
                                            Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }
                                }.start();

                                // Does the same for the child's stdout, which is also printed to
                                // this process's stderr, under its own prefix.
                                new Thread() {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            BufferedReader br = cs.getStdOutBr();
                                            String inLine;
                                            while ((inLine = br.readLine()) != null)
                                            {
                                                System.err.println("[Catched-STDOUT-BrasaLor]:" + inLine);
                                                bw.write("[Catched-STDOUT-BrasaLor]:" + inLine);
                                                bw.newLine();
                                                bw.flush();
                                            }
                                            br.close();
                                        } catch (IOException ex)
                                        {
                                            Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }
                                }.start();
                                // Ends the launcher JVM with status 0 right after the child and
                                // the reader threads are started.
                                System.exit(0);
                            }
                        } catch (IOException ex)
                        {
                            Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                            ex.printStackTrace();
                            // The IOException is rethrown to the enclosing catch, which falls back
                            // to listing the command-line tools; the other exception types stop
                            // here after logging.
                            throw ex;
                        } catch (InterruptedException ex)
                        {
                            Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                            ex.printStackTrace();
                        } catch (URISyntaxException ex)
                        {
                            Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                            ex.printStackTrace();
                        } catch (NumberFormatException ex)
                        {
                            Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                            ex.printStackTrace();
                        }

                    } else
                    {
                        // Low-heap mode: the child gets a fixed 1G heap and no splash, UI scale or
                        // extra class path entries.
                        System.err.println("Auto Set Maxmum JVM Memory: 1G");

                        try
                        {
                            String pathToJar;
                            File pathToJarFile = new File(TBtools.USERHOME(), "TBtools_JRE1.6.jar");
                            // While a file named "downloading" exists in the user home directory,
                            // the cached jar is skipped and the running jar is used.
                            File downloadflag = new File(TBtools.USERHOME(), "downloading");
                            if (pathToJarFile.exists() && !downloadflag.exists())
                            {
                                ArrayList<String> curArr = new ArrayList<>();
                                curArr.addAll(Arrays.asList(new String[]{curJava, "-jar", pathToJarFile.getAbsolutePath(), "version"}));
                                bw.write("[1G Memory Mode] [BrasaLor-Starting]:" + curArr);
                                bw.newLine();
                                bw.flush();
                                // Only a cached jar with a strictly higher version is used here,
                                // and an older one is not overwritten. Any failure, including
                                // version output that does not parse, jumps to the in-process
                                // fallback.
                                CommandResult cr = CommandExecutor.excuCommandWithPipe(curArr);
                                // new ver Check and Select
                                if (Double.parseDouble(cr.getStdout()) > Double.parseDouble(TBtools.curVersionNo))
                                {
                                    System.err.println("[1G Memory Mode]  Swicthing to a newer version.");
                                    bw.write("[1G Memory Mode]  Swicthing to a newer version.");
                                    bw.newLine();
                                    bw.flush();
                                    pathToJar = pathToJarFile.toURI().getPath();
                                } else
                                {
                                    pathToJar = TBtools.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                                }

                            } else
                            {

                                pathToJar = TBtools.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                            }

                            ArrayList<String> commandArr = new ArrayList<String>();
                            // This mode always runs the TBtools class, with the chosen jar alone
                            // on the class path.
                            commandArr.addAll(Arrays.asList(new String[]{curJava, "-Xmx" + "1G", "-classpath", pathToJar, "brasalor.GUIexcutors.TBtools"}));
                            String bin = getProgramPath.getJarRealPath(BrasaLor.class) + File.separator + "bin";
                            CommandStream cs = new CommandStream();
                            System.err.println("[BrasaLor-Starting-1G]:" + commandArr);
                            System.err.println("[BrasaLor-Starting-1G]:" + bin);
                            bw.write("[BrasaLor-Starting-1G]:" + commandArr);
                            bw.write("[BrasaLor-Starting-1G]:" + bin);
                            bw.newLine();
                            CommandExecutor.excuCommandWithPipeWithDirectoyWithGetStreamSTDOUTandSTERR(commandArr,
                                    java.util.Map.of("PATH", bin + File.pathSeparator + System.getenv("PATH")), bin, cs);
                        } catch (Exception e)
                        {
                            // Fall back to opening TBtools in the current JVM
                            try
                            {
                                // Reached when building or starting the 1G child throws anything.
                                System.err.println("Use Naked Java....");
                                bw.write("Use Naked Java....");
                                bw.newLine();
                                bw.flush();
                                TBtools.open();
                            } catch (Exception ex)
                            {

                                Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                                ex.printStackTrace();
                            }
                        }
                    }

                } catch (Exception e)
                {
                    // Reached when Java run mode fails, for example when no Java executable is
                    // found or an IOException is rethrown from the normal start; the command-line
                    // tools are listed instead.
                    e.printStackTrace();
                    BrasaLorCommandLine curBio = new BrasaLorCommandLine();
                    curBio.ListCurrentAvailableTools();
                }

            } else
            {
                // Argument mode: any arguments that are not an empty list or a QuickStart request
                // with a class path.
                System.err.println("Arg Mode...");
                bw.write("Arg Mode...");
                bw.newLine();
                bw.flush();
                // Both ignore case. "debug" must be the whole first argument (matches),
                // while "version" may appear anywhere in it (find). Debug is tested first.
                Pattern p = Pattern.compile("version", Pattern.CASE_INSENSITIVE);
                Pattern p2 = Pattern.compile("debug", Pattern.CASE_INSENSITIVE);
                DevTools.VarPrint("args", args);

                // For example, "Debug" opens debug mode in this JVM, "--version" or "showversion"
                // prints the version, and "QuickStart" alone or any other word goes to
                // GetAvailableMain.search.
                if (p2.matcher(args[0]).matches())
                {
                    try
                    {
                        // The flag is set before open, so TBtools.open runs with debugMode already
                        // true.
                        TBtools.debugMode = true;
                        TBtools.open();
                    } catch (Exception ex)
                    {
                        Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                        ex.printStackTrace();
                    }
                } else if (p.matcher(args[0]).find())
                {
                    // Only the version number goes to stdout, since the mode messages above go to
                    // stderr and the log, so a caller can parse stdout alone.
                    System.out.println(TBtools.curVersionNo);
                    System.exit(0);
                } else
                {
                    // Command
                    System.err.println("Command Mode...");
                    try
                    {
                        // Passes every argument, including the first, to the command lookup; its
                        // checked exceptions are only logged.
                        GetAvailableMain.search(args);
                    } catch (IOException ex)
                    {
                        Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (ClassNotFoundException ex)
                    {
                        Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (InstantiationException ex)
                    {
                        Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IllegalAccessException ex)
                    {
                        Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (URISyntaxException ex)
                    {
                        Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            }
            // Closes the log on each path that has not already called System.exit.
            bw.close();
        } catch (IOException ex)
        {
            Logger.getLogger(BrasaLor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
