package brasalor.GUIexcutors.FastaExtractor;

import GUIbeans.FileJobPanel;

import brasalor.bioIO.BioSoftPipeServer.GenomeAnalysisInit;

/**
 * Translates every record of a CDS FASTA file with the standard genetic code and writes the
 * proteins under the same IDs ({@link GenomeAnalysisInit#cds2pep}).
 */
public class CDS2PEPGUIPanel extends FileJobPanel {

    public CDS2PEPGUIPanel() {
        super("CDS FASTA:", "Output protein FASTA:", false);
        addStart("Please set the CDS FASTA and the output.", (in, out) -> () -> GenomeAnalysisInit.cds2pep(in, out));
    }
}
