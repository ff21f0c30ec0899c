/*
 * Declares an empty public class with no members.
 */
package brasalor.bioDoer.GXFUtils.GSAssess.GSAlign;

public class IntraCompare {
}
