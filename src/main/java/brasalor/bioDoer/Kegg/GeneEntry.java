/*
 * Holds what GetGene.parse reads from one entry. dblinks and aaSeq start empty, and the getters
 * hand out the live lists, so changes made through them alter the entry.
 */
package brasalor.bioDoer.Kegg;

import java.util.ArrayList;

/**
 * The parts of a KEGG GENES entry that UpdataKnum2keggMap writes out.
 */
class GeneEntry {
	Orgthology orthology = new Orgthology();
	String dblinks = "";
	String aaSeq = "";
	final ArrayList<Brite> brite = new ArrayList<>();
	final ArrayList<Pathway> pathways = new ArrayList<>();

	public Orgthology getOrthology() {
		return orthology;
	}

	public String getDblinks() {
		return dblinks;
	}

	public String getAaSeq() {
		return aaSeq;
	}

	public ArrayList<Brite> getBrite() {
		return brite;
	}

	public ArrayList<Pathway> getPathways() {
		return pathways;
	}
}
