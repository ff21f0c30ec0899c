/*
 * Builds a Swing panel where FASTA text is typed or loaded, counted live, and sent with the
 * ParameterPanel settings to a PrimerDesignWorker when Design Primers is pressed. The worker
 * reports back through three callbacks: one per sequence result, one for progress and one on
 * completion. Each callback posts its UI change through SwingUtilities.invokeLater. Design and
 * Open stay disabled from the start of a run until the completion callback re-enables them, and
 * Export is enabled only when a run leaves rows in the result table. Export passes the table model
 * and a user-chosen base file to ResultExporter.
 */
package org.qualetec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * 批量qRT-PCR引物设计面板
 * 支持多FASTA序列批量处理
 */
public class BatchPrimerDesignPanel extends JPanel {
    
    // UI组件
    private JTextArea sequenceInputArea;
    /**
     * Shows the entry count and the total count of cleaned bases; updateSequenceStats rewrites it
     * after every edit of the input area.
     */
    private JLabel sequenceStatsLabel;
    private ParameterPanel parameterPanel;
    private JTable resultTable;
    /**
     * Holds six columns in a fixed order; rows built in onPrimerDesigned must supply their values
     * in this same order, and exportResults passes this model to ResultExporter.
     */
    private DefaultTableModel resultTableModel;
    private JButton openButton;
    private JButton clearButton;
    private JButton designButton;
    private JButton exportButton;
    private JLabel statusLabel;
    /**
     * Hidden except while a run is active; its maximum is reset to the number of parsed entries at
     * each start.
     */
    private JProgressBar progressBar;
    
    // 工作线程
    private PrimerDesignWorker currentWorker;
    
    // 文件选择器
    private JFileChooser fileChooser;
    
    /**
     * 构造函数
     */
    public BatchPrimerDesignPanel() {
        setLayout(new BorderLayout(5, 5));
        setBorder(new EmptyBorder(10, 10, 10, 10));
        // initComponents must run first because layoutComponents and setupActions dereference the
        // fields it creates; with any other order they would throw NullPointerException.
        initComponents();
        layoutComponents();
        setupActions();
        updateStatus("Ready");
    }
    
    /**
     * 初始化UI组件
     */
    private void initComponents() {
        // 序列输入区域
        sequenceInputArea = new JTextArea();
        // A monospaced font with wrapping turned off keeps each FASTA line on one row, so sequence
        // characters stay aligned.
        sequenceInputArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        sequenceInputArea.setLineWrap(false);
        sequenceInputArea.setTabSize(4);
        
        sequenceStatsLabel = new JLabel("Sequences: 0 | Total bases: 0 bp");
        
        // 参数面板
        parameterPanel = new ParameterPanel();
        
        // 结果表格
        String[] columnNames = {"Seq ID", "LEFT Primer", "LEFT Tm", "RIGHT Primer", "RIGHT Tm", "Product Size"};
        // This anonymous subclass makes every cell read-only, so results cannot be edited in place
        // and change only through model calls.
        resultTableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        resultTable = new JTable(resultTableModel);
        // With auto-resize off, the preferred widths below are kept as given, and the table
        // scrolls horizontally when it is wider than its viewport; indices 0 to 5 follow
        // columnNames.
        resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        resultTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        resultTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        resultTable.getColumnModel().getColumn(2).setPreferredWidth(60);
        resultTable.getColumnModel().getColumn(3).setPreferredWidth(200);
        resultTable.getColumnModel().getColumn(4).setPreferredWidth(60);
        resultTable.getColumnModel().getColumn(5).setPreferredWidth(80);
        resultTable.setFont(new Font("Monospaced", Font.PLAIN, 11));
        
        // 按钮
        openButton = new JButton("Open FASTA");
        clearButton = new JButton("Clear");
        designButton = new JButton("Design Primers");
        designButton.setBackground(new Color(255, 165, 0));
        // Opaque painting with no border lets the orange background actually show on the button.
        designButton.setOpaque(true);
        designButton.setBorderPainted(false);
        exportButton = new JButton("Export");
        // Stays disabled until a run finishes with at least one row in the table.
        exportButton.setEnabled(false);
        
        statusLabel = new JLabel("Ready");
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(150, 20));
        progressBar.setVisible(false);
        
