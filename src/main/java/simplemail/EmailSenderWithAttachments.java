/*
 * Sends plain-text mail with optional file attachments over authenticated SMTP, both as a library
 * call and from the command line. Each send or configuration check rereads the config file under
 * the user's home directory into a fresh MailConfig. Missing or blank host and port keys fall back
 * to the defaults. sendMail builds a session whose authenticator returns the configured user and
 * password. It then packs the body text and each readable attachment into one multipart message
 * and hands it to Transport. main parses arguments, checks configuration, then calls sendMail.
 */
package simplemail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends email via JavaMail. SMTP settings come from the TBtools config only (user, password, optional host/port).
 * Default host: smtp.qq.com, port: 587, with STARTTLS enabled.
 */
public class EmailSenderWithAttachments {

    /**
     * Used when the config file is absent or gives no host; port 587 fits the STARTTLS settings
     * made in sendMail.
     */
    private static final String DEFAULT_HOST = "smtp.qq.com";
    private static final String DEFAULT_PORT = "587";

    /**
     * Sends an email with optional attachments. Uses config (mailUser, mailPassword, mailSmtpHost, mailSmtpPort).
     *
     * @param to         recipient email address
     * @param subject    email subject (null → "")
     * @param body       email body text (null → "")
     * @param attachments list of files to attach (can be null or empty)
     * @throws MessagingException if building or sending the message fails
     * @throws IllegalStateException if mailUser or mailPassword is not configured
     */
    public static void sendMail(String to, String subject, String body, List<File> attachments) throws MessagingException {
        final MailConfig config = loadConfig();
        // Fails fast on a missing or blank login instead of at SMTP authentication; this repeats
        // the isConfigured test because the config is reread here.
        if (config.user == null || config.user.isEmpty() || config.password == null || config.password.isEmpty()) {
            throw new IllegalStateException("SMTP not configured. Set mailUser and mailPassword in TBtools Config (Misc -> Config).");
        }

        Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        // Port 587 expects the plain connection to be upgraded with STARTTLS before
        // authentication; only a server on this machine may go on without it.
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", String.valueOf(!isLoopback(config.host)));
        props.put("mail.smtp.host", config.host);
        props.put("mail.smtp.port", config.port);

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(config.user, config.password);
            }
        });

        Message message = new MimeMessage(session);
        // The login user doubles as the From address, so mailUser must parse as an address or this
        // throws an AddressException, which is a MessagingException.
        message.setFrom(new InternetAddress(config.user));
        // InternetAddress.parse accepts a comma-separated list, so one argument can name several
        // recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject != null ? subject : "");

        Multipart multipart = new MimeMultipart();
        BodyPart textPart = new MimeBodyPart();
        textPart.setText(body != null ? body : "");
        // The text part goes in first, so attachments follow it in list order.
        multipart.addBodyPart(textPart);

        if (attachments != null) {
            for (File f : attachments) {
                // Null, missing, directory or unreadable entries are skipped silently rather than
                // failing the whole send.
                if (f != null && f.isFile() && f.canRead()) {
                    addAttachment(multipart, f.getAbsolutePath());
                }
            }
        }
        message.setContent(multipart);

        // Connects with the session properties, authenticates through the anonymous Authenticator
        // above and throws MessagingException on any failure.
        Transport.send(message);
    }

    /** Convenience: send without attachments. */
    public static void sendMail(String to, String subject, String body) throws MessagingException {
        sendMail(to, subject, body, null);
    }

    /**
     * Returns true if TBtools config has non-empty mailUser and mailPassword (SMTP configured).
     */
    public static boolean isConfigured() {
        MailConfig config = loadConfig();
        return config.user != null && !config.user.isEmpty() && config.password != null && !config.password.isEmpty();
    }

    /**
     * The FileDataSource reads the file's bytes when the message is written out, not here. The
     * part's file name is the last path component, so /tmp/out/report.txt is attached as
     * report.txt.
     */
    private static void addAttachment(Multipart multipart, String filePath) throws MessagingException {
        BodyPart attachmentBodyPart = new MimeBodyPart();
        DataSource source = new FileDataSource(filePath);
        attachmentBodyPart.setDataHandler(new DataHandler(source));
        attachmentBodyPart.setFileName(new File(filePath).getName());
        multipart.addBodyPart(attachmentBodyPart);
    }

    /** Config file path: user.home/.TBtools/TBtools.config */
    private static File getTBtoolsConfigFile() {
        File dir = new File(System.getProperty("user.home", ""), ".TBtools");
        return new File(dir, "TBtools.config");
    }

    /**
     * Resolving the name may need a DNS lookup; an unknown host yields false.
     */
    private static boolean isLoopback(String host) {
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Only lines starting exactly with a known key are used, and a later line for the same key
     * overrides an earlier one. replace strips every occurrence of the key text and trim drops
     * spaces, so "mailSmtpPort: 465 " yields 465. An IOException ends parsing quietly and keeps
     * whatever was read so far.
     */
    private static MailConfig loadConfig() {
        MailConfig c = new MailConfig();
        c.host = DEFAULT_HOST;
        c.port = DEFAULT_PORT;

        File configFile = getTBtoolsConfigFile();
        if (configFile.isFile() && configFile.canRead()) {
            try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
                String inLine;
                while ((inLine = br.readLine()) != null) {
                    if (inLine.startsWith("mailUser:")) {
                        c.user = inLine.replace("mailUser:", "").trim();
                    } else if (inLine.startsWith("mailPassword:")) {
                        c.password = inLine.replace("mailPassword:", "").trim();
                    } else if (inLine.startsWith("mailSmtpHost:")) {
                        String v = inLine.replace("mailSmtpHost:", "").trim();
                        // A blank host or port value keeps the default, while a blank user or
                        // password is stored as empty and later rejected.
                        if (!v.isEmpty()) c.host = v;
                    } else if (inLine.startsWith("mailSmtpPort:")) {
                        String v = inLine.replace("mailSmtpPort:", "").trim();
                        if (!v.isEmpty()) c.port = v;
                    }
                }
            } catch (IOException ignored) {
            }

            if (c.host == null || c.host.isEmpty()) c.host = DEFAULT_HOST;
            if (c.port == null || c.port.isEmpty()) c.port = DEFAULT_PORT;
        }

        return c;
    }

    /**
     * Holder filled by loadConfig; user and password stay null when their keys are absent.
     */
    private static class MailConfig {
        String host;
        String port;
        String user;
        String password;
    }

    /**
     * Command line: &lt;to&gt; [ &lt;body&gt; | &lt;subject&gt; &lt;body&gt; ] [ file1 file2 ... ]
     */
    public static void main(String[] args) {
        final String usage = "Usage (run with main class simplemail.EmailSenderWithAttachments):\n"
                + "  Quick notice:     <recipient@example.com>\n"
                + "  With body:        <recipient> \"Body text\"\n"
                + "  With subject+body: <recipient> \"Subject\" \"Body\"\n"
                + "  With attachments: <recipient> \"Subject\" \"Body\" file1 [file2] ...\n"
                + "Example: java -cp TBtools.jar:lib/* simplemail.EmailSenderWithAttachments user@mail.com \"Title\" \"Content\"\n"
                + "SMTP: set mailUser and mailPassword in TBtools Config (Misc -> Config).";

        for (String a : args) {
            // Any argument starting with -h prints usage, even a recipient or body text that
            // happens to begin that way.
            if (a != null && (a.startsWith("-h") || a.startsWith("--help") || a.equals("-help") || a.equals("--h"))) {
                System.out.println(usage);
                return;
            }
        }

        if (args.length < 1) {
            System.out.println(usage);
            return;
        }

        String recipient = args[0];
        String subject = "SimpleMailBox Notice";
        String body = "Job Finished!\nYes, TBtools!";

        if (args.length == 2) {
            body = args[1] + "\nYes, TBtools!";
        } else if (args.length >= 3) {
            subject = args[1];
            body = args[2] + "\nYes, TBtools!";
        }

        List<File> attachments = null;
        // Arguments from the fourth on are attachment paths. Non-files are dropped here, so a list
        // of only bad paths is empty rather than null and the mail goes out without attachments.
        if (args.length > 3) {
            attachments = new ArrayList<>();
            for (int i = 3; i < args.length; i++) {
                File f = new File(args[i]);
                if (f.isFile()) attachments.add(f);
            }
        }

        // Checked before sendMail so a missing login gives a readable message and exit code 1
        // rather than an IllegalStateException.
        if (!isConfigured()) {
            System.err.println("SMTP not configured. Set mailUser and mailPassword in TBtools Config (Misc -> Config), or in "
                    + getTBtoolsConfigFile().getAbsolutePath());
            System.exit(1);
        }

        // Only MessagingException is caught; other runtime exceptions propagate out of main.
        try {
            sendMail(recipient, subject, body, attachments);
            System.out.println("Email sent successfully.");
        } catch (MessagingException e) {
            System.err.println("Send failed: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
}
