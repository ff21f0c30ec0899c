/*
 * Declares a public class whose only member is an empty no-argument constructor.
 */
package brasalor.bioDoer.GXFUtils.GSAssess.GSAlign;

public class IntraGennStructureAlign {

	public IntraGennStructureAlign() {
	}

}
