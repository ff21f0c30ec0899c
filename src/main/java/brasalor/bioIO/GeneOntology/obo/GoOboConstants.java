package brasalor.bioIO.GeneOntology.obo;

/**
 * Constants for GO OBO auto-download.
 */
public final class GoOboConstants {

	private GoOboConstants() {}

	/** Share URL where go-basic.obo and go-basic.obo.md5 are stored. */
	public static final String SHARE_URL = "https://share.norvavo.com/s/SHARE_ID";
	/**
	 * These names are used both for the shared files and for the local copies.
	 */
	public static final String OBO_FILE_NAME = "go-basic.obo";
	public static final String MD5_FILE_NAME = "go-basic.obo.md5";
}
