package brasalor.GUIexcutors.WebGuiApp.PipelineProcess;

import com.teamdev.jxbrowser.browser.Browser;

import javax.swing.JFrame;

/**
 * The object the pipeline editor page sees as window.tbtools; it knows its window and browser.
 */
public class JsBridgePipeline {

    private JFrame curJFrame;
    private Browser browser;

    public void setCurJFrame(JFrame curJFrame) {
        this.curJFrame = curJFrame;
    }

    public void setBrowser(Browser browser) {
        this.browser = browser;
    }
}
