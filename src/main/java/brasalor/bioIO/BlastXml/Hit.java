/*
 * Holds one Hit element's fields as raw text, filled in directly by BlastXmlReaderBigFile through
 * package access. The defaults stand when an element is absent.
 */
package brasalor.bioIO.BlastXml;

import java.util.ArrayList;

/**
 * One subject sequence hit by a query, with its HSPs.
 */
public class Hit {

    String hitId = "";
    String hitDef = "";
    String hitAccession = "";
    String hitLen = "0";
    final ArrayList<Hsp> hitHspArr = new ArrayList<>();

    public String getHitId() {
        return hitId;
    }

    public String getHitDef() {
        return hitDef;
    }

    public String getHitAccession() {
        return hitAccession;
    }

    public String getHitLen() {
        return hitLen;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Hsp> getHitHspArr() {
        return hitHspArr;
    }
}
