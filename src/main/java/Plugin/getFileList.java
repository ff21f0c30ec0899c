/*
 * Walks a directory tree and prints each path as a Java statement adding a File to resultList,
 * with backslashes doubled for a string literal. main runs the walk twice from a fixed folder with
 * the depth limits set to 0 and then 1.
 */
package Plugin;

import java.io.File;
import java.io.IOException;

public class getFileList {

    public static void main(String[] args) throws IOException, InterruptedException {
        String baseDIR = "C:\\Users\\user01\\Desktop\\ranbow\\lib\\python2.7\\site-packages";
        // With i=0 the start depth 1 exceeds maxDepth 0, so nothing prints; with i=1 only
        // top-level entries print, and recursion at depth 2 returns at once.
        for (int i = 0; i < 2; i++) {
            getFileList gfl = new getFileList();
            System.out.println("// " + i + "\t" + i);
            gfl.setMinDepth(i);
            gfl.setMaxDepth(i);
            gfl.getFileList(baseDIR, 1);
        }
    }

    public int getMinDepth() {
        return minDepth;
    }

    public void setMinDepth(int minDepth) {
        this.minDepth = minDepth;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    int minDepth = 2;
    int maxDepth = 3;

    /**
     * Files are printed at every depth up to maxDepth; folders print only from minDepth on, but
     * are entered regardless until depth passes maxDepth.
     */
    public void getFileList(String baseDIR, int depth) {
        if (depth > maxDepth) {
            return;
        }
        File[] files = new File(baseDIR).listFiles();
        // listFiles gives null for a non-folder or an unreadable one, so that branch stops
        // quietly.
        if (files == null) {
            return;
        }
        for (File inFile : files) {
            if (inFile.isDirectory()) {
                if (depth >= minDepth) {
                    // The regex matches one backslash and the replacement writes two, so C:\a
                    // prints as C:\\a.
                    System.out.println("resultList.add(new File(\"" + inFile.getAbsolutePath().replaceAll("[\\\\]", "\\\\\\\\") + "\"));");
                }
                getFileList(inFile.getAbsolutePath(), depth + 1);
            } else {
                System.out.println("resultList.add(new File(\"" + inFile.getAbsolutePath().replaceAll("[\\\\]", "\\\\\\\\") + "\"));");
            }
        }
    }

}
