package Plugin;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class PluginUtils {

    @Deprecated
    public static JPanel readPluginDir(File currPluginDir) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        if (currPluginDir.exists() && currPluginDir.isDirectory()) {
            int clazzPathLen = currPluginDir.getAbsolutePath().length() + 1;
            Stack<File> stack = new Stack<File>();
            stack.push(currPluginDir);
            String className;
            while (!stack.isEmpty()) {
                File path = stack.pop();
                File[] classFiles = path.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory() || pathname.getName().endsWith(".class");
                    }
                });
                for (File subFile : classFiles) {
                    if (subFile.isDirectory()) {
                        stack.push(subFile);
                    } else {
                        className = subFile.getAbsolutePath();
                        className = className.substring(clazzPathLen, className.length() - 6);
                        className = className.replace(File.separatorChar, '.');
                        // skip inner and anonymous classes
                        if (className.contains("$")) {
                            continue;
                        }
                        DynamicClassLoader diskLoader = new DynamicClassLoader(subFile.getParent());
                        Class c = diskLoader.loadClass(className);
                        Object curIns = c.getDeclaredConstructor().newInstance();
                        if (curIns instanceof JPanel) {
                            return (JPanel) c.getDeclaredConstructor().newInstance();
                        }
                    }
                }
            }
        }
        throw new ClassNotFoundException("No JPanel Class");
    }

    /**
     * 读取格式：
     * 1. 插件目录下第一个匹配到的 .jar 作为主 jar（放在 classpath 最前）。
     * 2. 如果存在 "lib" 或 "libs" 子目录，会将该目录下所有 .jar 文件追加到 classpath 中（在主 jar 之后）。
     *
     * @param currPluginDir 插件目录
     * @return name,jpanel
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    public static Object[] readPluginDirJAR(File currPluginDir) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, MalformedURLException {
        // 收集插件目录下的所有 .jar 文件（只取目录下第一级文件）
        File[] pluginFiles = currPluginDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".jar");
            }
        });

        if (pluginFiles == null || pluginFiles.length < 1) {
            System.err.println("No valid plugin(.jar) is found under [ " + currPluginDir.getAbsolutePath() + " ].");
            return null;
        }

        // 使用列表收集 URLs，后续将加入库 jars
        List<URL> urlList = new ArrayList<URL>();
        // 读取第一个找到的 jar 作为主 jar
        File mainJar = pluginFiles[0];
        // 添加主 jar 到 urlList 的起始位置
        urlList.add(mainJar.getAbsoluteFile().toURI().toURL());

        // FileFilter 用于 lib 目录下查找 jar
        FileFilter jarFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".jar");
            }
        };

        // 可能的库目录名字（"lib"、"libs"），按顺序检测并加入
        String[] possibleLibDirNames = new String[]{"lib", "libs"};
        for (String libDirName : possibleLibDirNames) {
            File libDir = new File(currPluginDir, libDirName);
            if (libDir.exists() && libDir.isDirectory()) {
                File[] libJars = libDir.listFiles(jarFilter);
                if (libJars != null && libJars.length > 0) {
                    // 按文件名排序
                    Arrays.sort(libJars, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                    for (File j : libJars) {
                        urlList.add(j.getAbsoluteFile().toURI().toURL());
                    }
                    System.err.println("Plugin lib jars loaded: " + libJars.length + " from [ " + libDir.getAbsolutePath() + " ]");
                }
            }
        }

        // 最后一步：创建 URLClassLoader，classpath 包含主 jar + 所有 lib jars
        URL[] urlArray = urlList.toArray(new URL[0]);
        URLClassLoader myClassLoader = new URLClassLoader(urlArray, Thread.currentThread().getContextClassLoader());
        System.err.println("jarFile:" + mainJar.getAbsolutePath());
        Class c = myClassLoader.loadClass("Plugin.PluginInject");
        Object curIns = c.getDeclaredConstructor().newInstance();
        Method mPanel = c.getDeclaredMethod("generatePanel");
        Object panel = mPanel.invoke(curIns);
        Method mName = c.getDeclaredMethod("getPluginName");
        Object name = mName.invoke(curIns);
        if (panel instanceof JPanel) {
            return new Object[]{name, panel};
        } else {
            System.err.println("[ " + mainJar.getAbsolutePath() + " ] is not a valid plugin(.jar).");
        }
        return null;
    }

    /**
     * Validate plugin directory and library structure.
     * <p>
     * This method validates a plugin directory by checking:
     * 1. Directory existence
     * 2. Main JAR file presence
     * 3. Library JAR files in lib/ or libs/ directories
     * 4. URL creation for all JAR files
     * 5. ClassLoader creation, plugin class loading and invocation of
     *    generatePanel() and getPluginName()
     * <p>
     * Directory structure expectation:
     * plugin_directory/
     * ├── main-plugin.jar          (main plugin JAR, first one listed)
     * ├── lib/
     * │   ├── dependency1.jar      (optional library dependencies)
     * │   └── dependency2.jar
     * └── libs/                    (alternative lib directory name)
     * └── extra-deps.jar
     *
     * @param currPluginDir The plugin directory to validate
     * @return null if validation successful, error message string if validation failed
     */
    public static String validatePluginDir(File currPluginDir) {
        // Step 1: Validate directory existence
        if (currPluginDir == null || !currPluginDir.exists() || !currPluginDir.isDirectory()) {
            return "Plugin path is not a valid directory: " + (currPluginDir == null ? "null" : currPluginDir.getAbsolutePath());
        }

        // Step 2: Collect all .jar files in the plugin directory (first level only)
        File[] pluginFiles = currPluginDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".jar");
            }
        });

        if (pluginFiles == null || pluginFiles.length < 1) {
            return "No .jar found under plugin directory: " + currPluginDir.getAbsolutePath();
        }

        // Step 3: Collect URLs for classpath, including main JAR and library JARs
        List<URL> urlList = new ArrayList<URL>();
        // Main JAR: use the first found .jar file
        File mainJar = pluginFiles[0];
        try {
            urlList.add(mainJar.getAbsoluteFile().toURI().toURL());
        } catch (MalformedURLException e) {
            return "Invalid JAR path: " + mainJar.getAbsolutePath() + " — " + e.getMessage();
        }

        // Step 4: Append library JARs from lib/ or libs/ directories
        FileFilter jarFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".jar");
            }
        };

        String[] possibleLibDirNames = new String[]{"lib", "libs"};
        for (String libDirName : possibleLibDirNames) {
            File libDir = new File(currPluginDir, libDirName);
            if (libDir.exists() && libDir.isDirectory()) {
                File[] libJars = libDir.listFiles(jarFilter);
                if (libJars != null && libJars.length > 0) {
                    // Sort for reproducible classpath order
                    Arrays.sort(libJars, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                    for (File j : libJars) {
                        try {
                            urlList.add(j.getAbsoluteFile().toURI().toURL());
                        } catch (MalformedURLException e) {
                            return "Invalid lib JAR path: " + j.getAbsolutePath() + " — " + e.getMessage();
                        }
                    }
                }
            }
        }

        // Step 5: Build URLClassLoader with combined URLs
        URL[] urlArray = urlList.toArray(new URL[0]);
        URLClassLoader loader = new URLClassLoader(urlArray, Thread.currentThread().getContextClassLoader());

        // Step 6: Try to load plugin main class and perform minimal checks
        try {
            Class<?> c = loader.loadClass("Plugin.PluginInject");
            // Try instantiate
            Object curIns = c.getDeclaredConstructor().newInstance();
            // Check generatePanel return type and that it's non-null
            Method mPanel = c.getDeclaredMethod("generatePanel");
            Object panel = mPanel.invoke(curIns);

            // Check getPluginName returns a string
            Method mName = c.getDeclaredMethod("getPluginName");
            Object name = mName.invoke(curIns);

            if (name == null || !(name instanceof String)) {
                return "getPluginName() must return a non-null String.";
            }

            if (panel == null || !(panel instanceof JPanel)) {
                return "generatePanel() must return a non-null JPanel.";
            }

            // success
            return null;

        } catch (ClassNotFoundException e) {
            return "Plugin.PluginInject not found in JAR. " + e.getMessage();
        } catch (NoSuchMethodException e) {
            return "Required method missing (generatePanel/getPluginName). " + e.getMessage();
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            return "Failed to instantiate or call plugin: " + e.getMessage();
        } finally {
            try {
                loader.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, MalformedURLException {
        System.err.println(PluginUtils.readPluginDirJAR(new File("D:\\TBtoolsPluginDev\\dist")));
        JFrame testFrame = new JFrame();
        testFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Object[] nameAndPanel = PluginUtils.readPluginDirJAR(new File("D:\\TBtoolsPluginDev\\dist"));
        testFrame.setTitle((String) nameAndPanel[0]);
        testFrame.add((JPanel) nameAndPanel[1]);
        testFrame.pack();
        testFrame.setVisible(true);
        System.err.println("testFrame:" + testFrame);
    }

}
