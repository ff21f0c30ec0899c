/*
 * Builds the main game window: a top bar with score, time and two buttons, a centre grid of tile
 * buttons, and a bottom status line. Model events arrive through the GameModelListener callbacks
 * and become label text, colours and button visibility. Other code attaches listeners and pushes
 * tile state through the public methods. The tile grid uses 1-based coordinates inside an array
 * padded by one cell on each side, and rows and cols bound every lookup. initializeGameBoard must
 * run first, because the tile methods do nothing while tileButtons is null.
 */
package com.cytatec.view;

import com.cytatec.model.GameModel;
import com.cytatec.model.Tile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * 游戏视图类 - 负责游戏界面的显示和用户交互组件
 */
public class GameView extends JFrame implements GameModel.GameModelListener {
    
    // UI组件
    private JPanel gamePanel;
    private JLabel scoreLabel;
    private JLabel timeLabel;
    private JLabel statusLabel;
    private JButton startButton;
    private JButton resetButton;
    
    // 游戏瓦片按钮
    private TileButton[][] tileButtons;
    /**
     * Board size from the last initializeGameBoard call; both are 0 until then, and every tile
     * loop and bounds check runs from 1 to rows and from 1 to cols.
     */
    private int rows, cols;
    
    public GameView() {
        // The game grid stays empty here; tiles appear only after initializeGameBoard.
        initializeUI();
    }
    
    /**
     * 初始化用户界面
     */
    private void initializeUI() {
        setTitle("连连看 - CytaTec");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setResizable(false);
        
        // 创建组件
        createComponents();
        
        // 布局组件
        layoutComponents();
        
        // 设置窗口
        pack();
        // Runs after pack so the frame already has its size; a null argument centres the window on
        // the screen.
        setLocationRelativeTo(null);
    }
    
    /**
     * 创建UI组件
     */
    private void createComponents() {
        // 信息显示标签
        scoreLabel = new JLabel("🏆 得分: 0");
        timeLabel = new JLabel("⏰ 时间: 300");
        statusLabel = new JLabel("🎮 点击开始游戏");
        
        // 按钮
        startButton = new JButton("🚀 开始游戏");
        resetButton = new JButton("🔄 重新开始");
        
        // 设置样式
        scoreLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        timeLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        statusLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        
        startButton.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        resetButton.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        
        startButton.setBackground(new Color(144, 238, 144)); // 浅绿色
        resetButton.setBackground(new Color(255, 182, 193)); // 浅粉色
        
        // 游戏面板 - 初始大小，会在游戏开始时重新设置
        gamePanel = new JPanel();
        // Keeps its default FlowLayout and no children for now; initializeGameBoard replaces the
        // layout with a grid sized to the board.
        gamePanel.setBackground(new Color(245, 245, 220)); // 米色背景
    }
    
    /**
     * 布局UI组件
     */
    private void layoutComponents() {
        setLayout(new BorderLayout());
        
        // 顶部信息面板
        JPanel topPanel = new JPanel(new FlowLayout());
        topPanel.setBackground(new Color(230, 230, 250)); // 淡紫色
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        topPanel.add(scoreLabel);
        // Fixed 30-pixel gaps separate the score, time and button groups inside the FlowLayout.
        topPanel.add(Box.createHorizontalStrut(30));
        topPanel.add(timeLabel);
        topPanel.add(Box.createHorizontalStrut(30));
        topPanel.add(startButton);
        topPanel.add(Box.createHorizontalStrut(10));
        topPanel.add(resetButton);
        
        // 底部状态面板
        JPanel bottomPanel = new JPanel(new FlowLayout());
        bottomPanel.setBackground(new Color(230, 230, 250));
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        bottomPanel.add(statusLabel);
        
        // 添加到主窗口
        add(topPanel, BorderLayout.NORTH);
        add(gamePanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
        
        // 设置背景色
        setBackground(new Color(245, 245, 220));
    }
    
    /**
     * 初始化游戏面板
     */
    public void initializeGameBoard(int rows, int cols) {
        // Stored first because every later bounds check and tile loop reads these fields.
        this.rows = rows;
        this.cols = cols;
        
        // 清除现有组件
        gamePanel.removeAll();
        
        // 设置网格布局
        gamePanel.setLayout(new GridLayout(rows, cols, 5, 5));
        gamePanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(20, 20, 20, 20),
            BorderFactory.createLoweredBevelBorder()
        ));
        
        // 创建瓦片按钮
        tileButtons = new TileButton[rows + 2][cols + 2]; // 包含边界
        
