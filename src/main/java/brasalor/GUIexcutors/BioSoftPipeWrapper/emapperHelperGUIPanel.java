package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.FileJobPanel;

import brasalor.bioIO.BioSoftPipeServer.eggnogMapperHelper;

/**
 * Splits an existing eggNOG-mapper annotation table (.emapper.annotations) into the description,
 * GO, KEGG, EC and Pfam tables in the output folder ({@link eggnogMapperHelper}).
 */
public class emapperHelperGUIPanel extends FileJobPanel {

    public emapperHelperGUIPanel() {
        super("eggNOG-mapper annotations (.emapper.annotations):", "Output folder:", true);
        addStart("Please set the annotations file and the output folder.", (in, out) -> {
            eggnogMapperHelper helper = new eggnogMapperHelper();
            helper.setInEggNOGMapperAnno(in);
            helper.setOutDir(out);
            return helper::process;
        });
    }
}
