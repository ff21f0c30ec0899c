/*
 * Resolves the directory of the DIAMOND executable, for callers that need its home rather than the
 * file itself. A single static method tries candidate locations in a fixed order and returns as
 * soon as one of them is a regular file. The executable name checked at every step is chosen once
 * from the OS type. Every lookup that finds nothing ends in null, and so does a failed read of the
 * cache file.
 */
package brasalor.bioDoer.Diamond;

import brasalor.GUIexcutors.TBtools;
import brasalor.bioDoer.DependencyCheck.ExecutablePathProbe;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import sybeLia.SystemCommander;

/**
 * 按以下顺序查找 Diamond 可执行文件：
 * <ol>
 *   <li>{@code PATH} 上的 {@code diamond} / {@code diamond.exe}；</li>
 *   <li>{@code ~/.Plugin/Diamond/bin/{diamond|diamond.exe}}；</li>
 *   <li>{@code ~/.Plugin/Diamond/{diamond|diamond.exe}}；</li>
 *   <li>{@code ~/.diamondpath} 中记录的根目录或其下 {@code bin}。</li>
 * </ol>
 */
public class DiamondLocator {

    /**
     * @return Diamond 可执行文件所在目录的绝对路径（不含可执行文件名）；无则 {@code null}
     */
    public static String getDiamondHome() throws IOException {
        boolean isWin = SystemCommander.getOsType() == SystemCommander.OsType.Windows;
        String exeName = isWin ? "diamond.exe" : "diamond";

        // A probe hit counts only if it is a regular file, so a directory with that name falls
        // through to the next candidate.
        File pathHit = ExecutablePathProbe.findFirstOnPathForFileName(exeName);
        if (pathHit != null && pathHit.isFile()) {
            return pathHit.getParentFile().getAbsolutePath();
        }

        File userHome = TBtools.USERHOME();
        File pluginDiamond = new File(new File(userHome, ".Plugin"), "Diamond");
        // Array order sets the priority: the bin subfolder wins over the plugin root when both
        // hold the executable.
        File[] fixedCandidates = new File[]{
                new File(new File(pluginDiamond, "bin"), exeName),
                new File(pluginDiamond, exeName)
        };
        for (File exe : fixedCandidates) {
            if (exe.isFile()) {
                return exe.getParentFile().getAbsolutePath();
            }
        }

        File cacheFile = new File(userHome, ".diamondpath");
        try {
            if (!cacheFile.isFile()) {
                return null;
            }
            // The cache is read as UTF-8 and trimmed, so a trailing newline is ignored; e.g.
            // "/opt/d\n" becomes "/opt/d", which is checked as /opt/d/diamond first and
            // /opt/d/bin/diamond second, the reverse of the plugin-folder priority above.
            String cached = new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8).trim();
            if (cached.isEmpty()) {
                return null;
            }
            File exeRoot = new File(cached, exeName);
            File exeInBin = new File(new File(cached, "bin"), exeName);
            if (exeRoot.isFile()) {
                return exeRoot.getParentFile().getAbsolutePath();
            }
            if (!exeInBin.isFile()) {
                return null;
            }
            return exeInBin.getParentFile().getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

}
