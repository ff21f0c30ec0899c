/*
 * Annotates protein sequences with the EBI InterProScan 5 REST service from the command line. main
 * reads the FASTA file, submits it with submitJob to get a job id, polls checkStatus every ten
 * seconds until a terminal status comes back, then fetches the TSV result with getResult and
 * prints it. All three calls go through HttpURLConnection and read replies with readStream.
 */
package brasalor.bioWeb.interpro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class InterProScanAnnotation {

    /**
     * Job paths /run, /status/{id} and /result/{id}/{type} are appended to this base.
     */
    private static final String BASE_URL = "https://www.ebi.ac.uk/Tools/services/rest/iprscan5";
    private static final int POLL_INTERVAL_MS = 10000; // 10 seconds

    public static void main(String[] args) throws Exception {
        //测试参数
        //args =  new String[]{"user@mail.example","I:\\斐讯移动硬盘\\2024春-基因家族分析研讨会\\课件\\20.示例数据与结果\\Demo_Data\\2. 基于序列相似度鉴定\\Archive\\Round1.51.pep.fasta"};

        if (args.length < 2) {
            System.err.println("Usage: java InterProScanAnnotation <email> <fastaFile>");
            System.exit(1);
        }

        String email = args[0];
        String fastaFile = args[1];
        // The whole file text, headers included, is sent as the sequence parameter.
        String sequence = readFile(fastaFile);

        String jobId = submitJob(email, sequence);
        System.out.println("Submitted job, ID: " + jobId);

        // Ends on FINISHED, ERROR, FAILURE or NOT_FOUND, ignoring case. Any other status text keeps it polling.
        while (true) {
            String status = checkStatus(jobId);
            System.out.println("Status: " + status);

            if ("FINISHED".equalsIgnoreCase(status) || "ERROR".equalsIgnoreCase(status)
                    || "FAILURE".equalsIgnoreCase(status) || "NOT_FOUND".equalsIgnoreCase(status)) {
                break;
            }
            Thread.sleep(POLL_INTERVAL_MS);
        }

        // Reached after ERROR, FAILURE or NOT_FOUND too, so the result request may fail and throw.
        String result = getResult(jobId, "tsv");
        System.out.println("\nAnnotation Results:\n");
        System.out.println(result);
    }

    /**
     * Sends email, sequence and output format URL-encoded in the query string of a POST with no
     * body; any code other than 200 prints the error body and throws, otherwise the trimmed reply
     * body is the job id.
     */
    private static String submitJob(String email, String sequence) throws IOException {
        String endpoint = BASE_URL + "/run/?email=" +
                URLEncoder.encode(email, StandardCharsets.UTF_8) +
                "&sequence=" + URLEncoder.encode(sequence, StandardCharsets.UTF_8) +
                "&output=tsv"; // 一次性指定 TSV 作为输出格式
        URL url = new URL(endpoint);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        int responseCode = conn.getResponseCode();
        if (responseCode != 200) {
            String errorResponse = readStream(conn.getErrorStream());
            System.err.println("Error response: " + errorResponse);
            throw new IOException("Failed to submit job: HTTP code " + responseCode);
        }

        return readStream(conn.getInputStream()).trim();
    }

    /**
     * Does not check the response code; HttpURLConnection throws an IOException from
     * getInputStream for codes of 400 and above, which ends main's polling loop with that
     * exception.
     */
    private static String checkStatus(String jobId) throws IOException {
        String endpoint = BASE_URL + "/status/" + jobId;
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        conn.setRequestMethod("GET");
        // Trimmed so the trailing newline added by readStream does not spoil the status comparison
        // in main.
        return readStream(conn.getInputStream()).trim();
    }

    private static String getResult(String jobId, String format) throws IOException {
        String endpoint = BASE_URL + "/result/" + jobId + "/" + format;
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        conn.setRequestMethod("GET");
        // Not trimmed, so the printed table keeps the newline readStream adds after each line.
        return readStream(conn.getInputStream());
    }

    /**
     * Lines are joined with \n whatever the file's own line endings, so CRLF input is sent with LF
     * only, and a non-empty file ends with a newline.
     */
    private static String readFile(String path) throws IOException {
        File file = new File(path);
        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isr)) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Decodes as UTF-8 and closes the stream on return; each line, including the last, ends with
     * \n, so a reply "abc" becomes "abc\n".
     */
    private static String readStream(InputStream is) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
    }
}
