/*
 * Runs Windows console commands through CommandExecutor.excuCommandWithPipe, with each command
 * string split by SystemCommander.prettyCommandSplit. The methods start a WSL Ubuntu install, run
 * a command for WSL, and read the Windows version from systeminfo. Each method scans the captured
 * stdout and prints its findings to standard error. The methods share no state, and main calls
 * only InstallWSL.
 */
package brasalor.docker;

import java.io.IOException;
import java.util.ArrayList;

import sybeLia.CommandExecutor;
import sybeLia.CommandResult;
import sybeLia.SystemCommander;

public class WinDockerInstallHelper {
	/**
	 * The standalone run performs only the WSL install step; CheckWSLInstall and
	 * CheckWindowsVersion must be called separately.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		WinDockerInstallHelper wih=new WinDockerInstallHelper();
		wih.InstallWSL();
	}

	public void InstallWSL() throws IOException, InterruptedException {
	 ArrayList<String> selection=new ArrayList<>();
		// "start" launches the install in a separate console window, so its own output goes there
		// rather than into cr.
		CommandResult cr=CommandExecutor.excuCommandWithPipe(SystemCommander.prettyCommandSplit("cmd /k start wsl --install -d Ubuntu"));
		
		// The command's stderr is printed before stdout is scanned.
		System.err.println(cr.getStderr());

		boolean skip=true;
		for (String  curLine: cr.getStdout().split("")) { 
			if(curLine.trim().isEmpty()) {continue;}
			if (curLine.trim().startsWith("")) { skip=false;continue;}
			if(skip) {continue;}
			String[] lineSplit= curLine.trim().replaceFirst("","").split("");
			selection.add(lineSplit[0]);
		}  
		System.err.println("selection:"+selection); 
	}
	public void CheckWSLInstall() throws IOException, InterruptedException {
		 ArrayList<String> selection=new ArrayList<>();

		CommandResult cr=CommandExecutor.excuCommandWithPipe(SystemCommander.prettyCommandSplit(""));

		boolean skip=true;
		for (String  curLine: cr.getStdout().split("")) { 
			if(curLine.trim().isEmpty()) {continue;}
			if (curLine.trim().startsWith("")) { skip=false;continue;}
			if(skip) {continue;}
			String[] lineSplit= curLine.trim().replaceFirst("","").split("");
			selection.add(lineSplit[0]);
		} 
		System.err.println("selection:"+selection);
		
		
	}
	public void CheckWindowsVersion() throws IOException, InterruptedException {
		// chcp 437 and systeminfo run in one cmd session, so the code page change applies to the
		// systeminfo output read below.
		CommandResult cr=CommandExecutor.excuCommandWithPipe(SystemCommander.prettyCommandSplit("cmd /c (chcp 437 & systeminfo)"));
		for (String  curLine: cr.getStdout().split("")) {
			// These are re-declared for each line, so the parsed values are only printed and never
			// kept.
			String winMainVer=null;
			String winInnerVer=null;
			if(!curLine.startsWith("OS Version")) {continue;}
			System.err.println(curLine);

			// After the "OS Version:" label and its whitespace are removed, the rest is split on
			// tabs. curInfo[1] needs at least one tab there.
			String[]curInfo= curLine.replaceFirst("OS Version:\\s+","").replaceFirst("","").split("\t");
			winMainVer=curInfo[0];
			winInnerVer=(curInfo[1]);
			System.err.println(""+winMainVer);
			System.err.println("WinOSInnerVer:"+winInnerVer); 
			// Only the first "OS Version" line is processed.
			break;
		} 
	}
}
