/*
 * Standalone entry point that lays out one GFA file and shows it in a window. It applies the
 * FlatLaf light look, builds the layout, turns it into a panel and displays that panel.
 */
package brasalor.bioDoer.GarteRoToolkit.Network;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import gartero.OtherTools.JIGUtils;
import gartero.engine.JIGSubPanel;

public class MimicBandage {
    
    public static void main(String[] args) throws IOException {
        try {
            UIManager.setLookAndFeel( new FlatLightLaf() );
            UIManager.put( "MenuItem.minimumIconSize", new Dimension());
        } catch( UnsupportedLookAndFeelException ex ) {
            // A look-and-feel failure is only reported, and the program carries on.
            System.err.println( "Failed to initialize LaF" );
        }

        String inGFA = "I:\\EasyMT稿件\\graph\\GraphData\\Himt_extract.gfa";
        int width=800;
        int height=1200;
        // Segments of 3000 bases, an 800x1200 area, and 500 units of spacing between component
        // boxes before the final fit.
        NetworkInfo ni=GFAGraphLayoutSplit4.process(new File(inGFA), 3000, width, height, 500);
        JIGSubPanel subPanel=VizGFA.visualize(ni,width,height);
        JIGUtils.quickShow(new JIGSubPanel[]{subPanel});
    }

}
