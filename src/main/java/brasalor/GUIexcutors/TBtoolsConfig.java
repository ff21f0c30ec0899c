/*
 * Loads TBtools settings from a key:value text file kept in a .TBtools folder under the user's
 * home directory, exposes them as public fields, and offers a Swing dialog to edit that file. The
 * constructor creates the folder and file on first run and parses each line into fields. It then
 * appends a default line for each key that was missing, so later runs find a complete file.
 * reloadFromDisk re-parses the same file into the fields without creating anything.
 * getConfigDialog lazily builds a two-column table editor whose Save rewrites the whole file and
 * then schedules afterConfigSaveCallback on the event thread.
 */
package brasalor.GUIexcutors;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import sybeLia.DevTools;
import sybeLia.FileReader.BioFileReader_charSet;
import sybeLia.FileTools;
import sybeLia.StringTools;

public class TBtoolsConfig {

    /**
     * Set only from the HomeDir line of the file, so it stays null if that line is absent or
     * construction stops before parsing; it can differ from the folder that holds the config file
     * itself.
     */
    public File HomeDir;
    /**
     * Taken from the TmpDir line; the constructor creates the folder if it is missing, while
     * reloadFromDisk only reassigns the path.
     */
    public File TmpDir;
    /**
     * Always TBtools.config inside .TBtools under user.home; reloadFromDisk and both dialog
     * builders read and write through this field.
     */
    public File configFile;

    /**
     * Built once by getConfigDialog and reused afterwards, so its table shows the file as it was
     * at the first build.
     */
    private javax.swing.JDialog configDialog;

    /**
     * Read from the Direct3D key; any text other than true, in any letter case, parses to false,
     * e.g. yes gives false.
     */
    public boolean J2D_D3D = true;

    /** UI 缩放比例，未设置时为 {@code NaN} */
    public float uiScale = Float.NaN;

    /** 是否启用本机 RPC（需配 {@link #rpcBindAddress} / {@link #rpcPort}） */
    public boolean rpcEnabled = false;
    /** RPC 监听端口 */
    public int rpcPort = 8765;
    /** RPC 绑定地址：{@code 127.0.0.1} 仅本机，{@code 0.0.0.0} 本机+局域网（LAN） */
    public String rpcBindAddress = "127.0.0.1";

    /** Email send */
    public String mailUser = "";
    /**
     * Holds the raw text after the key; only the startup log copy of the file is masked.
     */
    public String mailPassword = "";
    /**
     * A blank value in the file falls back to this same default host in both parsers.
     */
    public String mailSmtpHost = "smtp.qq.com";
    /**
     * Kept as text and never parsed as a number; a blank value falls back to this default.
     */
    public String mailSmtpPort = "587";

    /**
     * 通知邮箱/默认收件人地址。
     */
    public String noticeEmail = "";

    /**
     * Windows 下与 DnD/IME 相关的 workaround 开关，默认关闭。
     */
    public boolean winDndImeWorkaround = false;

    /**
     * Stored as raw text; the literal NaN is both the field default and the value written when the
     * key is backfilled.
     */
    public String todoEmailScheduleTime = "NaN";

    /**
     * 使用频率统计开关及快速访问设置
     */
    public boolean usageStatsEnabled = true;
    public boolean usageQuickAccessEnabled = true;
    /**
     * Both parsers raise values below 1 to 1 and fall back to 8 on non-numeric text.
     */
    public int usageQuickAccessMaxItems = 8;

