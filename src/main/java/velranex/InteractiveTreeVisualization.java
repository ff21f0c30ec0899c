/*
 * Main window that hosts an InteractiveTreePanel with controls for loading a Newick file, choosing
 * one of six layout names, toggling curves and setting an iteration count. The constructor builds
 * everything in a fixed order: toolbar (north), scrolling tree canvas plus help panel (center and
 * east), status bar (south), and then shows the frame. Toolbar listeners forward each change
 * straight to the shared treePanel field. The status label reports the last load or layout switch.
 */
package velranex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import velranex.engine.InteractiveTreePanel;

/**
 * 集成JIGBasePanel的交互式无根树可视化系统
 * 使用InteractiveTreePanel类提供JIGplot层面的交互功能
 */
public class InteractiveTreeVisualization extends JFrame {
    /**
     * This field stays null if createMainPanel fails; the curve and iteration listeners check for
     * that.
     */
    private InteractiveTreePanel treePanel;
    private JComboBox<String> layoutComboBox;
    private JCheckBox curveCheckBox;
    private JSpinner iterationSpinner;
    private JButton loadFileButton;
    private JLabel statusLabel;
    
    public InteractiveTreeVisualization() {
        initializeGUI();
    }
    
    private void initializeGUI() {
        setTitle("交互式无根树可视化系统 (JIGBasePanel原生交互)");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // This call resolves to Container.setLayout(LayoutManager); the private setLayout(String)
        // below is a separate overload chosen by argument type.
        setLayout(new BorderLayout());
        
        // 创建工具栏
        createToolbar();
        
        // 创建主面板
        createMainPanel();
        
        // 创建状态栏
        createStatusBar();
        
        setSize(1400, 1000); // 更大的窗口适应大画布
        setLocationRelativeTo(null);
        // setVisible comes last so the frame is shown only after every region has been added.
        setVisible(true);
    }
    
    private void createToolbar() {
        JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        // 文件加载按钮
        loadFileButton = new JButton("加载Newick文件");
        loadFileButton.addActionListener(e -> loadNewickFile());
        
        // 布局算法选择
        layoutComboBox = new JComboBox<>(new String[]{
            "Circular", "Radial", "Force-Directed", "Equal Angle", "N-Body", "Equal-Daylight"
        });
        // This calls the class's own setLayout(String), not the container method.
        layoutComboBox.addActionListener(e -> setLayout((String)layoutComboBox.getSelectedItem()));
        
        // 曲线控制
        curveCheckBox = new JCheckBox("平滑曲线", true);
        curveCheckBox.addActionListener(e -> {
            if (treePanel != null) {
                treePanel.setUseCurves(curveCheckBox.isSelected());
            }
        });
        
        // 迭代次数控制
        iterationSpinner = new JSpinner(new SpinnerNumberModel(500, 50, 5000, 50));
        // Each spinner change is pushed immediately, whichever layout is selected; only the status
        // text treats some layouts as iterative.
        iterationSpinner.addChangeListener(e -> {
            if (treePanel != null) {
                treePanel.setIterations((Integer)iterationSpinner.getValue());
            }
        });
        
        toolBar.add(loadFileButton);
        toolBar.add(Box.createHorizontalStrut(10));
        toolBar.add(new JLabel("布局算法:"));
        toolBar.add(layoutComboBox);
        toolBar.add(Box.createHorizontalStrut(10));
        toolBar.add(curveCheckBox);
        toolBar.add(Box.createHorizontalStrut(10));
        toolBar.add(new JLabel("迭代次数:"));
        toolBar.add(iterationSpinner);
        
        add(toolBar, BorderLayout.NORTH);
    }
    
