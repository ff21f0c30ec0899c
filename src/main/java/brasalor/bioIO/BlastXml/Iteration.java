package brasalor.bioIO.BlastXml;

import java.util.ArrayList;

/**
 * One query of a BLAST XML result with its hits (empty when no hit was found).
 */
public class Iteration {

    String queryId = "";
    String queryDef = "";
    String queryLen = "0";
    final ArrayList<Hit> hitArr = new ArrayList<>();

    public String getQueryId() {
        return queryId;
    }

    public String getQueryDef() {
        return queryDef;
    }

    public String getQueryLen() {
        return queryLen;
    }

    public ArrayList<Hit> getHitArr() {
        return hitArr;
    }
}
