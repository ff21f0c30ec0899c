/*
 * Renders fruit SVGs into square Swing icons in two stages. Each shape is first painted into an
 * internal square whose size comes from UIScaleDetector.getOptimalRenderSize, and that image is
 * then resampled to the requested size with bicubic interpolation. createFruitIcon checks the
 * index, looks up a cache keyed by file name, size and the current UIScaleDetector.getUIScale()
 * value, and calls loadSVGIconV2 on a miss. Loading failures fall back to a colored circle
 * labelled with the fruit's name. The cache, the two index-aligned arrays and the hint helper are
 * shared by all paths, and clearCache empties the cache so later calls render again.
 */
package com.cytatec.view;

import com.bw.jtools.shape.AbstractShape;
import com.bw.jtools.shape.Context;
import com.bw.jtools.svg.SVGConverter;
import com.cytatec.utils.UIScaleDetector;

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
 * 优化版jSVGIcon渲染器 - 提供更高质量的SVG渲染效果
 * 
 * 特性：
 * 1. 高倍率渲染后缩放，提高边缘清晰度
 * 2. 按尺寸和UI缩放缓存图标
 */
public class JSVGIconRendererV2 {
    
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
    
    // 初始化时输出系统信息并检测UI缩放
    static {
        // The static block runs once, when the class is first used and before any icon is created;
        // the getUIScale result is discarded here.
        UIScaleDetector.printSystemDisplayInfo();
        UIScaleDetector.getUIScale();
    }
    
    /**
     * 创建水果图标（优化版本）
     * @param fruitIndex 水果索引
     * @param size 图标大小
     * @return 水果图标
     */
    public static ImageIcon createFruitIcon(int fruitIndex, int size) {
        // 检查索引范围
        if (fruitIndex < 0 || fruitIndex >= FRUIT_FILES.length || fruitIndex == 0) {
            // Index 0 and any index outside 0..6 get a light gray square that is not cached.
            return createEmptyIcon(size);
        }
        
        String fileName = FRUIT_FILES[fruitIndex];
        // Including the UI scale keeps icons rendered under one scale from being reused under
        // another, e.g. "apple.svg_64_" followed by the scale value.
        String cacheKey = fileName + "_" + size + "_" + UIScaleDetector.getUIScale();
        
        // 检查缓存
        ImageIcon cachedIcon = iconCache.get(cacheKey);
        if (cachedIcon != null) {
            // Every caller with this key gets the same instance until clearCache runs.
            return cachedIcon;
        }
        
        try {
            // 使用优化的jSVGIcon加载SVG
            ImageIcon icon = loadSVGIconV2(fileName, size);
            
            // 缓存图标
            iconCache.put(cacheKey, icon);
            
            return icon;
            
        } catch (Exception e) {
            // Failures are not cached, so each later request retries the load and prints this line
            // again.
            System.err.println("Failed to load SVG with optimized method: " + fileName + " - " + e.getMessage());
            
            // 创建fallback图标
            return createFallbackIcon(fruitIndex, size);
        }
    }
    
