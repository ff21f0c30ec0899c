package brasalor.GUIexcutors;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import sybeLia.DevTools;
import sybeLia.SystemCommander;

/**
 * On Windows an active input method can freeze the window during drag and drop. When the config
 * switch winDndImeWorkaround is on, input methods are switched off on the component being dragged
 * from until the mouse is released. Off Windows, or with the switch off, nothing is installed.
 */
public class WinDndImeFreezeWorkaround {

    private static boolean installed = false;

    public static synchronized void installIfWindows(boolean enabled) {
        if (!enabled || installed || SystemCommander.getOsType() != SystemCommander.OsType.Windows) {
            return;
        }
        installed = true;
        Toolkit.getDefaultToolkit().addAWTEventListener(new java.awt.event.AWTEventListener() {
            private Component dragged;

            @Override
            public void eventDispatched(AWTEvent event) {
                MouseEvent me = (MouseEvent) event;
                if (me.getID() == MouseEvent.MOUSE_DRAGGED && dragged == null) {
                    dragged = me.getComponent();
                    dragged.enableInputMethods(false);
                } else if (me.getID() == MouseEvent.MOUSE_RELEASED && dragged != null) {
                    dragged.enableInputMethods(true);
                    dragged = null;
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        DevTools.recordLog("Windows DnD/IME workaround installed.");
    }
}
