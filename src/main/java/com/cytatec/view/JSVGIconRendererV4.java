/*
 * Builds fruit icons from SVG resources on the classpath. createFruitIcon maps an index to a file
 * name and checks a static cache. On a miss it converts the SVG to a shape and paints it into a
 * larger square image whose size comes from RenderingConfig. It then scales that image down to the
 * target size, in halving steps when the gap is large, optionally sharpens it, and caches the
 * result. The algorithm, the sharpening flag, the multi-step flag and the config are shared static
 * settings, and every setter clears the cache so later icons reflect the new settings.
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
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * JSVG图标渲染器 V4
 * 实现高分辨率渲染后缩放，获得更清晰的效果
 * 支持图片缩放优化
 */
public class JSVGIconRendererV4 {
    
    /**
     * Indexed by fruit type; slot 0 is blank, so valid fruit indices run from 1 to 6.
     */
    private static final String[] FRUIT_FILES = {
        "",          // 索引0 - 空
        "apple.svg",      // 索引1 - 苹果
        "banana.svg", // 索引2 - 香蕉
        "grapes.svg", // 索引3 - 葡萄
        "orange.svg",     // 索引4 - 橙子
        "strawberry.svg", // 索引5 - 草莓
        "kiwi.svg"   // 索引6 - 猕猴桃
    };
    
    /**
     * Parallel to FRUIT_FILES by index; used for the fallback label and by getFruitName.
     */
    private static final String[] FRUIT_NAMES = {
        "",    // 索引0
        "苹果", // 索引1
        "香蕉", // 索引2
        "葡萄", // 索引3
        "橙子", // 索引4
        "草莓", // 索引5
        "猕猴桃"   // 索引6
    };
    
    /**
     * Holds only icons rendered successfully from SVG; empty and fallback icons are rebuilt on
     * every call.
     */
    private static final Map<String, ImageIcon> iconCache = new HashMap<>();
    /**
     * Not final: reloadConfig replaces it, and the cache key and render size both read it on each
     * call.
     */
    private static RenderingConfig config = RenderingConfig.getInstance();
    
    // 缩放优化配置
    public enum ScalingAlgorithm {
        /**
         * Each constant pairs a display name with the KEY_INTERPOLATION value that singleStepScale
         * applies when drawing the reduced image.
         */
        BILINEAR("双线性", RenderingHints.VALUE_INTERPOLATION_BILINEAR),
        BICUBIC("双三次", RenderingHints.VALUE_INTERPOLATION_BICUBIC),
        NEAREST_NEIGHBOR("最近邻", RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        
        /**
         * getName returns this display name, while the inherited name() returns the constant
         * identifier that goes into the cache key.
         */
        private final String name;
        private final Object hint;
        
        ScalingAlgorithm(String name, Object hint) {
            this.name = name;
            this.hint = hint;
        }
        
        public String getName() { return name; }
        public Object getHint() { return hint; }
    }
    
    /**
     * Defaults until changed through the public setters below.
     */
    private static ScalingAlgorithm scalingAlgorithm = ScalingAlgorithm.BICUBIC;
    private static boolean enableSharpening = true;
    private static boolean enableMultiStepScaling = true;
    
    static {
        // Runs once when the class loads; config is already set because static field initializers
        // run in textual order before this block.
        System.out.println("=== JSVGIconRendererV4 初始化 ===");
        System.out.println("缩放算法: " + scalingAlgorithm.getName());
        System.out.println("启用锐化: " + enableSharpening);
        System.out.println("启用多级缩放: " + enableMultiStepScaling);
        config.printCurrentConfig();
    }
    