        // Buttons are added row by row, the order in which GridLayout fills cells, so array
        // position and screen position match; for rows 8 and cols 10 the array is 10 by 12, 80
        // buttons are added, and row 0, row 9, column 0 and column 11 stay null.
        for (int row = 1; row <= rows; row++) {
            for (int col = 1; col <= cols; col++) {
                TileButton button = new TileButton(row, col);
                tileButtons[row][col] = button;
                gamePanel.add(button);
            }
        }
        
        // 重新布局
        gamePanel.revalidate();
        gamePanel.repaint();
        // revalidate and repaint refresh the panel after removeAll dropped the previous buttons,
        // and pack resizes the frame to fit the new grid.
        pack();
    }
    
    /**
     * 更新瓦片显示
     */
    public void updateTile(int row, int col, Tile tile) {
        // Out-of-range coordinates and calls made before a board exists are ignored silently;
        // valid coordinates are 1-based, matching the padded array.
        if (tileButtons != null && row >= 1 && row <= rows && col >= 1 && col <= cols) {
            tileButtons[row][col].updateTile(tile);
        }
    }
    
    /**
     * 添加瓦片点击监听器
     */
    public void addTileClickListener(ActionListener listener) {
        // Attaches the listener only to buttons that exist now; a later initializeGameBoard
        // creates fresh buttons without it, so this has to be called again after each rebuild.
        if (tileButtons != null) {
            for (int row = 1; row <= rows; row++) {
                for (int col = 1; col <= cols; col++) {
                    tileButtons[row][col].addActionListener(listener);
                }
            }
        }
    }
    
    /**
     * 添加开始按钮监听器
     */
    public void addStartButtonListener(ActionListener listener) {
        startButton.addActionListener(listener);
    }
    
    /**
     * 添加重置按钮监听器
     */
    public void addResetButtonListener(ActionListener listener) {
        resetButton.addActionListener(listener);
    }
    
    /**
     * 设置瓦片选中状态
     */
    public void setTileSelected(int row, int col, boolean selected) {
        if (tileButtons != null && row >= 1 && row <= rows && col >= 1 && col <= cols) {
            tileButtons[row][col].setSelected(selected);
        }
    }
    
    /**
     * 清除所有选中状态
     */
    public void clearAllSelections() {
        if (tileButtons != null) {
            for (int row = 1; row <= rows; row++) {
                for (int col = 1; col <= cols; col++) {
                    tileButtons[row][col].setSelected(false);
                }
            }
        }
    }
    
    // 实现GameModelListener接口
    @Override
    public void onScoreChanged(int score) {
        // Each callback queues its work on the Swing event thread, so the model may fire it from
        // any thread; the label changes later, not before the call returns.
        SwingUtilities.invokeLater(() -> {
            scoreLabel.setText("🏆 得分: " + score);
        });
    }
    
    @Override
    public void onTimeChanged(int time) {
        SwingUtilities.invokeLater(() -> {
            timeLabel.setText("⏰ 时间: " + time);
            // At 30 or below the time turns red, so 30 shows red and 31 black; the else branch
            // restores black after a restart.
            if (time <= 30) {
                timeLabel.setForeground(Color.RED);
            } else {
                timeLabel.setForeground(Color.BLACK);
            }
        });
    }
    
    @Override
    public void onGameStateChanged(boolean gameWon, boolean gameRunning) {
        SwingUtilities.invokeLater(() -> {
            // A win is checked first, so (true, false) shows the victory text; game over appears
            // only when gameWon is false and the game is not running, and a running game shows the
            // in-progress text.
            if (gameWon) {
                statusLabel.setText("🎉 恭喜你！游戏胜利！");
                statusLabel.setForeground(new Color(0, 150, 0));
            } else if (!gameRunning) {
                statusLabel.setText("💔 游戏结束");
                statusLabel.setForeground(Color.RED);
            } else {
                statusLabel.setText("🎮 游戏进行中...");
                statusLabel.setForeground(Color.BLACK);
            }
        });
    }
    
    @Override
    public void onTilesRemoved(int row1, int col1, int row2, int col2) {
        SwingUtilities.invokeLater(() -> {
            if (tileButtons != null) {
                // Removed tiles are hidden rather than taken out of the panel, so GridLayout keeps
                // their cells and the remaining buttons don't shift.
                tileButtons[row1][col1].setVisible(false);
                tileButtons[row2][col2].setVisible(false);
            }
        });
    }
    
    @Override
    public void onBoardReset() {
        SwingUtilities.invokeLater(() -> {
            if (tileButtons != null) {
                for (int row = 1; row <= rows; row++) {
                    for (int col = 1; col <= cols; col++) {
                        // Reset reverses the hiding done by onTilesRemoved and clears the
                        // selection at every board position.
                        tileButtons[row][col].setVisible(true);
                        tileButtons[row][col].setSelected(false);
                    }
                }
            }
        });
    }
}
