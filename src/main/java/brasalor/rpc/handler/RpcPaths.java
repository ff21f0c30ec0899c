package brasalor.rpc.handler;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Keeps the file paths of RPC requests inside the service's data folder: the system property
 * {@code brasalor.rpc.dataDir}, by default the folder the service runs in. Relative paths are read from that folder.
 */
final class RpcPaths {

    private RpcPaths() {
    }

    static File inside(String path, String param) {
        Path dir = Paths.get(System.getProperty("brasalor.rpc.dataDir", System.getProperty("user.dir"))).toAbsolutePath().normalize();
        Path p = dir.resolve(path.trim()).normalize();
        if (!p.startsWith(dir)) {
            throw new IllegalArgumentException(param + " is outside the RPC data folder " + dir + ": " + path);
        }
        return p.toFile();
    }
}
