/*
 * A fixed-size board button that holds one `Tile` at a grid position. It is hidden when there is
 * no tile or the tile is empty; otherwise it shows `JSVGIconRendererV4`'s 50px icon for the tile
 * type, with the fruit name as tooltip. Both `updateTile` and `setSelected` store their state and
 * then call `updateAppearance`, which rebuilds the icon, border and background from scratch.
 */
package com.cytatec.view;

import com.cytatec.model.Tile;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * 方块按钮 - 显示用SVG矢量图标渲染
 */
public class TileButton extends JButton {
    // 位置信息
    private final int row;
    /**
     * Row and column are fixed at construction; only the tile shown in this slot can change.
     */
    private final int col;
    
    // 数据信息
    private Tile tile;
    /**
     * Tracked here instead of in the button model: the overrides below read and write only this
     * field.
     */
    private boolean selected;
    
    // 样式常量
    private static final int BUTTON_SIZE = 60;
    
    public TileButton(int row, int col) {
        this.row = row;
        this.col = col;
        this.selected = false;
        
        // 设置基本属性
        setPreferredSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));
        setFocusPainted(false);
        setContentAreaFilled(false);
        setBorder(BorderFactory.createRaisedBevelBorder());
        setOpaque(true);
    }
    
    /**
     * 更新方块数据
     */
    public void updateTile(Tile tile) {
        this.tile = tile;
        updateAppearance();
    }
    
    /**
     * 更新按钮外观 - 使用SVG矢量图标渲染
     */
    private void updateAppearance() {
        // Returning early leaves the previous icon and border in place on the hidden button; they
        // are rebuilt when a non-empty tile arrives.
        if (tile == null || tile.isEmpty()) {
            setVisible(false);
            return;
        }
        
        setVisible(true);
        setText("");
        
        // 使用SVG渲染器创建50px图标
        ImageIcon icon = JSVGIconRendererV4.createFruitIcon(tile.getType(), 50);
        String fruitName = JSVGIconRendererV4.getFruitName(tile.getType());
        
        setIcon(icon);
        setBackground(Color.WHITE);
        
        // When selected, a 4px orange-red line surrounds the bevel on a cream background;
        // otherwise a 1px gray line on white.
        if (selected) {
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(255, 69, 0), 4),
                BorderFactory.createRaisedBevelBorder()
            ));
            setBackground(new Color(255, 248, 220));
        } else {
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
                BorderFactory.createRaisedBevelBorder()
            ));
            setBackground(Color.WHITE);
        }
        
        setToolTipText(fruitName);
    }
    
    /**
     * 设置选中状态
     */
    @Override
    public void setSelected(boolean selected) {
        // On a hidden or empty button this only stores the flag; the highlight appears once
        // `updateTile` supplies a non-empty tile.
        this.selected = selected;
        updateAppearance(); // 重新更新外观以反映选中状态
    }
    
    /**
     * 是否选中
     */
    @Override
    public boolean isSelected() {
        return selected;
    }
    
    // ==================== 位置和数据访问器 ====================
    
    public int getTileRow() {
        return row;
    }
    
    public int getTileCol() {
        return col;
    }
    
    /**
     * 获取当前方块数据
     */
    public Tile getTile() {
        return tile;
    }
}
