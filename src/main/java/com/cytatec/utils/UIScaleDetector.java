/*
 * Works out the display scale factor once per process, caches it, and maps it to a render
 * multiplier of 2.0, 3.0 or 4.0. RenderingConfig.getRenderScale reaches it through the no-argument
 * getRecommendedRenderScale. getUIScale tries three sources in turn, and each fallback runs only
 * when the one before it throws, not when it returns 1.0. printSystemDisplayInfo is a separate
 * diagnostic dump and does not touch the cache.
 */
package com.cytatec.utils;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;

/**
 * UI缩放检测器
 * 用于检测当前系统的UI缩放比例，以便SVG渲染器保持清晰度
 */
public class UIScaleDetector {
    
    /**
     * Null until the first getUIScale call and never cleared, so display changes made after that
     * call are not picked up.
     */
    private static Double cachedScale = null;
    
    /**
     * 获取当前UI缩放比例
     * @return 缩放比例（1.0表示无缩放，2.0表示200%缩放等）
     */
    public static double getUIScale() {
        if (cachedScale != null) {
            return cachedScale;
        }
        
        double scale = 1.0;
        
        try {
            // 方法1：通过GraphicsConfiguration检测
            GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration();
            AffineTransform transform = gc.getDefaultTransform();
            // The larger of the two axes is used, so an uneven 1.25 by 1.5 transform counts as
            // 1.5.
            scale = Math.max(transform.getScaleX(), transform.getScaleY());
            System.out.println("检测到的UI缩放 (Graphics2D): " + scale);
        } catch (Exception e) {
            System.err.println("Graphics2D缩放检测失败: " + e.getMessage());
            
            try {
                // 方法2：通过屏幕DPI检测
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                // In a headless environment, both the screen-device lookup above and this call
                // throw, and that is what drives the fallbacks.
                int dpi = toolkit.getScreenResolution();
                
                // 标准DPI是96，计算缩放比例
                scale = dpi / 96.0;
                // With 96 DPI taken as 1.0, a 144 DPI screen gives 1.5.
                System.out.println("检测到的UI缩放 (DPI): " + scale + " (DPI: " + dpi + ")");
            } catch (Exception e2) {
                System.err.println("DPI缩放检测失败: " + e2.getMessage());
                
                try {
                    // 方法3：通过Java系统属性检测
                    String scaleProp = System.getProperty("sun.java2d.uiScale");
                    // An unset or empty property leaves scale at its initial 1.0, while a
                    // non-numeric one throws and scale is reset to 1.0 below.
                    if (scaleProp != null && !scaleProp.isEmpty()) {
                        scale = Double.parseDouble(scaleProp);
                        System.out.println("检测到的UI缩放 (系统属性): " + scale);
                    }
                } catch (Exception e3) {
                    System.err.println("系统属性缩放检测失败: " + e3.getMessage());
                    scale = 1.0; // 默认无缩放
                }
            }
        }
        
        cachedScale = scale;
        
        System.out.println("=== UI缩放检测结果 ===");
        System.out.println("最终UI缩放比例: " + scale);
        // Passes the local scale straight to the one-argument overload instead of calling the
        // no-argument one.
        System.out.println("建议渲染倍数: " + getRecommendedRenderScale(scale));
        
        return scale;
    }
    
    /**
     * 根据UI缩放比例推荐渲染倍数
     * @param uiScale UI缩放比例
     * @return 推荐的渲染倍数
     */
    public static double getRecommendedRenderScale(double uiScale) {
        // For example, 1.0 and 1.25 give 2.0, 1.75 gives 3.0, exactly 2.0 still gives 3.0, and
        // 2.25 gives 4.0. A zero or negative scale falls into the first band.
        if (uiScale <= 1.0) {
            return 2.0; // 标准分辨率，使用2倍确保高清
        } else if (uiScale <= 1.5) {
            return 2.0; // 150%缩放以下使用2倍
        } else if (uiScale <= 2.0) {
            return 3.0; // 200%缩放使用3倍
        } else {
            return 4.0; // 超过200%使用4倍
        }
    }
    
    /**
     * 获取推荐的渲染倍数（基于当前UI缩放）
     * @return 推荐的渲染倍数
     */
    public static double getRecommendedRenderScale() {
        return getRecommendedRenderScale(getUIScale());
    }
    
    /**
     * 获取最佳的渲染尺寸
     * @param baseSize 基础尺寸
     * @return 最佳渲染尺寸
     */
    public static int getOptimalRenderSize(int baseSize) {
        double renderScale = getRecommendedRenderScale();
        // Uses the same rounding and 64-pixel floor as RenderingConfig.getRenderSize, but without
        // that class's minimum, maximum or manual settings. A 16px base at 2.0 gives 32, which is
        // raised to 64.
        return Math.max((int) Math.ceil(baseSize * renderScale), 64); // 最小64像素
    }
    
    /**
     * 输出系统显示信息用于调试
     */
    public static void printSystemDisplayInfo() {
        System.out.println("=== 系统显示信息 ===");
        
        try {
            // Graphics2D信息
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] devices = ge.getScreenDevices();
            
            // Monitors are numbered from 1 in the output. An exception on any device stops the
            // rest of the dump, but the closing line below is still printed.
            for (int i = 0; i < devices.length; i++) {
                GraphicsDevice device = devices[i];
                DisplayMode dm = device.getDisplayMode();
                GraphicsConfiguration gc = device.getDefaultConfiguration();
                
                System.out.println("显示器 " + (i + 1) + ":");
                System.out.println("  分辨率: " + dm.getWidth() + "x" + dm.getHeight());
                System.out.println("  刷新率: " + dm.getRefreshRate() + "Hz");
                System.out.println("  颜色深度: " + dm.getBitDepth() + "位");
                
                AffineTransform transform = gc.getDefaultTransform();
                System.out.println("  变换矩阵: " + transform);
                System.out.println("  X缩放: " + transform.getScaleX());
                System.out.println("  Y缩放: " + transform.getScaleY());
            }
            
            // Toolkit信息
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            System.out.println("DPI: " + toolkit.getScreenResolution());
            System.out.println("屏幕尺寸: " + toolkit.getScreenSize());
            
        } catch (Exception e) {
            System.err.println("获取显示信息失败: " + e.getMessage());
        }
        
        System.out.println("===================");
    }
}
