/*
 * Opens a test window that places a VelraNexPanelNew's JIGBasePanel directly inside a JScrollPane,
 * with a control bar above and a help label below. createWindow ties it together: it builds the
 * tree panel, uses its JIGBasePanel as the scroll pane's view, wires each control from
 * createControlPanel to a setter on the same tree panel, and registers a drop target on the scroll
 * pane that loads dropped files through that panel. Trees reach the panel three ways, the optional
 * start-up file, the load button and drag and drop, all through loadNewickFile. main runs
 * createWindow on the event thread and only prints any exception it throws.
 */
package velranex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import gartero.engine.JIGBasePanel;

import velranex.engine.VelraNexPanelNew;

/**
 * 测试正确的JIGplot架构实现
 * JIGBasePanel → JScrollPane → 提供原生交互
 */
public class NewArchitectureTest {
    
    public static void main(String[] args) {
        System.out.println("=== 测试正确的JIGplot架构实现 ===");
        
        SwingUtilities.invokeLater(() -> {
            try {
                // Passing true requests madpointTree.nwk; if loading it throws, the exception
                // leaves createWindow and is only printed here, with no window shown.
                createWindow("正确JIGplot架构 - 无根树可视化测试", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Builds and shows the tree viewer window; with loadTestFile, madpointTree.nwk of the working
     * directory is loaded when present.
     */
    public static JFrame createWindow(String title, boolean loadTestFile) throws Exception {
        // 1. 创建UnrootedTreePanelNew
        VelraNexPanelNew treePanel = new VelraNexPanelNew();
        
        // 2. 获取JIGBasePanel实例
        JIGBasePanel jigPanel = treePanel.getJIGPanel();
        jigPanel.setIsEditingGraphMode(true);
        
        // 3. 创建主窗口
        JFrame frame = new JFrame(title);
        // Closing disposes only this frame and does not exit the JVM, so other windows and the
        // caller keep running.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(1400, 1000);
        
        // 4. 创建控制面板
        JPanel controlPanel = createControlPanel(treePanel);
        
        // 5. 创建JScrollPane - 正确的架构
        JScrollPane scrollPane = new JScrollPane();
        // The JIGBasePanel itself, not the VelraNexPanelNew wrapper, is the viewport view; the
        // wrapper receives the control and load calls.
        scrollPane.setViewportView(jigPanel);
        scrollPane.setPreferredSize(new Dimension(1300, 900));
        
        // 6. 设置拖拽支持
        setupDragAndDrop(scrollPane, treePanel);
        
        // 7. 布局组件
        frame.setLayout(new BorderLayout());
        frame.add(controlPanel, BorderLayout.NORTH);
        frame.add(scrollPane, BorderLayout.CENTER);
        
        // 8. 添加说明标签
        JLabel infoLabel = new JLabel(
            "<html><b>测试功能：</b><br>" +
            "1. JIGBasePanel → JScrollPane 正确架构<br>" +
            "2. 原生JIGplot交互（鼠标滚轮缩放、拖拽平移）<br>" +
            "3. 叶节点角度计算和显示<br>" +
            "4. 6种布局算法 + 可调参数<br>" +
            "5. <b>拖拽Newick文件到界面即可加载</b></html>"
        );
        frame.add(infoLabel, BorderLayout.SOUTH);
        
        // 9. 自动加载测试文件
        File testFile = new File("madpointTree.nwk");
        // Three cases: false leaves the viewer empty; true loads the file when it exists,
        // otherwise prints a note. The load runs before setVisible, so if it throws, createWindow
        // exits with the frame built but never shown.
        if (!loadTestFile) {
            // The viewer starts empty.
        } else if (testFile.exists()) {
            treePanel.loadNewickFile(testFile);
            System.out.println("✓ 自动加载测试文件: madpointTree.nwk");
        } else {
            System.out.println("注意：madpointTree.nwk不存在，请手动加载测试文件");
        }
        
        // 10. 显示窗口
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        
        System.out.println("✓ 测试窗口已启动");
        System.out.println("  - 鼠标滚轮: 缩放");
        System.out.println("  - 鼠标拖拽: 平移");
        System.out.println("  - 叶节点标签显示角度信息");
        return frame;
    }
    
    /**
     * 创建控制面板
     */
    private static JPanel createControlPanel(VelraNexPanelNew treePanel) {
        // Each control calls its setter only from its listener, so the initial widget states
        // (curves on, angles off, spread 1, font 12, iterations 500) are not pushed to the panel
        // until the user changes them.
        JPanel panel = new JPanel(new FlowLayout());
        
        // 布局选择
        String[] layouts = {"Circular", "Radial", "Force-Directed", "Equal Angle", "N-Body", "Equal-Daylight", "FigTree-Radial", "FigTree-Spread"};
        // Eight entries: the six layouts of the other window plus the two FigTree ones; the
        // selected name is passed unchanged to setLayoutType.
        JComboBox<String> layoutCombo = new JComboBox<>(layouts);
        layoutCombo.addActionListener(e -> {
            treePanel.setLayoutType((String) layoutCombo.getSelectedItem());
        });
        
        // 曲线选项
        JCheckBox curveCheck = new JCheckBox("平滑曲线", true);
        curveCheck.addActionListener(e -> {
            treePanel.setUseCurves(curveCheck.isSelected());
        });
        
        // 角度显示选项
        JCheckBox angleCheck = new JCheckBox("显示角度", false);
        angleCheck.addActionListener(e -> {
            treePanel.setShowAngles(angleCheck.isSelected());
        });

        // 角度计算类型
        String[] angleTypes = {"父节点夹角", "中心向量夹角"};
        JComboBox<String> angleTypeCombo = new JComboBox<>(angleTypes);
        angleTypeCombo.addActionListener(e -> {
            // The displayed Chinese label itself is passed as the calculation type, so editing
            // these strings changes what setAngleCalculationType receives.
            treePanel.setAngleCalculationType((String) angleTypeCombo.getSelectedItem());
        });

        // 智能文本方向
        JCheckBox smartTextCheck = new JCheckBox("智能文本方向", false);
        smartTextCheck.addActionListener(e -> {
            treePanel.setSmartTextOrientation(smartTextCheck.isSelected());
        });

        // 显示标尺
        JCheckBox showScaleBarCheck = new JCheckBox("显示标尺", true);
        showScaleBarCheck.addActionListener(e -> {
            treePanel.setShowScaleBar(showScaleBarCheck.isSelected());
        });

        // 自动居中
        JCheckBox centerTreeCheck = new JCheckBox("自动居中", true);
        centerTreeCheck.addActionListener(e -> {
            treePanel.setCenterTree(centerTreeCheck.isSelected());
        });

        // 迭代次数
        JSpinner iterSpinner = new JSpinner(new SpinnerNumberModel(500, 50, 5000, 50));
        iterSpinner.addChangeListener(e -> {
            treePanel.setIterations((Integer) iterSpinner.getValue());
        });

        // Spread参数滑块
        JSlider spreadSlider = new JSlider(1, 100, 1);
        // The slider runs from 1 to 100, starting at 1, with major ticks every 25 and minor ticks
        // every 5.
        spreadSlider.setMajorTickSpacing(25);
        spreadSlider.setMinorTickSpacing(5);
        spreadSlider.setPaintTicks(true);
        spreadSlider.setPaintLabels(true);
        JLabel spreadLabel = new JLabel("Spread: 1.0");
        spreadSlider.addChangeListener(e -> {
            // The int position becomes a double; at position 37 setSpreadValue gets 37.0 and the
            // label reads "Spread: 37.0", so only whole values ever occur.
            double spreadValue = spreadSlider.getValue();
            treePanel.setSpreadValue(spreadValue);
            spreadLabel.setText("Spread: " + String.format("%.1f", spreadValue));
        });

        // 字体大小调节
        JSpinner fontSizeSpinner = new JSpinner(new SpinnerNumberModel(12, 8, 24, 1));
        // Font size ranges from 8 to 24 in steps of 1, starting at 12.
        fontSizeSpinner.addChangeListener(e -> {
            treePanel.setFontSize((Integer) fontSizeSpinner.getValue());
        });

        // 文件加载按钮
        JButton loadButton = new JButton("加载Newick文件");
        loadButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            // This filter admits only .nwk and .newick, matched without regard to case, while drag
            // and drop also takes .tre and .tree.
            chooser.setFileFilter(new FileNameExtensionFilter("Newick Files", "nwk", "newick"));
            // A null parent centres the chooser, and the error dialog below, on the screen rather
            // than on the frame.
            int result = chooser.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                try {
                    treePanel.loadNewickFile(chooser.getSelectedFile());
                    System.out.println("✓ 已加载文件: " + chooser.getSelectedFile().getName());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "加载文件失败: " + ex.getMessage());
                }
            }
        });
        
        panel.add(new JLabel("布局:"));
        panel.add(layoutCombo);
        panel.add(curveCheck);
        panel.add(angleCheck);
        panel.add(angleTypeCombo);
        panel.add(smartTextCheck);
        panel.add(showScaleBarCheck);
        panel.add(centerTreeCheck);
        panel.add(new JLabel("迭代:"));
        panel.add(iterSpinner);
        panel.add(spreadLabel);
        panel.add(spreadSlider);
        panel.add(new JLabel("字体:"));
        panel.add(fontSizeSpinner);
        panel.add(loadButton);
        // The save button comes from the JIGBasePanel itself and is only placed in this bar.
        panel.add(treePanel.getJIGPanel().getSaveGraphButton());
        
        return panel;
    }
    
    /**
     * 设置拖拽支持
     */
    private static void setupDragAndDrop(JScrollPane scrollPane, VelraNexPanelNew treePanel) {
        // Drags are accepted as copies only when they carry a Java file list; any other content is
        // rejected in both dragEnter and dragOver.
        new DropTarget(scrollPane, new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    dtde.rejectDrag();
                }
            }
            
            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    dtde.rejectDrag();
                }
            }
            
            @Override
            public void drop(DropTargetDropEvent dtde) {
                try {
                    // The drop has to be accepted before getTransferData may be called on the
                    // event.
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    @SuppressWarnings("unchecked")
                    List<File> droppedFiles = (List<File>) dtde.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);
                    
                    // Only the first dropped file is used; an empty list does nothing yet still
                    // completes the drop as successful.
                    if (!droppedFiles.isEmpty()) {
                        File file = droppedFiles.get(0);
                        // Lowercasing makes the extension check case-insensitive, so "TREE.NWK"
                        // passes.
                        String fileName = file.getName().toLowerCase();
                        
                        // 检查是否为Newick文件
                        if (fileName.endsWith(".nwk") || fileName.endsWith(".newick") || 
                            fileName.endsWith(".tre") || fileName.endsWith(".tree")) {
                            
                            try {
                                treePanel.loadNewickFile(file);
                                System.out.println("✓ 通过拖拽加载文件: " + file.getName());
                                // 显示成功消息
                                SwingUtilities.invokeLater(() -> 
                                    JOptionPane.showMessageDialog(scrollPane, 
                                        "成功加载Newick文件:\n" + file.getName(), 
                                        "文件加载成功", 
                                        JOptionPane.INFORMATION_MESSAGE));
                            } catch (Exception ex) {
                                System.err.println("拖拽文件加载失败: " + ex.getMessage());
                                SwingUtilities.invokeLater(() -> 
                                    JOptionPane.showMessageDialog(scrollPane, 
                                        "加载文件失败:\n" + ex.getMessage(), 
                                        "加载错误", 
                                        JOptionPane.ERROR_MESSAGE));
                            }
                        } else {
                            SwingUtilities.invokeLater(() -> 
                                JOptionPane.showMessageDialog(scrollPane, 
                                    "请拖拽Newick格式文件:\n支持扩展名: .nwk, .newick, .tre, .tree", 
                                    "文件格式错误", 
                                    JOptionPane.WARNING_MESSAGE));
                        }
                    }
                    // Reports success whenever the file list was read, even after a failed load or
                    // a wrong extension, which reach the user through dialogs; false is sent only
                    // when reading the transfer data or another step outside the inner try throws.
                    dtde.dropComplete(true);
                } catch (Exception ex) {
                    System.err.println("拖拽处理异常: " + ex.getMessage());
                    dtde.dropComplete(false);
                }
            }
        });
        
        System.out.println("✓ 已启用拖拽功能 - 支持将Newick文件(.nwk, .newick, .tre, .tree)拖拽到界面");
    }
}
