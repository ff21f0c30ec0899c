package brasalor.GUIexcutors.Gff3GUI;

import GUIbeans.FileJobPanel;

import brasalor.bioDoer.GXFUtils.RecallmRNAFeature;

/**
 * Writes a GFF3 file with the missing mRNA lines recreated from their CDS, exon and UTR children
 * ({@link RecallmRNAFeature}).
 */
public class GXFRecallGUIPanel extends FileJobPanel {

    public GXFRecallGUIPanel() {
        super("Input GFF3:", "Output GFF3:", false);
        addStart("Please set the input GFF3 and the output.", (in, out) -> () -> RecallmRNAFeature.recall(in, out));
    }
}
