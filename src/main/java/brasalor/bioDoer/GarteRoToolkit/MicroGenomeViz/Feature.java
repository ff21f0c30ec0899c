/*
 * Holds one sequence feature as public mutable fields (type, note, strand flag, start and end
 * positions), with a readable toString.
 */
package brasalor.bioDoer.GarteRoToolkit.MicroGenomeViz;

public class Feature {
	public String type;
	public String note;
	public boolean negStrand;
	public int startPos, endPos;

	@Override
	public String toString() {
		return "Feature{" +
			"type=" + type +
			", note=" + note +
			", negStrand=" + negStrand +
			", startPos=" + startPos +
			", endPos=" + endPos +
			'}';
	}
}
