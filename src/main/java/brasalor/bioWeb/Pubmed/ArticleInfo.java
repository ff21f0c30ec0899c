package brasalor.bioWeb.Pubmed;

/**
 * Bibliographic details of one PubMed article. The impact factors are not part of a PubMed record
 * and no journal table ships with the program, so they read "NA".
 */
public class ArticleInfo {

	String journal = "";
	String journalAbbr = "";
	String title = "";
	String publishYear = "";
	String impactFactor = "NA";
	String impactFactor5year = "NA";
	String doiString = "";
	String authorList = "";
	String abstractText = "";

	public String getJournal() {
		return journal;
	}

	public String getJournalAbbr() {
		return journalAbbr;
	}

	public String getTitle() {
		return title;
	}

	public String getPublishYear() {
		return publishYear;
	}

	public String getImpactFactor() {
		return impactFactor;
	}

	public String getImpactFactor5year() {
		return impactFactor5year;
	}

	public String getDoiString() {
		return doiString;
	}

	public String getAuthorList() {
		return authorList;
	}

	public String getAbstract() {
		return abstractText;
	}
}
