/*
 * Runs LantaRen on Windows through Cygwin bash processes. The constructor checks that bash and the
 * Cygwin setup program can be launched. installNecessaryPackages and installLantaRen send commands
 * to an interactive login shell through CliServer, and runLantaRen copies the two inputs into the
 * result directory and runs LantaRen there. Each method opens its own shell and closes it, so
 * calls share only what the commands leave on disk and in ~/.bashrc. installLantaRen calls wget,
 * unzip and make, which are the packages installNecessaryPackages installs, so it has to run after
 * that.
 */
package brasalor.bioIO.BioSoftPipeServer;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import sybeLia.CommandExecutor;
import sybeLia.CommandResult;
import sybeLia.CopyFileUtil;

/**
 * Drives LantaRen on Windows through a Cygwin bash shell: it checks the tools, installs packages,
 * builds LantaRen and runs it on a result directory.
 */
public class LantaRenServerDecrepted {


	/**
	 * A missing bash is fatal and thrown as an IOException, while a missing setup program only
	 * shows a dialog and construction still succeeds.
	 */
	public LantaRenServerDecrepted() throws IOException, InterruptedException {
		if (!bashExists()) {

			throw new IOException("Please ADD bin directory of cygwin to the Environment.");
		}

		if (!setupExists()) {
			JOptionPane.showMessageDialog(null,"It might due to that setup-x86_64.exe is not in bin directory of cygwin,\nPlease check it.\nOr if you are sure that it indeed exists, just analysis your data.");
		}
	}

	public boolean bashExists() throws IOException, InterruptedException {
		// Availability is judged only by exit code 0 of a help call, so any program that exits
		// nonzero for this flag counts as absent.
		CommandResult cr = CommandExecutor.excuCommand("bash.exe -help");
		return cr.getExitID() == 0;
	}

	public boolean setupExists() throws IOException, InterruptedException {
		CommandResult cr = CommandExecutor.excuCommand("setup-x86_64.exe -h");
		return cr.getExitID() == 0;
	}

	public void installNecessaryPackages() throws IOException, InterruptedException {
		CliServer rs = new CliServer("bash.exe --login -i");
		rs.input("setup-x86_64.exe -q -P wget,unzip,make,gcc-g++");
		rs.close();
	}

	public void installLantaRen() throws IOException, InterruptedException {
		CliServer rs = new CliServer("bash.exe --login -i");
		System.err.println(rs.input("wget http://chibba.pgml.uga.edu/mcscan2/LantaRen.zip"));
		System.err.println(rs.input("unzip LantaRen.zip"));
		System.err.println(rs.input("cd LantaRen"));
		// Prepends an #include <unistd.h> line to each of the three headers by writing a .mod copy
		// and moving it over the original. The whole loop is sent as one multi-line input.
		rs.input("for file in msa.h dissect_multiple_alignment.h detect_collinear_tandem_arrays.h;do\n"
				+ "    (echo \"#include <unistd.h>\";cat $file) > $file.mod;\n"
				+ "    mv $file.mod $file;\ndone");
		rs.input("make");
		// The backticks expand to the build directory now, while the escaped \$PATH reaches
		// .bashrc literally and is expanded at each later login.
		rs.input("echo export PATH=`pwd`:\\$PATH >> ~/.bashrc");
		// Re-reading ~/.bashrc puts LantaRen on PATH within this same session.
		rs.input("source ~/.bashrc\ncd ~");
		rs.close();
	}

	/**
	 * Inputs are copied into the result directory as <prefix>.blast and <prefix>.gff, and LantaRen
	 * runs there on that prefix. An invalid output directory only prints a message and returns,
	 * with no exception.
	 */
	public void runLantaRen(String path2BlastFile,String path2SimGffFile,String path2ResultDir) throws IOException, InterruptedException{

        File outDir=new File(path2ResultDir);
        if(!outDir.exists()||!outDir.isDirectory()){
            System.err.println("Please set a valid output directory");
            return;
        }

		// The shell starts in the result directory, so the bare prefix passed to LantaRen below
		// resolves to the copied files.
		CliServer rs = new CliServer("bash.exe -i",path2ResultDir);

        File inBlastFile=new File(path2BlastFile);
        File inGffFile=new File(path2SimGffFile);
        String prefix;

        // If the names match after stripping, e.g. at.blast and at.gff both give "at", then the
        // prefix is "at" and both files keep their names. If they don't match, e.g. x.blast and
        // y.gff, the prefix is "x.blast" and the copies become x.blast.blast and x.blast.gff.
        // replace removes every occurrence of the extension, not just a trailing one.
        if(inBlastFile.getName().replace(".blast", "").equals(inGffFile.getName().replace(".gff", ""))){
            prefix=inBlastFile.getName().replace(".blast","");
            // The copy is skipped only when the source path string equals the target string, so a
            // differently spelled path to the same file is still copied.
            if(!path2BlastFile.equals(outDir.getAbsolutePath()+File.separator+inBlastFile.getName()))
                CopyFileUtil.copyFile(path2BlastFile, outDir.getAbsolutePath()+File.separator+inBlastFile.getName(), true);
            if(!path2SimGffFile.equals(outDir.getAbsolutePath()+File.separator+inGffFile.getName()))
                CopyFileUtil.copyFile(path2SimGffFile, outDir.getAbsolutePath()+File.separator+inGffFile.getName(), true);
        }else{
            prefix=inBlastFile.getName();
            if(!path2BlastFile.equals(outDir.getAbsolutePath()+File.separator+inBlastFile.getName()+".blast"))
                CopyFileUtil.copyFile(path2BlastFile, outDir.getAbsolutePath()+File.separator+inBlastFile.getName()+".blast", true);
            if(!path2SimGffFile.equals(outDir.getAbsolutePath()+File.separator+inBlastFile.getName()+".gff"))
                CopyFileUtil.copyFile(path2SimGffFile, outDir.getAbsolutePath()+File.separator+inBlastFile.getName()+".gff", true);
        }

        rs.input("LantaRen "+prefix);
		rs.close();
	}


	public static void main(String[] args) throws IOException, InterruptedException {

		String path2BlastFile="C:\\Users\\demo\\Desktop\\MCScanTest\\Input\\at.blast";
		String path2SimGffFile="C:\\Users\\demo\\Desktop\\MCScanTest\\Input\\at.gff";
		String outPutDir="C:\\Users\\demo\\Desktop\\MCScanTest";

		LantaRenServerDecrepted ms=new LantaRenServerDecrepted();
		ms.runLantaRen(path2BlastFile, path2SimGffFile, outPutDir);
	}



}
