/*
 * Sends one plain-text email, optionally with attachments, through EmailSenderWithAttachments.
 * handle trims the text inputs, turns attachmentPaths into resolved Files and checks that each is
 * readable. It then checks the mail configuration and only after that sends. A MessagingException
 * from sending becomes IllegalStateException, while every input or configuration problem is an
 * IllegalArgumentException.
 */
package brasalor.rpc.handler;

import brasalor.rpc.RpcHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import simplemail.EmailSenderWithAttachments;

/**
 * JSON-RPC handler for Email Sender: sends a single email with optional file attachments.
 * Uses simplemail.EmailSenderWithAttachments.
 * <p>
 * Params:
 * <ul>
 *   <li>to (required): recipient email address</li>
 *   <li>subject (optional): email subject, empty when omitted</li>
 *   <li>body (optional): email body (plain text), empty when omitted</li>
 *   <li>attachmentPaths (optional): array of file paths to attach (e.g. ["/tmp/out1.fa", "/tmp/out2.txt"])</li>
 * </ul>
 * <p>
 * Returns: ok, message, sentTo, subject.
 * <p>
 * Preconditions: SMTP must be configured in TBtools (Config: mailUser, mailPassword).
 */
public final class SendEmailHandler implements RpcHandler {

    private static final String SMTP_NOT_CONFIGURED_MSG =
            "SMTP not configured. Set mailUser and mailPassword in TBtools Config (Misc -> Config).";

    @Override
    public Object handle(String method, Map<String, Object> params) throws Exception {
        if (params == null) {
            throw new IllegalArgumentException("params is required");
        }
        String to = getString(params, "to");
        if (to == null || to.trim().isEmpty()) {
            throw new IllegalArgumentException("to is required");
        }
        // Recipient, subject and body are all trimmed, so leading and trailing blank lines of the
        // body are dropped; a missing subject or body becomes an empty string.
        to = to.trim();
        String subject = getString(params, "subject");
        if (subject == null) subject = "";
        else subject = subject.trim();
        String body = getString(params, "body");
        if (body == null) body = "";
        else body = body.trim();

        List<File> attachmentFiles = parseAttachmentPaths(params.get("attachmentPaths"));
        // Attachments are checked before the mail configuration, so a bad path is reported even
        // when mail is not configured. Nothing is sent unless every file is readable.
        for (File f : attachmentFiles) {
            if (!f.isFile() || !f.canRead()) {
                throw new IllegalArgumentException("attachmentPaths entry is not a readable file: " + f.getAbsolutePath());
            }
        }

        if (!EmailSenderWithAttachments.isConfigured()) {
            throw new IllegalArgumentException(SMTP_NOT_CONFIGURED_MSG);
        }

        try {
            // An empty attachment list is passed as null rather than as an empty list.
            EmailSenderWithAttachments.sendMail(to, subject, body, attachmentFiles.isEmpty() ? null : attachmentFiles);
        } catch (MessagingException e) {
            throw new IllegalStateException("Send email failed: " + (e.getMessage() != null ? e.getMessage() : "Unknown error"), e);
        }

        // sentTo and subject echo the trimmed values that were actually used for sending.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("ok", true);
        result.put("message", "Email sent successfully.");
        result.put("sentTo", to);
        result.put("subject", subject);
        return result;
    }

    /**
     * Accepts a List or an Object array. Null items and blank strings are skipped, so ["", null]
     * gives no attachments. Any other type, including a single path string, also gives an empty
     * list rather than an error.
     */
    private static List<File> parseAttachmentPaths(Object attachmentPathsObj) {
        List<File> files = new ArrayList<File>();
        if (attachmentPathsObj == null) {
            return files;
        }
        if (attachmentPathsObj instanceof List) {
            for (Object item : (List<?>) attachmentPathsObj) {
                if (item != null) {
                    String path = item.toString().trim();
                    if (!path.isEmpty()) {
                        files.add(RpcPaths.inside(path, "attachmentPaths"));
                    }
                }
            }
            return files;
        }
        if (attachmentPathsObj instanceof Object[]) {
            for (Object item : (Object[]) attachmentPathsObj) {
                if (item != null) {
                    String path = item.toString().trim();
                    if (!path.isEmpty()) {
                        files.add(RpcPaths.inside(path, "attachmentPaths"));
                    }
                }
            }
            return files;
        }
        return files;
    }

    private static String getString(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }
}
