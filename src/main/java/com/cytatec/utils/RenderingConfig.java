/*
 * Holds the SVG render-scale settings in one process-wide Properties object, seeded with built-in
 * defaults and then overlaid with a properties file from the working directory, if that file
 * exists. getRenderScale combines these settings with the recommendation from UIScaleDetector, and
 * getRenderSize turns that multiplier into a pixel size. Setters change only the in-memory values,
 * and nothing reaches disk until saveConfig is called. createDefaultConfigFile writes a fresh file
 * from the built-in defaults, whatever values are currently held in memory.
 */
package com.cytatec.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * SVG渲染配置管理器
 * 允许用户通过配置文件手动调整不同环境下的渲染参数
 */
public class RenderingConfig {
    /**
     * A relative name, so it resolves against the process working directory both when loading and
     * when saving.
     */
    private static final String CONFIG_FILE = "svg_rendering.properties";
    /**
     * Created lazily by getInstance, and the constructor runs loadConfig, so the file is read once
     * per process.
     */
    private static RenderingConfig instance;
    /**
     * Every value is stored as a string and parsed again on each getter call, so edits made
     * through setters take effect at once.
     */
    private Properties properties;
    
    // 默认配置值
    private static final double DEFAULT_MIN_RENDER_SCALE = 2.0;
    private static final double DEFAULT_MAX_RENDER_SCALE = 4.0;
    private static final boolean DEFAULT_FORCE_MIN_SCALE = true;
    private static final boolean DEFAULT_AUTO_DETECT_UI_SCALE = true;
    private static final double DEFAULT_MANUAL_RENDER_SCALE = 2.0;
    private static final boolean DEFAULT_USE_MANUAL_SCALE = false;
    
    private RenderingConfig() {
        loadConfig();
    }
    
    /**
     * Synchronized so that concurrent first calls cannot build two instances and read the file
     * twice.
     */
    public static synchronized RenderingConfig getInstance() {
        if (instance == null) {
            instance = new RenderingConfig();
        }
        return instance;
    }
    
