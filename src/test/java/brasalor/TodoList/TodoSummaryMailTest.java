package brasalor.TodoList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.server.SMTPServer;
import simplemail.EmailSenderWithAttachments;

/** The daily todo summary: its body built from the board and sent through the configured SMTP server. */
class TodoSummaryMailTest {

    @TempDir
    Path home;

    /**
     * Read when the test instance is created, before any test changes the property, so restoreHome
     * puts back the value the JVM started with.
     */
    private final String oldHome = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    /**
     * Builds a task whose id equals its title and whose status equals its column id; priority and
     * orderInColumn are the fields the body's ordering is checked against.
     */
    private static TodoTask task(String title, String column, int priority, long order) {
        TodoTask t = new TodoTask();
        t.id = title;
        t.title = title;
        t.columnId = column;
        t.status = column;
        t.priority = priority;
        t.orderInColumn = order;
        return t;
    }

    @Test
    void summaryMailReachesTheServer() throws Exception {
        List<String[]> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the server pick a free port, which getPortAllocated then supplies to the
        // config file. The handler keeps the envelope recipient and the raw message text; a
        // CopyOnWriteArrayList is used because the handler runs on the server's threads, not the
        // test thread.
        SMTPServer server = SMTPServer.port(0).hostName("localhost")
                .messageHandler((ctx, from, to, data) -> received.add(new String[] {to, new String(data, StandardCharsets.UTF_8)}))
                .build();
        server.start();
        try {
            System.setProperty("user.home", home.toString());
            Files.createDirectories(home.resolve(".TBtools"));
            Files.writeString(home.resolve(".TBtools/TBtools.config"), "mailUser:me@example.org\nmailPassword:secret\n"
                    + "mailSmtpHost:localhost\nmailSmtpPort:" + server.getPortAllocated() + "\n");

            TodoData data = new TodoData();
            data.board.ensureDefaultColumnsIfEmpty();
            data.tasks.add(task("Order primers", "TODO", 2, 1));
            data.tasks.add(task("Check BLAT hits", "TODO", 0, 0));
            data.tasks.add(task("Write report", "DONE", 0, 0));
            String body = TodoSummaryMailBuilder.buildPlainText(data, "2026-01-02");
            assertTrue(body.indexOf("Check BLAT hits") < body.indexOf("Order primers  [P2]"), body);
            assertTrue(body.indexOf("Order primers") < body.indexOf("Write report"), body);

            assertTrue(EmailSenderWithAttachments.isConfigured());
            EmailSenderWithAttachments.sendMail("boss@example.org", "[TBtools] To Do List summary 2026-01-02", body);
        } finally {
            // Stopped in finally so the port is released even if building or sending fails; the
            // received messages are checked only after this.
            server.stop();
        }
        // Exactly one message, addressed to the given recipient, whose raw text holds both the
        // body and the Subject header built from the subject argument.
        assertEquals(1, received.size());
        assertEquals("boss@example.org", received.get(0)[0]);
        assertTrue(received.get(0)[1].contains("Order primers"), received.get(0)[1]);
        assertTrue(received.get(0)[1].contains("Subject: [TBtools] To Do List summary 2026-01-02"), received.get(0)[1]);
    }
}
