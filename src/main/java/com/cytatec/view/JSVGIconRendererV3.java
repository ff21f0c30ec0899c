/*
 * Produces square fruit icons from classpath SVGs, using a shared RenderingConfig to choose the
 * internal canvas size for each requested size. The shape is painted there with a 3% margin and
 * then downscaled with bicubic interpolation. createFruitIcon checks the index, consults a cache
 * keyed by file name, size and config.getRenderScale(size), and on a miss calls loadSVGIconV3; a
 * load failure gives a colored, labelled circle. The static config field is read by the cache key,
 * the loader and the info method. The runtime setters change it and clear the cache so that later
 * icons are rendered under the new settings.
 */
package com.cytatec.view;

import com.bw.jtools.shape.AbstractShape;
import com.bw.jtools.shape.Context;
import com.bw.jtools.svg.SVGConverter;
import com.cytatec.utils.RenderingConfig;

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
 * 优化版jSVGIcon渲染器 V3 - 基于渲染配置的高质量SVG渲染
 * 
 * 要点：
 * 1. 由RenderingConfig管理渲染参数
 * 2. 使用纯插值质量缩放，无滤镜
 */
public class JSVGIconRendererV3 {
    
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
    
    // 渲染配置
    private static RenderingConfig config = RenderingConfig.getInstance();
    
    // 初始化时输出配置信息
    static {
        // Runs once on first use of the class; config is already assigned at this point because
        // static initializers run in source order.
        System.out.println("=== JSVGIconRendererV3 初始化 ===");
        config.printCurrentConfig();
    }
    
    /**
     * 创建水果图标（V3优化版本）
     * @param fruitIndex 水果索引
     * @param size 图标大小
     * @return 水果图标
     */
    public static ImageIcon createFruitIcon(int fruitIndex, int size) {
        // 检查索引范围
        if (fruitIndex < 0 || fruitIndex >= FRUIT_FILES.length || fruitIndex == 0) {
            // Index 0 and indexes outside 0..6 return a fresh light gray square that is not
            // cached.
            return createEmptyIcon(size);
        }
        
        String fileName = FRUIT_FILES[fruitIndex];
        // The render scale is part of the key, so if config reports a different scale for this
        // size, a new entry is rendered instead of the old one being reused.
        String cacheKey = fileName + "_" + size + "_" + config.getRenderScale(size);
        
        // 检查缓存
        ImageIcon cachedIcon = iconCache.get(cacheKey);
        if (cachedIcon != null) {
            // Every caller with the same key gets the same ImageIcon until clearCache runs.
            return cachedIcon;
        }
        
        try {
            // 使用优化的jSVGIcon加载SVG
            ImageIcon icon = loadSVGIconV3(fileName, size);
            
            // 缓存图标
            iconCache.put(cacheKey, icon);
            
            return icon;
            
        } catch (Exception e) {
            // The fallback below is not cached, so a failing file is loaded and logged again on
            // each request.
            System.err.println("V3渲染器加载SVG失败: " + fileName + " - " + e.getMessage());
            
            // 创建fallback图标
            return createFallbackIcon(fruitIndex, size);
        }
    }
    
