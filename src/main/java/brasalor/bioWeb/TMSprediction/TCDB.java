/*
 * Reads protein sequences from a FASTA file, posts each one to the TCDB TMS web form and writes
 * the predicted transmembrane segments as tab-separated lines. process walks the file in order,
 * calling PredictTMS once per sequence and pausing three seconds between requests; PredictTMS
 * opens its own HTTP client, parses the returned HTML with a regular expression and closes the
 * client. The input and output files must be set through the setters before process runs, as main
 * does from its command-line options.
 */
package brasalor.bioWeb.TMSprediction;

import brasalor.bioIO.FastX.Fasta;
import brasalor.bioIO.FastX.FastaReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import sybeLia.ArgsParser;

/**
 * This class predicts trans-membrane segments of protein sequences using the TCDB TMS web service
 */
public class TCDB {

	private File inPepFile;
	private File outTMSFile;
	public File getInPepFile() {
		return inPepFile;
	}
	public void setInPepFile(File inPepFile) {
		this.inPepFile = inPepFile;
	}
	public File getOutTMSFile() {
		return outTMSFile;
	}
	public void setOutTMSFile(File outTMSFile) {
		this.outTMSFile = outTMSFile;
	}
	private long breakSeconds = 10;
	/**
	 * Five minutes, used by PredictTMS as both the connect timeout and the socket read timeout.
	 */
	private int timeOutMillis = 300000;
	public void process() throws UnsupportedEncodingException,
			IOException, InterruptedException {
		FastaReader fr = new FastaReader(inPepFile);
		BufferedWriter bw = new BufferedWriter(new FileWriter(outTMSFile));
		try {
		while(fr.hasNext()){
			Fasta curFa = fr.getNext();
			// An IOException from the request ends the whole run; the finally block still closes
			// both files.
			ArrayList<String[]> tmsInfo = PredictTMS(curFa.getSeq());
			// An empty list, which also results from a non-200 reply, writes one line of id and
			// the sequence with all whitespace removed instead of segment rows.
			if(tmsInfo.isEmpty()){
				System.err.println(curFa);
				bw.write(curFa.getFormatId() + "\t" + curFa.getSeq().replaceAll("\\s+", "") + "\n");
			}else{
				// Each segment gives one line of id, TMS number, start and end joined by tabs, for
				// example id, 1, 12, 34.
				for(String[] curInfoArr : tmsInfo){
					StringBuilder sb = new StringBuilder();
					sb.append(curFa.getFormatId());
					for(String curInfo: curInfoArr){
						sb.append("\t").append(curInfo);
					}
					sb.append("\n");
					bw.write(sb.toString());
				}
			}
			// Fixed three-second pause after every sequence, including the last.
			TimeUnit.SECONDS.sleep(3);
		}
		} finally {
			bw.close();
			fr.close();
		}
	}
	/**
	 * Returns one {number, start, end} string triple per match, in page order, or an empty list
	 * when the status is not 200 or nothing matches.
	 */
	private ArrayList<String[]> PredictTMS(String pepSequence) throws ParseException, IOException, UnsupportedEncodingException {
		ArrayList<String[]> tmsInfo = new ArrayList<String[]>(); //{TMS No, Start Pos, End Pos}
		RequestConfig requestConfig = RequestConfig.custom()
				.setSocketTimeout(timeOutMillis)
				.setConnectTimeout(timeOutMillis)
				.build();
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		try {
		// build post entity
		// The system property tcdb.tmsUrl points the requests at another server, such as a local replacement.
		String url = System.getProperty("tcdb.tmsUrl", "http://www.tcdb.org/progs/TMS.php");
        // step1: post request
		List <NameValuePair> params = new ArrayList <NameValuePair>();
		// The pattern \s* strips every whitespace character, including line breaks left inside the
		// FASTA sequence.
		params.add(new BasicNameValuePair("SEQUENCE", pepSequence.replaceAll("\\s*", "")));
        UrlEncodedFormEntity entity = null;
        entity = new UrlEncodedFormEntity(params, "UTF-8");
        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(requestConfig);
        httpPost.setEntity(entity);
		HttpResponse response = httpClient.execute(httpPost);
		int statusCode = response.getStatusLine().getStatusCode();
		// Groups 1 to 3 capture the TMS number and the start and end positions from markup like
		// TMS 1: <font ...>12</span> - 34</font>; any change in the page's HTML stops the matches
		// and yields an empty list.
		Pattern tmsPosPattern = Pattern.compile("<span style=\"color:#111;\">TMS\\s*(\\d+):\\s*<font color=\"maroon\">\\s*(\\d+)\\s*</span>\\s*-\\s*(\\d+)\\s*</font>");
		if (statusCode == 200) {
			String entry = EntityUtils.toString(response.getEntity() , "UTF-8");
			final Matcher curMatch = tmsPosPattern.matcher(entry);
			while (curMatch.find()) {
				tmsInfo.add(new String[]{curMatch.group(1), curMatch.group(2), curMatch.group(3)});
			}
		}
		return tmsInfo;
		} finally {
			httpClient.close();
		}
	}
	public static void main(String[] args) throws IOException, UnsupportedEncodingException, InterruptedException {
		ArgsParser ap = new ArgsParser();
		ap.addArgs("--inPep","Set input protein file");
		ap.addArgs("--outPep","Set output tab-delimited info. file");
		// On a failed parse the parser's error and help texts are printed and nothing runs;
		// --outPep names the output table, not a protein file.
		if (ap.parseArgs(args)) {
			File inFile = new File(ap.getValue("--inPep"));
			File outFile = new File(ap.getValue("--outPep"));
			TCDB tcdb = new TCDB();
			tcdb.setInPepFile(inFile);
			tcdb.setOutTMSFile(outFile);
			tcdb.process();
		}else {
			System.err.println(ap.getErrInfo());
			System.err.println(ap.getHelpinfo());
		}
	}
}
