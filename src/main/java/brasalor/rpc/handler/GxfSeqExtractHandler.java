/*
 * Extracts the sequences of one feature type from a GFF3 or GTF annotation plus a genome FASTA and
 * writes them to an output FASTA. handle first checks the five required strings, then resolves and
 * checks the three paths. GussorOfGtfAndGff.predictFileType then chooses between the GFF3 and GTF
 * extractor classes. Both branches get the same absolute paths, the same Options applied through
 * the overloaded applyOptions, and the same trimmed featureTag and idTag. The StringBuffer of
 * warnings returned by process is sent back to the client as text.
 */
package brasalor.rpc.handler;

import brasalor.bioIO.GFF.ExtractFeaturefromGFF3andGenome;
import brasalor.bioIO.GTF.ExtractFeaturefromGTFandGenome;
import brasalor.bioIO.GXF.GussorOfGtfAndGff;
import brasalor.rpc.RpcHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON-RPC handler for GXF Sequence Extract: extract feature sequences from GFF3/GTF and genome.
 * <p>
 * Params:
 * <ul>
 *   <li>gxfPath (required): path to GFF3 or GTF file</li>
 *   <li>genomePath (required): path to genome FASTA file</li>
 *   <li>outputPath (required): path for output FASTA</li>
 *   <li>featureTag (required): feature type (e.g. gene, mRNA, exon, CDS)</li>
 *   <li>idTag (required): attribute ID key (e.g. ID, Name)</li>
 *   <li>options (optional): retainAttr (bool), onlyUpOrDownStreamBases (bool), upStreamBases (int),
 *       downStreamBases (int), maxFeatureSize (string or int), minFeatureSize (string or int)</li>
 * </ul>
 * <p>
 * Returns: ok, outputPath, warnings, message.
 */
public final class GxfSeqExtractHandler implements RpcHandler {

