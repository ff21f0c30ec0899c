package brasalor.TodoList;

import brasalor.GUIexcutors.TBtools;
import brasalor.GUIexcutors.TBtoolsConfig;

import java.awt.TrayIcon;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import simplemail.EmailSenderWithAttachments;

import sybeLia.DevTools;

/**
 * When {@link brasalor.GUIexcutors.TBtoolsConfig#todoEmailScheduleTime} is set (HH:mm or HH.mm, local): at that time each day,
 * try to email the To Do summary. Polls every 15s; skips if the schedule is empty/NaN. Sent marker:
 * {@link TBtools#USERHOME()}/TodoList/todo-email-last-sent-day.txt.
 * <p>
 * Schedule is evaluated in the JVM default time zone (local clock time).
 */
public final class TodoEmailScheduler {

    private static final Logger LOG = Logger.getLogger(TodoEmailScheduler.class.getName());
    private static final DateTimeFormatter DAY_FMT = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * "H" takes a one- or two-digit hour, but "mm" needs exactly two digits. So "9:05" and "09:05"
     * both parse to 09:05, and "9:5" is rejected.
     */
    private static final DateTimeFormatter SCHEDULE_TIME_FMT = DateTimeFormatter.ofPattern("H:mm");

    private static Timer timer;
    /**
     * Set by compareAndSet in tick and cleared on every early return or in the posted task's
     * finally. A tick that arrives while a send is still queued returns at once.
     */
    private static final AtomicBoolean inFlight = new AtomicBoolean(false);
    /** Last calendar day for which we showed "daily To Do summary email" tray tip (even if send failed). */
    private static LocalDate summaryIntroTrayDay;
    /** Last day for which we showed SMTP-not-configured tray warning. */
    private static LocalDate smtpMissingWarnDay;
    /** Last day for which we showed noticeEmail/mailUser both empty tray warning. */
    private static LocalDate recipientMissingWarnDay;
    /** Last day for which sendMail returned normally in this run, even if the marker write failed. */
    private static LocalDate sentThisRunDay;

    private TodoEmailScheduler() {}

    /**
     * Prints the schedule and whether today is already marked sent to {@code System.err}. Does not send mail.
     */
    public static void logStartupScheduleToStderr() {
        TBtoolsConfig cfg = TBtools.config;
        if (cfg == null) {
            System.err.println("[TBtools] 待办汇总邮件：配置尚未加载。");
            return;
        }
        String raw = cfg.todoEmailScheduleTime;
        if (raw == null) {
            raw = "";
        }
        raw = raw.trim();
        // Same on/off rule as tick: blank or "nan" in any case disables the schedule.
        if (raw.isEmpty() || raw.equalsIgnoreCase("nan")) {
            System.err.println("[TBtools] 待办汇总邮件：未启用（todoEmailScheduleTime 为空或 NaN）。");
            return;
        }
        try {
            // Parsed only to validate. The value itself is not used here.
            LocalTime ignored = parseScheduleTime(raw);
        } catch (DateTimeParseException ex) {
            System.err.println("[TBtools] 待办汇总邮件：定时无效 \"" + raw + "\"（需为 HH:mm 或 HH.mm，24 小时制）。");
            return;
        }
        String todayStr = LocalDate.now().format(DAY_FMT);
        boolean markerToday = false;
        Path lastSent;
        try {
            lastSent = resolveLastSentPath();
        } catch (IOException ex) {
            System.err.println("[TBtools] 待办汇总邮件：每日本地时间 " + raw + " 触发；无法解析记录路径：" + ex.getMessage());
            return;
        }
        try {
            if (Files.isRegularFile(lastSent)) {
                String prev = new String(Files.readAllBytes(lastSent), StandardCharsets.UTF_8).trim();
                // The marker holds the last successful send day in ISO yyyy-MM-dd form, compared
                // after trimming.
                markerToday = todayStr.equals(prev);
            }
        }
        catch (IOException ex) {
            System.err.println("[TBtools] 待办汇总邮件：每日本地时间 " + raw + " 触发；无法读取发送记录：" + ex.getMessage());
            return;
        }
        String sentLine = markerToday
                ? "今日已成功发送过（记录文件 " + lastSent.toAbsolutePath() + " 内容为 " + todayStr + "）"
                : "今日尚未记录成功发送（文件不存在或内容不是 " + todayStr + "）："
                        + lastSent.toAbsolutePath();
        System.err.println("[TBtools] 待办汇总邮件：每日本地时间 " + raw + " 尝试发送；" + sentLine + "。");
    }

    /**
     * Calling this more than once keeps the first timer and its app. The 15 s period means the
     * scheduled minute is seen about four times.
     */
    public static void start(TBtools app) {
        if (timer != null) {
            return;
        }
        timer = new Timer(15000, e -> tick(app));
        timer.setRepeats(true);
        timer.start();
    }

