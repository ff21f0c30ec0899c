/*
 * Finds the OpenBLAS native library for the running OS and CPU and prepends its directory to the
 * java.library.path system property. detectPlatform maps the os.name and os.arch properties to a
 * Platform constant. getPlatformLibraryDir turns that constant into lib/native/<platformId> under
 * the working directory, and findPlatformLibrary checks that the expected file exists there.
 * setupLibraryPath, isNativeAvailable, getStatus and printUsageInfo each build on
 * findPlatformLibrary, so every one of them repeats detection and its console output.
 */
package org.obnelix.util;

import java.io.File;

/**
 * Cross-platform native library locator for ObneLix Java
 *
 * This class locates platform-specific OpenBLAS native libraries
 * and sets up the library path for them.
 *
 * Supported Platforms:
 * - Linux x86_64
 * - Linux aarch64
 * - Windows x86_64
 * - macOS x86_64
 * - macOS aarch64 (Apple Silicon)
 *
 * Usage:
 *   // Checks platform and sets up the library path for the native library
 *   if (PlatformNativeLoader.setupLibraryPath()) {
 *       // Native library found and path set
 *   }
 *
 *   // Check which platform is being used
 *   Platform platform = PlatformNativeLoader.detectPlatform();
 */
public class PlatformNativeLoader {

    /**
     * Becomes true only when setupLibraryPath writes a new java.library.path value.
     */
    private static boolean loaded = false;
    /**
     * Platform id, overwritten by getPlatformLibraryDir on each call.
     */
    private static String detectedPlatform = null;
    /**
     * Directory of the library file, set by findPlatformLibrary when the file exists.
     */
    private static String libraryPath = null;

    /**
     * Platform enumeration
     */
    public enum Platform {
        /**
         * Each constant pairs the directory name under lib/native with the file name expected
         * inside it; both Linux constants share one file name, as do both macOS constants.
         */
        LINUX_X86_64("linux-x86_64", "libopenblas.so"),
        LINUX_AARCH64("linux-aarch64", "libopenblas.so"),
        WINDOWS_X86_64("windows-x86_64", "libopenblas.dll"),
        OSX_X86_64("osx-x86_64", "libopenblas.dylib"),
        OSX_AARCH64("osx-aarch64", "libopenblas.dylib"),
        /**
         * The library name is null, so callers must check for UNKNOWN before building a file path
         * from it.
         */
        UNKNOWN("unknown", null);

        private final String platformId;
        private final String libraryName;

        Platform(String platformId, String libraryName) {
            this.platformId = platformId;
            this.libraryName = libraryName;
        }

        public String getPlatformId() {
            return platformId;
        }

        public String getLibraryName() {
            return libraryName;
        }
    }

    /**
     * Detect the current platform
     */
    public static Platform detectPlatform() {
        // Lower-casing lets the substring checks below match values such as "Mac OS X" or "Windows
        // 10" regardless of case.
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();

        System.out.println("Detecting platform:");
        System.out.println("  OS Name: " + osName);
        System.out.println("  OS Arch: " + osArch);

        String arch;
        // Both "amd64" and "x86_64" map to x86_64; an architecture matching neither branch, for
        // example "x86", returns UNKNOWN right away.
        if (osArch.contains("amd64") || osArch.contains("x86_64")) {
            arch = "x86_64";
        } else if (osArch.contains("aarch64") || osArch.contains("arm64")) {
            arch = "aarch64";
        } else {
            System.err.println("  Warning: Unsupported architecture: " + osArch);
            return Platform.UNKNOWN;
        }

        // The OS and the architecture must both match a constant; Windows on aarch64, for
        // instance, hits no return here and falls through to UNKNOWN.
        if (osName.contains("linux")) {
            if (arch.equals("x86_64")) return Platform.LINUX_X86_64;
            if (arch.equals("aarch64")) return Platform.LINUX_AARCH64;
        } else if (osName.contains("windows")) {
            if (arch.equals("x86_64")) return Platform.WINDOWS_X86_64;
        } else if (osName.contains("mac") || osName.contains("darwin")) {
            if (arch.equals("x86_64")) return Platform.OSX_X86_64;
            if (arch.equals("aarch64")) return Platform.OSX_AARCH64;
        }

        System.err.println("  Warning: Unsupported platform: " + osName + " / " + osArch);
        return Platform.UNKNOWN;
    }

    /**
     * Get the native library directory for the current platform
     */
    public static File getPlatformLibraryDir() {
        // Detects again on every call, so the detection lines are printed each time.
        Platform platform = detectPlatform();
        detectedPlatform = platform.getPlatformId();

        String baseDir = System.getProperty("user.dir");
        // The path is relative to user.dir, the JVM's working directory, so the result depends on
        // where the program is started; on Linux x86_64 it ends in lib/native/linux-x86_64.
        File libDir = new File(baseDir, "lib/native/" + platform.getPlatformId());

        System.out.println("  Platform detected: " + platform.getPlatformId());
        System.out.println("  Library directory: " + libDir.getAbsolutePath());

        return libDir;
    }