    /** 配置对话框写盘成功后执行，在 EDT 上异步调度 */
    public volatile Runnable afterConfigSaveCallback;

    
    /**
     * IOExceptions anywhere below are caught once at the end, so a failure midway leaves the
     * fields parsed so far plus defaults for the rest; e.g. if the .TBtools folder cannot be
     * created, opening the new file for writing throws and no line is parsed.
     */
    public TBtoolsConfig() {
        try {
            // The config file location is fixed from user.home here; the HomeDir value read later
            // does not move it.
            File homeDir = new File(System.getProperty("user.home"), ".TBtools");
            System.err.println("Check Home Path Invilid Char:" + System.getProperty("user.home"));
            try {
                // The decoded form is only printed; homeDir is built from the undecoded property.
                System.err.println("Try decoding Home Path:" + URLDecoder.decode(System.getProperty("user.home"), "UTF-8"));
            } catch (IllegalArgumentException iae) {
                System.err.println("Can NOT decode Home Path:" + iae.getMessage());
            }
            if (!homeDir.exists()) {
                if (!homeDir.mkdirs()) {
                    // A non-ASCII path gets an extra dialog echoing the path before the generic
                    // failure dialog; both only inform, and construction continues.
                    if (!StringTools.isPureAscii(homeDir.getAbsolutePath())) {
                        JOptionPane.showMessageDialog(null, "User home dir [" + homeDir.getAbsolutePath() + "]");
                    }
                    JOptionPane.showMessageDialog(null, "Fail to create user home dir [" + homeDir.getAbsolutePath() + "]");
                    System.err.println("Fail to create user home dir [" + homeDir.getAbsolutePath() + "]");
                }
            }
            this.configFile = new File(homeDir, "TBtools.config");
            // First run writes a starter file with HomeDir, Direct3D, TmpDir and uiScale lines;
            // every other key is then added by the backfill steps below because its flag stays
            // false.
            if (!this.configFile.exists()) {
                DevTools.recordLog("Create Config File:" + configFile.getAbsolutePath());
                BufferedWriter bw = new BufferedWriter(new FileWriter(this.configFile));
                bw.write("HomeDir:" + homeDir.getAbsolutePath());
                bw.newLine();
                bw.write("Direct3D:true");
                bw.newLine();
                bw.write("TmpDir:" + System.getProperty("java.io.tmpdir"));
                bw.newLine();
                try {
                    bw.write("uiScale:"+"NaN");
                    bw.newLine();
                } catch (HeadlessException e) {
                    DevTools.recordLog("Headless Mode, Skip UIscale Setting: GUItools.uiScale().");
                }
                bw.flush();
                bw.close();

            } else {
                System.err.println("configFile existing:==================================");
                // mask the mail password before logging the config content
                DevTools.recordLog(FileTools.fileToString(this.configFile).replaceAll("(?m)^(\\s*mailPassword\\s*:).*$", "$1***"));
                System.err.println("configFile existing:==================================");
            }
            DevTools.recordLog("Loading Config File:" + configFile.getAbsolutePath());
            // Each flag records whether its key appeared at least once; a false flag later
            // triggers appending that key's default line. HomeDir has no flag and is never
            // backfilled.
            boolean containD3D = false;
            boolean containTmpDir = false;
            boolean containUiScale = false;
            boolean containRpcEnabled = false;
            boolean containRpcPort = false;
            boolean containRpcBindAddress = false;
            boolean containMailUser = false;
            boolean containMailPassword = false;
            boolean containMailSmtpHost = false;
            boolean containMailSmtpPort = false;
            boolean containWinDndImeWorkaround = false;
            boolean containTodoEmailScheduleTime = false;
            boolean containNoticeEmail = false;
            boolean containUsageStatsEnabled = false;
            boolean containUsageQuickAccessEnabled = false;
            boolean containUsageQuickAccessMaxItems = false;
            String inLine;
            BioFileReader_charSet bio = new BioFileReader_charSet(this.configFile);
            // Keys are matched by prefix in an else-if chain, and a repeated key just overwrites
            // the field, so the last occurrence wins; lines matching no prefix are ignored.
            while ((inLine = bio.readLine()) != null) {
                if (inLine.startsWith("HomeDir:")) {
                    // The key is removed and the rest trimmed, so the dialog's saved form HomeDir:
                    // /x and the starter form HomeDir:/x give the same path.
                    this.HomeDir = new File(inLine.replace("HomeDir:", "").trim());
                    if (!this.HomeDir.exists()) {
                        System.err.println("HomeDir [" + HomeDir.getAbsolutePath() + "] is NOT exist.");
                        if (!this.HomeDir.mkdirs()) {
                            System.err.println("Can NOT create a HomeDir [" + HomeDir.getAbsolutePath() + "].");
                        } else {
                            // ownerOnly=false grants read, write and execute to all users, and
                            // this happens only when the folder was just created here.
                            this.HomeDir.setWritable(true, false);
                            this.HomeDir.setReadable(true, false);
                            this.HomeDir.setExecutable(true, false);
                        }
                    } else if (!this.HomeDir.isDirectory()) {
                        System.err.println("HomeDir [" + HomeDir.getAbsolutePath() + "] is NOT a Directory.");
                    }
                } else if (inLine.startsWith("Direct3D:")) {
                    containD3D = true;
                    this.J2D_D3D = Boolean.parseBoolean(inLine.replace("Direct3D:", "").trim());
                } else if (inLine.startsWith("uiScale:")) {
                    containUiScale = true;
                    try {
                        // Float.parseFloat accepts the literal NaN, so the starter value
                        // uiScale:NaN yields NaN; unparsable text also ends as NaN.
                        this.uiScale = Float.parseFloat(inLine.replace("uiScale:", "").trim());
                    } catch (NumberFormatException nfe) {
                        this.uiScale = Float.NaN;
                    }
                } else if (inLine.startsWith("rpcEnabled:")) {
                    containRpcEnabled = true;
                    this.rpcEnabled = Boolean.parseBoolean(inLine.replace("rpcEnabled:", "").trim());
                } else if (inLine.startsWith("rpcPort:")) {
                    containRpcPort = true;
                    try {
                        this.rpcPort = Integer.parseInt(inLine.replace("rpcPort:", "").trim());
                    } catch (NumberFormatException nfe) {
                        // Text that is not an integer resets the port to the default; no range
                        // check follows, so a value such as 70000 is kept as written.
                        this.rpcPort = 8765;
                    }
                } else if (inLine.startsWith("rpcBindAddress:")) {
                    containRpcBindAddress = true;
                    this.rpcBindAddress = inLine.replace("rpcBindAddress:", "").trim();
                    // A blank address falls back to the loopback default, the same value as the
                    // field initializer.
                    if (this.rpcBindAddress.isEmpty()) {
                        this.rpcBindAddress = "127.0.0.1";
                    }
                } else if (inLine.startsWith("mailUser:")) {
                    containMailUser = true;
                    this.mailUser = inLine.replace("mailUser:", "").trim();
                } else if (inLine.startsWith("mailPassword:")) {
                    containMailPassword = true;
                    this.mailPassword = inLine.replace("mailPassword:", "").trim();
                } else if (inLine.startsWith("mailSmtpHost:")) {
                    containMailSmtpHost = true;
                    this.mailSmtpHost = inLine.replace("mailSmtpHost:", "").trim();
                    if (this.mailSmtpHost.isEmpty()) {
                        this.mailSmtpHost = "smtp.qq.com";
                    }
                } else if (inLine.startsWith("mailSmtpPort:")) {
                    containMailSmtpPort = true;
                    this.mailSmtpPort = inLine.replace("mailSmtpPort:", "").trim();
                    if (this.mailSmtpPort.isEmpty()) {
                        this.mailSmtpPort = "587";
                    }
                } else if (inLine.startsWith("noticeEmail:")) {
                    containNoticeEmail = true;
                    this.noticeEmail = inLine.replace("noticeEmail:", "").trim();
                } else if (inLine.startsWith("winDndImeWorkaround:")) {
                    containWinDndImeWorkaround = true;
                    this.winDndImeWorkaround = Boolean.parseBoolean(inLine.replace("winDndImeWorkaround:", "").trim());
                } else if (inLine.startsWith("todoEmailScheduleTime:")) {
                    containTodoEmailScheduleTime = true;
                    this.todoEmailScheduleTime = inLine.replace("todoEmailScheduleTime:", "").trim();
                } else if (inLine.startsWith("usageStatsEnabled:")) {
                    containUsageStatsEnabled = true;
                    this.usageStatsEnabled = Boolean.parseBoolean(inLine.replace("usageStatsEnabled:", "").trim());
                } else if (inLine.startsWith("usageQuickAccessEnabled:")) {
                    containUsageQuickAccessEnabled = true;
                    this.usageQuickAccessEnabled = Boolean.parseBoolean(inLine.replace("usageQuickAccessEnabled:", "").trim());
                } else if (inLine.startsWith("usageQuickAccessMaxItems:")) {
                    containUsageQuickAccessMaxItems = true;
                    try {
                        this.usageQuickAccessMaxItems = Integer.parseInt(inLine.replace("usageQuickAccessMaxItems:", "").trim());
                    } catch (NumberFormatException nfe) {
                        this.usageQuickAccessMaxItems = 8;
                    }
                    // Example: 0 or -3 becomes 1, while abc becomes 8 in the catch above and
                    // passes this check unchanged.
                    if (this.usageQuickAccessMaxItems < 1) {
                        this.usageQuickAccessMaxItems = 1;
                    }
                } else if (inLine.startsWith("TmpDir:")) {
                    containTmpDir = true;
                    // TmpDir gets the same create-and-open-permissions handling as HomeDir.
                    this.TmpDir = new File(inLine.replace("TmpDir:", "").trim());
                    if (!this.TmpDir.exists()) {
                        System.err.println("TmpDir [" + TmpDir.getAbsolutePath() + "] is NOT exist.");
                        if (!this.TmpDir.mkdirs()) {
                            System.err.println("Can NOT create a TmpDir [" + TmpDir.getAbsolutePath() + "].");
                        } else {
                            this.TmpDir.setWritable(true, false);
                            this.TmpDir.setReadable(true, false);
                            this.TmpDir.setExecutable(true, false);
                        }
                    } else if (!this.TmpDir.isDirectory()) {
                        System.err.println("TmpDir [" + TmpDir.getAbsolutePath() + "] is NOT a Directory.");
                    }
                }
            }
            // Reading is finished before any append below reopens the same file.
            bio.close();
            if (!containD3D) {
                new File(System.getProperty("user.home"), ".TBtools");
                // FileWriter with append=true adds the default line at the end and leaves existing
                // lines and their order untouched; each missing key opens and closes the file
                // once.
                BufferedWriter bw = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bw.write("Direct3D:true");
                bw.newLine();
                bw.close();
            }
            if (!containTmpDir) {
                new File(System.getProperty("user.home"), ".TBtools");
                BufferedWriter bw = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bw.write("TmpDir:" + System.getProperty("java.io.tmpdir"));
                bw.newLine();
                bw.close();
            }
            try{
                if (!containUiScale) {
                    new File(System.getProperty("user.home"), ".TBtools");
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                    bw.write("uiScale:"+"NaN");
                    bw.newLine();
                    bw.close();
                }
            }catch(HeadlessException e){
                DevTools.recordLog("Headless Mode, Skip UIscale Setting: GUItools.uiScale().");
            }

            /* 旧 config 缺少 rpc* 项时追加默认值 */
            if (!containRpcEnabled) {
                // For a file without RPC keys, RPC stays disabled in memory and the appended
                // defaults match the field initializers, so the file and the fields agree.
                BufferedWriter bwRpc = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwRpc.write("rpcEnabled:false");
                bwRpc.newLine();
                bwRpc.close();
            }
            if (!containRpcPort) {
                BufferedWriter bwRpc = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwRpc.write("rpcPort:8765");
                bwRpc.newLine();
                bwRpc.close();
            }
            if (!containRpcBindAddress) {
                BufferedWriter bwRpc = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwRpc.write("rpcBindAddress:127.0.0.1");
                bwRpc.newLine();
                bwRpc.close();
            }

            /* Mail send config backfill */
            if (!containMailUser) {
                // Empty mail lines are still written so that the keys exist and appear as editable
                // rows in the table dialog.
                BufferedWriter bwMail = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwMail.write("mailUser:");
                bwMail.newLine();
                bwMail.close();
            }
            if (!containMailPassword) {
                BufferedWriter bwMail = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwMail.write("mailPassword:");
                bwMail.newLine();
                bwMail.close();
            }
            if (!containMailSmtpHost) {
                BufferedWriter bwMail = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwMail.write("mailSmtpHost:smtp.qq.com");
                bwMail.newLine();
                bwMail.close();
            }
            if (!containMailSmtpPort) {
                BufferedWriter bwMail = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwMail.write("mailSmtpPort:587");
                bwMail.newLine();
                bwMail.close();
            }

            /* Windows DnD/IME workaround */
            if (!containWinDndImeWorkaround) {
                BufferedWriter bwWinDnd = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwWinDnd.write("winDndImeWorkaround:false");
                bwWinDnd.newLine();
                bwWinDnd.close();
            }

            /* Todo-email schedule time backfill */
            if (!containTodoEmailScheduleTime) {
                BufferedWriter bwTodo = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwTodo.write("todoEmailScheduleTime:NaN");
                bwTodo.newLine();
                bwTodo.close();
            }

            /* 通知邮箱 */
            if (!containNoticeEmail) {
                BufferedWriter bwNe = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwNe.write("noticeEmail:");
                bwNe.newLine();
                bwNe.close();
            }

            // These usage defaults mirror the field initializers: statistics and quick access on,
            // eight items.
            if (!containUsageStatsEnabled) {
                BufferedWriter bwUsage = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwUsage.write("usageStatsEnabled:true");
                bwUsage.newLine();
                bwUsage.close();
            }
            if (!containUsageQuickAccessEnabled) {
                BufferedWriter bwUsage = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwUsage.write("usageQuickAccessEnabled:true");
                bwUsage.newLine();
                bwUsage.close();
            }
            if (!containUsageQuickAccessMaxItems) {
                BufferedWriter bwUsage = new BufferedWriter(new FileWriter(new File(homeDir, "TBtools.config"), true));
                bwUsage.write("usageQuickAccessMaxItems:8");
                bwUsage.newLine();
                bwUsage.close();
            }
        } catch (IOException ex) {
            // Reached on any failed create, read or append; the steps after the failing one do not
            // run.
            Logger.getLogger(TBtoolsConfig.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /** 从磁盘重读配置文件并更新内存字段 */
    public void reloadFromDisk() {
        // Returns without change when the file is absent or configFile was never set, keeping the
        // current field values.
        if (configFile == null || !configFile.exists()) {
            return;
        }
        try {
            // Same prefix parsing as the constructor, but with no flags, backfill or folder
            // creation: HomeDir and TmpDir are assigned even if those folders do not exist, and
            // keys absent from the file keep their in-memory values instead of reverting to
            // defaults.
            BioFileReader_charSet bio = new BioFileReader_charSet(configFile);
            String inLine;
            while ((inLine = bio.readLine()) != null) {
                if (inLine.startsWith("HomeDir:")) {
                    this.HomeDir = new File(inLine.replace("HomeDir:", "").trim());
                } else if (inLine.startsWith("Direct3D:")) {
                    J2D_D3D = Boolean.parseBoolean(inLine.replace("Direct3D:", "").trim());
                } else if (inLine.startsWith("uiScale:")) {
                    try {
                        uiScale = Float.parseFloat(inLine.replace("uiScale:", "").trim());
                    } catch (NumberFormatException nfe) {
                        uiScale = Float.NaN;
                    }
                } else if (inLine.startsWith("rpcEnabled:")) {
                    this.rpcEnabled = Boolean.parseBoolean(inLine.replace("rpcEnabled:", "").trim());
                } else if (inLine.startsWith("rpcPort:")) {
                    try {
                        this.rpcPort = Integer.parseInt(inLine.replace("rpcPort:", "").trim());
                    } catch (NumberFormatException nfe) {
                        this.rpcPort = 8765;
                    }
                } else if (inLine.startsWith("rpcBindAddress:")) {
                    this.rpcBindAddress = inLine.replace("rpcBindAddress:", "").trim();
                    if (this.rpcBindAddress.isEmpty()) {
                        this.rpcBindAddress = "127.0.0.1";
                    }
                }
                else if (inLine.startsWith("mailUser:")) {
                    this.mailUser = inLine.replace("mailUser:", "").trim();
                }
                else if (inLine.startsWith("mailPassword:")) {
                    this.mailPassword = inLine.replace("mailPassword:", "").trim();
                }
                else if (inLine.startsWith("mailSmtpHost:")) {
                    this.mailSmtpHost = inLine.replace("mailSmtpHost:", "").trim();
                    if (this.mailSmtpHost.isEmpty()) {
                        this.mailSmtpHost = "smtp.qq.com";
                    }
                }
                else if (inLine.startsWith("mailSmtpPort:")) {
                    this.mailSmtpPort = inLine.replace("mailSmtpPort:", "").trim();
                    if (this.mailSmtpPort.isEmpty()) {
                        this.mailSmtpPort = "587";
                    }
                }
                else if (inLine.startsWith("noticeEmail:")) {
                    this.noticeEmail = inLine.replace("noticeEmail:", "").trim();
                }
                else if (inLine.startsWith("winDndImeWorkaround:")) {
                    this.winDndImeWorkaround = Boolean.parseBoolean(inLine.replace("winDndImeWorkaround:", "").trim());
                }
                else if (inLine.startsWith("todoEmailScheduleTime:")) {
                    this.todoEmailScheduleTime = inLine.replace("todoEmailScheduleTime:", "").trim();
                }
                else if (inLine.startsWith("usageStatsEnabled:")) {
                    this.usageStatsEnabled = Boolean.parseBoolean(inLine.replace("usageStatsEnabled:", "").trim());
                }
                else if (inLine.startsWith("usageQuickAccessEnabled:")) {
                    this.usageQuickAccessEnabled = Boolean.parseBoolean(inLine.replace("usageQuickAccessEnabled:", "").trim());
                }
                else if (inLine.startsWith("usageQuickAccessMaxItems:")) {
                    try {
                        this.usageQuickAccessMaxItems = Integer.parseInt(inLine.replace("usageQuickAccessMaxItems:", "").trim());
                    } catch (NumberFormatException nfe) {
                        this.usageQuickAccessMaxItems = 8;
                    }
                    if (this.usageQuickAccessMaxItems < 1) {
                        this.usageQuickAccessMaxItems = 1;
                    }
                }
                else if (inLine.startsWith("TmpDir:")) {
                    this.TmpDir = new File(inLine.replace("TmpDir:", "").trim());
                }
            }
            bio.close();
        } catch (IOException ex) {
            Logger.getLogger(TBtoolsConfig.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds the dialog on the first call only; later calls return the same instance, so changes
     * to the file after that first call are not shown in its table.
     */
    public JDialog getConfigDialog() throws IOException {
        if (this.configDialog == null) {
            initConfigDialog();
        }
        return this.configDialog;
    }

    /**
     * 配置内容直读改写
     * @throws IOException
     */
    private void initConfigDialog_Bak() throws IOException {
        // Raw text-area variant: Save writes the area text back as typed, so every line is kept,
        // with or without a colon.
        this.configDialog = new JDialog();
        this.configDialog.setTitle("Config TBtools");
        JTextArea jta = new JTextArea();
        StringBuilder text = new StringBuilder();
        String inLine;
        BufferedReader br = new BufferedReader(new FileReader(configFile));
        while ((inLine = br.readLine()) != null) {
            text.append(inLine);
            text.append("\n");
        }
        br.close();
        jta.setText(text.toString());
        this.configDialog.setLayout(new BorderLayout());
        this.configDialog.add(new JScrollPane(jta), BorderLayout.CENTER);
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout());
        JButton saveButton = new JButton("Save Config");
        JButton cancelButton = new JButton("Close");
        controlPanel.add(saveButton);
        controlPanel.add(cancelButton);

        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (configDialog.isVisible()) {
                    configDialog.setVisible(false);
                }
            }
        });
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    // Overwrites the config file with the edited text; nothing is parsed back into
                    // the fields here.
                    FileTools.string2File(jta.getText(), configFile);
                    JOptionPane.showMessageDialog(null, "Save Configs Finished!");
                } catch (IOException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        this.configDialog.add(controlPanel, BorderLayout.SOUTH);
        this.configDialog.setLocationByPlatform(true);
        this.configDialog.pack();
    }
    
    /**
     * Each file line that contains a colon becomes a Property/Value row, and Save rewrites the
     * file from those rows alone.
     */
    private void initConfigDialog() throws IOException {
        this.configDialog = new JDialog();
        this.configDialog.setTitle("Config TBtools");

        // Define columns
        String[] columnNames = {"Property", "Value"};

        // Read configFile and populate table data
        List<String[]> configData = new ArrayList<>();
        String inLine;
        BufferedReader br = new BufferedReader(new FileReader(configFile));
        while ((inLine = br.readLine()) != null) {
            // Limit 2 splits only at the first colon, so values containing colons stay whole:
            // TmpDir:C:\Temp gives TmpDir and C:\Temp. An empty value still yields two parts, so
            // mailUser: becomes a row with an empty value.
            String[] parts = inLine.split(":", 2); // Split by the first colon
            // Lines without any colon, such as blank lines, give one part and get no row, so Save
            // leaves them out of the rewritten file.
            if (parts.length == 2) {
                configData.add(new String[]{parts[0].trim(), parts[1].trim()});
            }
        }
        br.close();

        // Convert List to 2D array
        String[][] data = new String[configData.size()][2];
        // toArray fills the presized array, giving one row per kept line in file order.
        data = configData.toArray(data);

        // Create JTable
        JTable table = new JTable(data, columnNames);
        // One text-field editor for every cell, so the property names in column 0 are editable too
        // and a renamed key is written back under its new name.
        table.setDefaultEditor(Object.class, new DefaultCellEditor(new JTextField())); // Allow editing
        JScrollPane scrollPane = new JScrollPane(table);

        // Add table to dialog
        this.configDialog.setLayout(new BorderLayout());
        this.configDialog.add(scrollPane, BorderLayout.CENTER);

        // Add control buttons
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout());
        JButton saveButton = new JButton("Save Config");
        JButton cancelButton = new JButton("Close");
        controlPanel.add(saveButton);
        controlPanel.add(cancelButton);

        // Add action listeners
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Close only hides the dialog; getConfigDialog later returns this same instance
                // with any unsaved table edits still in it.
                if (configDialog.isVisible()) {
                    configDialog.setVisible(false);
                }
            }
        });

        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    // Ensure editing session is finalized
                    for (int row = 0; row < table.getRowCount(); row++) {
                        for (int col = 0; col < table.getColumnCount(); col++) {
                            TableCellEditor editor = table.getCellEditor(row, col);
                            if (editor != null) {
                                editor.stopCellEditing();
                            }
                        }
                    }

                    // Save back to configFile
                    BufferedWriter writer = new BufferedWriter(new FileWriter(configFile));
                    for (int i = 0; i < table.getRowCount(); i++) {
                        // Cells hold either the strings from the initial array or text returned by
                        // the text-field editor, so both casts receive strings.
                        String property = (String) table.getValueAt(i, 0);
                        String value = (String) table.getValueAt(i, 1);
                        writer.write(property + ": " + value);
                        writer.newLine();
                    }
                    writer.close();
                    // The message dialog is modal, so the callback below is scheduled only after
                    // the user dismisses it; Save itself does not update the in-memory fields.
                    JOptionPane.showMessageDialog(null, "Save Configs Finished!");
                    // The volatile field is read once into a local, so the null check and the run
                    // use the same callback even if another thread replaces the field meanwhile.
                    Runnable cb = afterConfigSaveCallback;
                    if (cb != null) {
                        // invokeLater runs the callback on the event thread after this handler
                        // returns; anything it throws is logged at FINE and goes no further.
                        SwingUtilities.invokeLater(() -> {
                            try {
                                cb.run();
                            } catch (Throwable t) {
                                Logger.getLogger(TBtoolsConfig.class.getName()).log(Level.FINE, null, t);
                            }
                        });
                    }
                } catch (IOException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // Add control panel to bottom
        this.configDialog.add(controlPanel, BorderLayout.SOUTH);
        // The platform chooses the position, and pack sizes the dialog to fit the table and
        // buttons.
        this.configDialog.setLocationByPlatform(true);
        this.configDialog.pack();
    }
    
}
