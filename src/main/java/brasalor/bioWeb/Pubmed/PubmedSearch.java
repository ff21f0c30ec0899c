/*
 * Runs a PubMed keyword search through the NCBI esearch service, then fetches each returned
 * article with PubmedFetch and writes one tab-separated line per article to a file. process does
 * the whole job in one call: it encodes the query, parses the esearch XML, loops over the Id
 * elements and updates the status and isFinished fields as it goes, so another thread can read
 * progress through the getters. main runs one fixed query.
 */
package brasalor.bioWeb.Pubmed;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import sybeLia.HttpSgetData;

/**
 * This class using the Search function from website https://www.ncbi.nlm.nih.gov/pubmed to get the relative PMIDs, and then use the fetch function get the detail info.
 */
public class PubmedSearch {

	/**
	 * Created once in the constructor and used for the single esearch request of each process
	 * call.
	 */
	HttpSgetData hsd;
	public float getStatus() {
		return status;
	}
	public void setStatus(float status) {
		this.status = status;
	}
	public boolean isIsFinished() {
		return isFinished;
	}
	public void setIsFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}
	/**
	 * Percent progress written by process; nothing resets it between calls.
	 */
	private float status = 0.0f;
	private boolean isFinished = false;
	public PubmedSearch() throws NoSuchAlgorithmException, KeyManagementException, NoSuchProviderException{
		hsd = new HttpSgetData();
	}
	/**
	 * retmax=100000 asks esearch for up to that many Ids in one response; the encoded query is
	 * appended after term=.
	 */
	private   String   searchBaseURLString  =   "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed&retmax=100000&term=";
	
	public void process(String inSearchString, File outFile) throws Exception{
		BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
		try {
		PubmedFetch pf = new PubmedFetch();
		// Runs of whitespace become one space before URL encoding, so "litchi  miRNA" is sent as
		// litchi+miRNA.
		inSearchString = URLEncoder.encode(inSearchString.replaceAll("\\s+", " "), "UTF-8");
		String   searchXML   =   hsd.getContent(this.searchBaseURLString + inSearchString).trim();
		System.err.println("Processing: " + inSearchString);
		SAXBuilder   builder   =   new   SAXBuilder();
		Document   doc  =  builder.build(new ByteArrayInputStream(searchXML.getBytes()));
		Element seatchResult  = doc.getRootElement();
		int totalCount   =  Integer.parseInt(seatchResult.getChildText("Count"));
		// With no hits or no IdList the method returns here; the finally block still closes the
		// file, leaving it empty, and isFinished stays false.
		if(totalCount < 1) return;
		Element idList   =  seatchResult.getChild("IdList");
		if(idList == null) return;
		List idListArr =  idList.getChildren("Id");
		System.err.println("Hit totally [" + idListArr.size()+"] arcticles...");
		float curCount = 0;
		for(Object curId : idListArr){
			curCount ++;
			// Divides by Count from the response, not by the number of Ids returned; the 3rd of 50
			// Ids gives 3 / 50 * 100 = 6.0.
			status = curCount / (float)totalCount * 100;
			System.err.println(status);
			try{
				ArticleInfo ai = pf.fetch(((Element) curId).getText());
				StringBuilder sb = new StringBuilder();
				sb.append(ai.getJournal()).append("\t");
				sb.append(ai.getJournalAbbr()).append("\t");
				sb.append(ai.getTitle()).append("\t");
				sb.append(ai.getPublishYear()).append("\t");
				sb.append(ai.getImpactFactor()).append("\t");
				sb.append(ai.getImpactFactor5year()).append("\t");
				sb.append(ai.getDoiString()).append("\t");
				sb.append(ai.getAuthorList()).append("\t");
				sb.append(ai.getAbstract()).append("\n");
				bw.write(sb.toString());
			}catch(Exception e){
				// A failed fetch is logged and skipped, so that article gets no line and the loop
				// goes on.
				System.err.println("Warning, can't process [" + ((Element) curId).getText()+"]");
				System.err.println(e);
			}
		}
		isFinished = true;
		} finally {
		bw.close();
		}
	}
	public static void main(String[] args) throws  Exception {
		String checkString = "litchi miRNA";
		File outFile = new File("C:\\Users\\user\\Desktop\\PubmedSearch.pubmed.stat.xls");
		PubmedSearch pm = new PubmedSearch();
		pm.process(checkString, outFile);
	}
}
