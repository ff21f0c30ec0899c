/*
 * Turns a fruit index into a square Swing icon. It loads the matching SVG from the classpath, fits
 * the SVG's bounds into the square with a 2px margin on each side, and paints it onto a
 * transparent ARGB image. createFruitIcon is the entry point: index 0 or an out-of-range index
 * gets a light gray square, a cached icon keyed by file name and size is reused, and otherwise
 * loadSVGIcon renders a new one. Any exception while loading produces a colored circle with the
 * fruit's name instead. The two static arrays share one index scheme, with slot 0 holding empty
 * strings.
 */
package com.cytatec.view;

import com.bw.jtools.shape.AbstractShape;
import com.bw.jtools.shape.Context;
import com.bw.jtools.svg.SVGConverter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * 使用jSVGIcon库的SVG图标渲染器
 * 提供高质量的SVG渲染效果
 */
public class JSVGIconRenderer {
    
    // 水果SVG文件名数组（索引对应水果ID）
    private static final String[] FRUIT_FILES = {
        "", // 0为空
        "apple.svg",      // 1 - 苹果
        "banana.svg",     // 2 - 香蕉
        "grapes.svg",     // 3 - 葡萄
        "orange.svg",     // 4 - 橙子
        "strawberry.svg", // 5 - 草莓
        "kiwi.svg"        // 6 - 猕猴桃
    };
    
    // 水果名称（用于fallback显示）
    private static final String[] FRUIT_NAMES = {
        "",    // 0
        "苹果", // 1
        "香蕉", // 2
        "葡萄", // 3
        "橙子", // 4
        "草莓", // 5
        "猕猴桃" // 6
    };
    
    // SVG图标缓存
    private static final Map<String, ImageIcon> iconCache = new HashMap<>();
    
    /**
     * 创建水果图标（使用jSVGIcon高质量渲染）
     * @param fruitIndex 水果索引
     * @param size 图标大小
     * @return 水果图标
     */
    public static ImageIcon createFruitIcon(int fruitIndex, int size) {
        // 检查索引范围
        if (fruitIndex < 0 || fruitIndex >= FRUIT_FILES.length || fruitIndex == 0) {
            // Index 0 and indexes outside 0..6 land here; the gray square is built fresh on each
            // call and never cached.
            return createEmptyIcon(size);
        }
        
        String fileName = FRUIT_FILES[fruitIndex];
        // Size is part of the key, so each fruit keeps one entry per pixel size, e.g. apple at 64
        // is "apple.svg_64"; nothing in this class ever removes entries.
        String cacheKey = fileName + "_" + size;
        
        // 检查缓存
        ImageIcon cachedIcon = iconCache.get(cacheKey);
        // A hit skips reading and converting the SVG, and every caller asking for that fruit and
        // size gets the same ImageIcon instance.
        if (cachedIcon != null) {
            return cachedIcon;
        }
        
        try {
            // 使用jSVGIcon加载SVG
            ImageIcon icon = loadSVGIcon(fileName, size);
            
            // 缓存图标
            iconCache.put(cacheKey, icon);
            
            return icon;
            
        } catch (Exception e) {
            // Only successful renders are cached, so a fruit whose SVG fails is retried and logged
            // again on every later call.
            System.err.println("Failed to load SVG with jSVGIcon: " + fileName + " - " + e.getMessage());
            
            // 创建fallback图标
            return createFallbackIcon(fruitIndex, size);
        }
    }
    
