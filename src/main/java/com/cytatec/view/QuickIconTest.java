/*
 * Prints whether `JSVGIconRenderer.createFruitIcon` returns a visibly non-empty icon for fruit
 * types 1 to 6 at sizes 30, 50 and 100. For each combination it prints one console result:
 * success, possibly empty, null icon, or the exception message. A failure in one type does not
 * stop the remaining types or sizes.
 */
package com.cytatec.view;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * 快速图标测试（控制台输出）
 */
public class QuickIconTest {
    public static void main(String[] args) {
        System.out.println("开始图标测试...");
        
        int[] testSizes = {30, 50, 100};
        
        for (int size : testSizes) {
            System.out.println("\n测试尺寸: " + size + "x" + size);
            
            // Types are numbered from 1, so each size produces six result lines.
            for (int type = 1; type <= 6; type++) {
                try {
                    System.out.print("水果类型 " + type + ": ");
                    ImageIcon icon = JSVGIconRenderer.createFruitIcon(type, size);
                    
                    // The cast below assumes the icon holds a `BufferedImage`; any other `Image`
                    // class throws `ClassCastException`, which the catch reports as an error line.
                    if (icon != null && icon.getImage() != null) {
                        // 检查图标是否有内容
                        BufferedImage img = (BufferedImage) icon.getImage();
                        boolean hasContent = false;
                        
                        for (int x = 0; x < img.getWidth(); x++) {
                            for (int y = 0; y < img.getHeight(); y++) {
                                // `getRGB` returns ARGB, so bits 24–31 are alpha; for example
                                // 0x80FF0000 gives 128, and any alpha above 0 counts as content.
                                if (((img.getRGB(x, y) >> 24) & 0xff) > 0) {
                                    hasContent = true;
                                    // This `break` only leaves the y loop; the check after the
                                    // inner loop is what ends the x loop.
                                    break;
                                }
                            }
                            if (hasContent) break;
                        }
                        
                        if (hasContent) {
                            System.out.println("成功 (有内容)");
                        } else {
                            System.out.println("警告 (可能为空)");
                        }
                    } else {
                        System.out.println("失败 (图标为null)");
                    }
                } catch (Exception e) {
                    System.out.println("错误: " + e.getMessage());
                }
            }
        }
        
        System.out.println("\n图标测试完成。");
    }
}
