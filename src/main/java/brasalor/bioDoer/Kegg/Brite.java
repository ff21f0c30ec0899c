package brasalor.bioDoer.Kegg;

/**
 * One path of a BRITE hierarchy, levels A (top) to D; a missing level is "".
 */
class Brite {
	String A = "";
	String B = "";
	String C = "";
	String D = "";

	public String getA() {
		return A;
	}

	public String getB() {
		return B;
	}

	public String getC() {
		return C;
	}

	public String getD() {
		return D;
	}
}