    @Override
    public Object handle(String method, Map<String, Object> params) throws Exception {
        if (params == null) {
            throw new IllegalArgumentException("params is required");
        }
        String gxfPath = getString(params, "gxfPath");
        String genomePath = getString(params, "genomePath");
        String outputPath = getString(params, "outputPath");
        String featureTag = getString(params, "featureTag");
        String idTag = getString(params, "idTag");

        if (gxfPath == null || gxfPath.trim().isEmpty()) {
            throw new IllegalArgumentException("gxfPath is required");
        }
        if (genomePath == null || genomePath.trim().isEmpty()) {
            throw new IllegalArgumentException("genomePath is required");
        }
        if (outputPath == null || outputPath.trim().isEmpty()) {
            throw new IllegalArgumentException("outputPath is required");
        }
        // featureTag and idTag are only checked for being non-blank here; they are trimmed later
        // at the process call, so " ID " reaches the extractor as "ID".
        if (featureTag == null || featureTag.trim().isEmpty()) {
            throw new IllegalArgumentException("featureTag is required");
        }
        if (idTag == null || idTag.trim().isEmpty()) {
            throw new IllegalArgumentException("idTag is required");
        }

        File gxfFile = RpcPaths.inside(gxfPath, "gxfPath");
        File genomeFile = RpcPaths.inside(genomePath, "genomePath");
        File outFile = RpcPaths.inside(outputPath, "outputPath");
        if (!gxfFile.isFile() || !gxfFile.canRead()) {
            throw new IllegalArgumentException("gxfPath is not a readable file: " + gxfPath);
        }
        if (!genomeFile.isFile() || !genomeFile.canRead()) {
            throw new IllegalArgumentException("genomePath is not a readable file: " + genomePath);
        }
        File outDir = outFile.getParentFile();
        if (outDir != null && !outDir.exists() && !outDir.mkdirs()) {
            throw new IllegalArgumentException("outputPath parent directory cannot be created: " + outputPath);
        }

        // The type is guessed from the file itself, not from its name. Only GFF3 selects the GFF3
        // extractor; any other FileType value takes the GTF branch.
        GussorOfGtfAndGff.FileType fileType = GussorOfGtfAndGff.predictFileType(gxfFile);
        // Options are parsed once and shared by both branches; a missing options value, or one
        // that is not a map, leaves every default in place.
        Options opts = parseOptions(params.get("options"));

        StringBuffer warnings;
        if (fileType == GussorOfGtfAndGff.FileType.GFF3) {
            ExtractFeaturefromGFF3andGenome ext = new ExtractFeaturefromGFF3andGenome();
            ext.setGff3File(gxfFile.getAbsolutePath());
            ext.setOutFeatureFile(outFile.getAbsolutePath());
            ext.setInGenome(genomeFile.getAbsolutePath());
            applyOptions(ext, opts);
            warnings = ext.process(featureTag.trim(), idTag.trim(), opts.retainAttr);
        } else {
            ExtractFeaturefromGTFandGenome ext = new ExtractFeaturefromGTFandGenome();
            ext.setGtfFile(gxfFile.getAbsolutePath());
            ext.setOutFeatureFile(outFile.getAbsolutePath());
            ext.setInGenome(genomeFile.getAbsolutePath());
            applyOptions(ext, opts);
            warnings = ext.process(featureTag.trim(), idTag.trim(), opts.retainAttr);
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("ok", true);
        result.put("outputPath", outFile.getAbsolutePath());
        // A null warnings buffer from process is returned as an empty string, so the client always
        // gets a string.
        result.put("warnings", warnings != null ? warnings.toString() : "");
        result.put("message", "GXF sequence extraction finished");
        return result;
    }

    /**
     * The GFF3 and GTF extractors are separate classes, so each gets its own overload with the
     * same five setter calls. A new option must be added to both overloads to reach both file
     * types.
     */
    private static void applyOptions(ExtractFeaturefromGFF3andGenome ext, Options opts) {
        ext.setOnlyUpOrDownStreamBases(opts.onlyUpOrDownStreamBases);
        ext.setUpStreamBases(opts.upStreamBases);
        ext.setDownStreamBases(opts.downStreamBases);
        ext.setMaxFeatureSize(opts.maxFeatureSize);
        ext.setMinFearureSize(opts.minFeatureSize);
    }

    private static void applyOptions(ExtractFeaturefromGTFandGenome ext, Options opts) {
        ext.setOnlyUpOrDownStreamBases(opts.onlyUpOrDownStreamBases);
        ext.setUpStreamBases(opts.upStreamBases);
        ext.setDownStreamBases(opts.downStreamBases);
        ext.setMaxFeatureSize(opts.maxFeatureSize);
        ext.setMinFearureSize(opts.minFeatureSize);
    }

    /**
     * Starts from defaults: no attribute retention, no flank-only mode, zero flank lengths and
     * empty size limits. It overrides only keys that are present with a value of an accepted type.
     * A boolean counts only when it is a real Boolean true, so the string "true" gives false.
     * Flank lengths accept any Number and are truncated by intValue, so 150.9 becomes 150. The
     * string "150" is ignored and leaves 0.
     */
    private static Options parseOptions(Object optionsObj) {
        Options opts = new Options();
        opts.retainAttr = false;
        opts.onlyUpOrDownStreamBases = false;
        opts.upStreamBases = 0;
        opts.downStreamBases = 0;
        opts.maxFeatureSize = "";
        opts.minFeatureSize = "";

        if (optionsObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) optionsObj;
            if (m.containsKey("retainAttr")) {
                opts.retainAttr = Boolean.TRUE.equals(m.get("retainAttr"));
            }
            if (m.containsKey("onlyUpOrDownStreamBases")) {
                opts.onlyUpOrDownStreamBases = Boolean.TRUE.equals(m.get("onlyUpOrDownStreamBases"));
            }
            if (m.containsKey("upStreamBases")) {
                Object v = m.get("upStreamBases");
                if (v instanceof Number) {
                    opts.upStreamBases = ((Number) v).intValue();
                }
            }
            if (m.containsKey("downStreamBases")) {
                Object v = m.get("downStreamBases");
                if (v instanceof Number) {
                    opts.downStreamBases = ((Number) v).intValue();
                }
            }
            // Size limits are passed on as text: an Integer 5000 becomes "5000" and a Double
            // 5000.0 becomes "5000.0". An explicit null resets the limit to the empty string.
            if (m.containsKey("maxFeatureSize")) {
                opts.maxFeatureSize = m.get("maxFeatureSize") != null ? m.get("maxFeatureSize").toString() : "";
            }
            if (m.containsKey("minFeatureSize")) {
                opts.minFeatureSize = m.get("minFeatureSize") != null ? m.get("minFeatureSize").toString() : "";
            }
        }
        return opts;
    }

    /**
     * Holds the parsed extraction settings; parseOptions assigns every field before returning it,
     * and both applyOptions overloads read them all.
     */
    private static class Options {
        boolean retainAttr;
        boolean onlyUpOrDownStreamBases;
        int upStreamBases;
        int downStreamBases;
        String maxFeatureSize;
        String minFeatureSize;
    }

    /**
     * Any non-null value becomes text through toString; a missing key and an explicit null both
     * give null.
     */
    private static String getString(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }
}
