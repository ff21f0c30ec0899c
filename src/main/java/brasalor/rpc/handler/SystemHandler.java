/*
 * Answers two introspection calls for the RPC layer. One lists the method names currently held by
 * the registry, sorted alphabetically. The other returns a description of a named method looked up
 * in a fixed table of text. `handle` picks the call by exact method name and validates its
 * parameter, then `describeMethod` builds a fresh map for each request. Descriptions are written
 * into the code, not read from the registry, so a registered method missing from the table still
 * gets the default placeholder entry. The only state is the registry reference, which is read on
 * every list call.
 */
package brasalor.rpc.handler;

import brasalor.rpc.RpcHandler;
import brasalor.rpc.RpcRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class SystemHandler implements RpcHandler {
    /**
     * Not copied or cached, so each list call sees whatever methods the registry holds at that
     * moment, including ones registered after this handler was built.
     */
    private final RpcRegistry registry;

    public SystemHandler(RpcRegistry registry) {
        this.registry = registry;
    }

    /**
     * `params` is ignored for listMethods and may be null there; describeMethod tolerates null
     * `params` until it finds no `method` value, then rejects the call.
     */
    @Override
    public Object handle(String method, Map<String, Object> params) throws Exception {
        if ("system.listMethods".equals(method)) {
            // Copying into a TreeSet sorts the names and removes duplicates, so the reply's order
            // does not depend on the registry's set; for example {"b.run", "a.go"} becomes
            // ["a.go", "b.run"].
            Set<String> methods = new TreeSet<>(registry.getRegisteredMethods());
            Map<String, Object> result = new HashMap<>();
            result.put("methods", methods);
            return result;
        }
        if ("system.describeMethod".equals(method)) {
            // Any value type is accepted because it goes through `toString()`, and surrounding
            // whitespace is trimmed, so " GXFFix.process " is looked up as "GXFFix.process".
            String targetMethod = params != null && params.get("method") != null
                    ? params.get("method").toString().trim() : null;
            // A value that is only whitespace trims to empty and is rejected here as if missing.
            if (targetMethod == null || targetMethod.isEmpty()) {
                throw new IllegalArgumentException("params.method is required for system.describeMethod");
            }
            // Never null: an unknown name falls through to the default case and still yields a
            // summary and an empty params map.
            Map<String, Object> desc = describeMethod(targetMethod);
            Map<String, Object> result = new HashMap<>();
            // The reply echoes the trimmed name, not the raw input, so callers see the exact key
            // that was matched.
            result.put("method", targetMethod);
            result.put("description", desc);
            return result;
        }
        // Any name other than the two handled above ends here, so this handler answers only these
        // two calls.
        throw new UnsupportedOperationException("Unknown system method: " + method);
    }

    /**
     * Matching is exact and case-sensitive through the string switch; the caller has already
     * rejected null, which a switch on a string would not accept.
     */
    private Map<String, Object> describeMethod(String method) {
        Map<String, Object> desc = new HashMap<>();
        switch (method) {
            case "FastaSeqManipulator.process":
                desc.put("summary", "Process FASTA file: reverse, complement, RNA, case, format.");
                // `Map.of` gives an immutable map with no defined iteration order, so the order of
                // parameter entries in a serialized reply can vary between runs.
                desc.put("params", Map.of(
                    "inputPath", "string (required) - path to input FASTA file",
                    "outputPath", "string (required) - path to output FASTA file",
                    "options", "object (optional) - reverse, complement, rna, upperCase, lowerCase, basesPerLine, onlyIds, onlySeqs"
                ));
                break;
            case "AmazingFastaExtract.process":
                desc.put("summary", "Extract FASTA by ID list / pattern / region; index-based, large-file friendly.");
                desc.put("params", Map.of(
                    "inputPath", "string (required) - path to input FASTA file",
                    "idListPath", "string (required) - path to ID/region list file (lines: 1-2 cols ID or pattern, 3 cols id/start/end, 4 cols geneName/chrName/start/end)",
                    "outputPath", "string (required) - path to output FASTA file",
                    "options", "object (optional) - usePattern, caseInsensitive, dontTreatSpaceAsColSep, wholeWordMatch"
                ));
                break;
            case "GffCdsPhase.process":
                desc.put("summary", "GFF3/GTF CDS phase check: split correct vs problematic records.");
                desc.put("params", Map.of(
                    "inputPath", "string (required) - path to input GFF3/GTF file",
                    "outputCorrectPath", "string (required) - path for correct records",
                    "outputProblematicPath", "string (required) - path for problematic records",
                    "reportPath", "string (required) - path for report file"
                ));
                break;
            case "GXFFix.process":
                desc.put("summary", "Fix GXF/GFF3: sort, fix structure (gene/mRNA/exon/CDS/UTR), CDS phase, deduplicate IDs.");
                desc.put("params", Map.of(
                    "inputPath", "string (required) - path to input GXF/GFF3 file",
                    "outputPath", "string (required) - path to output fixed GXF/GFF3 file"
                ));
                break;
            case "FastaStat.process":
                desc.put("summary", "FASTA sequence statistics: total length, seq count, N50, GC, etc.; output table to file.");
                desc.put("params", Map.of(
                    "inputPath", "string (required) - path to input FASTA file",
                    "outputPath", "string (required) - path to output stat table file (e.g. .xls)",
                    "options", "object (optional) - getLengthOnly (boolean, default false) for ID+length only"
                ));
                break;
            case "GxfSeqExtract.process":
                desc.put("summary", "Extract sequences from GFF3/GTF and genome FASTA by feature type and ID attribute.");
                desc.put("params", Map.of(
                    "gxfPath", "string (required) - path to input GFF3 or GTF file",
                    "genomePath", "string (required) - path to genome FASTA file",
                    "outputPath", "string (required) - path to output FASTA file",
                    "featureTag", "string (required) - feature type e.g. CDS, mRNA, exon",
                    "idTag", "string (required) - attribute name for sequence ID e.g. ID, Name",
                    "options", "object (optional) - retainAttr, onlyUpOrDownStreamBases, upStreamBases, downStreamBases, maxFeatureSize, minFeatureSize"
                ));
                break;
            case "BlastCompareTwoSeqSet.process":
                // The summary is one string built by concatenation, so each piece needs its own
                // trailing space to keep the words apart.
                desc.put("summary", "Run BLAST+ to compare query FASTA vs subject FASTA; write one result file. " +
                    "Builds DB from subject via makeblastdb, then runs blastn/blastx/blastp/tblastn/tblastx. " +
                    "Requires BLAST+ in PATH.");
                desc.put("params", Map.of(
                    "queryPath", "string (required) - path to query FASTA file",
                    "subjectPath", "string (required) - path to subject FASTA file (BLAST database source)",
                    "outputPath", "string (required) - path to result file (file, not directory)",
                    "options", "object (optional) - see optionsFields"
                ));
                // Unlike `params`, `optionsFields` is a single descriptive string rather than a
                // map, so clients must read it as text.
                desc.put("optionsFields", "threadNum (int, default 2), evalue (string, default 1e-5), numOfHits (string, default 500), " +
                    "numOfAlignments (string, default 250), blastType (string: blastn|blastx|blastp|tblastn|tblastx|Auto, default Auto), " +
                    "outFmt (string: 5=XML|0=Pairwise|7=Table, default 5), otherMakeDbOpts (string), otherBlastOpts (string), " +
                    "useShortQueryParams (boolean, default false)");
                // `resultFields` appears only for some methods; clients cannot assume every
                // description carries it.
                desc.put("resultFields", "ok (boolean), outputPath (string), resultType (SUCCESS), message (string)");
                break;
            case "OneStepBuildATree.process":
                // The tree path given here is fixed text inside the description; it is not
                // computed from any request value.
                desc.put("summary", "One-step ML tree: MUSCLE alignment → trimAl → IQ-Tree. Input FASTA, output directory; tree at {outputPath}/TBtools.IQtree.treefile. " +
                    "Requires MUSCLE (or muscle5), trimAl, IQ-Tree in PATH.");
                desc.put("params", Map.of(
                    "inputPath", "string (required) - path to input FASTA file (sequences for alignment)",
                    "outputPath", "string (required) - output directory (created if missing); tree file written as {outputPath}/TBtools.IQtree.treefile",
                    "options", "object (optional) - see optionsFields"
                ));
                desc.put("optionsFields", "ultraFastBS (boolean, default true), bbTime (int, default 5000 for ultrafast / 1000 for standard), " +
                    "freeRate (boolean, default false), ascertainmentBias (boolean, default false), model (string, default Auto), " +
                    "threads (int, default 2; use 0 for AUTO), redo (boolean, default true)");
                desc.put("resultFields", "ok (boolean), outputPath (string, tree file path), treeFilePath (string), message (string)");
                break;
            case "SendEmail.process":
                desc.put("summary", "Send email via SMTP with optional attachments. Uses TBtools Config: mailUser, mailPassword, mailSmtpHost, mailSmtpPort.");
                desc.put("params", Map.of(
                    "to", "string (required) - recipient email address",
                    "subject", "string (optional) - subject line, default empty",
                    "body", "string (optional) - plain text body, default empty",
                    "attachmentPaths", "array of string (optional) - file paths to attach"
                ));
                desc.put("resultFields", "ok (boolean), message (string), sentTo (string), subject (string)");
                break;
            // The two system calls describe themselves here, so describeMethod can be asked about
            // itself or about listMethods.
            case "system.listMethods":
                desc.put("summary", "List all registered RPC method names.");
                desc.put("params", Map.of());
                break;
            case "system.describeMethod":
                desc.put("summary", "Get description and param schema for a method.");
                desc.put("params", Map.of("method", "string (required) - method name"));
                break;
            // Registered methods with no entry in this table also land here, because the switch
            // does not consult the registry.
            default:
                desc.put("summary", "No description available.");
                desc.put("params", Map.of());
        }
        return desc;
    }
}