    /**
     * 创建水果图标 - 高分辨率渲染后智能缩放
     */
    public static ImageIcon createFruitIcon(int fruitType, int size) {
        // Index 0, negative indices and indices of 7 or more all get the gray empty icon instead
        // of an SVG.
        if (fruitType < 0 || fruitType >= FRUIT_FILES.length || fruitType == 0) {
            return createEmptyIcon(size);
        }
        
        String fileName = FRUIT_FILES[fruitType];
        
        // 包含配置参数的缓存键
        String cacheKey = fileName + "_" + size + "_" + config.getRenderScale(size) + 
                         "_" + scalingAlgorithm.name() + "_" + enableSharpening;
        
        // For apple at 64 px with defaults, the key is "apple.svg_64_" plus the render scale plus
        // "_BICUBIC_true". The multi-step flag is not in the key, so only its setter clearing the
        // cache stops old entries from being returned.
        ImageIcon icon = iconCache.get(cacheKey);
        if (icon != null) {
            return icon;
        }
        
        try {
            // A failed load is not cached, so a missing or broken file is retried and reported on
            // every call.
            icon = loadSVGIconV4(fileName, size);
            iconCache.put(cacheKey, icon);
        } catch (Exception e) {
            System.err.println("V4渲染器加载SVG失败: " + fileName + " - " + e.getMessage());
            icon = createFallbackIcon(fruitType, size);
        }
        
        return icon;
    }
    
    /**
     * V4方案：高分辨率渲染 + 智能多级缩放
     */
    private static ImageIcon loadSVGIconV4(String fileName, int size) throws Exception {
        // The leading slash makes the path absolute from the classpath root rather than relative
        // to this class's package.
        InputStream inputStream = JSVGIconRendererV4.class.getResourceAsStream("/resources/" + fileName);
        if (inputStream == null) {
            throw new Exception("SVG file not found: " + fileName);
        }
        
        try {
            // The finally block below closes the stream whether conversion succeeds or throws.
            AbstractShape shape = SVGConverter.convert(inputStream);
            if (shape == null) {
                throw new Exception("Failed to convert SVG");
            }
            
            // 高分辨率渲染：渲染尺寸由配置决定
            int renderSize = config.getRenderSize(size);
            
            System.out.println("V4渲染 " + fileName + ": 目标=" + size + 
                             "px → 渲染=" + renderSize + "px (x" + ((double)renderSize/size) + ")");
            
            // 步骤1：在高分辨率下渲染SVG
            BufferedImage highResImage = renderSVGAtHighResolution(shape, renderSize);
            
            // 步骤2：缩放到目标大小
            // 无需缩放 / 需要缩放
            BufferedImage image = renderSize == size ? highResImage : scaleImageWithUltraQuality(highResImage, size);
            // Sharpening runs even when no scaling happened, whenever the flag is on.
            if (enableSharpening) {
                image = applySharpeningFilter(image);
            }
            return new ImageIcon(image);
            
        } finally {
            inputStream.close();
        }
    }
    
    /**
     * 在高分辨率下渲染SVG
     */
    private static BufferedImage renderSVGAtHighResolution(AbstractShape shape, int size) {
        // Always square and transparent, so anything outside the shape stays clear.
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        
        // 超高质量渲染设置
        setupUltraHighQualityHints(g2d);
        
        // 基于变换后边界框的计算
        Rectangle2D transformedBounds = shape.getTransformedBounds();
        
        // When the bounds are missing or have zero area, no transform is set and the shape paints
        // at its own coordinates.
        if (transformedBounds != null && transformedBounds.getWidth() > 0 && transformedBounds.getHeight() > 0) {
            // 高分辨率下的边距计算
            double margin = size * 0.02; // 2%边距
            double availableSize = size - 2 * margin;
            
            // Uses the smaller of the two scales to keep the aspect ratio. For example, size 256
            // gives margin 5.12 and available 245.76; bounds 100x50 give scale 2.4576, drawn size
            // 245.76x122.88, tx 5.12 and ty 66.56, so the shape is centred.
            double scaleX = availableSize / transformedBounds.getWidth();
            double scaleY = availableSize / transformedBounds.getHeight();
            double scale = Math.min(scaleX, scaleY);
            
            double scaledWidth = transformedBounds.getWidth() * scale;
            double scaledHeight = transformedBounds.getHeight() * scale;
            double tx = (size - scaledWidth) / 2;
            double ty = (size - scaledHeight) / 2;
            
            // Graphics transforms compose so that a point is first shifted by minus the bounds
            // origin, then scaled, then offset by tx and ty; changing this order would misplace
            // the shape.
            g2d.translate(tx, ty);
            g2d.scale(scale, scale);
            g2d.translate(-transformedBounds.getX(), -transformedBounds.getY());
            
            System.out.println("  边界框: " + transformedBounds.getWidth() + "x" + transformedBounds.getHeight() + 
                             ", 缩放: " + scale + ", 偏移: (" + tx + "," + ty + ")");
        }
        
        Context context = new Context(g2d);
        shape.paint(context);
        
        g2d.dispose();
        return img;
    }
    
