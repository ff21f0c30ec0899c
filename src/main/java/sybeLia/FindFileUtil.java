package sybeLia;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class FindFileUtil {

    /**
     * Adds every regular file below baseDir (recursively, in name order) whose whole name matches
     * the pattern, where '*' stands for any characters and '?' for one; other characters match
     * themselves.
     */
    public static void findFiles(String baseDir, String namePattern, ArrayList<File> fileList) {
        StringBuilder regex = new StringBuilder();
        for (char c : namePattern.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        find(new File(baseDir), Pattern.compile(regex.toString()), fileList);
    }

    private static void find(File dir, Pattern pattern, ArrayList<File> fileList) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                find(child, pattern, fileList);
            } else if (pattern.matcher(child.getName()).matches()) {
                fileList.add(child);
            }
        }
    }
}