    /**
     * 优化的SVG图标加载方法 V2
     * 
     * 要点：
     * 1. 按最优渲染尺寸渲染
     * 2. 高质量插值缩放到目标尺寸
     */
    private static ImageIcon loadSVGIconV2(String fileName, int size) throws Exception {
        // The path is resolved from the classpath root, so the SVG files must be under
        // /resources/.
        InputStream svgStream = JSVGIconRendererV2.class.getResourceAsStream("/resources/" + fileName);
        if (svgStream == null) {
            throw new Exception("SVG file not found: " + fileName);
        }
        
        try {
            // 使用jSVGIcon加载SVG
            AbstractShape shape = SVGConverter.convert(svgStream);
            
            if (shape == null) {
                throw new Exception("Failed to convert SVG");
            }
            
            // 获取最优渲染尺寸
            int optimalRenderSize = UIScaleDetector.getOptimalRenderSize(size);
            
            // The ratio is printed as a double, e.g. a target of 64 and an internal size of 128
            // print 2.0.
            System.out.println("渲染 " + fileName + ": 目标=" + size + "px, 内部=" + optimalRenderSize + "px, " +
                             "倍数=" + (double)optimalRenderSize/size);
            
            // 创建最优渲染尺寸的图像
            int renderSize = optimalRenderSize;
            BufferedImage renderImage = new BufferedImage(renderSize, renderSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D renderG = renderImage.createGraphics();
            
            // === 高质量渲染设置 ===
            setupHighQualityRenderingHints(renderG);
            
            // 计算SVG缩放比例，使其铺满显示区域
            Rectangle2D bounds = shape.getTransformedBounds();
            if (bounds != null && bounds.getWidth() > 0 && bounds.getHeight() > 0) {
                // 计算适合目标尺寸的缩放比例（留出最小边距）
                double padding = renderSize * 0.02; // 2%的边距
                double targetSize = renderSize - 2 * padding;
                
                double scaleX = targetSize / bounds.getWidth();
                double scaleY = targetSize / bounds.getHeight();
                // 使用较小的缩放比例确保SVG完全在目标区域内
                double optimalScale = Math.min(scaleX, scaleY);
                
                // 计算居中偏移（确保SVG居中）
                double scaledWidth = bounds.getWidth() * optimalScale;
                double scaledHeight = bounds.getHeight() * optimalScale;
                double offsetX = (renderSize - scaledWidth) / 2.0;
                double offsetY = (renderSize - scaledHeight) / 2.0;
                
                // 应用变换：先平移到中心，再缩放，最后调整到原点
                renderG.translate(offsetX, offsetY);
                renderG.scale(optimalScale, optimalScale);
                // In this order a point at the bounds origin lands at (offsetX, offsetY), since
                // device = offset + scale * (point - origin). Example: a 128 canvas and bounds
                // 100x50 at (10,10) give scale 1.2288, a drawn size of 122.88x61.44, and offsets
                // 2.56 and 33.28.
                renderG.translate(-bounds.getX(), -bounds.getY());
            }
            
            // 创建Context并绘制形状
            Context context = new Context(renderG);
            shape.paint(context);
            
            // Disposing first means drawing has finished; then, if the internal size equals the
            // target, the canvas itself is returned and the second copy is skipped.
            renderG.dispose();
            
            // 只有渲染尺寸与目标尺寸不同时才需要缩放
            if (renderSize == size) {
                // 无需缩放，直接返回
                return new ImageIcon(renderImage);
            }
            
            // === 高质量缩放到目标尺寸 ===
            BufferedImage finalImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            // The copy target is exactly size by size whatever the canvas size, so the icon's
            // dimensions never depend on the internal size. The bicubic hint set next governs how
            // drawImage resamples, e.g. 128 to 64 halves each axis.
            Graphics2D finalG = finalImage.createGraphics();
            
            // 选择最佳缩放算法
            finalG.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            finalG.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            finalG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            finalG.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, 
                                   RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            
            // 执行高质量缩放
            finalG.drawImage(renderImage, 0, 0, size, size, null);
            finalG.dispose();
            
            return new ImageIcon(finalImage);
            
        } finally {
            // Closes the stream on every path, including the exception thrown after the null-shape
            // check.
            svgStream.close();
        }
    }
    
    /**
     * 设置高质量渲染提示
     */
    private static void setupHighQualityRenderingHints(Graphics2D g) {
        // Used by both the SVG canvas and the fallback icon, so both draw with the same quality
        // settings; it only sets hints and leaves color, font and transform alone.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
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
        
        // 设置高质量抗锯齿
        setupHighQualityRenderingHints(g);
        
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
        
        // Only indexes 1 to 6 arrive from createFruitIcon, so the modulo never wraps.
        Color color = colors[fruitIndex % colors.length];
        g.setColor(color);
        g.fillOval(5, 5, size - 10, size - 10);
        
        // 添加边框
        g.setColor(color.darker());
        g.drawOval(5, 5, size - 10, size - 10);
        
        // 添加文字
        g.setColor(Color.WHITE);
        // The font size is size/6 in integer math, e.g. 10 for 64px, and 0 for icons under 6px.
        g.setFont(new Font("SansSerif", Font.BOLD, size / 6));
        FontMetrics fm = g.getFontMetrics();
        String name = FRUIT_NAMES[fruitIndex];
        if (!name.isEmpty()) {
            int textWidth = fm.stringWidth(name);
            int textHeight = fm.getAscent();
            // The text is centered horizontally by its width; a baseline at (size + ascent)/2
            // centers the ascent height vertically.
            g.drawString(name, (size - textWidth) / 2, (size + textHeight) / 2);
        }
        
        g.dispose();
        return new ImageIcon(image);
    }
    
    /**
     * 获取水果名称
     */
    public static String getFruitName(int index) {
        // Out-of-range indexes give an empty string instead of an exception.
        if (index >= 0 && index < FRUIT_NAMES.length) {
            return FRUIT_NAMES[index];
        }
        return "";
    }
    
    /**
     * 清除缓存
     */
    public static void clearCache() {
        // This only drops stored icons; the next createFruitIcon for each key loads and renders
        // its SVG again.
        iconCache.clear();
    }
}
