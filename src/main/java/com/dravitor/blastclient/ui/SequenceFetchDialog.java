/*
 * A modal Swing dialog collects a species, gene IDs, a sequence type and flanking-region options,
 * then fetches each ID through SequenceFetchService on a SwingWorker background thread. Text for
 * each result or failure is published to the worker's process method, which appends it to a
 * monospaced result area on the event thread. Successful responses build up in a list that the
 * Save action later writes to a file the user picks. The constructor must create components before
 * laying them out. Callers can prefill inputs with setSpecies and setSequenceIds before showing
 * the dialog.
 */
package com.dravitor.blastclient.ui;

import com.dravitor.blastclient.core.BlastApiClient;
import com.dravitor.blastclient.exception.BlastApiException;
import com.dravitor.blastclient.service.SequenceFetchService;
import com.dravitor.blastclient.util.LoggerUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;

/**
 * 序列提取对话框，提供基于基因ID的序列提取功能。
 */
public class SequenceFetchDialog extends JDialog {
    
    /**
     * Used in the shown code only to log a warning for each ID whose fetch throws
     * BlastApiException.
     */
    private static final Log logger = LoggerUtil.getLogger(SequenceFetchDialog.class);
    
    private final BlastApiClient apiClient;
    /**
     * Built once per dialog from the given client; every fetch in performFetch goes through it.
     */
    private final SequenceFetchService fetchService;
    
    private JTextField speciesField;
    private JTextArea sequenceIdsArea;
    private JComboBox<String> sequenceTypeCombo;
    private JCheckBox includeUpstreamCheck;
    private JComboBox<String> upstreamLengthCombo;
    private JCheckBox includeGeneCheck;
    private JCheckBox includeDownstreamCheck;
    private JComboBox<String> downstreamLengthCombo;
    
    private JTextArea resultArea;
    private JButton fetchButton;
    private JButton saveButton;
    private JButton clearButton;
    private JButton closeButton;
    private JProgressBar progressBar;
    
    /**
     * Holds the successful responses of the latest fetch, in request order. The worker adds to it
     * through invokeLater, and done, saveResults and clearAll read or clear it, so it is only
     * touched on the event thread.
     */
    private List<SequenceFetchService.SequenceFetchResponse> fetchedSequences;
    
    /**
     * 构造序列提取对话框。
     *
     * @param parent 父窗口
     * @param apiClient API客户端实例
     */
    public SequenceFetchDialog(Frame parent, BlastApiClient apiClient) {
        // The final true makes the dialog modal, so showing it blocks the caller until dispose
        // runs.
        super(parent, "提取序列 - Fetch Sequence", true);
        this.apiClient = apiClient;
        this.fetchService = new SequenceFetchService(apiClient);
        this.fetchedSequences = new ArrayList<>();
        
        // layoutComponents adds the fields created here, so this call has to come first.
        initComponents();
        layoutComponents();
        
        // The size is set before centering so that setLocationRelativeTo places the final 800x700
        // window.
        setSize(800, 700);
        setLocationRelativeTo(parent);
    }
    
