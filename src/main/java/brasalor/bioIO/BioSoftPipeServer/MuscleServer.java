/*
 * Runs one external process, muscle by default, writes two sequences to its stdin as FASTA and
 * returns the text it prints on stdout. The constructor starts the process through CommandExecutor
 * and keeps the stdin writer and stdout reader from the CommandStream. It also starts a thread
 * that copies stderr to System.err. input closes stdin after writing, so an instance aligns only
 * one pair.
 */
package brasalor.bioIO.BioSoftPipeServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import sybeLia.CommandExecutor;
import sybeLia.CommandStream;
import sybeLia.OsShellCommander;

public class MuscleServer {

    BufferedWriter bw;
    BufferedReader br;
    CommandStream cs;

    /**
     * The lines are joined with no separator, so the returned string has lost its line breaks. The
     * read loop blocks until the process closes stdout.
     */
    public String input(String inSeq1,String inSeq2) throws IOException, InterruptedException {

        bw.write(">seq1");
        bw.newLine();
        bw.write(inSeq1);
        bw.newLine();
        bw.write(">seq2");
        bw.newLine();
        bw.write(inSeq2);
        bw.newLine();

        // Closing stdin gives the process end-of-input; without it the process would wait for more
        // input and readLine below would never see null.
        bw.close();

        String inLine;
        StringBuilder resultString=new StringBuilder();
        while((inLine=br.readLine())!=null){
            System.err.println(inLine);
            resultString.append(inLine);
        }
        System.err.println("?????????????");
        return resultString.toString();
    }

    /**
     * Closes stdin and the stdout reader. This ends the process's input and releases its output pipe.
     */
    public void close() throws IOException {
        bw.close();
        br.close();
    }

    public MuscleServer(String initCommand) throws IOException, InterruptedException {
        this(initCommand, null);
    }

    public MuscleServer(String initCommand, String forceWorkingDir) throws IOException, InterruptedException {
        // The command string is split into an argument list for process creation.
        ArrayList<String> cmdList = OsShellCommander.getCommanderArrayList(initCommand);

        cs = new CommandStream();
        // With no forced directory, the process runs in the JVM's current working directory.
        if (forceWorkingDir == null) {
            CommandExecutor.excuCommandWithPipeWithGetStreamSTDOUTandSTERRandSTDIN(cmdList, cs);

        } else {
            CommandExecutor.excuCommandWithPipeWithDirectoyWithGetStreamSTDOUTandSTERRandSTDIN(cmdList, forceWorkingDir, cs);
        }

        bw = cs.getStdInBw();
        br = cs.getStdOutBr();

        // Drain stderr in the background so the process does not block on it
        new Thread() {
            @Override
            public void run() {
                try {
                    BufferedReader errBr = cs.getStdErrBr();
                    String inLine;
                    while ((inLine = errBr.readLine()) != null) {
                        System.err.println(inLine);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(MuscleServer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.start();
    }

    public static void main(String []args) throws IOException, InterruptedException {
        MuscleServer rs = new MuscleServer("muscle -quiet");
        rs.input("CATATAATATAGAATCATTGTTATGTAACGTTGAGTTATCCCTTAGG","CATATAATATAGATCATTGTTATGTAACGTTGAGTTATCCCTTAGG");


    }
}
