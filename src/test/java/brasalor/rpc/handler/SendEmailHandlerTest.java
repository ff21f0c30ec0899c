/*
 * Sends a mail with an attachment through SendEmailHandler to a local SMTP server that stores each
 * received message as a file in a folder, then reads that folder back. The handler gets its mail
 * settings from a TBtools.config file under a temporary user.home. It gets the folder that
 * attachments must lie in from the brasalor.rpc.dataDir property. Both properties are changed for
 * the test and restored in the finally block, so later tests in the same JVM see the old values.
 */
package brasalor.rpc.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.server.SMTPServer;
import stubs.smtp.MailFolderServer;

class SendEmailHandlerTest {

    @TempDir
    Path dir;

    @Test
    void mailWithAttachmentArrivesAtTheConfiguredServer() throws Exception {
        Path mailDir = dir.resolve("mail");
        // Port 0 lets the server pick a free port; getPortAllocated then gives the real port that
        // is written into the config file.
        SMTPServer server = MailFolderServer.start(mailDir.toFile(), 0);
        String home = System.getProperty("user.home");
        try {
            // Set before the config file is written, so the handler looks for .TBtools under the
            // temporary folder.
            System.setProperty("user.home", dir.toString());
            Files.createDirectories(dir.resolve(".TBtools"));
            Files.write(dir.resolve(".TBtools/TBtools.config"), List.of("mailUser:me@localhost", "mailPassword:pw",
                    "mailSmtpHost:127.0.0.1", "mailSmtpPort:" + server.getPortAllocated()));
            Path result = Files.writeString(dir.resolve("result.txt"), "tree done");
            // The work folder lies inside dir, but result.txt does not lie inside work, so this
            // first call must be refused.
            System.setProperty("brasalor.rpc.dataDir", dir.resolve("work").toString());
            // A file outside the RPC data folder is not sent.
            assertThrows(IllegalArgumentException.class, () -> new SendEmailHandler().handle("SendEmail",
                    Map.of("to", "you@localhost", "attachmentPaths", List.of(result.toString()))));
            // The data folder is now dir itself, which contains result.txt, so the same attachment
            // is accepted.
            System.setProperty("brasalor.rpc.dataDir", dir.toString());

            Object reply = new SendEmailHandler().handle("SendEmail", Map.of("to", "you@localhost", "subject", "Job",
                    "body", "Finished", "attachmentPaths", List.of(result.toString())));

            assertEquals(true, ((Map<?, ?>) reply).get("ok"));
            File[] mails = mailDir.toFile().listFiles();
            // One file means exactly one mail reached the server, so the refused call produced
            // none.
            assertEquals(1, mails.length);
            String mail = Files.readString(mails[0].toPath());
            assertTrue(mail.contains("Subject: Job") && mail.contains("Finished") && mail.contains("result.txt"), mail);
        } finally {
            System.setProperty("user.home", home);
            System.clearProperty("brasalor.rpc.dataDir");
            server.stop();
        }
    }
}