    /**
     * Runs on the event dispatch thread (Swing Timer). Any time after the scheduled minute still
     * counts, so a failed or skipped send is retried every tick until today's send succeeds.
     */
    static void tick(TBtools app) {
        if (app == null) {
            return;
        }
        TBtoolsConfig cfg = TBtools.config;
        if (cfg == null) {
            return;
        }
        String raw = cfg.todoEmailScheduleTime;
        if (raw == null) {
            return;
        }
        raw = raw.trim();
        if (raw.isEmpty() || raw.equalsIgnoreCase("nan")) {
            return;
        }
        LocalTime scheduled;
        try {
            scheduled = parseScheduleTime(raw);
        } catch (DateTimeParseException ex) {
            return;
        }
        LocalTime now = LocalTime.now();
        // Only hour and minute are compared, so the whole scheduled minute qualifies.
        boolean onScheduleMinute = now.getHour() == scheduled.getHour() && now.getMinute() == scheduled.getMinute();
        // Same calendar day: if now is after the configured minute, this is a catch-up send.
        boolean lateCatchUp = now.isAfter(scheduled);
        if (!onScheduleMinute && !lateCatchUp) {
            return;
        }
        // The scheduled minute wins over "after". With schedule 08:30, a tick at 08:30:40 is
        // isAfter but not a catch-up.
        final boolean isCatchUpSend = !onScheduleMinute && lateCatchUp;
        // From here on, every exit path must clear inFlight, or later ticks never send again.
        if (!inFlight.compareAndSet(false, true)) {
            return;
        }
        final TBtoolsConfig cfgFinal = cfg;
        final LocalDate today = LocalDate.now();
        final Path lastSentFile;
        try {
            lastSentFile = resolveLastSentPath();
        } catch (IOException ex) {
            LOG.log(Level.FINE, null, ex);
            inFlight.set(false);
            return;
        }
        final String todayStr = today.format(DAY_FMT);
        if (today.equals(sentThisRunDay)) {
            inFlight.set(false);
            return;
        }
        try {
            if (Files.isRegularFile(lastSentFile)) {
                String prev = new String(Files.readAllBytes(lastSentFile), StandardCharsets.UTF_8).trim();
                if (todayStr.equals(prev)) {
                    inFlight.set(false);
                    return;
                }
            }
        } catch (IOException ex) {
            DevTools.recordLog("TodoEmailScheduler read last-sent: " + ex.getMessage());
            inFlight.set(false);
            return;
        }

        final String dateLine = todayStr;
        final String subject = "[TBtools] To Do List summary " + dateLine;

        // Mail work is posted to the event thread. The finally below releases inFlight on every
        // branch, including the SMTP-missing return.
        SwingUtilities.invokeLater(() -> {
            try {
                // Shown once per day before the send is attempted, so it appears even when sending
                // fails.
                if (!today.equals(summaryIntroTrayDay)) {
                    summaryIntroTrayDay = today;
                    String intro = isCatchUpSend
                            ? "Daily To Do summary — catch-up (" + dateLine + ")."
                            : "Daily To Do summary (" + dateLine + ").";
                    app.showTodoEmailTrayMessage("TBtools To Do", intro, TrayIcon.MessageType.INFO);
                }
                if (!EmailSenderWithAttachments.isConfigured()) {
                    if (!today.equals(smtpMissingWarnDay)) {
                        smtpMissingWarnDay = today;
                        app.showTodoEmailTrayMessage("TBtools To Do",
                                "SMTP not configured. Set mailUser and mailPassword in Misc → Config. Optional: noticeEmail for reminder recipient.",
                                TrayIcon.MessageType.WARNING);
                    }
                    return;
                }
                try {
                    TodoStorage storage = new TodoStorage();
                    TodoData data = storage.loadOrInit();
                    String body = TodoSummaryMailBuilder.buildPlainText(data, dateLine);
                    String to = resolveNoticeEmailRecipient(cfgFinal);
                    if (!to.isEmpty()) {
                        EmailSenderWithAttachments.sendMail(to, subject, body);
                        sentThisRunDay = today;
                        // The marker is written only after sendMail returns normally. A failed
                        // write is only logged; the in-memory day above still stops later ticks
                        // in this run from sending again.
                        try {
                            Files.write(lastSentFile, todayStr.getBytes(StandardCharsets.UTF_8));
                        } catch (IOException ex) {
                            DevTools.recordLog("TodoEmailScheduler write last-sent: " + ex.getMessage());
                        }
                        app.showTodoEmailTrayMessage("TBtools To Do", "Summary email sent to " + to,
                                TrayIcon.MessageType.INFO);
                    } else if (!today.equals(recipientMissingWarnDay)) {
                        recipientMissingWarnDay = today;
                        app.showTodoEmailTrayMessage("TBtools To Do",
                                "noticeEmail and mailUser are both empty in Config; cannot send summary email.",
                                TrayIcon.MessageType.WARNING);
                    }
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Todo email send failed", ex);
                    DevTools.recordLog("TodoEmailScheduler send failed: " + ex.getMessage());
                    app.showTodoEmailTrayMessage("TBtools To Do",
                            "Failed to send summary email: " + ex.getMessage(), TrayIcon.MessageType.WARNING);
                }
            } finally {
                inFlight.set(false);
            }
        });
    }

    /** Prefer {@code noticeEmail}; if empty, fall back to {@code mailUser}. */
    private static String resolveNoticeEmailRecipient(TBtoolsConfig cfg) {
        if (cfg == null) {
            return "";
        }
        if (cfg.noticeEmail != null) {
            String n = cfg.noticeEmail.trim();
            if (!n.isEmpty()) {
                return n;
            }
        }
        return cfg.mailUser != null ? cfg.mailUser.trim() : "";
    }

    /** Accepts {@code HH:mm} and {@code HH.mm} (converts dots to colon internally). */
    static LocalTime parseScheduleTime(String raw) throws DateTimeParseException {
        if (raw == null) {
            throw new DateTimeParseException("null schedule time", "", 0);
        }
        String s = raw.trim().replace('.', ':');
        return LocalTime.parse(s, SCHEDULE_TIME_FMT);
    }

    private static Path resolveLastSentPath() throws IOException {
        File root = TBtools.USERHOME();
        if (root == null) {
            root = new File(System.getProperty("user.home"), ".TBtools");
        }
        File dir = new File(root, "TodoList");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("TodoList dir: " + dir.getAbsolutePath());
        }
        return new File(dir, "todo-email-last-sent-day.txt").toPath();
    }
}