    /**
     * Check if native library exists for current platform
     */
    public static File findPlatformLibrary() {
        Platform platform = detectPlatform();

        // This check comes before the file is built because UNKNOWN has a null library name, and
        // new File(dir, null) throws NullPointerException.
        if (platform == Platform.UNKNOWN) {
            System.err.println("ERROR: Cannot determine platform");
            return null;
        }

        // getPlatformLibraryDir runs detectPlatform a second time, so its output appears twice per
        // lookup.
        File libDir = getPlatformLibraryDir();
        File libFile = new File(libDir, platform.getLibraryName());

        if (libFile.exists()) {
            System.out.println("  ✓ Found native library: " + libFile.getAbsolutePath());
            // Stores the directory, not the file; when the file is missing, null is returned after
            // printing where the README is expected.
            libraryPath = libFile.getParent();
            return libFile;
        } else {
            System.err.println("  ✗ Native library not found: " + libFile.getAbsolutePath());
            System.err.println("");
            System.err.println("Please follow the setup instructions in:");
            System.err.println("  " + new File(libDir, "README.md").getAbsolutePath());
            System.err.println("");
            return null;
        }
    }

    /**
     * Setup library path for the native library
     *
     * @return true if the library was found and the path is set, false otherwise
     */
    public static boolean setupLibraryPath() {
        File libFile = findPlatformLibrary();

        if (libFile == null) {
            System.err.println("ERROR: Cannot set up library path - native library not found");
            return false;
        }

        // Add the library directory to java.library.path
        String libPath = libFile.getParent();
        String currentPath = System.getProperty("java.library.path");

        String newPath;
        // With no existing value, the new path is just the library directory.
        if (currentPath == null || currentPath.isEmpty()) {
            newPath = libPath;
        } else {
            // Check if the path is already in java.library.path
            if (currentPath.contains(libPath)) {
                System.out.println("  ✓ Library path already set");
                return true;
            }
            String separator = System.getProperty("path.separator");
            // The directory goes before the existing entries, joined by the platform separator,
            // which is ':' on Linux and macOS and ';' on Windows.
            newPath = libPath + separator + currentPath;
        }

        System.setProperty("java.library.path", newPath);
        System.out.println("  ✓ Library path updated: " + libPath);

        // Set only after a property update, not on the already-present or not-found branches.
        loaded = true;
        return true;
    }

    /**
     * Check if native library is available for current platform
     */
    public static boolean isNativeAvailable() {
        // Runs the full lookup each time, with all its console output.
        return findPlatformLibrary() != null;
    }

    /**
     * Get status information about the native library
     */
    public static String getStatus() {
        Platform platform = detectPlatform();
        File libFile = findPlatformLibrary();

        StringBuilder sb = new StringBuilder();
        sb.append("Platform Native Library Status:\n");
        sb.append("  Platform: ").append(platform.getPlatformId()).append("\n");
        sb.append("  Library: ").append(platform.getLibraryName()).append("\n");

        if (libFile != null && libFile.exists()) {
            sb.append("  Status: ✓ Available\n");
            sb.append("  Path: ").append(libFile.getAbsolutePath()).append("\n");
            // Integer division truncates, so a 30,000-byte file shows as 29 KB.
            sb.append("  Size: ").append(libFile.length() / 1024).append(" KB\n");
        } else {
            sb.append("  Status: ✗ Not Available\n");
            // Unknown platforms have no library name, so there is no expected path
            if (platform.getLibraryName() != null) {
                // Builds the expected path even though the file is missing, which calls
                // detectPlatform once more.
                sb.append("  Expected path: ").append(new File(getPlatformLibraryDir(), platform.getLibraryName()).getAbsolutePath()).append("\n");
            }
            sb.append("  Please see setup instructions in the README.md\n");
        }

        return sb.toString();
    }

    /**
     * Print user-friendly information about native library setup
     */
    public static void printUsageInfo() {
        System.out.println("================================================================");
        System.out.println("  ObneLix Java - Cross-Platform Native Library Setup");
        System.out.println("================================================================");
        System.out.println("");

        System.out.println(getStatus());
        System.out.println("");

        Platform platform = detectPlatform();
        // Instructions print when the platform is unknown or the library file is missing;
        // isNativeAvailable performs yet another full lookup.
        if (platform == Platform.UNKNOWN || !isNativeAvailable()) {
            System.out.println("Setup Instructions:");
            System.out.println("-------------------");
            System.out.println("For detailed setup instructions for your platform, please see:");
            System.out.println("  CROSS_PLATFORM_SETUP.md");
            System.out.println("");
            System.out.println("Quick summary:");

            // UNKNOWN reaches the default branch, so only the generic pointer to the setup
            // document is printed.
            switch (platform) {
                case LINUX_X86_64:
                case LINUX_AARCH64:
                    System.out.println("  1. Install OpenBLAS:");
                    System.out.println("     sudo apt-get install libopenblas-dev");
                    System.out.println("  2. Copy library:");
                    System.out.println("     cp /usr/lib/.../libopenblas.so lib/native/" + platform.getPlatformId() + "/");
                    break;
                case WINDOWS_X86_64:
                    System.out.println("  1. Download OpenBLAS for Windows");
                    System.out.println("     https://github.com/OpenMathLib/OpenBLAS/releases");
                    System.out.println("  2. Extract and copy libopenblas.dll to:");
                    System.out.println("     lib/native/windows-x86_64/");
                    break;
                case OSX_X86_64:
                case OSX_AARCH64:
                    System.out.println("  1. Install via Homebrew:");
                    System.out.println("     brew install openblas");
                    System.out.println("  2. Copy library:");
                    System.out.println("     cp $(brew --prefix openblas)/lib/libopenblas.dylib \\");
                    System.out.println("        lib/native/" + platform.getPlatformId() + "/");
                    break;
                default:
                    break;
            }
            System.out.println("");
        }

        System.out.println("================================================================");
    }

    /**
     * Main entry point for testing
     */
    public static void main(String[] args) {
        // Prints the status report and setup hints without changing java.library.path.
        printUsageInfo();
    }
}
