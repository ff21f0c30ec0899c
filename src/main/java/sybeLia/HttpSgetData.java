/*
 * Fetches HTTPS resources as text using one SSL socket factory built in the constructor and reused
 * by every request, and can save a fetched body to a file; a static helper also checks the running
 * Java version.
 */
package sybeLia;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpSgetData {

    SSLSocketFactory ssf;

    public HttpSgetData() throws NoSuchAlgorithmException, KeyManagementException, NoSuchProviderException {

        SSLContext sslContext = SSLContext.getInstance("SSL", "SunJSSE");
        // null trust managers select the platform's default certificate validation
        sslContext.init(null, null, new java.security.SecureRandom());

        // create ssf （SSLSocketFactory instance ）
        ssf = sslContext.getSocketFactory();
    }

    public String getContent(String inURL) throws Exception {
        // The cast requires an https URL; an http URL yields a connection that is not an
        // HttpsURLConnection, so this throws ClassCastException.
        HttpsURLConnection httpsConn = (HttpsURLConnection) new URL(inURL).openConnection();
        httpsConn.setSSLSocketFactory(ssf);

        // Response 
        InputStreamReader insr = new InputStreamReader(httpsConn.getInputStream());
        StringBuilder returnSb = new StringBuilder();
        try {
            // Characters are decoded with the platform default charset and appended one by one
            // until read returns -1; the finally block closes the reader even when a read fails.
            int respInt = insr.read();

            // Store Html of getURL
            while (respInt != -1) {
                returnSb.append((char) respInt);
                respInt = insr.read();
            }
        } finally {
            insr.close();
        }
        return returnSb.toString();
    }

    public void downloadFile(String inURL, File outFile) throws Exception {
        // The whole body is held in memory as a String and written with FileWriter's default
        // charset.
        String content = getContent(inURL);
        BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
        bw.write(content);
        bw.close();
    }

    /**
     * Parses the leading major.minor part of java.version and checks it is above 1.6.
     */
    public static boolean isJREhigherThan6() {
        // Examples: "1.8.0_292" becomes "1.8" and 1.8 > 1.6 is true; "17" has no dot, so the regex
        // leaves it unchanged and 17.0 passes.
        return (Double.parseDouble(System.getProperty("java.version").replaceAll("^(\\d+\\.\\d+).*?$", "$1")) > 1.6);
    }

    public static void main(String[] args) throws NoSuchAlgorithmException, KeyManagementException, NoSuchProviderException, IOException, Exception {
        String getSeq = "https://www.ncbi.nlm.nih.gov/blast/Blast.cgi?CMD=Get&RID=Z95FR6HY016&FORMAT_OBJECT=Alignment&FORMAT_TYPE=XML&HITLIST_SIZE=50&DESCRIPTIONS=50&ALIGNMENTS=50";
        HttpSgetData hsd = new HttpSgetData();
        System.err.println(hsd.getContent(getSeq));
    }

}