    private void loadConfig() {
        // Defaults are written before the file is loaded, so a file that lists only some keys
        // overrides just those and leaves the rest at their defaults.
        properties = new Properties();
        
        // 设置默认值
        properties.setProperty("minRenderScale", String.valueOf(DEFAULT_MIN_RENDER_SCALE));
        properties.setProperty("maxRenderScale", String.valueOf(DEFAULT_MAX_RENDER_SCALE));
        properties.setProperty("forceMinScale", String.valueOf(DEFAULT_FORCE_MIN_SCALE));
        properties.setProperty("autoDetectUIScale", String.valueOf(DEFAULT_AUTO_DETECT_UI_SCALE));
        properties.setProperty("manualRenderScale", String.valueOf(DEFAULT_MANUAL_RENDER_SCALE));
        properties.setProperty("useManualScale", String.valueOf(DEFAULT_USE_MANUAL_SCALE));
        
        // 尝试从文件加载配置
        try {
            File configFile = new File(CONFIG_FILE);
            // A missing file is not an error: the defaults stay in place.
            if (configFile.exists()) {
                try (FileInputStream fis = new FileInputStream(configFile)) {
                    properties.load(fis);
                    System.out.println("已加载SVG渲染配置: " + configFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            // A read failure is only logged, and construction carries on with whatever values are
            // held at that point.
            System.err.println("加载SVG渲染配置失败，使用默认配置: " + e.getMessage());
        }
        
        // The dump reads every key through the getters, so a file value that is not a valid number
        // makes Double.parseDouble throw NumberFormatException here, and getInstance then fails.
        printCurrentConfig();
    }
    
    public void saveConfig() {
        // Overwrites the whole file with all six keys, defaults included, and any failure is only
        // logged.
        try (FileOutputStream fos = new FileOutputStream(CONFIG_FILE)) {
            properties.store(fos, "SVG图标渲染配置 - 可手动调整参数以优化不同环境下的显示效果");
            System.out.println("SVG渲染配置已保存: " + new File(CONFIG_FILE).getAbsolutePath());
        } catch (IOException e) {
            System.err.println("保存SVG渲染配置失败: " + e.getMessage());
        }
    }
    
    // Getter/Setter方法
    public double getMinRenderScale() {
        // The fallback string applies only when the key is absent, and loadConfig always seeds it.
        return Double.parseDouble(properties.getProperty("minRenderScale", String.valueOf(DEFAULT_MIN_RENDER_SCALE)));
    }
    
    public void setMinRenderScale(double scale) {
        properties.setProperty("minRenderScale", String.valueOf(scale));
    }
    
    public double getMaxRenderScale() {
        return Double.parseDouble(properties.getProperty("maxRenderScale", String.valueOf(DEFAULT_MAX_RENDER_SCALE)));
    }
    
    public void setMaxRenderScale(double scale) {
        properties.setProperty("maxRenderScale", String.valueOf(scale));
    }
    
    public boolean isForceMinScale() {
        // Boolean.parseBoolean treats any value other than "true", ignoring case, as false, so a
        // misspelled value in the file reads as false instead of failing.
        return Boolean.parseBoolean(properties.getProperty("forceMinScale", String.valueOf(DEFAULT_FORCE_MIN_SCALE)));
    }
    
    public void setForceMinScale(boolean force) {
        properties.setProperty("forceMinScale", String.valueOf(force));
    }
    
    public boolean isAutoDetectUIScale() {
        return Boolean.parseBoolean(properties.getProperty("autoDetectUIScale", String.valueOf(DEFAULT_AUTO_DETECT_UI_SCALE)));
    }
    
    public void setAutoDetectUIScale(boolean autoDetect) {
        properties.setProperty("autoDetectUIScale", String.valueOf(autoDetect));
    }
    
    public double getManualRenderScale() {
        return Double.parseDouble(properties.getProperty("manualRenderScale", String.valueOf(DEFAULT_MANUAL_RENDER_SCALE)));
    }
    
    public void setManualRenderScale(double scale) {
        properties.setProperty("manualRenderScale", String.valueOf(scale));
    }
    
    public boolean isUseManualScale() {
        return Boolean.parseBoolean(properties.getProperty("useManualScale", String.valueOf(DEFAULT_USE_MANUAL_SCALE)));
    }
    
    public void setUseManualScale(boolean useManual) {
        properties.setProperty("useManualScale", String.valueOf(useManual));
    }
    
    /**
     * 获取最终的渲染倍数
     */
    public double getRenderScale(int baseSize) {
        // The manual switch short-circuits everything else, ignoring the minimum, the maximum and
        // auto-detection, so a manual scale outside that range is returned unchanged.
        if (isUseManualScale()) {
            double manualScale = getManualRenderScale();
            System.out.println("使用手动渲染倍数: " + manualScale);
            return manualScale;
        }
        
        // With auto-detection off, the minimum scale itself is the starting point. With the
        // defaults, a detected UI scale of 1.25 gives a recommended 2.0, the minimum keeps it at
        // 2.0 and the 4.0 cap leaves it there. A UI scale of 2.5 gives 4.0, which the cap also
        // leaves unchanged.
        double uiScale = isAutoDetectUIScale() ? UIScaleDetector.getRecommendedRenderScale() : getMinRenderScale();
        
        if (isForceMinScale()) {
            uiScale = Math.max(uiScale, getMinRenderScale());
        }
        
        // The maximum is applied last, so if minRenderScale is set above maxRenderScale, the
        // maximum wins.
        double finalScale = Math.min(uiScale, getMaxRenderScale());
        System.out.println("目标大小: " + baseSize + "px, 计算渲染倍数: " + finalScale);
        
        return finalScale;
    }
    
    /**
     * 获取渲染尺寸
     */
    public int getRenderSize(int baseSize) {
        double renderScale = getRenderScale(baseSize);
        // Ceil rounds up so that a fractional product never shrinks the image: 17px at 1.5 is 25.5
        // and becomes 26. The 64-pixel floor then raises a 24px target at 2.0 from 48 to 64, while
        // a 40px target gives 80 unchanged.
        int renderSize = (int) Math.ceil(baseSize * renderScale);
        
        // 确保最小渲染尺寸
        renderSize = Math.max(renderSize, 64);
        
        System.out.println("渲染参数 - 目标: " + baseSize + "px, 倍数: " + renderScale + ", 实际渲染: " + renderSize + "px");
        return renderSize;
    }
    
    /**
     * 打印当前配置
     */
    public void printCurrentConfig() {
        // Called from loadConfig, so it runs once when the singleton is first built, and it can be
        // called again to show edits made through setters.
        System.out.println("=== SVG渲染配置 ===");
        System.out.println("最小渲染倍数: " + getMinRenderScale());
        System.out.println("最大渲染倍数: " + getMaxRenderScale());
        System.out.println("强制最小倍数: " + isForceMinScale());
        System.out.println("自动检测UI缩放: " + isAutoDetectUIScale());
        System.out.println("手动渲染倍数: " + getManualRenderScale());
        System.out.println("使用手动倍数: " + isUseManualScale());
        System.out.println("==================");
    }
    
    /**
     * 创建默认配置文件（用于用户手动编辑）
     */
    public void createDefaultConfigFile() {
        // Opening the stream truncates any existing file before the defaults are written, and this
        // instance's in-memory properties are neither changed nor reloaded.
        try (FileOutputStream fos = new FileOutputStream(CONFIG_FILE)) {
            // A separate Properties object is used, so values changed through setters are not
            // written here.
            Properties defaultProps = new Properties();
            
            // 添加注释和说明
            defaultProps.setProperty("# SVG图标渲染配置文件", "");
            defaultProps.setProperty("# 可以通过修改这些参数来优化不同环境下的图标清晰度", "");
            defaultProps.setProperty("", "");
            
            defaultProps.setProperty("# 最小渲染倍数 (建议2.0以上保证清晰度)", "");
            defaultProps.setProperty("minRenderScale", String.valueOf(DEFAULT_MIN_RENDER_SCALE));
            defaultProps.setProperty("", "");
            
            defaultProps.setProperty("# 最大渲染倍数 (过高会影响性能)", "");
            defaultProps.setProperty("maxRenderScale", String.valueOf(DEFAULT_MAX_RENDER_SCALE));
            defaultProps.setProperty("", "");
            
            defaultProps.setProperty("# 是否强制使用最小倍数 (true=保证清晰度, false=可能更快)", "");
            defaultProps.setProperty("forceMinScale", String.valueOf(DEFAULT_FORCE_MIN_SCALE));
            defaultProps.setProperty("", "");
            
            defaultProps.setProperty("# 是否自动检测UI缩放 (true=自适应, false=使用固定倍数)", "");
            defaultProps.setProperty("autoDetectUIScale", String.valueOf(DEFAULT_AUTO_DETECT_UI_SCALE));
            defaultProps.setProperty("", "");
            
            defaultProps.setProperty("# 手动指定渲染倍数 (当useManualScale=true时生效)", "");
            defaultProps.setProperty("manualRenderScale", String.valueOf(DEFAULT_MANUAL_RENDER_SCALE));
            defaultProps.setProperty("", "");
            
            defaultProps.setProperty("# 是否使用手动倍数 (true=忽略自动检测,使用manualRenderScale)", "");
            defaultProps.setProperty("useManualScale", String.valueOf(DEFAULT_USE_MANUAL_SCALE));
            
            defaultProps.store(fos, "SVG图标渲染配置 - 生产环境可调整这些参数优化显示效果");
            
            System.out.println("已创建默认配置文件: " + new File(CONFIG_FILE).getAbsolutePath());
        } catch (IOException e) {
            System.err.println("创建配置文件失败: " + e.getMessage());
        }
    }
}
