/*
 * Downloads a plant species browse page to a fixed desktop file path through
 * WebTools.downloadFile; main builds an instance and calls parseTable once.
 */
package brasalor.bioWeb.APGIV;

import java.io.File;

import sybeLia.WebTools;

/**
 * 下载 The Plant List 的物种浏览页面
 *
 */
public class ThePlantList {

    public void parseTable() {
        File out = new File("C:\\Users\\user\\Desktop\\thePlantList" );
        String t_url = "http://www.theplantlist.org/1.1/browse/-/-/";
        sybeLia.WebTools.downloadFile(t_url, out.getAbsolutePath());
        
    }

    public static void main(String[] args) {
        ThePlantList tpl = new ThePlantList();
        tpl.parseTable();

    }

}
