// Replacement for a mail provider's SMTP server: accepts mail on 127.0.0.1 and stores each message as a file.
package stubs.smtp;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.subethamail.smtp.server.SMTPServer;

/**
 * Local SMTP server (SubEthaSMTP) writing every message it receives, as sent (RFC 822), to
 * &lt;folder&gt;/mail-&lt;n&gt;.eml. It asks for no login and offers no TLS, so senders that only ask for them
 * go on without. Usage: java -cp &lt;jar&gt; stubs.smtp.MailFolderServer &lt;folder&gt; [port, default 2525]
 */
public class MailFolderServer {

    /** Starts the server on 127.0.0.1 and returns it; stop() ends it. Port 0 takes a free port (see getPortAllocated). */
    public static SMTPServer start(File folder, int port) throws IOException {
        folder.mkdirs();
        AtomicInteger count = new AtomicInteger();
        SMTPServer server = SMTPServer.port(port)
                .bindAddress(InetAddress.getLoopbackAddress())
                .messageHandler((context, from, to, data) -> {
                    try {
                        File f;
                        do {
                            f = new File(folder, "mail-" + count.incrementAndGet() + ".eml");
                        } while (f.exists());
                        Files.write(f.toPath(), data);
                        System.err.println("Stored mail from " + from + " to " + to + " in " + f);
                    } catch (IOException e) {
                        throw new org.subethamail.smtp.RejectException(451, "cannot store message: " + e.getMessage());
                    }
                })
                .build();
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java -cp <jar> stubs.smtp.MailFolderServer <folder> [port, default 2525]");
            System.exit(1);
        }
        SMTPServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 2525);
        System.err.println("SMTP on 127.0.0.1:" + server.getPortAllocated() + ", storing mail in " + new File(args[0]).getAbsolutePath());
    }
}
