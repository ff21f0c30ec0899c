package brasalor.bioDoer.Kegg.AdvancedForEnrichment;

/**
 * Placeholder for redrawing KEGG maps; the enrichment panel only holds an instance.
 */
public class UpdateKeggMap {
}