    /**
     * 使用jSVGIcon的API加载SVG文件
     */
    private static ImageIcon loadSVGIcon(String fileName, int size) throws Exception {
        // The path is absolute on the classpath, so the files must sit in a resources folder at
        // the classpath root, e.g. /resources/apple.svg.
        InputStream svgStream = JSVGIconRenderer.class.getResourceAsStream("/resources/" + fileName);
        if (svgStream == null) {
            // Thrown here but caught by createFruitIcon, which turns it into the fallback icon.
            throw new Exception("SVG file not found: " + fileName);
        }
        
        try {
            // 将SVG转换为形状
            AbstractShape shape = SVGConverter.convert(svgStream);
            
            if (shape == null) {
                throw new Exception("Failed to convert SVG");
            }
            
            // 创建指定大小的图像
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            
            // 设置高质量渲染提示
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            
            // 计算缩放比例以适应目标尺寸
            Rectangle2D bounds = shape.getTransformedBounds();
            // Missing or empty bounds skip the fit, so the shape is painted in its own coordinates
            // at scale 1 from the image's top-left corner.
            if (bounds != null && bounds.getWidth() > 0 && bounds.getHeight() > 0) {
                // The 4 is the 2px margin on both sides, and both axes then use the smaller ratio
                // so the aspect ratio is kept. Example: size 64 and bounds 100x50 at the origin
                // give scaleX 0.6, scaleY 1.2, scale 0.6.
                double scaleX = (size - 4) / bounds.getWidth(); // 留2px边距
                double scaleY = (size - 4) / bounds.getHeight();
                double scale = Math.min(scaleX, scaleY);
                
                // 居中对齐
                double scaledWidth = bounds.getWidth() * scale;
                double scaledHeight = bounds.getHeight() * scale;
                // This centers the scaled box, then subtracts the scaled bounds origin because the
                // translate is applied before the scale. Continuing the example, the scaled box is
                // 60x30, so offsetX is (64-60)/2 = 2 and offsetY is (64-30)/2 = 17.
                double offsetX = (size - scaledWidth) / 2.0 - bounds.getX() * scale;
                double offsetY = (size - scaledHeight) / 2.0 - bounds.getY() * scale;
                
                g.translate(offsetX, offsetY);
                g.scale(scale, scale);
            }
            
            // 创建Context并绘制形状
            Context context = new Context(g);
            shape.paint(context);
            
            g.dispose();
            
            return new ImageIcon(image);
            
        } finally {
            // Runs on success and on exceptions, so the resource stream is closed even when
            // conversion throws.
            svgStream.close();
        }
    }
    
    
    /**
     * 创建空图标
     */
    private static ImageIcon createEmptyIcon(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, size, size);
        g.dispose();
        return new ImageIcon(image);
    }
    
    /**
     * 创建高质量Fallback图标
     */
    private static ImageIcon createFallbackIcon(int fruitIndex, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        
        // 设置抗锯齿
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // 根据水果索引选择颜色
        Color[] colors = {
            Color.LIGHT_GRAY,    // 0
            Color.RED,           // 1
            Color.YELLOW,        // 2
            Color.MAGENTA,       // 3
            Color.ORANGE,        // 4
            Color.PINK,          // 5
            Color.GREEN          // 6
        };
        
        // Callers reach this only with indexes 1 to 6, so the modulo never wraps and each fruit
        // gets its own color.
        Color color = colors[fruitIndex % colors.length];
        g.setColor(color);
        // The 5px inset on every side leaves a circle of diameter size-10, e.g. 54 for a 64px
        // icon.
        g.fillOval(5, 5, size - 10, size - 10);
        
        // 添加边框
        g.setColor(color.darker());
        g.drawOval(5, 5, size - 10, size - 10);
        
        // 添加文字
        g.setColor(Color.WHITE);
        // The font height is a sixth of the icon in integer math, e.g. 10 for size 64, and it
        // drops to 0 below size 6.
        g.setFont(new Font("SansSerif", Font.BOLD, size / 6));
        FontMetrics fm = g.getFontMetrics();
        String name = FRUIT_NAMES[fruitIndex];
        if (!name.isEmpty()) {
            int textWidth = fm.stringWidth(name);
            int textHeight = fm.getAscent();
            // The text is centered horizontally by its measured width; a baseline at (size +
            // ascent)/2 puts text of ascent height in the vertical middle.
            g.drawString(name, (size - textWidth) / 2, (size + textHeight) / 2);
        }
        
        g.dispose();
        return new ImageIcon(image);
    }
    
    /**
     * 获取水果名称
     */
    public static String getFruitName(int index) {
        // Out-of-range indexes return an empty string rather than throwing, the same result as
        // index 0.
        if (index >= 0 && index < FRUIT_NAMES.length) {
            return FRUIT_NAMES[index];
        }
        return "";
    }
}
