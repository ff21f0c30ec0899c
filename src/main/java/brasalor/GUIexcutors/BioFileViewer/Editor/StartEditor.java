/*
 * Relaunches BigTextEditor in a separate JVM with the UI scale forced to 1.0 and passes it the
 * input file. main reads --inFile and hands it to ignoreUiScale. That method locates a java
 * executable under the running JVM's home, builds the command with the location TBtools was loaded
 * from as the classpath, and starts the child without waiting for it.
 */
package brasalor.GUIexcutors.BioFileViewer.Editor;

import brasalor.GUIexcutors.TBtools;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

import sybeLia.ArgsParser;
import sybeLia.FindFileUtil;
import sybeLia.SystemCommander;

public class StartEditor {
	public static void ignoreUiScale(File inFile) throws URISyntaxException, IOException {
		SystemCommander.OsType curOs = SystemCommander.getOsType();
		String javaHome = System.getProperty("java.home");
		ArrayList<File> javaFileArr = new ArrayList<File>();
		String targetPattern = null;
		if(curOs==SystemCommander.OsType.Windows) {
			targetPattern = "java.exe";
		}else {
			targetPattern = "java";
 		}
		// Collects matches under java.home. Only the first is used, and an empty list makes get(0)
		// throw IndexOutOfBoundsException.
		FindFileUtil.findFiles(javaHome, targetPattern, javaFileArr);
		for(File curJava:javaFileArr) {
			System.err.println(curJava.getAbsolutePath());
		}

		String curJava = javaFileArr.get(0).getAbsolutePath();
		// The classpath is the jar or directory holding TBtools, taken as a URI path.
		String pathToJar = TBtools.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		ArrayList<String> commandArr = new ArrayList<String>();
		commandArr.addAll(Arrays.asList(curJava,"-Dsun.java2d.uiScale=1.0",
				"-classpath",pathToJar,
				"brasalor.GUIexcutors.BioFileViewer.Editor.BigTextEditor",
				"--inFile",inFile.getAbsolutePath()
				));
		System.err.println("commandArr:"+commandArr);
		ProcessBuilder pb = new ProcessBuilder(commandArr);
		Process p = pb.start();
		// All three pipes to the child are closed and the method returns while the editor keeps
		// running.
		p.getErrorStream().close();
		p.getInputStream().close();
		p.getOutputStream().close();
		
	}
 
	
	public static void main(String[] args) throws URISyntaxException, IOException {
		ArgsParser ap = new ArgsParser();
		ap.addArgs("--inFile", "Set input file");
		if(!ap.parseArgs(args)) {
			System.err.println(ap.getErrInfo());
			System.err.println(ap.getHelpinfo());
			// Exits with status 0 even when argument parsing fails.
			System.exit(0);
		}
		ignoreUiScale(new File(ap.getValue("--inFile")));
	}
}