    private void createMainPanel() {
        try {
            // 创建InteractiveTreePanel
            treePanel = new InteractiveTreePanel(1500, 1200); // 更大的画布
            
            // 创建滚动面板
            JScrollPane scrollPane = new JScrollPane(treePanel);
            scrollPane.setPreferredSize(new Dimension(1200, 800));
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            
            // 设置滚动条属性
            scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
            scrollPane.getVerticalScrollBar().setUnitIncrement(16);
            scrollPane.getHorizontalScrollBar().setBlockIncrement(64);
            scrollPane.getVerticalScrollBar().setBlockIncrement(64);
            
            add(scrollPane, BorderLayout.CENTER);
            
            // 创建右侧信息面板
            createInfoPanel();
            
        } catch (Exception e) {
            // Any exception while building the canvas is shown in a dialog and the frame still
            // opens, without the center and east panels.
            JOptionPane.showMessageDialog(this, 
                "初始化JIGBasePanel失败: " + e.getMessage(), 
                "初始化错误", 
                JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }
    
    private void createInfoPanel() {
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBorder(BorderFactory.createTitledBorder("交互说明"));
        
        JLabel[] infoLabels = {
            new JLabel("• JIGBasePanel原生交互功能:"),
            new JLabel("  - 滚轮缩放 (如果JIGplot支持)"),
            new JLabel("  - 鼠标拖拽平移 (如果JIGplot支持)"),
            new JLabel("• 滚动条: 查看大画布的不同区域"),
            new JLabel("• 迭代算法: Force-Directed, N-Body, Equal-Daylight"),
            new JLabel("• 参数调节: 实时调整迭代次数")
        };
        
        for (JLabel label : infoLabels) {
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            infoPanel.add(label);
        }
        
        add(infoPanel, BorderLayout.EAST);
    }
    
    private void createStatusBar() {
        statusLabel = new JLabel("就绪 - 请加载Newick文件。注意: 使用JIGBasePanel原生交互功能");
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        add(statusLabel, BorderLayout.SOUTH);
    }
    
    private void loadNewickFile() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File("."));
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories pass so the user can navigate; files match .nwk, .newick or .tre
                // case-insensitively, so TREE.NWK is also listed.
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".nwk") ||
                       f.getName().toLowerCase().endsWith(".newick") ||
                       f.getName().toLowerCase().endsWith(".tre");
            }
            
            @Override
            public String getDescription() {
                return "Newick树文件 (*.nwk, *.newick, *.tre)";
            }
        });
        
        // Cancelling or closing the dialog returns another option, and nothing changes.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            try {
                treePanel.loadNewickFile(selectedFile);
                statusLabel.setText("已加载: " + selectedFile.getName() + " - 可使用JIGBasePanel交互功能");
            } catch (Exception ex) {
                // On failure the user gets a dialog, the status line reports it and the stack
                // trace goes to stderr; what treePanel holds afterwards depends on its
                // loadNewickFile.
                JOptionPane.showMessageDialog(this, 
                    "加载文件失败: " + ex.getMessage(), 
                    "加载错误", 
                    JOptionPane.ERROR_MESSAGE);
                statusLabel.setText("加载文件失败");
                ex.printStackTrace();
            }
        }
    }
    
    private void setLayout(String layoutType) {
        if (treePanel != null) {
            treePanel.setLayoutType(layoutType);
            // This keeps the combo in step when the method is called from elsewhere; within the
            // combo's own action the item is already selected.
            layoutComboBox.setSelectedItem(layoutType);
            
            // Only Force-Directed, N-Body and Equal-Daylight get the iteration suffix, such as
            // "N-Body (迭代: 500)" with the default spinner value.
            String iterationsInfo = isIterativeLayout(layoutType) ? 
                " (迭代: " + iterationSpinner.getValue() + ")" : "";
            statusLabel.setText("布局已切换为: " + layoutType + iterationsInfo);
        }
    }
    
    private boolean isIterativeLayout(String layoutType) {
        return layoutType.equals("Force-Directed") || 
               layoutType.equals("N-Body") || 
               layoutType.equals("Equal-Daylight");
    }
    
    public static void main(String[] args) {
        // The startup notes are printed on the event thread just before the frame is constructed
        // there.
        SwingUtilities.invokeLater(() -> {
            System.out.println("启动交互式无根树可视化系统...");
            System.out.println("特性:");
            System.out.println("- JIGBasePanel原生交互功能");
            System.out.println("- 6种布局算法包括新增的N-Body和Equal-Daylight");
            System.out.println("- 可调节迭代参数");
            System.out.println("- 支持滚轮缩放和拖拽(依赖JIGBasePanel实现)");
            
            new InteractiveTreeVisualization();
        });
    }
}
