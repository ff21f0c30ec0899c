package brasalor.bioIO.GeneOntology.EnrichMent;

import java.io.File;
import java.io.IOException;

/**
 * GO enrichment restricted to the terms of one GO slim, i.e. the terms carrying the OBO tag
 * "subset: &lt;slim&gt;" (e.g. goslim_plant).
 */
public class GOTermEnrichmentGOslim extends GOTermEnrichment {

    private String goSlimSelected = "";

    public void setGoSlimSelected(String goSlimSelected) {
        this.goSlimSelected = goSlimSelected.trim();
    }

    @Override
    protected boolean isTested(GOoboTerm term) {
        return term.subsets.contains(goSlimSelected);
    }

    public void prepareForEnrichMent(File obo, File query2Go) throws IOException {
        prepareForEnrichMent(obo.getAbsolutePath(), query2Go.getAbsolutePath());
    }

    /** Writes {@code <selection>.GO.Enrichment.final.xls} next to the selection file. */
    public void AutoEnrichMent(File selectionIds) throws IOException {
        AutoEnrichMent(selectionIds, selectionIds.getAbsoluteFile().getParent());
    }
}
