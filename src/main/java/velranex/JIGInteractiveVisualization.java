/*
 * Builds the main window of a Swing tree viewer: a toolbar of controls on top, a scrollable
 * 2000×1600 tree panel in the centre with a help panel to its right, and a status line at the
 * bottom. Each toolbar control forwards its value straight to the shared treePanel field, and the
 * status label reports the outcome of file loads and layout switches. The toolbar is built before
 * the panel, and the panel field stays null if its construction throws, so the layout, curve and
 * iteration listeners check it for null first. The constructor builds and shows the window, so
 * main runs it on the Swing event thread.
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

import velranex.engine.JIGInteractiveTreePanel;

/**
 * JIGplot原生交互版主程序
 *
 * 提供：
 * - JScrollPane中的JIGBasePanel原生交互（鼠标滚轮缩放、拖拽平移）
 * - 6种布局算法
 * - 实时参数调节控制
 * - 大画布支持
 */
public class JIGInteractiveVisualization extends JFrame {

    /**
     * Assigned in createMainPanel; null before that and left null if the panel constructor throws.
     */
    private JIGInteractiveTreePanel treePanel;
    private JComboBox<String> layoutComboBox;
    private JCheckBox curveCheckBox;
    private JSpinner iterationSpinner;
    private JButton loadFileButton;
    private JLabel statusLabel;

    public JIGInteractiveVisualization() {
        initializeGUI();
    }
    
    /**
     * Order matters: components go into the BorderLayout first, then setSize fixes the frame size,
     * setLocationRelativeTo(null) centres that size on screen, and setVisible comes last so the
     * window appears fully built.
     */
    private void initializeGUI() {
        setTitle("JIGplot原生交互式无根树可视化系统");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // This resolves to Container.setLayout(LayoutManager); the private setLayout(String) below
        // is a separate overload chosen only for String arguments.
        setLayout(new BorderLayout());
        
        createToolbar();
        createMainPanel();
        createStatusBar();
        
        setSize(1400, 1000);
        setLocationRelativeTo(null);
        setVisible(true);
    }
    
    private void createToolbar() {
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        // 文件加载
        loadFileButton = new JButton("加载Newick文件");
        loadFileButton.addActionListener(e -> loadNewickFile());
        
        // 布局选择
        layoutComboBox = new JComboBox<>(new String[]{"Circular", "Radial", "Force-Directed", "Equal Angle", "N-Body", "Equal-Daylight"});
        // Each selection runs setLayout(String), which pushes the layout name to the panel and
        // rewrites the status line.
        layoutComboBox.addActionListener(e -> setLayout((String) layoutComboBox.getSelectedItem()));
        
        // 曲线选项
        curveCheckBox = new JCheckBox("平滑曲线", true);
        // Sends the state on each click only; the initial checked state is not sent to the panel
        // here.
        curveCheckBox.addActionListener(e -> {
            if (treePanel != null) {
                treePanel.setUseCurves(curveCheckBox.isSelected());
            }
        });
        
        // 迭代次数调节 (适用于Force-Directed, N-Body, Equal-Daylight)
        iterationSpinner = new JSpinner(new SpinnerNumberModel(500, 50, 5000, 50));
        // The spinner runs from 50 to 5000 in steps of 50, starting at 500; the panel receives a
        // value only when the spinner changes, not at start-up.
        iterationSpinner.addChangeListener(e -> {
            if (treePanel != null) {
                treePanel.setIterations((Integer) iterationSpinner.getValue());
            }
        });
        
        toolbar.add(loadFileButton);
        toolbar.add(Box.createHorizontalStrut(10));
        toolbar.add(new JLabel("布局算法:"));
        toolbar.add(layoutComboBox);
        toolbar.add(Box.createHorizontalStrut(10));
        toolbar.add(curveCheckBox);
        toolbar.add(Box.createHorizontalStrut(10));
        toolbar.add(new JLabel("迭代次数:"));
        toolbar.add(iterationSpinner);
        
        add(toolbar, BorderLayout.NORTH);
    }
    
