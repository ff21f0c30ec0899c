/*
 * Handles pop-up requests from a browser by loading the requested address in the parent view's own
 * browser and then suppressing the pop-up, so links that would open a new window stay in the same
 * view.
 */
package brasalor.GUIexcutors.WebGuiApp;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

public class CustomPopupHandler implements CreatePopupCallback {
    private final BrowserView parentBrowserView; 

    public CustomPopupHandler(BrowserView parentBrowserView) {
        this.parentBrowserView = parentBrowserView; 
    }

    @Override
    public Response on(Params params) {
        Browser parentBrowser = parentBrowserView.getBrowser();
        parentBrowser.navigation().loadUrl(params.targetUrl());
        // Suppressing here means no second browser or window is created; the navigation above has
        // already sent the parent browser to the target.
        return Response.suppress();
    }
}
