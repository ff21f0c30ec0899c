/*
 * Serves a temporary shares folder with ShareServer on a free port, points the downloader at it
 * through the norvavo.api.base property and downloads one file by name, then checks its bytes and
 * the listener's start and complete events. The base URL and user.home are changed only for the
 * run and are put back in the finally block, which also stops the server.
 */
package com.norvavo.downloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvavo.downloader.NorvavoDownloadUtils.DownloadStatus;
import com.norvavo.shareserver.ShareServer;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShareDownloadTest {

    @TempDir
    Path dir;

    @Test
    void downloadsFileFromLocalShareByName() throws Exception {
        byte[] content = new byte[50_000];
        new Random(1).nextBytes(content);
        // The wanted file sits in a subfolder whose name contains a space, next to a readme at the
        // share's top level.
        Path share = Files.createDirectories(dir.resolve("shares/kegg/data files"));
        Files.write(share.resolve("ko 00010.bin"), content);
        Files.writeString(dir.resolve("shares/kegg/readme.txt"), "x");
        Path out = Files.createDirectories(dir.resolve("out"));

        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = ShareServer.start(dir.resolve("shares"), 0);
        String home = System.getProperty("user.home");
        try {
            System.setProperty("norvavo.api.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // The user-id cache lives in the home folder.
            System.setProperty("user.home", dir.toString());
            List<Long> progress = new ArrayList<>();
            // The share id is the alphanumeric part after /s/, as in the KEGG provider's link.
            DownloadStatus status = NorvavoDownloadUtils.norvavoDownload("https://downloads.example/s/kegg-backend",
                    "ko 00010.bin", out.toString(), new DownloadProgressListener() {
                        public void onStart(long totalBytes) { progress.add(totalBytes); }
                        public void onProgress(long downloadedBytes, long totalBytes) { }
                        public void onComplete() { progress.add(-2L); }
                    });
            assertEquals(DownloadStatus.SUCCESS, status);
            assertArrayEquals(content, Files.readAllBytes(out.resolve("ko 00010.bin")));
            // onStart reports the 50,000-byte total and -2 stands for onComplete; progress calls
            // are not recorded.
            assertEquals(List.of(50_000L, -2L), progress);
        } finally {
            System.clearProperty("norvavo.api.base");
            System.setProperty("user.home", home);
            server.stop(0);
        }
    }
}
