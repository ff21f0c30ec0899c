/*
 * Starts a single panel by class name through QuickStartTBtoolsFun.main and checks the frame it
 * shows, then disposes it.
 */
package brasalor.GUIexcutors;

import static brasalor.GUIexcutors.PanelTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import talralio.gui.TalraLioMainPanel;

/** The target of the desktop shortcuts ("quickstart <panel class>"): one tool alone in its own window. */
class QuickStartTBtoolsFunTest {

    @Test
    void opensThePanelAloneInAWindowNamedAfterIt() throws Exception {
        // main gets the fully qualified class name; the frame's title is expected to be the simple
        // name.
        QuickStartTBtoolsFun.main(new String[] {"talralio.gui.TalraLioMainPanel"});
        JFrame frame = waitForWindow(w -> w instanceof JFrame && "TalraLioMainPanel".equals(((JFrame) w).getTitle()));
        assertEquals(1, frame.getContentPane().getComponentCount());
        assertInstanceOf(TalraLioMainPanel.class, frame.getContentPane().getComponent(0));
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
