/*
 * Test window that places six TileButtons built from Tile objects in the first row of a 2x6 grid
 * and, below them, six plain JButtons with 50px icons from JSVGIconRenderer, so the two icon paths
 * can be compared side by side.
 */
package com.cytatec.view;

import com.cytatec.model.Tile;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * 测试按钮图标显示的简单工具
 */
public class ButtonIconTest extends JFrame {
    
    public ButtonIconTest() {
        setTitle("按钮图标测试");
        // Closing this window ends the whole process.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new GridLayout(2, 6, 5, 5));
        
        // 创建6个水果按钮
        for (int i = 1; i <= 6; i++) {
            // The loop runs from 1 to 6 to match the fruit type numbers, while the constructor
            // arguments use the zero-based i - 1.
            TileButton button = new TileButton(0, i - 1);
            button.updateTile(new Tile(i, 0, i - 1));
            button.setPreferredSize(new Dimension(60, 60));
            add(button);
        }
        
        // 创建6个普通按钮用于对比
        for (int i = 1; i <= 6; i++) {
            // Each icon is made in its own try block, so a failing type becomes an "错误" button and
            // the grid still fills all twelve cells.
            try {
                ImageIcon icon = JSVGIconRenderer.createFruitIcon(i, 50);
                JButton btn = new JButton(icon);
                btn.setPreferredSize(new Dimension(60, 60));
                btn.setContentAreaFilled(false);
                btn.setBorder(BorderFactory.createRaisedBevelBorder());
                add(btn);
            } catch (Exception e) {
                add(new JButton("错误"));
                e.printStackTrace();
            }
        }
        
        pack();
        setLocationRelativeTo(null);
    }
    
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            new ButtonIconTest().setVisible(true);
        });
    }
}
