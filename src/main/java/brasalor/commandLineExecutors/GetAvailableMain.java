/*
 * Lists runnable entry points in the jar that holds TBtools. It reads every .class entry in that
 * jar and loads the top-level brasalor classes that are not excluded by name. For each one that
 * declares main(String[]) and whose name matches every given regex (case-insensitive), it prints a
 * java -cp command, then ends the process.
 */
package brasalor.commandLineExecutors;

import brasalor.GUIexcutors.TBtools;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GetAvailableMain {
	public static void search(String... pattern ) throws FileNotFoundException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, URISyntaxException {
		// Each pattern is compiled once, case-insensitively. With no patterns, hitCount 0 >= 0
		// holds, so every class with a main is printed.
		Pattern[]curPArr=new Pattern[pattern.length];
		int curI=0;
		for (String curPatternStr : pattern) {
			curPArr[curI++]=Pattern.compile(curPatternStr,Pattern.CASE_INSENSITIVE);
		}
		List<String> classNames = new ArrayList<>();
		String pathToJar = TBtools .class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

		ZipInputStream zip = new ZipInputStream(new FileInputStream(pathToJar));
		for(ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if(!entry.isDirectory() && entry.getName().endsWith(".class")) {
				// An entry such as "brasalor/rpc/RpcServer.class" becomes the binary name
				// "brasalor.rpc.RpcServer".
				String className = entry.getName().replace('/', '.');
				classNames.add(className.substring(0, className.length() - ".class".length()));
				 
			}
		}
		for (String curClass : classNames) {
			if(curClass.contains("javafx")) {continue;}
			if(!curClass.contains("brasalor")) {continue;}
			// Names containing "$" (nested or anonymous classes) are skipped, so only top-level
			// classes are loaded.
			if(curClass.contains("$")) {continue;}
			if(curClass.contains("math3")) {continue;}
			if(curClass.contains("WebGuiApp")) {continue;}
			if(curClass.contains("JxBrowserCase")) {continue;}
			Class c1 = null;
			// Class.forName also initialises the class. Only NoClassDefFoundError is reported and
			// skipped; other failures leave search through its throws clause.
			try {c1=Class.forName(curClass);		} catch (NoClassDefFoundError e) {  
			System.err.println("Fail Search at curClass:"+curClass);
			continue;
		}
			for (Method curM : c1.getDeclaredMethods()) {
				// toGenericString renders a declared main as
				// "...ClassName.main(java.lang.String[])", whatever its modifiers.
				if(curM.toGenericString().contains(".main(java.lang.String[])")) {
					int hitCount=0;
					for (Pattern curP : curPArr) {
						if(curP.matcher(curClass).find()) {hitCount++;}
					}
					// A class is listed only when every pattern hits. For example, "rpc" and
					// "server" both match brasalor.rpc.RpcServer.
					if(hitCount>=curPArr.length) {
						System.out. println("java -cp "+ pathToJar+ " " + curClass);
					}
				}
			}
		}
		System.err.println("Finished Searching...");
		// This ends the whole JVM, so no code after a call to search runs.
		System.exit(0);
	}
}