        // 文件选择器
        fileChooser = new JFileChooser();
        // Filtering is by file extension only; file content is not checked until the text is
        // parsed.
        fileChooser.setFileFilter(new FileNameExtensionFilter(
            "FASTA files (*.fasta, *.fa, *.fna)", "fasta", "fa", "fna"));
    }
    
    /**
     * 布局组件
     */
    private void layoutComponents() {
        // 顶部工具栏
        JPanel toolbarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        toolbarPanel.add(openButton);
        toolbarPanel.add(clearButton);
        toolbarPanel.add(new JSeparator(SwingConstants.VERTICAL));
        toolbarPanel.add(designButton);
        toolbarPanel.add(exportButton);
        toolbarPanel.add(Box.createHorizontalStrut(20));
        // FlowLayout skips invisible components, so the hidden progress bar takes no toolbar space
        // between runs.
        toolbarPanel.add(progressBar);
        toolbarPanel.add(new JLabel("Status:"));
        toolbarPanel.add(statusLabel);
        add(toolbarPanel, BorderLayout.NORTH);
        
        // 中心区域：使用JSplitPane分割
        JSplitPane centerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // A resize weight of 0.5 splits extra width evenly between the sequence input and the
        // parameter settings.
        centerSplit.setResizeWeight(0.5);
        
        // 左侧：序列输入
        JPanel sequencePanel = new JPanel(new BorderLayout(5, 5));
        sequencePanel.setBorder(new TitledBorder("Sequence Input (FASTA format)"));
        JScrollPane sequenceScroll = new JScrollPane(sequenceInputArea);
        sequenceScroll.setPreferredSize(new Dimension(400, 300));
        sequencePanel.add(sequenceScroll, BorderLayout.CENTER);
        sequencePanel.add(sequenceStatsLabel, BorderLayout.SOUTH);
        centerSplit.setLeftComponent(sequencePanel);
        
        // 右侧：参数设置
        JScrollPane paramScroll = new JScrollPane(parameterPanel);
        paramScroll.setBorder(new TitledBorder("Parameter Settings"));
        paramScroll.setPreferredSize(new Dimension(350, 300));
        centerSplit.setRightComponent(paramScroll);
        
        // 底部：结果表格
        JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // A weight of 0.6 gives the input and settings area 60% of any extra height and the result
        // table the rest.
        mainSplit.setResizeWeight(0.6);
        mainSplit.setTopComponent(centerSplit);
        
        JPanel resultPanel = new JPanel(new BorderLayout());
        resultPanel.setBorder(new TitledBorder("Results"));
        JScrollPane resultScroll = new JScrollPane(resultTable);
        resultScroll.setPreferredSize(new Dimension(800, 200));
        resultPanel.add(resultScroll, BorderLayout.CENTER);
        mainSplit.setBottomComponent(resultPanel);
        
        add(mainSplit, BorderLayout.CENTER);
    }
    
    /**
     * 设置动作监听器
     */
    private void setupActions() {
        // 打开FASTA文件
        openButton.addActionListener(this::openFastaFile);
        
        // 清除
        clearButton.addActionListener(e -> {
            sequenceInputArea.setText("");
            resultTableModel.setRowCount(0);
            // Also called directly because setText("") on an already empty area fires no document
            // event, yet the label must still be reset.
            updateSequenceStats();
            exportButton.setEnabled(false);
            updateStatus("Cleared");
        });
        
        // 设计引物
        designButton.addActionListener(this::startPrimerDesign);
        
        // 导出结果
        exportButton.addActionListener(this::exportResults);
        
        // 文本变化监听
        sequenceInputArea.getDocument().addDocumentListener(new DocumentListener() {
            // All three document events recompute the stats, so every insert, delete or attribute
            // change re-parses the whole text.
            public void insertUpdate(DocumentEvent e) { updateSequenceStats(); }
            public void removeUpdate(DocumentEvent e) { updateSequenceStats(); }
            public void changedUpdate(DocumentEvent e) { updateSequenceStats(); }
        });
    }
    
    /**
     * 打开FASTA文件
     */
    private void openFastaFile(ActionEvent e) {
        // The dialog blocks until the user closes it; cancelling leaves the current input
        // untouched.
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            try {
                // Files.readString decodes the whole file as UTF-8; a file that cannot be read or
                // decoded lands in the catch below and the existing text stays as it was.
                String content = Files.readString(file.toPath());
                // Replacing the text fires the document listener, which refreshes the sequence
                // counts.
                sequenceInputArea.setText(content);
                updateStatus("Loaded: " + file.getName());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                    "Error reading file: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * 更新序列统计信息
     */
    private void updateSequenceStats() {
        String text = sequenceInputArea.getText();
        // The counts come from a full parse, so they reflect cleaned sequences: a header '>a'
        // followed by 'ACGX' gives 1 sequence and 3 bp, and lines before the first header are not
        // counted.
        List<FastaParser.FastaEntry> entries = FastaParser.parse(text);
        int totalBases = entries.stream().mapToInt(e -> e.getSequence().length()).sum();
        // %,d inserts grouping separators for the default locale; for example 12345 bases can show
        // as 12,345.
        sequenceStatsLabel.setText(String.format("Sequences: %d | Total bases: %,d bp",
            entries.size(), totalBases));
    }
    
    /**
     * 开始引物设计
     */
    private void startPrimerDesign(ActionEvent e) {
        // 获取序列
        String text = sequenceInputArea.getText().trim();
        // Empty or whitespace-only input is rejected before parsing; text that is non-empty but
        // yields no entries is caught by the next check.
        if (text.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                "Please enter sequences in FASTA format.",
                "No Sequences", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // 解析FASTA
        List<FastaParser.FastaEntry> entries = FastaParser.parse(text);
        // A paste with no '>' header, or with headers that have no sequence lines under them,
        // parses to no entries and stops here.
        if (entries.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                "No valid FASTA sequences found.",
                "Parse Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // 验证参数
        if (!parameterPanel.validateParameters()) {
            return;
        }
        
        // 清空之前的结果
        resultTableModel.setRowCount(0);
        
        // 更新UI状态
        designButton.setEnabled(false);
        // Open and Export are disabled together with Design for the whole run; onDesignComplete
        // re-enables Design and Open, and Export only if rows exist.
        openButton.setEnabled(false);
        exportButton.setEnabled(false);
        progressBar.setVisible(true);
        // The maximum equals the entry count, so a call onProgress(2, 4) fills the bar halfway and
        // shows 2/4.
        progressBar.setMaximum(entries.size());
        progressBar.setValue(0);
        
        // 启动工作线程
        currentWorker = new PrimerDesignWorker(
            entries,
            parameterPanel.getSettings(),
            this::onPrimerDesigned,
            this::onDesignComplete,
            this::onProgress
        );
        currentWorker.execute();
        
        // Every callback posts through invokeLater, so the completion text from onDesignComplete
        // runs after this handler returns and replaces this status.
        updateStatus("Designing primers...");
    }
    
    /**
     * 单个引物设计完成回调
     */
    private void onPrimerDesigned(PrimerDesignWorker.PrimerResult result) {
        // invokeLater runs the table update on the event dispatch thread whatever thread the
        // callback comes from, and rows appear in the order the updates are queued.
        SwingUtilities.invokeLater(() -> {
            // A successful result adds one row per primer pair, all with the same sequence ID. A
            // failed result adds exactly one row: 'No primers found' goes in the LEFT Primer
            // column, and the error message, or '-' when it is null, goes in the RIGHT Primer
            // column.
            if (result.isSuccess()) {
                // 添加每个引物对到表格
                for (PrimerDesignWorker.PrimerPairResult pair : result.getPairs()) {
                    // Tm values are rounded to one decimal place for display, so 59.96 appears as
                    // 60.0.
                    resultTableModel.addRow(new Object[]{
                        result.getSeqId(),
                        pair.getLeftSequence(),
                        String.format("%.1f", pair.getLeftTm()),
                        pair.getRightSequence(),
                        String.format("%.1f", pair.getRightTm()),
                        pair.getProductSize()
                    });
                }
            } else {
                // 设计失败
                resultTableModel.addRow(new Object[]{
                    result.getSeqId(),
                    "No primers found",
                    "-",
                    result.getErrorMessage() != null ? result.getErrorMessage() : "-",
                    "-",
                    "-"
                });
            }
        });
    }
    
    /**
     * 进度更新回调
     */
    private void onProgress(int current, int total) {
        SwingUtilities.invokeLater(() -> {
            // setString replaces the default percentage text with a count such as 3/10.
            progressBar.setValue(current);
            progressBar.setString(current + "/" + total);
        });
    }
    
    /**
     * 设计完成回调
     */
    private void onDesignComplete(int successCount, int totalCount) {
        SwingUtilities.invokeLater(() -> {
            designButton.setEnabled(true);
            openButton.setEnabled(true);
            progressBar.setVisible(false);
            
            // Failure rows count too, so Export is enabled after any run that reported at least
            // one sequence, even if no sequence got primers.
            if (resultTableModel.getRowCount() > 0) {
                exportButton.setEnabled(true);
            }
            
            // With 7 of 10 sequences successful, the status reads 'Complete: 7/10 sequences with
            // primers'.
            updateStatus(String.format("Complete: %d/%d sequences with primers", successCount, totalCount));
        });
    }
    
    /**
     * 导出结果
     */
    private void exportResults(ActionEvent e) {
        // Guards against an empty table even though the button is normally disabled in that state.
        if (resultTableModel.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this,
                "No results to export.",
                "No Results", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Uses a new chooser each time, preset to the base name 'primers'; the open dialog's last
        // directory is not carried over.
        JFileChooser saveChooser = new JFileChooser();
        saveChooser.setSelectedFile(new File("primers"));
        int result = saveChooser.showSaveDialog(this);
        
        if (result == JFileChooser.APPROVE_OPTION) {
            File baseFile = saveChooser.getSelectedFile();
            try {
                ResultExporter.export(resultTableModel, baseFile);
                // The message names two paths, made by appending .tsv and .fasta to the chosen
                // base path.
                JOptionPane.showMessageDialog(this,
                    "Results exported to:\n" + baseFile.getAbsolutePath() + ".tsv\n" +
                    baseFile.getAbsolutePath() + ".fasta",
                    "Export Complete", JOptionPane.INFORMATION_MESSAGE);
                updateStatus("Exported to: " + baseFile.getName());
            } catch (Exception ex) {
                // Any exception from the export is shown in a dialog, and the status label keeps
                // its previous text.
                JOptionPane.showMessageDialog(this,
                    "Error exporting: " + ex.getMessage(),
                    "Export Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * 更新状态标签
     */
    private void updateStatus(String status) {
        statusLabel.setText(status);
    }
    
    // Getters
    public DefaultTableModel getResultTableModel() { return resultTableModel; }
    public ParameterPanel getParameterPanel() { return parameterPanel; }
    
    /**
     * 启动方法
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                // If the system look and feel cannot be set, the stack trace is printed and Swing
                // keeps its default look and feel.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            JFrame frame = new JFrame("Batch qRT-PCR Primer Design");
            // Closing this window ends the JVM.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(new BatchPrimerDesignPanel());
            frame.setSize(1200, 800);
            // Passing null centres the frame on the screen.
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