    /**
     * If the tree panel constructor throws, an error dialog is shown, neither the scroll pane nor
     * the info panel is added, and treePanel stays null.
     */
    private void createMainPanel() {
        try {
            // 创建交互式树面板
            treePanel = new JIGInteractiveTreePanel(2000, 1600);
            
            // 创建JScrollPane
            JScrollPane scrollPane = new JScrollPane(treePanel);
            scrollPane.setPreferredSize(new Dimension(1200, 800));
            
            // 设置滚动条
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            
            // 设置滚动速度
            scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
            scrollPane.getVerticalScrollBar().setUnitIncrement(20);
            scrollPane.getHorizontalScrollBar().setBlockIncrement(80);
            scrollPane.getVerticalScrollBar().setBlockIncrement(80);
            
            add(scrollPane, BorderLayout.CENTER);
            
            // 添加说明面板
            createInfoPanel();
            
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, 
                "初始化JIGBasePanel失败: " + e.getMessage(), 
                "初始化错误", 
                JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }
    
    /**
     * Static help text in the EAST region; setting each label to LEFT_ALIGNMENT keeps their left
     * edges flush in the vertical BoxLayout, which positions children by their X alignment.
     */
    private void createInfoPanel() {
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBorder(BorderFactory.createTitledBorder("交互说明"));
        
        JLabel[] infoLabels = {
            new JLabel("• JIGBasePanel原生交互功能:"),
            new JLabel("  - 鼠标滚轮缩放 (全功能支持)"),
            new JLabel("  - 鼠标拖拽平移 (全功能支持)"),
            new JLabel("  - 右键菜单功能 (如有)"),
            new JLabel("• 滚动条: 查看大画布的不同区域"),
            new JLabel("• 6种布局算法:"),
            new JLabel("  - Circular, Radial, Equal Angle"),
            new JLabel("  - Force-Directed, N-Body, Equal-Daylight"),
            new JLabel("• 参数调节: 实时调整迭代次数"),
            new JLabel("• 优化: 所有算法数值稳定性改进")
        };
        
        for (JLabel label : infoLabels) {
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            infoPanel.add(label);
        }
        
        add(infoPanel, BorderLayout.EAST);
    }
    
    private void createStatusBar() {
        statusLabel = new JLabel("就绪 - 请加载Newick文件。JIGBasePanel原生交互功能已启用");
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        add(statusLabel, BorderLayout.SOUTH);
    }
    
    /**
     * Opens a chooser in the working directory; on approval the file goes to the panel and the
     * status line reports the result, with a dialog and stack trace on failure. Cancelling changes
     * nothing.
     */
    private void loadNewickFile() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File("."));
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories must pass so the user can browse into them; names are lowercased
                // first, so "Tree.NWK" matches ".nwk".
                return f.isDirectory() || 
                       f.getName().toLowerCase().endsWith(".nwk") || 
                       f.getName().toLowerCase().endsWith(".newick") ||
                       f.getName().toLowerCase().endsWith(".tre");
            }
            
            @Override
            public String getDescription() {
                return "Newick树文件 (*.nwk, *.newick, *.tre)";
            }
        });
        
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            
            try {
                treePanel.loadNewickFile(selectedFile);
                statusLabel.setText("已加载: " + selectedFile.getName() + " - JIGBasePanel交互功能已启用");
                
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this,
                    "加载文件失败: " + e.getMessage(),
                    "加载错误",
                    JOptionPane.ERROR_MESSAGE);
                statusLabel.setText("加载文件失败");
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Does nothing when the panel failed to build. Example: "Force-Directed" with the spinner at
     * 500 shows "布局已切换为: Force-Directed (迭代: 500)", while "Circular" gets no iteration suffix.
     */
    private void setLayout(String layoutType) {
        if (treePanel != null) {
            treePanel.setLayoutType(layoutType);
            // Keeps the combo box showing the applied layout; JComboBox does not fire a new action
            // event while it is already firing one, so this call does not loop back into
            // setLayout.
            layoutComboBox.setSelectedItem(layoutType);
            statusLabel.setText("布局已切换为: " + layoutType + 
                              (isIterativeLayout(layoutType) ? " (迭代: " + iterationSpinner.getValue() + ")" : ""));
        }
    }
    
    /**
     * Only these three names count as iterative; comparison is exact and case-sensitive, so the
     * names must match the combo box items character for character.
     */
    private boolean isIterativeLayout(String layoutType) {
        return layoutType.equals("Force-Directed") || layoutType.equals("N-Body") || layoutType.equals("Equal-Daylight");
    }
    
    public static void main(String[] args) {
        // The whole window is created inside invokeLater so Swing components are built and shown
        // on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            System.out.println("启动JIGplot原生交互式无根树可视化系统...");
            System.out.println("特性:");
            System.out.println("- JIGBasePanel原生完整交互功能 (滚轮缩放/鼠标拖拽)");
            System.out.println("- 6种优化后的布局算法");
            System.out.println("- 数值稳定性改进");
            System.out.println("- 可调节迭代参数");
            System.out.println("- 支持平滑曲线和直线选项");
            
            new JIGInteractiveVisualization();
        });
    }

}
