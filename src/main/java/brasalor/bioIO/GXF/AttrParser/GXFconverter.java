package brasalor.bioIO.GXF.AttrParser;

import brasalor.bioIO.GXF.GXF;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Adds GFF3 ID/Parent keys to a GTF record in place: gene gets ID=gene_id, transcript/mRNA gets
 * ID=transcript_id and Parent=gene_id, and any other feature gets Parent=transcript_id. The GTF keys
 * stay after the new ones.
 */
public class GXFconverter {

    public GXFconverter() {
    }

    public GXF gtf2gff(GXF gxf) {
        LinkedHashMap<String, LinkedHashSet<String>> attr = gxf.getAttributes();
        LinkedHashMap<String, LinkedHashSet<String>> gtfAttr = new LinkedHashMap<>(attr);
        String feature = gxf.getFeature();
        attr.clear();
        if ("gene".equals(feature)) {
            copy(gtfAttr, "gene_id", attr, "ID");
        } else if ("transcript".equals(feature) || "mRNA".equals(feature)) {
            copy(gtfAttr, "transcript_id", attr, "ID");
            copy(gtfAttr, "gene_id", attr, "Parent");
        } else {
            copy(gtfAttr, "transcript_id", attr, "Parent");
        }
        gtfAttr.forEach(attr::putIfAbsent);
        return gxf;
    }

    private static void copy(LinkedHashMap<String, LinkedHashSet<String>> from, String fromKey,
            LinkedHashMap<String, LinkedHashSet<String>> to, String toKey) {
        if (from.containsKey(toKey)) {
            to.put(toKey, from.get(toKey));
        } else if (from.containsKey(fromKey)) {
            to.put(toKey, new LinkedHashSet<>(from.get(fromKey)));
        }
    }
}
