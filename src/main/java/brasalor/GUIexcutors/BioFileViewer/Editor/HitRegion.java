/*
 * Holds a line number, a block number and a matched string in public mutable fields, with no
 * behavior.
 */
package brasalor.GUIexcutors.BioFileViewer.Editor;

public class HitRegion { 
	public int lineNumber;
	public int blockNumer;
	public String matcherString;
	
}
