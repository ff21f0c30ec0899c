/*
 * Holds one orthology record as two strings, Knum and Kdefinition, through plain getters and
 * setters; toString prints both in braces.
 */
package brasalor.bioDoer.Kegg;

class Orgthology {
	String Knum;
	String Kdefinition;
	
	public String getKnum() {
		return Knum;
	}
	public void setKnum(String knum) {
		Knum = knum;
	}
	public String getKdefinition() {
		return Kdefinition;
	}
	public void setKdefinition(String kdefinition) {
		Kdefinition = kdefinition;
	}
	@Override
	public String toString() {
		return "Orgthology{" +
				"Knum=" + Knum +
				", Kdefinition=" + Kdefinition +
				'}';
	}
}
