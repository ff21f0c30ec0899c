/*
 * Appends the trimmed PMID to the efetch URL, downloads the XML through HttpSgetData and parses it
 * with JDOM. It then reads PubmedArticle/MedlineCitation/Article into a new ArticleInfo. Journal,
 * date, DOI, authors and abstract are each read only when their elements exist, and missing ones
 * leave empty strings.
 */
package brasalor.bioWeb.Pubmed;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import sybeLia.HttpSgetData;

/**
 * Fetches one PubMed record as XML through NCBI efetch and reads its bibliographic details.
 */
public class PubmedFetch {

	HttpSgetData hsd;
	private String fetchBaseURLString = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&retmode=xml&id=";

	public PubmedFetch() throws NoSuchAlgorithmException, KeyManagementException, NoSuchProviderException {
		hsd = new HttpSgetData();
	}

	public ArticleInfo fetch(String pmid) throws Exception {
		// Trimming removes any whitespace before the XML declaration, which the parser would
		// reject.
		String xml = hsd.getContent(fetchBaseURLString + pmid.trim()).trim();
		SAXBuilder builder = new SAXBuilder();
		// The DOCTYPE names an NCBI DTD; it is not fetched.
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = builder.build(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// The root holds one PubmedArticle per record. An unknown PMID yields none, and that case
		// is reported as an exception.
		Element pubmedArticle = doc.getRootElement().getChild("PubmedArticle");
		if (pubmedArticle == null) {
			throw new Exception("No PubMed record for " + pmid);
		}
		Element article = pubmedArticle.getChild("MedlineCitation").getChild("Article");
		ArticleInfo ai = new ArticleInfo();
		Element journal = article.getChild("Journal");
		if (journal != null) {
			ai.journal = journal.getChildTextTrim("Title");
			ai.journalAbbr = journal.getChildTextTrim("ISOAbbreviation");
			Element pubDate = journal.getChild("JournalIssue") == null ? null : journal.getChild("JournalIssue").getChild("PubDate");
			if (pubDate != null) {
				String year = pubDate.getChildTextTrim("Year");
				String medlineDate = pubDate.getChildTextTrim("MedlineDate");
				// Year is used when present. Otherwise the first four characters of MedlineDate
				// are used, so "1998 Dec-1999 Jan" gives "1998". If neither exists, the year is
				// empty.
				ai.publishYear = year != null ? year : medlineDate != null && medlineDate.length() >= 4 ? medlineDate.substring(0, 4) : "";
			}
		}
		ai.title = article.getChildTextNormalize("ArticleTitle");
		// If several ELocationIDs carry a DOI, the last one read wins.
		for (Object o : article.getChildren("ELocationID")) {
			Element e = (Element) o;
			if ("doi".equals(e.getAttributeValue("EIdType"))) {
				ai.doiString = e.getTextTrim();
			}
		}
		Element pubmedData = pubmedArticle.getChild("PubmedData");
		// The ArticleIdList under PubmedData is read only when the article itself gave no DOI.
		if (ai.doiString.isEmpty() && pubmedData != null && pubmedData.getChild("ArticleIdList") != null) {
			for (Object o : pubmedData.getChild("ArticleIdList").getChildren("ArticleId")) {
				Element e = (Element) o;
				if ("doi".equals(e.getAttributeValue("IdType"))) {
					ai.doiString = e.getTextTrim();
				}
			}
		}
		List<String> authors = new ArrayList<>();
		if (article.getChild("AuthorList") != null) {
			for (Object o : article.getChild("AuthorList").getChildren("Author")) {
				Element a = (Element) o;
				String collective = a.getChildTextTrim("CollectiveName");
				// A collective name is used as is. Otherwise the name is "LastName Initials", so
				// Smith and JA give "Smith JA", and the trim drops the trailing space when
				// Initials is missing.
				authors.add(collective != null ? collective : (a.getChildTextTrim("LastName") + " " + nz(a.getChildTextTrim("Initials"))).trim());
			}
		}
		ai.authorList = String.join(", ", authors);
		StringBuilder abs = new StringBuilder();
		if (article.getChild("Abstract") != null) {
			for (Object o : article.getChild("Abstract").getChildren("AbstractText")) {
				Element t = (Element) o;
				String label = t.getAttributeValue("Label");
				// Sections are joined with single spaces, and each labelled section is prefixed
				// with its label, e.g. "BACKGROUND: ... METHODS: ...".
				abs.append(abs.length() > 0 ? " " : "").append(label == null ? "" : label + ": ").append(t.getTextNormalize());
			}
		}
		ai.abstractText = abs.toString();
		// getChildTextTrim and getChildTextNormalize return null for an absent child. nz turns
		// these into empty strings, so these three fields are never null.
		ai.journal = nz(ai.journal);
		ai.journalAbbr = nz(ai.journalAbbr);
		ai.title = nz(ai.title);
		return ai;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