    /**
     * 超高质量图像缩放
     */
    private static BufferedImage scaleImageWithUltraQuality(BufferedImage source, int targetSize) {
        int sourceSize = source.getWidth();
        
        // 如果启用多级缩放且缩放比例较大，使用渐进式缩放
        if (enableMultiStepScaling && sourceSize > targetSize * 2) {
            return multiStepScale(source, targetSize);
        } else {
            return singleStepScale(source, targetSize);
        }
    }
    
    /**
     * 多级渐进式缩放
     */
    private static BufferedImage multiStepScale(BufferedImage source, int targetSize) {
        BufferedImage current = source;
        int currentSize = source.getWidth();
        
        System.out.println("  多级缩放: " + currentSize + "px → " + targetSize + "px");
        
        // 逐步缩小到目标尺寸（每次最多缩小50%）
        while (currentSize > targetSize * 1.5) {
            // Math.max keeps an intermediate size from dropping below the target. For example, 75
            // to 40 yields 40 rather than 37.
            int nextSize = Math.max(currentSize / 2, targetSize);
            current = singleStepScale(current, nextSize);
            currentSize = nextSize;
            System.out.println("    中间步骤: → " + currentSize + "px");
        }
        
        // 最终缩放到目标尺寸
        if (currentSize != targetSize) {
            current = singleStepScale(current, targetSize);
            System.out.println("    最终步骤: → " + targetSize + "px");
        }
        
        return current;
    }
    
    /**
     * 单步高质量缩放
     */
    private static BufferedImage singleStepScale(BufferedImage source, int targetSize) {
        // Output is square; the source is drawn stretched over the whole target area.
        BufferedImage scaled = new BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        
        // 设置超高质量缩放渲染提示
        setupUltraHighQualityScalingHints(g);
        
        // 选择插值算法
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, scalingAlgorithm.getHint());
        
        // A null observer is enough here because a BufferedImage is already fully loaded.
        g.drawImage(source, 0, 0, targetSize, targetSize, null);
        g.dispose();
        
        return scaled;
    }
    
