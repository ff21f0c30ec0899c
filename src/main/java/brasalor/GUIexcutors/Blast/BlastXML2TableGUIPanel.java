package brasalor.GUIexcutors.Blast;

import GUIbeans.FileJobPanel;

import brasalor.bioIO.BlastXml.BlastXmlToBlastFoolTable;

/**
 * Converts a BLAST XML file to a tabular (outfmt 6 like) table with a header, one row per HSP
 * ({@link BlastXmlToBlastFoolTable}).
 */
public class BlastXML2TableGUIPanel extends FileJobPanel {

    public BlastXML2TableGUIPanel() {
        super("BLAST XML file (-outfmt 5):", "Output table:", false);
        addStart("Please set the BLAST XML file and the output.", (in, out) -> () -> BlastXmlToBlastFoolTable.xml2ShowerTable(in, out));
    }
}