    private void initComponents() {
        // 输入组件
        speciesField = new JTextField(30);
        
        sequenceIdsArea = new JTextArea(5, 30);
        sequenceIdsArea.setLineWrap(true);
        sequenceIdsArea.setWrapStyleWord(true);
        
        // The selected text is passed verbatim as the sequence type to fetchSequence.
        sequenceTypeCombo = new JComboBox<>(new String[]{
                "CDS", "transcript", "gDNA", "CDS+intron", "protein"
        });
        sequenceTypeCombo.setSelectedItem("CDS");
        sequenceTypeCombo.setToolTipText(
                "<html>序列类型 (Sequence Type)<br>" +
                "- CDS: 编码序列<br>" +
                "- transcript: 转录本序列<br>" +
                "- gDNA: 基因组DNA序列<br>" +
                "- CDS+intron: CDS包含内含子<br>" +
                "- protein: 蛋白质序列（独立模式下最佳，需确保物种和基因ID有效）</html>");
        
        // 侧翼序列选项
        includeUpstreamCheck = new JCheckBox("包含上游序列 (Include Upstream)");
        // Toggling either flank checkbox enables or disables the matching length combo box.
        includeUpstreamCheck.addActionListener(e -> updateFlankingControls());
        
        // performFetch parses the selected entry with Integer.parseInt, so these entries must stay
        // numeric strings.
        upstreamLengthCombo = new JComboBox<>(new String[]{
                "1000", "2000", "3000", "5000"
        });
        upstreamLengthCombo.setSelectedItem("3000");
        // Starts disabled because the upstream checkbox starts unselected.
        upstreamLengthCombo.setEnabled(false);
        
        includeGeneCheck = new JCheckBox("包含基因序列 (Include Gene Sequence)");
        // The gene body is included by default, and clearAll restores this default.
        includeGeneCheck.setSelected(true);
        
        includeDownstreamCheck = new JCheckBox("包含下游序列 (Include Downstream)");
        includeDownstreamCheck.addActionListener(e -> updateFlankingControls());
        
        downstreamLengthCombo = new JComboBox<>(new String[]{
                "1000", "2000", "3000", "5000"
        });
        downstreamLengthCombo.setSelectedItem("3000");
        downstreamLengthCombo.setEnabled(false);
        
        // 结果区域
        resultArea = new JTextArea();
        resultArea.setEditable(false);
        resultArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        
        // 进度条与按钮
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        // Hidden until a fetch starts; performFetch shows it and done hides it again.
        progressBar.setVisible(false);
        
        fetchButton = new JButton("提取序列 (Fetch)");
        fetchButton.addActionListener(e -> performFetch());
        
        saveButton = new JButton("保存结果 (Save)");
        // Stays disabled until a fetch yields at least one sequence.
        saveButton.setEnabled(false);
        saveButton.addActionListener(e -> saveResults());
        
        clearButton = new JButton("清除 (Clear)");
        clearButton.addActionListener(e -> clearAll());
        
        closeButton = new JButton("关闭 (Close)");
        closeButton.addActionListener(e -> dispose());
    }
    