    /**
     * 应用锐化滤镜
     */
    private static BufferedImage applySharpeningFilter(BufferedImage source) {
        // 使用轻微的锐化核
        float[] sharpenKernel = {
            0.0f, -0.2f,  0.0f,
           -0.2f,  1.8f, -0.2f,
            0.0f, -0.2f,  0.0f
        };
        
        // Weights sum to 1.0 (1.8 minus four times 0.2), so flat areas keep their value while
        // edges are boosted against the four direct neighbours.
        Kernel kernel = new Kernel(3, 3, sharpenKernel);
        // EDGE_NO_OP copies the one-pixel border unchanged, since the 3x3 kernel cannot be centred
        // there.
        ConvolveOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
        
        // A separate destination is passed because ConvolveOp rejects filtering an image into
        // itself.
        return op.filter(source, new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB));
    }
    
    /**
     * 设置超高质量渲染提示
     */
    private static void setupUltraHighQualityHints(Graphics2D g) {
        // 最高抗锯齿质量
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // 最佳渲染质量
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        
        // 最佳插值质量
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        
        // 最佳Alpha混合
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        
        // 最佳颜色渲染
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        
        // 最佳笔画控制
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        
        // 最佳分数尺量
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        
        // 最佳文本抗锯齿
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        // 抖动处理
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        
        // 资源变体提示
        try {
            // Wrapped so that a failure to set this hint does not stop the others from taking
            // effect or the render from continuing.
            g.setRenderingHint(RenderingHints.KEY_RESOLUTION_VARIANT, 
                              RenderingHints.VALUE_RESOLUTION_VARIANT_DPI_FIT);
        } catch (Exception e) {
            // 设置失败时忽略
        }
    }
    
    /**
     * 设置超高质量缩放渲染提示
     */
    private static void setupUltraHighQualityScalingHints(Graphics2D g) {
        // Same quality hints as the render setup except interpolation, which the caller sets from
        // the chosen algorithm, and the resolution-variant hint.
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
    
    /**
     * Fills the whole square with light gray; nothing is cached.
     */
    private static ImageIcon createEmptyIcon(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        setupUltraHighQualityHints(g2d);
        g2d.setColor(Color.LIGHT_GRAY);
        g2d.fillRect(0, 0, size, size);
        g2d.dispose();
        return new ImageIcon(img);
    }
    
    private static ImageIcon createFallbackIcon(int fruitType, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        setupUltraHighQualityHints(g2d);
        
        Color[] colors = {Color.LIGHT_GRAY, Color.RED, Color.YELLOW, Color.MAGENTA, 
                         Color.ORANGE, Color.PINK, Color.GREEN};
        // Called only with indices 1 to 6 that passed the range check, so the modulo keeps the
        // colour at that index (1 is red, 6 is green).
        Color fruitColor = colors[fruitType % colors.length];
        
        g2d.setColor(fruitColor);
        // Inset 5 px on every side; at a size of 10 or less the width is zero or negative and no
        // oval is drawn.
        g2d.fillOval(5, 5, size - 10, size - 10);
        g2d.setColor(fruitColor.darker());
        g2d.drawOval(5, 5, size - 10, size - 10);
        
        g2d.setColor(Color.WHITE);
        // Font height scales with the icon: size 64 gives 10-point text.
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, size / 6);
        g2d.setFont(font);
        FontMetrics fm = g2d.getFontMetrics();
        String name = FRUIT_NAMES[fruitType];
        if (!name.isEmpty()) {
            int textWidth = fm.stringWidth(name);
            int textHeight = fm.getAscent();
            // Centres the text horizontally, and placing the baseline at half of size plus ascent
            // puts the glyphs roughly at the vertical middle.
            g2d.drawString(name, (size - textWidth) / 2, (size + textHeight) / 2);
        }
        
        g2d.dispose();
        return new ImageIcon(img);
    }
    
    public static String getFruitName(int fruitType) {
        // Out-of-range indices give an empty string, as does index 0 through its blank entry.
        if (fruitType >= 0 && fruitType < FRUIT_NAMES.length) {
            return FRUIT_NAMES[fruitType];
        }
        return "";
    }
    
    // 公共配置接口
    public static void setScalingAlgorithm(ScalingAlgorithm algorithm) {
        // The algorithm is part of the cache key, and clearing also drops entries rendered under
        // the old setting.
        scalingAlgorithm = algorithm;
        clearCache();
        System.out.println("缩放算法已更改为: " + algorithm.getName());
    }
    
    public static void setEnableSharpening(boolean enable) {
        enableSharpening = enable;
        clearCache();
        System.out.println("锐化滤镜: " + (enable ? "启用" : "禁用"));
    }
    
    public static void setEnableMultiStepScaling(boolean enable) {
        // Clearing the cache is what makes this flag take effect, because it is not part of the
        // cache key.
        enableMultiStepScaling = enable;
        clearCache();
        System.out.println("多级缩放: " + (enable ? "启用" : "禁用"));
    }
    
    public static void clearCache() {
        iconCache.clear();
        System.out.println("V4渲染器缓存已清除");
    }
    
    public static void reloadConfig() {
        // Re-reads the shared config instance and clears the cache, since the render scale and
        // size come from the config.
        config = RenderingConfig.getInstance();
        clearCache();
        System.out.println("V4渲染器配置已重新加载");
    }
    
    /**
     * The final count is the number of cached SVG icons; empty and fallback icons are not counted.
     */
    public static String getConfigInfo() {
        return String.format("V4渲染器 - 算法: %s, 锐化: %s, 多级: %s, 缓存: %d项",
            scalingAlgorithm.getName(),
            enableSharpening ? "开" : "关",
            enableMultiStepScaling ? "开" : "关",
            iconCache.size()
        );
    }
    
    // Getter方法
    public static ScalingAlgorithm getScalingAlgorithm() { return scalingAlgorithm; }
    /**
     * Reflects the current static flag; changing it goes through the setter so the cache is also
     * cleared.
     */
    public static boolean isEnableSharpening() { return enableSharpening; }
    public static boolean isEnableMultiStepScaling() { return enableMultiStepScaling; }
}
