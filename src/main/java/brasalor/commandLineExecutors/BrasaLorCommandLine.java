/*
 * Finds the location this class was loaded from and collects class names from it, either from jar
 * entries or from a walk of a classes folder. addClassName turns both into the same
 * "brasalor/x/Y.class" form. The names are sorted, and a java -cp line is printed for each class
 * hasMain accepts. An I/O or URI error while collecting prints one line to stderr and no list.
 */
package brasalor.commandLineExecutors;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Lists the command-line tools of the program: every class of the brasalor packages, in the jar
 * or classes folder this class was loaded from, that has a static main(String[]). Each is printed
 * as the command that starts it. The classes are not initialised while looking.
 */
public class BrasaLorCommandLine {

    public void ListCurrentAvailableTools() {
        try {
            File location = new File(BrasaLorCommandLine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            List<String> classNames = new ArrayList<>();
            // A plain file at the code location is treated as a jar, and anything else as a
            // classes folder.
            if (location.isFile()) {
                try (JarFile jar = new JarFile(location)) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        addClassName(entries.nextElement().getName(), classNames);
                    }
                }
            } else {
                Path root = location.toPath();
                try (Stream<Path> files = Files.walk(root)) {
                    // Relativizing and turning separators into '/' makes folder paths match jar
                    // entry names, e.g. "brasalor\SAM\SAM.class" becomes "brasalor/SAM/SAM.class".
                    files.forEach(p -> addClassName(root.relativize(p).toString().replace(File.separatorChar, '/'), classNames));
                }
            }
            Collections.sort(classNames);
            System.out.println("Available command-line tools:");
            for (String className : classNames) {
                if (hasMain(className)) {
                    System.out.println("java -cp " + location.getAbsolutePath() + " " + className);
                }
            }
        } catch (IOException | java.net.URISyntaxException ex) {
            System.err.println("Cannot list the command-line tools: " + ex);
        }
    }

    private static void addClassName(String entryName, List<String> classNames) {
        // Names containing '$' (nested and anonymous classes) are skipped.
        // "brasalor/SAM/SAM.class" becomes "brasalor.SAM.SAM".
        if (entryName.startsWith("brasalor/") && entryName.endsWith(".class") && !entryName.contains("$")) {
            classNames.add(entryName.substring(0, entryName.length() - ".class".length()).replace('/', '.'));
        }
    }

    private static boolean hasMain(String className) {
        try {
            // Passing false means static initialisers do not run. A class whose dependencies
            // cannot be linked raises a LinkageError, so it is simply not listed.
            Class<?> c = Class.forName(className, false, BrasaLorCommandLine.class.getClassLoader());
            // getDeclaredMethod finds only a main declared in the class itself, not one it
            // inherits.
            Method m = c.getDeclaredMethod("main", String[].class);
            return Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers());
        } catch (ReflectiveOperationException | LinkageError ex) {
            return false;
        }
    }
}