    private void layoutComponents() {
        // Inputs go north, results in the center and buttons south, with 10-pixel gaps.
        setLayout(new BorderLayout(10, 10));
        
        // 输入面板
        JPanel inputPanel = new JPanel(new GridBagLayout());
        inputPanel.setBorder(BorderFactory.createTitledBorder("输入参数 (Input Parameters)"));
        // One constraints object is reused for every cell, so any field not reset keeps its last
        // value for the next add.
        GridBagConstraints inputGbc = new GridBagConstraints();
        inputGbc.insets = new Insets(5, 5, 5, 5);
        inputGbc.fill = GridBagConstraints.HORIZONTAL;
        
        // Incremented after each grid row so the label and field pairs stack downward.
        int row = 0;
        
        // 物种名称
        inputGbc.gridx = 0;
        inputGbc.gridy = row;
        inputGbc.weightx = 0.0;
        inputPanel.add(new JLabel("物种 (Species, 必需):"), inputGbc);
        inputGbc.gridx = 1;
        // A weight of 1.0 lets the field column take extra width. It is never reset, so later
        // cells keep this weight.
        inputGbc.weightx = 1.0;
        inputPanel.add(speciesField, inputGbc);
        row++;
        
        // 序列ID
        inputGbc.gridx = 0;
        inputGbc.gridy = row;
        inputPanel.add(new JLabel("序列ID (Sequence IDs):"), inputGbc);
        inputGbc.gridx = 1;
        inputPanel.add(new JScrollPane(sequenceIdsArea), inputGbc);
        row++;
        
        JLabel idHintLabel = new JLabel("提示: 每行一个序列ID，或用逗号/空格分隔 " +
                "(Tip: One ID per line, or comma/space separated)");
        idHintLabel.setFont(idHintLabel.getFont().deriveFont(Font.ITALIC, 10f));
        inputGbc.gridx = 0;
        inputGbc.gridy = row;
        // The hint spans both columns. The gridwidth is put back to 1 right after, or the
        // following labels would span too.
        inputGbc.gridwidth = 2;
        inputPanel.add(idHintLabel, inputGbc);
        row++;
        
        inputGbc.gridwidth = 1;
        
        // 序列类型
        inputGbc.gridx = 0;
        inputGbc.gridy = row;
        inputPanel.add(new JLabel("序列类型 (Sequence Type):"), inputGbc);
        inputGbc.gridx = 1;
        inputPanel.add(sequenceTypeCombo, inputGbc);
        row++;
        
        // 侧翼序列选项
        inputGbc.gridx = 0;
        inputGbc.gridy = row;
        inputGbc.gridwidth = 2;
        inputPanel.add(includeUpstreamCheck, inputGbc);
        row++;
        
        inputGbc.gridx = 0;
        inputGbc.gridy = row;
        inputGbc.gridwidth = 1;
        inputPanel.add(new JLabel("  上游序列长度 (Upstream Length):"), inputGbc);
        inputGbc.gridx = 1;
        inputPanel.add(upstreamLengthCombo, inputGbc);
        row++;
        
        inputGbc.gridx = 0;
        inputGbc.gridy = row;
        inputGbc.gridwidth = 2;
        inputPanel.add(includeGeneCheck, inputGbc);
        row++;
        
        inputGbc.gridx = 0;
        inputGbc.gridy = row;
        inputGbc.gridwidth = 2;
        inputPanel.add(includeDownstreamCheck, inputGbc);
        row++;
        
        inputGbc.gridx = 0;
        inputGbc.gridy = row;
        inputGbc.gridwidth = 1;
        inputPanel.add(new JLabel("  下游序列长度 (Downstream Length):"), inputGbc);
        inputGbc.gridx = 1;
        inputPanel.add(downstreamLengthCombo, inputGbc);
        
        add(inputPanel, BorderLayout.NORTH);
        
        // 结果面板
        JPanel resultPanel = new JPanel(new BorderLayout());
        resultPanel.setBorder(BorderFactory.createTitledBorder("提取结果 (Results)"));
        resultPanel.add(new JScrollPane(resultArea), BorderLayout.CENTER);
        // The progress bar sits under the scrolling result text.
        resultPanel.add(progressBar, BorderLayout.SOUTH);
        
        add(resultPanel, BorderLayout.CENTER);
        
        // 按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(fetchButton);
        buttonPanel.add(saveButton);
        buttonPanel.add(clearButton);
        buttonPanel.add(closeButton);
        
        add(buttonPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Syncs both length combos with their checkboxes. It is called from the checkbox listeners and
     * from clearAll.
     */
    private void updateFlankingControls() {
        boolean upstreamEnabled = includeUpstreamCheck.isSelected();
        upstreamLengthCombo.setEnabled(upstreamEnabled);
        
        boolean downstreamEnabled = includeDownstreamCheck.isSelected();
        downstreamLengthCombo.setEnabled(downstreamEnabled);
    }
    
    /**
     * Checks the species, the raw ID text and then the parsed ID list in that order, stopping at
     * the first error dialog. It then reads all options on the event thread before starting the
     * worker.
     */
    private void performFetch() {
        String species = speciesField.getText().trim();
        if (species.isEmpty()) {
            JOptionPane.showMessageDialog(this, 
                    "请输入物种名称 (Please enter Species name)", 
                    "输入错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        String sequenceIdsText = sequenceIdsArea.getText().trim();
        if (sequenceIdsText.isEmpty()) {
            JOptionPane.showMessageDialog(this, 
                    "请输入至少一个序列ID (Please enter at least one Sequence ID)", 
                    "输入错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // 解析序列ID
        List<String> sequenceIds = parseSequenceIds(sequenceIdsText);
        // Text made only of separators, such as ",;,", passes the earlier empty check but parses
        // to no IDs.
        if (sequenceIds.isEmpty()) {
            JOptionPane.showMessageDialog(this, 
                    "无法解析序列ID (Cannot parse Sequence IDs)", 
                    "输入错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        String sequenceType = (String) sequenceTypeCombo.getSelectedItem();
        boolean includeUpstream = includeUpstreamCheck.isSelected();
        // A flank length is 0 when its checkbox is off. For example, upstream checked with "3000"
        // selected gives 3000.
        int upstreamLength = includeUpstream ? 
                Integer.parseInt((String) upstreamLengthCombo.getSelectedItem()) : 0;
        boolean includeGene = includeGeneCheck.isSelected();
        boolean includeDownstream = includeDownstreamCheck.isSelected();
        int downstreamLength = includeDownstream ? 
                Integer.parseInt((String) downstreamLengthCombo.getSelectedItem()) : 0;
        
        // 禁用按钮并显示进度条
        fetchButton.setEnabled(false);
        progressBar.setVisible(true);
        // Every ID moves the bar by one whether it succeeds or fails. With 4 IDs and one failure,
        // the bar still ends at 4.
        progressBar.setMaximum(sequenceIds.size());
        progressBar.setValue(0);
        resultArea.setText("");
        // Clearing here means a later Save writes only the sequences from this run.
        fetchedSequences.clear();
        
        // 创建后台任务
        SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() throws Exception {
                int successCount = 0;
                int failCount = 0;
                
                // IDs are fetched one after another. Only BlastApiException is caught per ID, so
                // one failed ID does not stop the rest. Any other exception ends doInBackground,
                // and done still runs.
                for (String geneId : sequenceIds) {
                    try {
                        SequenceFetchService.SequenceFetchResponse result = 
                                fetchService.fetchSequence(null, species, geneId, 
                                        sequenceType, includeUpstream, upstreamLength, 
                                        includeDownstream, downstreamLength, includeGene);
                        
                        // The add is posted to the event thread rather than done here, so the list
                        // is only touched on that thread. It is queued before done, so done sees
                        // every success.
                        SwingUtilities.invokeLater(() -> fetchedSequences.add(result));
                        successCount++;
                        
                        // 格式化 FASTA 显示
                        StringBuilder fastaBuilder = new StringBuilder();
                        // The on-screen header carries only the gene ID. The saved file adds
                        // species, type and length.
                        fastaBuilder.append(">").append(result.getGeneId()).append("\n");
                        fastaBuilder.append(formatSequence(result.getSequence()));
                        
                        // publish passes the text to process on the event thread, where several
                        // chunks may arrive in one batch.
                        publish(fastaBuilder.toString());
                        
                    } catch (BlastApiException e) {
                        failCount++;
                        publish("提取失败 [" + geneId + "]: " + e.getMessage() + "\n\n");
                        LoggerUtil.warn(logger, "序列提取失败: " + e.getMessage());
                    }
                    
                    // 更新进度条（其最大值为序列ID数量）
                    int processed = successCount + failCount;
                    SwingUtilities.invokeLater(() -> progressBar.setValue(processed));
                }
                
                return null;
            }
            
            @Override
            protected void process(java.util.List<String> chunks) {
                for (String chunk : chunks) {
                    resultArea.append(chunk);
                }
                // Moves the caret to the end so the newest output stays in view.
                resultArea.setCaretPosition(resultArea.getDocument().getLength());
            }
            
            @Override
            protected void done() {
                fetchButton.setEnabled(true);
                progressBar.setVisible(false);
                // Save is enabled only if at least one ID succeeded. The summary count below is
                // the number of successes, not the number of IDs.
                saveButton.setEnabled(!fetchedSequences.isEmpty());
                
                if (!fetchedSequences.isEmpty()) {
                    resultArea.append("\n提取完成! 成功获取 " + fetchedSequences.size() + " 个序列。\n");
                    resultArea.append("Fetch completed! Successfully fetched " + fetchedSequences.size() + " sequence(s).\n");
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * Splits on any run of newlines, commas, semicolons or whitespace, so "g1, g2;g3\ng4" yields
     * four IDs. Duplicate IDs are kept and fetched again.
     */
    private List<String> parseSequenceIds(String text) {
        List<String> ids = new ArrayList<>();
        String[] lines = text.split("[\\n,;\\s]+");
        
        for (String line : lines) {
            String trimmed = line.trim();
            // Drops the empty leading token that split produces when the text starts with a
            // separator.
            if (!trimmed.isEmpty()) {
                ids.add(trimmed);
            }
        }
        
        return ids;
    }
    
    /**
     * Breaks a sequence into lines of 60 characters, each ending in a newline. A 130-character
     * sequence becomes lines of 60, 60 and 10. Both null and empty input give "".
     */
    private String formatSequence(String sequence) {
        if (sequence == null) return "";
        
        StringBuilder formatted = new StringBuilder();
        int lineLength = 60;
        
        for (int i = 0; i < sequence.length(); i += lineLength) {
            int end = Math.min(i + lineLength, sequence.length());
            formatted.append(sequence.substring(i, end)).append("\n");
        }
        
        return formatted.toString();
    }
    
    /**
     * Does nothing without fetched results. Otherwise it writes every stored response to the
     * chosen file, replacing any existing content, using FileWriter's platform default charset.
     */
    private void saveResults() {
        if (fetchedSequences.isEmpty()) {
            return;
        }
        
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("保存序列结果 (Save Sequences)");
        fileChooser.setSelectedFile(new File("fetched_sequences.fasta"));
        
        int result = fileChooser.showSaveDialog(this);
        
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            
            try (FileWriter writer = new FileWriter(file)) {
                for (SequenceFetchService.SequenceFetchResponse seq : fetchedSequences) {
                    // Writes a header such as ">g1 | species | CDS | 1200bp", using the fields of
                    // the response rather than the current inputs.
                    writer.write(">" + seq.getGeneId() + " | " + seq.getSpecies() + " | " + 
                            seq.getSequenceType() + " | " + seq.getLength() + "bp\n");
                    writer.write(formatSequence(seq.getSequence()));
                    // Adds a blank line after each record to separate it from the next.
                    writer.write("\n");
                }
                
                JOptionPane.showMessageDialog(this,
                        "序列已保存至: " + file.getAbsolutePath()
                        + "\nSequences saved to: " + file.getAbsolutePath(),
                        "保存成功", JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this,
                        "保存失败: " + e.getMessage() + "\nSave failed: " + e.getMessage(),
                        "错误", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Resets every input to its constructor default and drops stored results. The text already in
     * the result area is left as is.
     */
    private void clearAll() {
        speciesField.setText("");
        sequenceIdsArea.setText("");
        sequenceTypeCombo.setSelectedItem("CDS");
        includeUpstreamCheck.setSelected(false);
        upstreamLengthCombo.setSelectedItem("3000");
        includeGeneCheck.setSelected(true);
        includeDownstreamCheck.setSelected(false);
        downstreamLengthCombo.setSelectedItem("3000");
        // setSelected does not fire ActionEvents, so the flank checkbox listeners do not run and
        // the combos are synced here.
        updateFlankingControls();
        fetchedSequences.clear();
        saveButton.setEnabled(false);
    }
    
    /**
     * 设置物种名称。
     *
     * @param species 物种名称
     */
    public void setSpecies(String species) {
        // Null or blank values are ignored, so the current species text stays.
        if (species != null && !species.trim().isEmpty()) {
            speciesField.setText(species);
        }
    }
    
    /**
     * 设置序列ID列表。
     *
     * @param sequenceIds 序列ID列表
     */
    public void setSequenceIds(String... sequenceIds) {
        // Writes one ID per line, which parseSequenceIds splits back apart. Passing no arguments
        // leaves the area empty.
        StringBuilder sb = new StringBuilder();
        for (String id : sequenceIds) {
            sb.append(id).append("\n");
        }
        sequenceIdsArea.setText(sb.toString());
    }
}
