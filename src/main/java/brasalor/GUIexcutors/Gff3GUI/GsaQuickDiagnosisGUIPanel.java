package brasalor.GUIexcutors.Gff3GUI;

import GUIbeans.FileInputPanel;
import GUIbeans.FileJobPanel;

import brasalor.bioDoer.GXFUtils.GSAssess.GsaQuickDiagnosis;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Table of the transcripts of a fixed GFF3 file with suspected annotation problems
 * ({@link GsaQuickDiagnosis}): CDS and UTR lengths, CDS phases and, with the genome, CDS that
 * look non-coding.
 */
public class GsaQuickDiagnosisGUIPanel extends FileJobPanel {

    final FileInputPanel genomePanel = new FileInputPanel();
    final JSpinner relaxSpinner = new JSpinner(new SpinnerNumberModel(0.5, 0.0, 100.0, 0.1));
    final JCheckBox utrBox = new JCheckBox("Check UTR length", false);

    public GsaQuickDiagnosisGUIPanel() {
        super("Fixed GFF3 file:", "Output table:", false);
        form.addRow("Genome FASTA (optional, for the coding check):", genomePanel);
        form.addRow("UTR length relax factor:", relaxSpinner);
        form.addRow("", utrBox);
        addStart("Please set the fixed GFF3 file and the output.", (in, out) -> {
            GsaQuickDiagnosis gqd = new GsaQuickDiagnosis();
            gqd.setInFixedGXF(in);
            gqd.setOutStat(out);
            gqd.setOptionalGenomeSequence(genomePanel.fetchInputFile());
            gqd.setRelax((Double) relaxSpinner.getValue());
            gqd.setCheckUTR(utrBox.isSelected());
            return gqd::process;
        });
    }
}