    /**
     * V3 SVG图标加载方法
     * 
     * 要点：
     * 1. 使用配置给出的渲染尺寸
     * 2. 纯BICUBIC插值，无滤镜
     * 3. 留出3%边距
     * 4. 高质量渲染设置
     */
    private static ImageIcon loadSVGIconV3(String fileName, int size) throws Exception {
        // The path is looked up from the classpath root, so the SVG files must be under
        // /resources/.
        InputStream svgStream = JSVGIconRendererV3.class.getResourceAsStream("/resources/" + fileName);
        if (svgStream == null) {
            throw new Exception("SVG file not found: " + fileName);
        }
        
        try {
            // 使用jSVGIcon加载SVG
            AbstractShape shape = SVGConverter.convert(svgStream);
            
            if (shape == null) {
                throw new Exception("Failed to convert SVG");
            }
            
            // 使用配置获取渲染尺寸
            int renderSize = config.getRenderSize(size);
            
            // 输出渲染信息
            System.out.println("V3渲染 " + fileName + ": 目标=" + size + "px → 渲染=" + renderSize + "px " +
                             "(x" + ((double)renderSize/size) + ")");
            
            // 创建目标渲染尺寸的图像
            BufferedImage renderImage = new BufferedImage(renderSize, renderSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D renderG = renderImage.createGraphics();
            
            // === 高质量渲染设置 ===
            setupUltraHighQualityHints(renderG);
            
            // 计算SVG适配比例
            Rectangle2D bounds = shape.getTransformedBounds();
            if (bounds != null && bounds.getWidth() > 0 && bounds.getHeight() > 0) {
                // 边距计算（3%边距）
                double padding = renderSize * 0.03;
                double availableSize = renderSize - 2 * padding;
                
                // 计算缩放比例
                double scaleX = availableSize / bounds.getWidth();
                double scaleY = availableSize / bounds.getHeight();
                // The smaller ratio keeps the aspect ratio; e.g. bounds of 100x50 on that canvas
                // give scale 1.8048 and a drawn size of 180.48x90.24.
                double scale = Math.min(scaleX, scaleY);
                
                // 居中计算
                double scaledWidth = bounds.getWidth() * scale;
                double scaledHeight = bounds.getHeight() * scale;
                double offsetX = (renderSize - scaledWidth) / 2.0;
                double offsetY = (renderSize - scaledHeight) / 2.0;
                
                // 变换：平移到中心，缩放，再调整到原点
                renderG.translate(offsetX, offsetY);
                renderG.scale(scale, scale);
                // The order matters: shifting by the negative bounds origin last moves that origin
                // onto (offsetX, offsetY), so the example draws at (5.76, 50.88) whatever the
                // SVG's own origin.
                renderG.translate(-bounds.getX(), -bounds.getY());
                
                // This is printed only when the bounds are usable; with missing or empty bounds no
                // transform is applied and the shape is painted unscaled from the top-left corner.
                System.out.println("  边界框: " + bounds.getWidth() + "x" + bounds.getHeight() + 
                                 ", 缩放: " + scale + ", 偏移: (" + offsetX + "," + offsetY + ")");
            }
            
            // 创建Context并绘制形状
            Context context = new Context(renderG);
            shape.paint(context);
            
            // Disposed before the canvas is returned or copied, so all drawing on it has finished.
            renderG.dispose();
            
            // 如果渲染尺寸与目标尺寸相同，直接返回
            if (renderSize == size) {
                // When the sizes are equal, the second image is skipped and the canvas itself is
                // returned.
                return new ImageIcon(renderImage);
            }
            
            // === 高质量缩放到目标尺寸 ===
            BufferedImage finalImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            // The result is always size by size; drawImage below resamples the whole canvas into
            // it, e.g. 192 to 64 shrinks each axis by a factor of three.
            Graphics2D finalG = finalImage.createGraphics();
            
            // 高质量的缩放设置
            setupUltraHighQualityScalingHints(finalG);
            
            // 执行高质量缩放
            finalG.drawImage(renderImage, 0, 0, size, size, null);
            finalG.dispose();
            
            return new ImageIcon(finalImage);
            
        } finally {
            // Closes the stream on success and on every exception, including the null-shape case.
            svgStream.close();
        }
    }
    
    /**
     * 设置超高质量渲染提示
     */
    private static void setupUltraHighQualityHints(Graphics2D g) {
        // 抗锯齿
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // 渲染质量
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        
        // 插值质量 - 双三次插值
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        
        // alpha插值质量
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        
        // 颜色渲染质量
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        
        // 笔画控制
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        
        // 文本度量与抗锯齿
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        // 抖动（用于颜色量化）
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        
        // 设置分辨率变体（如果支持）
        try {
            // Any exception from setting this hint is swallowed, so the hints already set above
            // stay in effect.
            g.setRenderingHint(RenderingHints.KEY_RESOLUTION_VARIANT, 
                              RenderingHints.VALUE_RESOLUTION_VARIANT_DPI_FIT);
        } catch (Exception e) {
            // 不支持时忽略
        }
    }
    
    /**
     * 设置超高质量缩放提示
     */
    private static void setupUltraHighQualityScalingHints(Graphics2D g) {
        // 双三次插值
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // These hints control only the downscale copy; stroke and text hints are left out because
        // nothing but an image is drawn on this target.
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // alpha插值质量
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, 
                          RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        
        // 颜色渲染质量
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        
        // 抖动
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    }
    
    /**
     * 创建空图标
     */
    private static ImageIcon createEmptyIcon(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        
        // 设置高质量
        setupUltraHighQualityHints(g);
        
        g.setColor(Color.LIGHT_GRAY);
        // Fills every pixel, so the icon has no transparent area.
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
        
        // 设置超高质量
        setupUltraHighQualityHints(g);
        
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
        
        // Only indexes 1 to 6 come from createFruitIcon, so the modulo never wraps and each fruit
        // keeps its own color.
        Color color = colors[fruitIndex % colors.length];
        g.setColor(color);
        // A 5px inset on each side leaves a circle of diameter size-10, e.g. 54 at 64px.
        g.fillOval(5, 5, size - 10, size - 10);
        
        // 添加边框
        g.setColor(color.darker());
        g.drawOval(5, 5, size - 10, size - 10);
        
        // 添加文字
        g.setColor(Color.WHITE);
        // Integer division gives a 10pt font at 64px and a 0pt font below 6px.
        g.setFont(new Font("SansSerif", Font.BOLD, size / 6));
        FontMetrics fm = g.getFontMetrics();
        String name = FRUIT_NAMES[fruitIndex];
        if (!name.isEmpty()) {
            int textWidth = fm.stringWidth(name);
            int textHeight = fm.getAscent();
            // The text is centered by its measured width, with the baseline at (size + ascent)/2
            // to center its ascent vertically.
            g.drawString(name, (size - textWidth) / 2, (size + textHeight) / 2);
        }
        
        g.dispose();
        return new ImageIcon(image);
    }
    
    /**
     * 获取水果名称
     */
    public static String getFruitName(int index) {
        // Out-of-range indexes return an empty string rather than throwing.
        if (index >= 0 && index < FRUIT_NAMES.length) {
            return FRUIT_NAMES[index];
        }
        return "";
    }
    
    /**
     * 清除缓存
     */
    public static void clearCache() {
        // After this, each key is rendered again on its next request.
        iconCache.clear();
        System.out.println("V3渲染器缓存已清除");
    }
    
    /**
     * 重新加载配置并清除缓存
     */
    public static void reloadConfig() {
        // Reassigns the shared field from getInstance, then clears the cache so no icon rendered
        // under earlier settings is reused.
        config = RenderingConfig.getInstance();
        clearCache();
        System.out.println("V3渲染器配置已重新加载");
    }
    
    /**
     * 运行时设置渲染倍数（清除缓存后立即生效）
     */
    public static void setRuntimeRenderScale(double scale) {
        // Both the value and the flag are set on the shared config, then the cache is cleared so
        // every later icon is rendered again under the new settings.
        config.setManualRenderScale(scale);
        config.setUseManualScale(true);
        clearCache();
        System.out.println("运行时设置渲染倍数: " + scale);
    }
    
    /**
     * 获取当前配置信息
     */
    public static String getConfigInfo() {
        // The manual scale is rounded to one decimal, e.g. 1.25 prints 1.3, with the default
        // locale's decimal separator; the count is the number of entries currently cached.
        return String.format("V3渲染器配置 - 手动倍数: %.1f, 使用手动: %s, 缓存项: %d",
            config.getManualRenderScale(), config.isUseManualScale(), iconCache.size());
    }
}
