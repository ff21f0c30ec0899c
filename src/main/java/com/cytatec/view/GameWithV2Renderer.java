/*
 * Starts the game on the Swing event thread. It prints display and scaling information, builds the
 * model, view and controller, and titles the window with the detected UI scale. It then shows the
 * window and reports the scale figures in an information dialog.
 */
package com.cytatec.view;

import com.cytatec.controller.GameController;
import com.cytatec.model.GameModel;
import com.cytatec.utils.UIScaleDetector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * V2自适应渲染器的游戏启动器
 * 演示如何使用新的UIScaleDetector实现根据分辨率和UI缩放设置自动调整图标质量
 */
public class GameWithV2Renderer {
    public static void main(String[] args) {
        // All setup runs on the event thread because the view and the dialog are Swing components.
        SwingUtilities.invokeLater(() -> {
            System.out.println("=== 启动使用V2渲染器的连连看游戏 ===");
            
            // 打印系统显示信息
            UIScaleDetector.printSystemDisplayInfo();
            
            // 获取当前UI缩放比例
            double uiScale = UIScaleDetector.getUIScale();
            System.out.println("当前UI缩放: " + uiScale);
            System.out.println("建议渲染倍数: " + UIScaleDetector.getRecommendedRenderScale());
            System.out.println("==========================================");
            
            // 创建游戏组件
            GameModel model = new GameModel();
            GameView view = new GameView();
            // The controller is not stored here; it is created only for what its constructor does
            // with the model and view.
            new GameController(model, view);
            
            // 窗口标题显示当前渲染模式
            javax.swing.JFrame frame = (javax.swing.JFrame) SwingUtilities.getWindowAncestor(view);
            if (frame != null) {
                frame.setTitle("连连看游戏 - V2自适应渲染 (UI缩放: " + uiScale + ")");
            } else {
                view.setTitle("连连看游戏 - V2自适应渲染 (UI缩放: " + uiScale + ")");
            }
            
            view.setVisible(true);
            
            // 显示渲染器信息
            SwingUtilities.invokeLater(() -> {
                javax.swing.JOptionPane.showMessageDialog(view, 
                    "连连看游戏已启动，使用V2自适应渲染器\n\n" +
                    "当前系统设置：\n" +
                    "• UI缩放比例: " + uiScale + "\n" +
                    "• 建议渲染倍数: " + UIScaleDetector.getRecommendedRenderScale() + "\n" +
                    "• 50px图标渲染尺寸: " + UIScaleDetector.getOptimalRenderSize(50) + "px\n\n" +
                    "V2渲染器会根据您的显示设置自动调整渲染质量，\n" +
                    "在高DPI显示器上提供更清晰的图标效果。",
                    "V2渲染器信息",
                    javax.swing.JOptionPane.INFORMATION_MESSAGE);
            });
        });
    }
}
