/*
 * Draws fruit tile icons entirely in code. Each icon is a square ARGB image holding a light circle
 * in the type's colour, a 2px outline, a few marks specific to the type, and a centred emoji on
 * top. Types 1 to 6 index FRUIT_EMOJIS and FRUIT_COLORS in parallel, so both tables need the same
 * seven entries. Type 0 gives a plain grey square. getFruitName uses its own name table over the
 * same indices.
 */
package com.cytatec.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class FruitIconRenderer {
    
    private static final String[] FRUIT_EMOJIS = {
        "",        // 0 - 空
        "🍎",      // 1 - 苹果
        "🍌",      // 2 - 香蕉
        "🍇",      // 3 - 葡萄
        "🍊",      // 4 - 橙子
        "🍓",      // 5 - 草莓
        "🥝"       // 6 - 奇异果
    };
    
    private static final Color[] FRUIT_COLORS = {
        Color.LIGHT_GRAY,    // 0 - 空
        new Color(255, 100, 100),  // 1 - 苹果红
        new Color(255, 255, 100),  // 2 - 香蕉黄
        new Color(150, 100, 255),  // 3 - 葡萄紫
        new Color(255, 165, 0),    // 4 - 橙子橙
        new Color(255, 150, 150),  // 5 - 草莓粉
        new Color(150, 200, 100)   // 6 - 奇异果绿
    };
    
    /**
     * Out-of-range types fall back to 0, so 7 or -1 both give the grey empty tile; size must be
     * positive, because BufferedImage rejects a zero or negative width.
     */
    public static ImageIcon createFruitIcon(int fruitType, int size) {
        if (fruitType < 0 || fruitType >= FRUIT_EMOJIS.length) {
            fruitType = 0;
        }
        
        Image image = createFruitImage(fruitType, size);
        return new ImageIcon(image);
    }
    
    private static Image createFruitImage(int fruitType, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        
        // 设置高质量渲染
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        if (fruitType == 0) {
            // 空图块，绘制简单的灰色方块
            g2d.setColor(Color.LIGHT_GRAY);
            g2d.fillRect(0, 0, size, size);
        } else {
            // 绘制水果背景圆形
            Color fruitColor = FRUIT_COLORS[fruitType];
            g2d.setColor(fruitColor.brighter());
            // The circle is inset 2px on each side (2 to 62 for a 64px icon) so that the 2px
            // outline drawn over it stays inside the image.
            g2d.fill(new Ellipse2D.Double(2, 2, size - 4, size - 4));
            
            // 绘制边框
            g2d.setColor(fruitColor);
            g2d.setStroke(new BasicStroke(2.0f));
            g2d.draw(new Ellipse2D.Double(2, 2, size - 4, size - 4));
            
            // 绘制简单的水果形状
            drawFruitDetails(g2d, fruitType, size);
            
            // 绘制文字标识
            String emoji = FRUIT_EMOJIS[fruitType];
            // Index 0 holds the only empty entry and never reaches this branch.
            if (emoji != null && !emoji.isEmpty()) {
                // The font size is half the icon size, 32 for a 64px icon.
                Font font = new Font("Segoe UI Emoji", Font.PLAIN, size / 2);
                g2d.setFont(font);
                g2d.setColor(Color.BLACK);
                
                FontMetrics fm = g2d.getFontMetrics();
                int textWidth = fm.stringWidth(emoji);
                int textHeight = fm.getAscent();
                
                // Integer division centres the text horizontally; the baseline sits at (size +
                // ascent) / 2 - 2, so size 64 with an ascent of 30 gives 45, lifting the glyph by
                // 2px.
                g2d.drawString(emoji, 
                    (size - textWidth) / 2, 
                    (size + textHeight) / 2 - 2);
            }
        }
        
        g2d.dispose();
        return image;
    }
    
    private static void drawFruitDetails(Graphics2D g2d, int fruitType, int size) {
        // Types without a case, including 0, add nothing. The graphics context still carries the
        // 2px outline stroke, so the banana lines come out 2px wide, while the orange and kiwi
        // cases set a 1px stroke themselves.
        switch (fruitType) {
            case 1: // 苹果
                // 绘制苹果茎
                g2d.setColor(new Color(0, 150, 0));
                g2d.fillRect(size / 2 - 1, 2, 3, size / 6);
                break;
                
            case 2: // 香蕉
                // 绘制香蕉纹路
                g2d.setColor(new Color(139, 69, 19));
                for (int i = 0; i < 3; i++) {
                    // Three vertical lines at size/4 + i*size/8; for 64 they sit at x 16, 24 and
                    // 32 and run from y 10 to 53.
                    g2d.drawLine(size / 4 + (i * size / 8), size / 6, 
                                size / 4 + (i * size / 8), size * 5 / 6);
                }
                break;
                
            case 3: // 葡萄
                // 绘制葡萄串
                g2d.setColor(new Color(100, 50, 150));
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 2; col++) {
                        // A 2x3 cluster of dots, each size/8 across; for 64, x is 16 or 32, y is
                        // 16, 24 or 32, and each dot is 8px.
                        int x = size / 4 + (col * size / 4);
                        int y = size / 4 + (row * size / 8);
                        g2d.fillOval(x, y, size / 8, size / 8);
                    }
                }
                break;
                
            case 4: // 橙子
                // 绘制橙子纹理
                g2d.setColor(new Color(255, 140, 0));
                g2d.setStroke(new BasicStroke(1.0f));
                for (int i = 0; i < 6; i++) {
                    // Six spokes 60 degrees apart, each size/3 long (about 21px for 64), with the
                    // end points truncated to ints.
                    double angle = i * Math.PI / 3;
                    int x1 = size / 2;
                    int y1 = size / 2;
                    int x2 = (int)(x1 + Math.cos(angle) * size / 3);
                    int y2 = (int)(y1 + Math.sin(angle) * size / 3);
                    g2d.drawLine(x1, y1, x2, y2);
                }
                break;
                
            case 5: // 草莓
                // 绘制草莓叶子
                g2d.setColor(new Color(0, 150, 0));
                for (int i = 0; i < 3; i++) {
                    // Three 2px leaf strips starting at y 3; for 64, x is 21, 26 and 31, because
                    // i*size/12 is truncated.
                    int x = size / 3 + (i * size / 12);
                    g2d.fillRect(x, 3, 2, size / 8);
                }
                // 绘制草莓籽
                g2d.setColor(Color.YELLOW);
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 4; col++) {
                        // A 4x5 grid of 2px seeds; for 64, x is 16, 24, 32 and 40, and y is 21,
                        // 27, 33, 40 and 46.
                        int x = size / 4 + (col * size / 8);
                        int y = size / 3 + (row * size / 10);
                        g2d.fillOval(x, y, 2, 2);
                    }
                }
                break;
                
            case 6: // 奇异果
                // 绘制奇异果纹理
                g2d.setColor(new Color(101, 67, 33));
                g2d.setStroke(new BasicStroke(1.0f));
                // Inner ring inset 4px. Eight seeds follow at 45 degree steps on a radius of
                // size/6, each shifted by 1 so the 2px dot centres on its point.
                g2d.draw(new Ellipse2D.Double(4, 4, size - 8, size - 8));
                // 绘制奇异果籽
                g2d.setColor(Color.WHITE);
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4;
                    int x = (int)(size / 2 + Math.cos(angle) * size / 6);
                    int y = (int)(size / 2 + Math.sin(angle) * size / 6);
                    g2d.fillOval(x - 1, y - 1, 2, 2);
                }
                break;
        }
    }
    
    public static String getFruitName(int fruitType) {
        // The table is rebuilt on each call; type 0 and any index outside 0 to 6 return an empty
        // string.
        String[] names = {
            "", "苹果", "香蕉", "葡萄", "橙子", "草莓", "猕猴桃"
        };
        
        if (fruitType >= 0 && fruitType < names.length) {
            return names[fruitType];
        }
        return "";
    }
}
