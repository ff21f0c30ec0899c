/*
 * Repairs a GFF3 or GTF annotation by running a fixed chain of passes, each reading the previous
 * temporary file and writing a new one in the output's directory. process() sorts the records and
 * normalises coordinates, then checks transcript IDs and optionally strips a widely shared
 * pipe/colon ID prefix. It then rebuilds missing mRNA, UTR, exon and gene records, renames
 * repeated CDS/exon/UTR IDs, moves transcripts without children to a side file, corrects CDS phase
 * and sorts the result into the output. Most passes read records with GXFReader, convert GTF
 * attributes to GFF form and write with Gff3Writer. Several read their input twice: once to
 * collect ID/Parent maps, then again to emit records.
 */
package brasalor.bioDoer.GXFUtils.GXFfixer;

import brasalor.bioDoer.GXFUtils.GffCdsPhase.GffCdsPhaseProcessor;
import brasalor.bioDoer.GXFUtils.RecallmRNAFeature;
import brasalor.bioIO.GFF.Gff3Writer;
import brasalor.bioIO.GXF.AttrParser.GXFconverter;
import brasalor.bioIO.GXF.GXF;
import brasalor.bioIO.GXF.GXFReader;
import brasalor.bioIO.GXF.GussorOfGtfAndGff;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import sybeLia.ArgsParser;
import sybeLia.CopyFileUtil;
import sybeLia.DevTools;
import sybeLia.StringTools;

public class GXFFix {

    /**
     * Both files must be set before process(). The parent directory of outGXF holds every
     * temporary file and also the dangling-record and phase side files.
     */
    private File inGXF, outGXF;

    public File getInGXF() {
        return inGXF;
    }

    public void setInGXF(File inGXF) {
        this.inGXF = inGXF;
    }

    public File getOutGXF() {
        return outGXF;
    }

    public void setOutGXF(File outGXF) {
        this.outGXF = outGXF;
    }
    /**
     * When true, process() deletes every temporary file it listed once the final sort has
     * finished. A file that cannot be deleted then is left to deleteOnExit.
     */
    boolean cleanTmp = true;

    //AutoFix for duplicated Gene ID
    boolean autoFixCirculizedIdParent = true;

    /** When true, remove a repeated ID prefix (colon/pipe-separated) shared by most ID/Parent values. Default true. */
    private boolean fixRepeatedIdPrefixEnabled = true;

    public boolean isFixRepeatedIdPrefixEnabled() {
        return fixRepeatedIdPrefixEnabled;
    }

    public void setFixRepeatedIdPrefixEnabled(boolean fixRepeatedIdPrefixEnabled) {
        this.fixRepeatedIdPrefixEnabled = fixRepeatedIdPrefixEnabled;
    }

    /**
     * Each pass's output is the next pass's input, so the order matters. The first sort swaps
     * reversed Start/End before any pass parses ranges. The circulized-ID check gives a
     * self-parented mRNA a distinct ".gene" parent before genes are created. UTR derivation runs
     * before exon derivation, so the UTRs it writes become exon sources.
     */
    public void process() throws IOException {
        
        ArrayList<File> tmpFileArr=new ArrayList<File>();
        // sortGXF also drops blank and '#' lines and stops at a ##FASTA line, so every later pass
        // sees only feature lines.
        File sortedGXF = File.createTempFile("TBtools", ".sortedGXF", outGXF.getParentFile());
        tmpFileArr.add(sortedGXF);
        sortGXF(inGXF, sortedGXF);

        DevTools.recordLog("Check Circulized or Duplicated ID-Parent...");
        File fixCirculizedID = File.createTempFile("TBtools", ".fixedCirculizedIDGXF", outGXF.getParentFile());
        tmpFileArr.add(fixCirculizedID);        
        // The check aborts process() with an IOException when a transcript ID repeats. It only
        // warns, and rewrites Parent, when an mRNA names itself as its Parent.
        checkCirculizedAndDuplicated_Id_Parent(sortedGXF, fixCirculizedID);

        // inputForGeneFeature switches to the prefix-stripped file only when that optional pass
        // runs. Otherwise the circulized-ID output feeds the gene check directly.
        File inputForGeneFeature = fixCirculizedID;
        if (fixRepeatedIdPrefixEnabled) {
            DevTools.recordLog("Check and Fix repeated ID prefix (e.g. colon/pipe-separated)...");
            File idPrefixFixedGXF = File.createTempFile("TBtools", ".idPrefixFixedGXF", outGXF.getParentFile());
            tmpFileArr.add(idPrefixFixedGXF);
            fixRepeatedIdPrefix(fixCirculizedID, idPrefixFixedGXF);
            inputForGeneFeature = idPrefixFixedGXF;
        }

        DevTools.recordLog("Check for Gene->mRNA Features...");
        File remRNAGXF = File.createTempFile("TBtools", ".remRNAFixedGXF", outGXF.getParentFile());
        tmpFileArr.add(remRNAGXF);
        checkUsageOfGeneFeature(inputForGeneFeature, remRNAGXF);        

        DevTools.recordLog("Check and Fix mRNA Features...");
        File mRNAGXF = File.createTempFile("TBtools", ".mRNAFixedGXF", outGXF.getParentFile());
        tmpFileArr.add(mRNAGXF);
        // fixedmRNA hands both files to RecallmRNAFeature.recall. The UTR, exon and gene passes
        // that follow read its output.
        fixedmRNA(remRNAGXF, mRNAGXF);

        DevTools.recordLog("Check and Fix UTR Features...");
        File utfGXF = File.createTempFile("TBtools", ".utrFixedGXF", outGXF.getParentFile());
        tmpFileArr.add(utfGXF);
        fixedUTR(mRNAGXF, utfGXF);
        
        DevTools.recordLog("Check and Fix exon Features...");
        File exonGXF = File.createTempFile("TBtools", ".exonFixedGXF", outGXF.getParentFile());
        tmpFileArr.add(exonGXF);
        fixedExon(utfGXF, exonGXF);

        DevTools.recordLog("Check and Fix gene Features...");
        File geneGXF = File.createTempFile("TBtools", ".geneFixedGXF", outGXF.getParentFile());
        tmpFileArr.add(geneGXF);
        // Gene creation runs after mRNA recall and exon creation, so it groups every mRNA-like
        // record present by then under a gene ID.
        fixedGene(exonGXF, geneGXF);

        DevTools.recordLog("Check and Fix Duplicated IDs of CDS and Exon...");
        File deduplicatedGXF = File.createTempFile("TBtools", ".deDupGXF", outGXF.getParentFile());
        tmpFileArr.add(deduplicatedGXF);
        // Renaming runs after the generated UTRs and exons are written. Those records carry only
        // Parent and no ID, so they are never renamed.
        fixedDuplicatedIDs(geneGXF, deduplicatedGXF);

        //Check dangling mRNA  
        DevTools.recordLog("Check dangling mRNA features");
        // A dangling mRNA is an mRNA-like ID that no exon, CDS or UTR names as its first Parent.
        // With an empty set, deduplicatedGXF passes on unchanged and no side file is written.
        HashSet<String> danglingmRNAIds = checkDangling_mRNA_Feature(deduplicatedGXF);
        if (!danglingmRNAIds.isEmpty()) {
            //separate normal and dangling
            File normalGXF = File.createTempFile("TBtools", ".normalGXF", outGXF.getParentFile());
            tmpFileArr.add(normalGXF);
            // For output out.gff3 the side file is out.dangling.gff3. It is not in tmpFileArr, so
            // cleanup keeps it.
            File danglingGXF = new File(outGXF.getParentFile(), sideName(outGXF.getName(), ".dangling"));
            splitDangling_mRNA_Feature(deduplicatedGXF, normalGXF, danglingGXF, danglingmRNAIds);
            DevTools.recordLog("Found " + danglingmRNAIds.size() + " dangling mRNA features. Separated to: " + danglingGXF.getName());
            System.err.println("[Warning] Found " + danglingmRNAIds.size() + " dangling mRNA features.");
            System.err.println("[Info] Normal records saved to: " + outGXF.getName());
            System.err.println("[Info] Dangling records saved to: " + danglingGXF.getName());
            // Reassigning the variable makes the phase step, and then the final sort, see only the
            // normal records.
            deduplicatedGXF = normalGXF;
        }
        
        //Phase fix
        DevTools.recordLog("Check and Fix CDS Phase...");
        File phaseFixedGXF = File.createTempFile("TBtools", ".phaseFixedGXF", outGXF.getParentFile());
        tmpFileArr.add(phaseFixedGXF);
        // For out.gff3 the names are out_phase_corrected.gff3 and out_phase_problematic.gff3. Like
        // the dangling file, they are not added to tmpFileArr.
        File phaseCorrectedExtra = new File(outGXF.getParentFile(), sideName(outGXF.getName(), "_phase_corrected"));
        File phaseProblematicExtra = new File(outGXF.getParentFile(), sideName(outGXF.getName(), "_phase_problematic"));
        GffCdsPhaseProcessor phaseProcessor = new GffCdsPhaseProcessor(deduplicatedGXF, phaseFixedGXF, phaseCorrectedExtra, phaseProblematicExtra, null);
        phaseProcessor.processFile();
        // The phase processor's output becomes the input of the final sort.
        deduplicatedGXF = phaseFixedGXF;
        DevTools.recordLog("CDS Phase step done. Extra files (if any): " + phaseCorrectedExtra.getName() + ", " + phaseProblematicExtra.getName());

        //sort 
        DevTools.recordLog("Sorting GFF3 File...");
        GXFSort gs = new GXFSort();
        // The final sort writes straight to outGXF using sortByPretty. The intermediate sorts
        // inside sortGXF use sortByPos instead.
        gs.sortByPretty(deduplicatedGXF, outGXF);
        
        if(cleanTmp){
            // deleteOnExit is registered before delete(), so a file that cannot be removed now is
            // still queued for removal when the JVM exits.
            for(File tmpFile:tmpFileArr){
                tmpFile.deleteOnExit();
                if(!tmpFile.delete()){
                    System.err.println("Fail to Delete "+tmpFile.getAbsolutePath()+", which will be deleted after TBtools is closed.");
                }
            }
        }
    }

    /**
     * "out.gff3" with suffix "_x" gives "out_x.gff3". A name not ending in ".gff3", ".gtf" or
     * ".gff" gets the suffix appended.
     */
    private static String sideName(String name, String suffix) {
        // The pattern is anchored at the end and is case-sensitive, and $1 puts the original
        // extension back after the suffix. So "a.gtf" with ".dangling" gives "a.dangling.gtf",
        // while "a.GFF3" does not match and becomes "a.GFF3.dangling".
        String replaced = name.replaceFirst("\\.(gff3|gtf|gff)$", suffix + ".$1");
        return replaced.equals(name) ? name + suffix : replaced;
    }

    /**
     * Types are matched with find(), so each pattern hits any case-insensitive substring:
     * "five_prime_UTR" hits utrFlag and "ncRNA_gene" hits geneFlag. mRNAFlag requires a word
     * boundary after "transcript" and "miRNA", so "transcription_end_site" is not a transcript but
     * "miRNA_primary_transcript" is. When a type matches several patterns, each method's if order
     * decides.
     */
    Pattern geneFlag = Pattern.compile("(?:gene)", Pattern.CASE_INSENSITIVE),
            exonFlag = Pattern.compile("(?:exon)", Pattern.CASE_INSENSITIVE),
            cdsFlag = Pattern.compile("(?:cds)", Pattern.CASE_INSENSITIVE),
            utrFlag = Pattern.compile("(?:utr)", Pattern.CASE_INSENSITIVE),
            mRNAFlag = Pattern.compile("(?:mRNA)|(?:transcript\\b)|(?:miRNA\\b)", Pattern.CASE_INSENSITIVE);

    /** Min fraction of ID/Parent values that must share the same repeated prefix to trigger removal. */
    private static final double REPEATED_ID_PREFIX_THRESHOLD = 0.85;

    // Without any "mRNA" feature, gene lines are dropped so that mRNA features can be recalled later
    private void checkUsageOfGeneFeature(File inGXF, File outGXF) throws FileNotFoundException, IOException {
        // The first pass looks only for a column-3 value exactly equal to "mRNA", case-sensitive,
        // on lines with more than eight tab-separated columns. "transcript" or "MRNA" lines do not
        // count here.
        BufferedReader br = new BufferedReader(new FileReader(inGXF));
        boolean isMrnaFlag = false;
        String inLine;
        while ((inLine = br.readLine()) != null) {
            String[] cols = inLine.split("\t");
            if (cols.length > 8 && cols[2].equals("mRNA")) {
                isMrnaFlag = true;
            }
        }
        br.close();
        if (isMrnaFlag) {
            // When any exact "mRNA" line exists, the file is copied through unchanged and gene
            // lines stay.
            CopyFileUtil.copyFile(inGXF.getAbsolutePath(), outGXF.getAbsolutePath(), true);
        } else {
            DevTools.recordLog("No Valid mRNA Feature. Remove Potetial Gene Features.");
            BufferedWriter bw = new BufferedWriter(new FileWriter(outGXF));
            br = new BufferedReader(new FileReader(inGXF));
            while ((inLine = br.readLine()) != null) {
                String[] cols = inLine.split("\t");
                // Only lines whose type is exactly "gene" are dropped. Every other line, comments
                // included, is rejoined with tabs and written back.
                if (cols.length > 8 && cols[2].equals("gene")) {
                    continue;
                }
                bw.write(StringTools.join(cols, "\t"));
                bw.newLine();
            }
            br.close();
            bw.close();
        }
    }

    /**
     * Two passes over the same file. The first counts each ID value on CDS, exon and UTR records.
     * The second renames all ID values of any such record whose IDs include a repeated one,
     * appending ".u" and a counter shared across the whole file. Example: three CDS with ID c1
     * become c1.u1, c1.u2 and c1.u3, and a later repeated exon ID continues at .u4. Parent values
     * and records of other types are never touched.
     */
    private void fixedDuplicatedIDs(File inGXF, File outGXF) throws IOException {
        HashMap<String, Integer> duplicatedIDCount = new HashMap<String, Integer>();
        GXFReader gxfReader = new GXFReader(inGXF);
        GussorOfGtfAndGff.FileType curGXFtype = gxfReader.getGffOrGtf();
        boolean isGtf = false;
        GXFconverter gxfConvert = null;
        if (curGXFtype == GussorOfGtfAndGff.FileType.GTF) {
            isGtf = true;
            gxfConvert = new GXFconverter();
        }
        while (gxfReader.hasNext()) {
            GXF curGxf = gxfReader.getNext();
            if (isGtf) {
                gxfConvert.gtf2gff(curGxf);
            }
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
            if ((cdsFlag.matcher(curGxf.getFeature()).find() || exonFlag.matcher(curGxf.getFeature()).find()
                    || utrFlag.matcher(curGxf.getFeature()).find()) && curAttr.containsKey("ID")) {
                Iterator<String> curIter = curAttr.get("ID").iterator();
                while (curIter.hasNext()) {
                    String curID = curIter.next();
                    if (!duplicatedIDCount.containsKey(curID)) {
                        duplicatedIDCount.put(curID, 0);
                    }
                    duplicatedIDCount.put(curID, duplicatedIDCount.get(curID) + 1);
                }
            }
        }
        gxfReader.close();

        // The map is empty only when no CDS, exon or UTR has an ID. If IDs exist but all are
        // unique, the file is still rewritten through Gff3Writer with no ID changed.
        if (duplicatedIDCount.isEmpty()) {
            CopyFileUtil.copyFile(inGXF.getAbsolutePath(), outGXF.getAbsolutePath(), true);
        } else {
            int UniqCount = 1;
            Gff3Writer gfw = new Gff3Writer(outGXF);
            GXFReader gxfReader1 = new GXFReader(inGXF);
            GussorOfGtfAndGff.FileType curGXFtype1 = gxfReader1.getGffOrGtf();
            boolean isGtf1 = false;
            GXFconverter gxfConvert1 = null;
            if (curGXFtype1 == GussorOfGtfAndGff.FileType.GTF) {
                isGtf1 = true;
                gxfConvert1 = new GXFconverter();
            }
            while (gxfReader1.hasNext()) {
                GXF curGxf = gxfReader1.getNext();
                if (isGtf1) {
                    gxfConvert1.gtf2gff(curGxf);
                }
                LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
                if ((cdsFlag.matcher(curGxf.getFeature()).find() || exonFlag.matcher(curGxf.getFeature()).find()
                        || utrFlag.matcher(curGxf.getFeature()).find()) && curAttr.containsKey("ID")) {
                    Iterator<String> curIter = curAttr.get("ID").iterator();
                    boolean isDup = false;
                    while (curIter.hasNext()) {
                        String curID = curIter.next();
                        // Every ID met here was counted in the first pass, which used the same
                        // file, conversion and type filter, so the lookup finds it.
                        if (duplicatedIDCount.get(curID) > 1) {
                            isDup = true;
                            break;
                        }
                    }
                    if (isDup) {
                        String parentPrefix = curAttr.get("Parent").iterator().next();
                        LinkedHashSet<String> dedupIDs = new LinkedHashSet<String>();
                        Iterator<String> deduIter = curAttr.get("ID").iterator();
                        while (deduIter.hasNext()) {
                            String curID = deduIter.next();
                            dedupIDs.add(curID + ".u" + UniqCount++);
                        }
                        // Putting the new set into the attribute map changes curGxf itself, so the
                        // write below emits the renamed IDs.
                        curAttr.put("ID", dedupIDs);
                    }
                }
                gfw.writeOneGff3Record(curGxf);
            }
            gxfReader1.close();
            gfw.close();
        }
    }

    /**
     * Collects ID/Parent values containing ':' or '|'. For each, the pipe-separated segments from the second one
     * up to the first segment containing ':' form a candidate "|...|". The longest candidate contained in at least
     * REPEATED_ID_PREFIX_THRESHOLD of these values is cut off together with everything before it, in the
     * attributes listed in REPEATED_ID_ATTR_KEYS.
     */
    private void fixRepeatedIdPrefix(File inGXF, File outGXF) throws IOException {
        ArrayList<String> allValuesWithPipeOrColon = new ArrayList<String>();
        GXFReader gxfReader = new GXFReader(inGXF);
        GussorOfGtfAndGff.FileType curGXFtype = gxfReader.getGffOrGtf();
        boolean isGtf = curGXFtype == GussorOfGtfAndGff.FileType.GTF;
        GXFconverter gxfConvert = isGtf ? new GXFconverter() : null;
        while (gxfReader.hasNext()) {
            GXF curGxf = gxfReader.getNext();
            if (isGtf) gxfConvert.gtf2gff(curGxf);
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
            // Each occurrence is added, not each distinct value. An ID repeated on many lines
            // therefore weighs that many times in the threshold count.
            for (String key : new String[]{"ID", "Parent"}) {
                if (!curAttr.containsKey(key)) continue;
                for (String v : curAttr.get(key)) {
                    if (v != null && (v.contains(":") || v.contains("|")))
                        allValuesWithPipeOrColon.add(v);
                }
            }
        }
        gxfReader.close();
        if (allValuesWithPipeOrColon.isEmpty()) {
            CopyFileUtil.copyFile(inGXF.getAbsolutePath(), outGXF.getAbsolutePath(), true);
            return;
        }
        int total = allValuesWithPipeOrColon.size();
        // Values with ':' but no '|' still count toward total even though they produce no
        // candidate. They raise the number of matches a candidate needs.
        int minCount = (int) Math.ceil(REPEATED_ID_PREFIX_THRESHOLD * total);
        String repeatedSubstring = null;
        int repeatedLength = 0;
        HashMap<String, Integer> candidateCount = new HashMap<String, Integer>();
        for (String v : allValuesWithPipeOrColon) {
            // Example: "a|b|c:d|x1" splits into a, b, c:d and x1. The first ':' is in segment 2,
            // so the candidate is "|b|c:d|". The value contains it, and stripping leaves "x1".
            String[] segments = v.split("\\|");
            // Index of the first segment that contains ':'
            int i = -1;
            for (int j = 0; j < segments.length; j++) {
                if (segments[j].contains(":")) { i = j; break; }
            }
            // i is -1 when no segment has ':' and 0 when the first segment has one. Both cases
            // give no candidate, so "x:y" or "c:d|x1" contribute only to total.
            if (i < 1) continue; // need at least one segment before
            // substring = |segments[1]|...|segments[i]|
            StringBuilder sb = new StringBuilder();
            sb.append("|");
            for (int j = 1; j <= i; j++) {
                if (j > 1) sb.append("|");
                sb.append(segments[j]);
            }
            sb.append("|");
            String candidate = sb.toString();
            if (!candidateCount.containsKey(candidate)) candidateCount.put(candidate, 0);
            candidateCount.put(candidate, candidateCount.get(candidate) + 1);
        }
        // Among candidates contained in >= minCount values, choose the longest
        for (String cand : candidateCount.keySet()) {
            int count = 0;
            for (String v : allValuesWithPipeOrColon) {
                if (v.contains(cand)) count++;
            }
            if (count >= minCount && cand.length() > repeatedLength) {
                repeatedLength = cand.length();
                repeatedSubstring = cand;
            }
        }
        // No candidate reached minCount, so the input is copied through unchanged.
        if (repeatedSubstring == null || repeatedSubstring.isEmpty()) {
            CopyFileUtil.copyFile(inGXF.getAbsolutePath(), outGXF.getAbsolutePath(), true);
            return;
        }
        final String repeatedPrefix = repeatedSubstring;
        HashMap<String, String> oldToNew = new HashMap<String, String>();
        // The LinkedHashSet maps each distinct value once. Cutting at the first occurrence of the
        // prefix also discards any text before it, as with "a" in "a|b|c:d|x1".
        for (String v : new LinkedHashSet<String>(allValuesWithPipeOrColon)) {
            if (v.contains(repeatedPrefix)) {
                int idx = v.indexOf(repeatedPrefix);
                String newV = v.substring(idx + repeatedPrefix.length());
                oldToNew.put(v, newV);
            }
        }
        Gff3Writer gfw = new Gff3Writer(outGXF);
        gxfReader = new GXFReader(inGXF);
        curGXFtype = gxfReader.getGffOrGtf();
        isGtf = curGXFtype == GussorOfGtfAndGff.FileType.GTF;
        gxfConvert = isGtf ? new GXFconverter() : null;
        while (gxfReader.hasNext()) {
            GXF curGxf = gxfReader.getNext();
            if (isGtf) gxfConvert.gtf2gff(curGxf);
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
            // Values are replaced by whole-value lookup. A Name, Dbxref or orig_* value changes
            // only if it equals some collected ID/Parent value. Two values that strip to the same
            // result merge, because they are collected into a set.
            for (String curKey : REPEATED_ID_ATTR_KEYS) {
                if (!curAttr.containsKey(curKey)) continue;
                LinkedHashSet<String> curValues = curAttr.get(curKey);
                LinkedHashSet<String> modValues = new LinkedHashSet<String>();
                for (String curValue : curValues)
                    modValues.add(oldToNew.containsKey(curValue) ? oldToNew.get(curValue) : curValue);
                curAttr.put(curKey, modValues);
            }
            gfw.writeOneGff3Record(curGxf);
        }
        gxfReader.close();
        gfw.close();
    }

    /**
     * These keys are rewritten by fixRepeatedIdPrefix, but only ID and Parent values feed the
     * candidate search and the old-to-new map.
     */
    private static final String[] REPEATED_ID_ATTR_KEYS = new String[]{"ID", "Parent", "Name", "Dbxref", "orig_transcript_id", "orig_protein_id"};

    /**
     * Adds exon records for transcripts that have none, built by merging that transcript's CDS and
     * UTR ranges. A first pass over a freshly sorted copy marks each first Parent of an exon as
     * covered and gathers CDS/UTR ranges under their first Parent. The second pass copies every
     * record and, right after each uncovered mRNA-like record, writes the merged exons with Parent
     * set to that record's first ID.
     */
    private void fixedExon(File inGXF, File outGXF) throws IOException {

        File sortedGXF = File.createTempFile("TBtools", ".sorted2GXF", outGXF.getParentFile());
        // deleteOnExit is a fallback. The copy is also deleted explicitly once the second pass
        // ends.
        sortedGXF.deleteOnExit();
        sortGXF(inGXF, sortedGXF);
        HashSet<String> containExon = new HashSet<String>();

        HashMap<String, ArrayList<long[]>> exonRangeArr = new HashMap<String, ArrayList<long[]>>();
        GXFReader gxfReader = new GXFReader(sortedGXF);
        GussorOfGtfAndGff.FileType curGXFtype = gxfReader.getGffOrGtf();
        boolean isGtf = false;
        GXFconverter gxfConvert = null;
        if (curGXFtype == GussorOfGtfAndGff.FileType.GTF) {
            isGtf = true;
            gxfConvert = new GXFconverter();
        }
        while (gxfReader.hasNext()) {
            GXF curGxf = gxfReader.getNext();
            if (isGtf) {
                gxfConvert.gtf2gff(curGxf);
            }
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
            if (exonFlag.matcher(curGxf.getFeature()).find()) {
                if (curAttr.containsKey("Parent")) {
                    containExon.addAll(curAttr.get("Parent"));
                }
            } else if (cdsFlag.matcher(curGxf.getFeature()).find()||utrFlag.matcher(curGxf.getFeature()).find()) {

                // Each CDS or UTR must carry a Parent attribute. Only its first value is used as
                // the transcript key, and the ranges rely on sortGXF having put start before end.
                long exonStart = Long.parseLong(curGxf.getStart());
                long exonEnd = Long.parseLong(curGxf.getEnd());
                String mRNAId = curAttr.get("Parent").iterator().next();
                if (!exonRangeArr.containsKey(mRNAId)) {
                    exonRangeArr.put(mRNAId, new ArrayList<long[]>());
                }
                exonRangeArr.get(mRNAId).add(new long[]{exonStart, exonEnd});
            }
        }
        gxfReader.close();

        Gff3Writer gfw = new Gff3Writer(outGXF);
        GXFReader gxfReader1 = new GXFReader(sortedGXF);
        GussorOfGtfAndGff.FileType curGXFtype1 = gxfReader1.getGffOrGtf();
        boolean isGtf1 = false;
        GXFconverter gxfConvert1 = null;
        if (curGXFtype1 == GussorOfGtfAndGff.FileType.GTF) {
            isGtf1 = true;
            gxfConvert1 = new GXFconverter();
        }
        while (gxfReader1.hasNext()) {
            GXF curGxf = gxfReader1.getNext();
            if (isGtf1) {
                gxfConvert1.gtf2gff(curGxf);
            }
            gfw.writeOneGff3Record(curGxf);
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
            if (mRNAFlag.matcher(curGxf.getFeature()).find()) {
                final String mRNAId = curAttr.get("ID").iterator().next();
                if (containExon.contains(mRNAId)) {
                    continue;
                }
                // Marking the ID right after the first encounter means another mRNA-like record
                // with the same ID gets no second set of exons.
                containExon.add(mRNAId);
                final ArrayList<long[]> curExonArr = exonRangeArr.get(mRNAId);
                if (curExonArr == null) {
                    // A transcript without CDS or UTR ranges has nothing to build exons from, so
                    // it is left as is.
                    continue;
                }
                // Sorting by start puts touching pieces next to each other for the merge. Equal
                // starts return 0 after printing a message, and Collections.sort is stable, so
                // such ranges keep their input order.
                Collections.sort(curExonArr, new Comparator<long[]>() {
                    @Override
                    public int compare(long[] t, long[] t1) {
                        int startComp = Long.compare(t[0], t1[0]);
                        if (startComp != 0) {
                            return startComp;
                        }
                        System.err.println("[Exception]: UTR overlaps with CDS:" + mRNAId + "");
                        return 0;
                    }
                });
                ArrayList<long[]> mergedExonArr = new ArrayList<long[]>();
                mergedExonArr.add(curExonArr.get(0));
                for (int i = 1; i < curExonArr.size(); i++) {
                    long[] curExonRange = curExonArr.get(i);
                    // Ranges that overlap or touch are joined. CDS 100-200 with UTR 201-250
                    // becomes exon 100-250 because 200+1 >= 201, while 100-200 and 205-300 stay
                    // two exons. The end is updated in place on the long[] already held in
                    // mergedExonArr.
                    if (mergedExonArr.get(mergedExonArr.size() - 1)[1] + 1 >= curExonRange[0]) {
                        mergedExonArr.get(mergedExonArr.size() - 1)[1] = Math.max(mergedExonArr.get(mergedExonArr.size() - 1)[1], curExonRange[1]);
                    } else {
                        mergedExonArr.add(curExonRange);
                    }
                }
                for (long[] curExonRange : mergedExonArr) {
                    // Each generated exon takes chromosome and strand from the mRNA, score and
                    // phase ".", and carries only a Parent attribute.
                    GXF forkGXF = new GXF();
                    forkGXF.setChrId(curGxf.getChrId());
                    forkGXF.setStart(Long.toString(curExonRange[0]));
                    forkGXF.setEnd(Long.toString(curExonRange[1]));
                    forkGXF.setFeature("exon");
                    forkGXF.setSource("TBtools");
                    forkGXF.setStrand(curGxf.getStrand());
                    forkGXF.setScore(".");
                    forkGXF.setPhase(".");
                    LinkedHashMap<String, LinkedHashSet<String>> forkAttr = new LinkedHashMap<String, LinkedHashSet<String>>();
                    LinkedHashSet<String> attrArr = new LinkedHashSet<String>();
                    attrArr.add(mRNAId);
                    forkAttr.put("Parent", attrArr);
                    forkGXF.setAttributes(forkAttr);
                    gfw.writeOneGff3Record(forkGXF);
                }
            }
        }
        gxfReader1.close();
        sortedGXF.delete();
        gfw.close();
    }

    /**
     * Writes a gene record before the first mRNA-like record of each gene key that has no gene
     * line. The key is the mRNA's first Parent, else its first geneID value, else its ID plus
     * ".gene". The first pass, over a sorted copy, collects existing gene IDs and each key's
     * lowest start and highest end across its mRNAs. The second pass reads inGXF, copies records,
     * and inserts a gene with only an ID, taking strand from the mRNA that first needs it.
     */
    private void fixedGene(File inGXF, File outGXF) throws IOException {
        File sortedGXF = File.createTempFile("TBtools", ".sorted2GXF", outGXF.getParentFile());
        sortGXF(inGXF, sortedGXF);

        HashSet<String> containGenes = new HashSet<String>();
        HashMap<String, long[]> geneRangeMap = new HashMap<String, long[]>();
        GXFReader gxfReader = new GXFReader(sortedGXF);
        GussorOfGtfAndGff.FileType curGXFtype = gxfReader.getGffOrGtf();
        boolean isGtf = false;
        GXFconverter gxfConvert = null;
        if (curGXFtype == GussorOfGtfAndGff.FileType.GTF) {
            isGtf = true;
            gxfConvert = new GXFconverter();
        }
        while (gxfReader.hasNext()) {
            GXF curGxf = gxfReader.getNext();
            if (isGtf) {
                gxfConvert.gtf2gff(curGxf);
            }
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
            // geneFlag is tested before mRNAFlag, so a type matching both counts as a gene and
            // adds no range.
            if (geneFlag.matcher(curGxf.getFeature()).find()) {
                if (curAttr.containsKey("ID")) {
                    containGenes.addAll(curAttr.get("ID"));
                }
            } else if (mRNAFlag.matcher(curGxf.getFeature()).find()) {
                long mRNAStart = Long.parseLong(curGxf.getStart());
                long mRNAEnd = Long.parseLong(curGxf.getEnd());
                String geneId = "";

                if (curAttr.containsKey("Parent")) {
                    geneId = curAttr.get("Parent").iterator().next();
                } else {
                    if (curAttr.containsKey("geneID")) {
                        geneId = curAttr.get("geneID").iterator().next();
                    } else {
                        // Example: an mRNA with ID t1 and neither Parent nor geneID is grouped
                        // under gene key "t1.gene".
                        geneId = curAttr.get("ID").iterator().next() + ".gene";
                    }
                }

                if (!geneRangeMap.containsKey(geneId)) {
                    // Seeding with MAX and MIN lets the first mRNA set both bounds. mRNAs 100-500
                    // and 300-900 under key g1 give a gene span of 100-900.
                    geneRangeMap.put(geneId, new long[]{Long.MAX_VALUE, Long.MIN_VALUE});
                }
                if (geneRangeMap.get(geneId)[0] > mRNAStart) {
                    geneRangeMap.get(geneId)[0] = mRNAStart;
                }
                if (geneRangeMap.get(geneId)[1] < mRNAEnd) {
                    geneRangeMap.get(geneId)[1] = mRNAEnd;
                }
            }
        }
        gxfReader.close();

        Gff3Writer gfw = new Gff3Writer(outGXF);
        GXFReader gxfReader1 = new GXFReader(inGXF);
        GussorOfGtfAndGff.FileType curGXFtype1 = gxfReader1.getGffOrGtf();
        boolean isGtf1 = false;
        GXFconverter gxfConvert1 = null;
        if (curGXFtype1 == GussorOfGtfAndGff.FileType.GTF) {
            isGtf1 = true;
            gxfConvert1 = new GXFconverter();
        }
        while (gxfReader1.hasNext()) {
            GXF curGxf = gxfReader1.getNext();
            if (isGtf1) {
                gxfConvert1.gtf2gff(curGxf);
            }
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
            if (mRNAFlag.matcher(curGxf.getFeature()).find()) {
                final String geneId;
                LinkedHashSet<String> attrArr;
                if (curAttr.containsKey("Parent")) {
                    geneId = curAttr.get("Parent").iterator().next();
                } else {
                    if (curAttr.containsKey("geneID")) {
                        geneId = curAttr.get("geneID").iterator().next();
                    } else {
                        // Only this branch adds Parent to the mRNA itself, so its output record
                        // points at the gene created below. When the key came from geneID, the
                        // mRNA is written without a Parent.
                        geneId = curAttr.get("ID").iterator().next() + ".gene";
                        attrArr = new LinkedHashSet<String>();
                        attrArr.add(geneId);
                        curAttr.put("Parent", attrArr);
                    }
                }
                // containGenes grows at the add below, so later mRNAs of the same key are written
                // without another gene line.
                if (containGenes.contains(geneId)) {
                    gfw.writeOneGff3Record(curGxf);
                    continue;
                }
                GXF forkGXF = new GXF();
                forkGXF.setChrId(curGxf.getChrId());
                // The span comes from the first pass, which keyed mRNAs by the same Parent, geneID
                // and ID rules used here.
                forkGXF.setStart(Long.toString(geneRangeMap.get(geneId)[0]));
                forkGXF.setEnd(Long.toString(geneRangeMap.get(geneId)[1]));
                forkGXF.setFeature("gene");
                forkGXF.setSource("TBtools");
                forkGXF.setStrand(curGxf.getStrand());
                forkGXF.setScore(".");
                forkGXF.setPhase(".");
                LinkedHashMap<String, LinkedHashSet<String>> forkAttr = new LinkedHashMap<String, LinkedHashSet<String>>();
                attrArr = new LinkedHashSet<String>();
                attrArr.add(geneId);
                forkAttr.put("ID", attrArr);
                forkGXF.setAttributes(forkAttr);
                gfw.writeOneGff3Record(forkGXF);
                containGenes.add(geneId);
                gfw.writeOneGff3Record(curGxf);
            } else {
                gfw.writeOneGff3Record(curGxf);
            }

        }
        gfw.close();
        gxfReader1.close();
        sortedGXF.delete();
    }

    /**
     * Collects the first ID of each mRNA-like record and the first Parent of each exon, CDS or UTR
     * record. Returns the mRNA IDs never used as such a Parent. Example: mRNAs t1 and t2 with
     * exons only under t1 give {t2}. An mRNA-like record without ID aborts with an IOException.
     */
    private HashSet<String> checkDangling_mRNA_Feature(File sortedGXF) throws IOException {
        GXFReader gxfReader = new GXFReader(sortedGXF);
        GussorOfGtfAndGff.FileType curGXFtype = gxfReader.getGffOrGtf();
        boolean isGtf = false;
        GXFconverter gxfConvert = null;
        if (curGXFtype == GussorOfGtfAndGff.FileType.GTF) {
            isGtf = true;
            gxfConvert = new GXFconverter();
        }
        HashSet<String> mRNAIds = new HashSet<String>();
        HashSet<String> exonParents = new HashSet<String>();
        while (gxfReader.hasNext()) {
            GXF curGxf = gxfReader.getNext();
            if (isGtf) {
                gxfConvert.gtf2gff(curGxf);
            }
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
            if (mRNAFlag.matcher(curGxf.getFeature()).find()) {
                if (!curAttr.containsKey("ID")) {
                    throw new IOException("No ID Attr for mRNA:[" + curGxf.getOriginalRegord() + "]");
                }
                final String curId = curAttr.get("ID").iterator().next();
                mRNAIds.add(curId);
            } else if (exonFlag.matcher(curGxf.getFeature()).find() || cdsFlag.matcher(curGxf.getFeature()).find() || utrFlag.matcher(curGxf.getFeature()).find()) {
                if (curAttr.containsKey("Parent")) {
                    final String curId = curAttr.get("Parent").iterator().next();
                    exonParents.add(curId);
                }
            }
        }
        gxfReader.close();

        HashSet<String> danglingmRNAIds = new HashSet<String>();
        // containsAll is a quick test. The set difference is built only when at least one
        // transcript lacks exon, CDS and UTR children.
        if (!exonParents.containsAll(mRNAIds)) {
            danglingmRNAIds.addAll(mRNAIds);
            danglingmRNAIds.removeAll(exonParents);
        }
        return danglingmRNAIds;
    }

    /**
     * Sends each record to normalGXF or danglingGXF. The dangling file gets each dangling mRNA,
     * its direct children by first Parent, and its parent gene; a gene that also has normal mRNAs
     * goes to both files. A first pass finds those genes, so a gene line is routed correctly even
     * when it comes before its mRNA.
     */
    private void splitDangling_mRNA_Feature(File inGXF, File normalGXF, File danglingGXF, HashSet<String> danglingmRNAIds) throws IOException {

        // Both writers stay open across the second pass. Children are matched by first Parent and
        // only one level deep, so a record whose Parent is the child of a dangling mRNA stays in
        // the normal file. Because a dangling mRNA has no exon, CDS or UTR child by definition,
        // the children moved are of other types.
        Gff3Writer normalWriter = new Gff3Writer(normalGXF);
        Gff3Writer danglingWriter = new Gff3Writer(danglingGXF);
        HashSet<String> processedDanglingmRNAIds = new HashSet<String>();
        HashSet<String> danglingmRNAParentGenes = new HashSet<String>();
        HashSet<String> normalmRNAParentGenes = new HashSet<String>();
       
        GXFReader gxfReader1 = new GXFReader(inGXF);
        GussorOfGtfAndGff.FileType curGXFtype1 = gxfReader1.getGffOrGtf();
        boolean isGtf1 = curGXFtype1 == GussorOfGtfAndGff.FileType.GTF;
        GXFconverter gxfConvert1 = isGtf1 ? new GXFconverter() : null;
        while (gxfReader1.hasNext()) {
            GXF curGxf = gxfReader1.getNext();
            if (isGtf1) {
                gxfConvert1.gtf2gff(curGxf);
            }
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
            // A gene can land in both sets. Gene g1 with dangling t1 and normal t2 is in both, so
            // its line is written to both files below.
            if (mRNAFlag.matcher(curGxf.getFeature()).find() && curAttr.containsKey("ID")) {
                final String curId = curAttr.get("ID").iterator().next();
                if (curAttr.containsKey("Parent")) {
                    final String parentGene = curAttr.get("Parent").iterator().next();
                    (danglingmRNAIds.contains(curId) ? danglingmRNAParentGenes : normalmRNAParentGenes).add(parentGene);
                }
            }
        }
        gxfReader1.close();

        GXFReader gxfReader2 = new GXFReader(inGXF);
        GussorOfGtfAndGff.FileType curGXFtype2 = gxfReader2.getGffOrGtf();
        boolean isGtf2 = curGXFtype2 == GussorOfGtfAndGff.FileType.GTF;
        GXFconverter gxfConvert2 = isGtf2 ? new GXFconverter() : null;
        while (gxfReader2.hasNext()) {
            GXF curGxf = gxfReader2.getNext();
            if (isGtf2) {
                gxfConvert2.gtf2gff(curGxf);
            }
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();

            boolean isDangling = false;

            // mRNAFlag is tested before geneFlag, so a type matching both is routed as a
            // transcript by its own ID.
            if (mRNAFlag.matcher(curGxf.getFeature()).find()) {
                if (curAttr.containsKey("ID")) {
                    final String curId = curAttr.get("ID").iterator().next();
                    if (danglingmRNAIds.contains(curId)) {
                        isDangling = true;
                        processedDanglingmRNAIds.add(curId);
                    }
                }
            } else if (geneFlag.matcher(curGxf.getFeature()).find()) {
                if (curAttr.containsKey("ID")) {
                    final String geneId = curAttr.get("ID").iterator().next();
                    // A gene goes to the dangling file as soon as any one of its mRNAs is
                    // dangling. If it also has normal mRNAs, which stay in the normal file, it is
                    // written there too, so their Parent still exists.
                    if (danglingmRNAParentGenes.contains(geneId)) {
                        isDangling = true;
                        if (normalmRNAParentGenes.contains(geneId)) {
                            normalWriter.writeOneGff3Record(curGxf);
                        }
                    }
                }
            } else {
                // Non-mRNA, non-Gene features (like exon, CDS, UTR)
                if (curAttr.containsKey("Parent")) {
                    final String parentId = curAttr.get("Parent").iterator().next();
                    if (danglingmRNAIds.contains(parentId)) {
                        isDangling = true;
                    }
                }
            }

            if (isDangling) {
                danglingWriter.writeOneGff3Record(curGxf);
            } else {
                normalWriter.writeOneGff3Record(curGxf);
            }
        }
        gxfReader2.close();
        normalWriter.close();
        danglingWriter.close();
        // A dangling ID counts as unprocessed when no mRNA-like record here has it as first ID.
        // The warning lists such IDs, but both files are already complete.
        if (processedDanglingmRNAIds.size() != danglingmRNAIds.size()) {
            HashSet<String> missing = new HashSet<String>(danglingmRNAIds);
            missing.removeAll(processedDanglingmRNAIds);
            System.err.println("[Warning] Some dangling mRNA IDs were not found in input file: " + missing);
        }
    }

    /**
     * A single pass copies each record to the output while tracking the first ID of mRNA-like
     * records. Repeated transcript IDs are gathered and, once the whole file is written, abort
     * with one IOException listing all of them. An mRNA whose first Parent equals its own ID has
     * Parent replaced by ID plus ".gene" (t1 becomes t1.gene), and a warning goes to stderr;
     * fixedGene later creates that gene if it is missing.
     */
    private void checkCirculizedAndDuplicated_Id_Parent(File sortedGXF, File fixCirculizedIDGXF) throws IOException {
        GXFReader gxfReader = new GXFReader(sortedGXF);
        GussorOfGtfAndGff.FileType curGXFtype = gxfReader.getGffOrGtf();
        boolean isGtf = false;
        GXFconverter gxfConvert = null;
        if (curGXFtype == GussorOfGtfAndGff.FileType.GTF) {
            isGtf = true;
            gxfConvert = new GXFconverter();
        }
        HashSet<String> duplicatedmRNAId = new HashSet<String>();
        ArrayList<String> allDuplicatedIds = new ArrayList<String>();
        ArrayList<String> circlizedParant_ID = new ArrayList<String>();
        Gff3Writer gfw = new Gff3Writer(fixCirculizedIDGXF);
        while (gxfReader.hasNext()) {
            GXF curGxf = gxfReader.getNext();
            if (isGtf) {
                gxfConvert.gtf2gff(curGxf);
            }
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
            if (mRNAFlag.matcher(curGxf.getFeature()).find()) {
                if (!curAttr.containsKey("ID")) {
                    throw new IOException("No ID Attr for mRNA:[" + curGxf.getOriginalRegord() + "]");
                }
                final String curId = curAttr.get("ID").iterator().next();
                if (duplicatedmRNAId.contains(curId)) {
                    allDuplicatedIds.add("Duplicated Transcript ID:[" + curGxf.getOriginalRegord() + "]");
                }
                duplicatedmRNAId.add(curId);

                String curParent = null;
                if (curAttr.containsKey("Parent")) {
                    curParent = curAttr.get("Parent").iterator().next();
                }
                // With no Parent, curParent is null and equals() returns false, so such an mRNA is
                // copied unchanged.
                if (curId.equals(curParent)) {
                    circlizedParant_ID.add("Circulized ID and Parent Record:[" + curGxf.getOriginalRegord() + "]");
                    //Auto Modf Gene ID
                    circlizedParant_ID.add("Auto Modify Gene ID to " + curParent + ".gene");
                    LinkedHashSet<String> fixParentID=new LinkedHashSet<String>();
                    fixParentID.add(curParent + ".gene");
                    curAttr.put("Parent", fixParentID);
                }
            }
            gfw.writeOneGff3Record(curGxf);
        }
        gxfReader.close();
        gfw.close();
        // The exception is thrown only after the writer is closed, so the output file is complete
        // even though process() stops here.
        if (!allDuplicatedIds.isEmpty()) {
            throw new IOException("\n============================================\n"
                    + StringTools.join(allDuplicatedIds, "\n")
                    + "\n=======================================\n");
        }
        if (!circlizedParant_ID.isEmpty()) {
            System.err.println("[Warning Exception]: mRNA ID is conflict with Gene ID.");
            System.err.println("\n============================================\n"
                    + StringTools.join(circlizedParant_ID, "\n")
                    + "\n=======================================\n");
        }
        DevTools.recordLog("checkCirculizedAndDuplicated_Id_Parent End...");
    }

    /**
     * Derives UTR records for transcripts that have none. Pass one, over a sorted copy, records
     * each mRNA's span by ID, the CDS and exon spans by first Parent, and which transcripts
     * already have UTRs. A missing ID or Parent throws. Pass two copies every record, then adds
     * UTRs from the mRNA span minus the CDS span for transcripts with CDS but no exons, and from
     * each exon's parts outside the CDS span. On "+" the part before the CDS is five_prime_UTR;
     * any other strand swaps the names.
     */
    private void fixedUTR(File inGXF, File outGXF) throws IOException {
        File sortedGXF = File.createTempFile("TBtools", ".sorted2GXF", outGXF.getParentFile());
        sortGXF(inGXF, sortedGXF);

        LinkedHashMap<String, long[]> mRNArangeMap = new LinkedHashMap<String, long[]>();
        LinkedHashMap<String, long[]> cdsRangeMap = new LinkedHashMap<String, long[]>();
        LinkedHashMap<String, long[]> exonRangeMap = new LinkedHashMap<String, long[]>();

        LinkedHashSet<String> containUTR = new LinkedHashSet<String>();

        GXFReader gxfReader = new GXFReader(sortedGXF);
        GussorOfGtfAndGff.FileType curGXFtype = gxfReader.getGffOrGtf();
        boolean isGtf = false;
        GXFconverter gxfConvert = null;
        if (curGXFtype == GussorOfGtfAndGff.FileType.GTF) {
            isGtf = true;
            gxfConvert = new GXFconverter();
        }
        // The finally closes the reader even when a missing ID or Parent aborts the first pass.
        try {
        while (gxfReader.hasNext()) {

            GXF curGxf = gxfReader.getNext();
            if (isGtf) {
                gxfConvert.gtf2gff(curGxf);
            }
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
            if (mRNAFlag.matcher(curGxf.getFeature()).find()) {
                if (!curAttr.containsKey("ID")) {
                    throw new IOException("No ID Attr for mRNA:[" + curGxf.getOriginalRegord() + "]");
                }
                final String curId = curAttr.get("ID").iterator().next();
                if (!mRNArangeMap.containsKey(curId)) {
                    mRNArangeMap.put(curId, new long[]{Long.MAX_VALUE, Long.MIN_VALUE});
                }
                if (mRNArangeMap.get(curId)[0] > Long.parseLong(curGxf.getStart())) {
                    mRNArangeMap.get(curId)[0] = Long.parseLong(curGxf.getStart());
                }
                if (mRNArangeMap.get(curId)[1] < Long.parseLong(curGxf.getEnd())) {
                    mRNArangeMap.get(curId)[1] = Long.parseLong(curGxf.getEnd());
                }
            }
            // These are separate ifs, not else-if. A type matching more than one pattern updates
            // every matching map, and the UTR check still requires Parent.
            if (cdsFlag.matcher(curGxf.getFeature()).find()) {
                if (!curAttr.containsKey("Parent")) {
                    throw new IOException("No Parent Attr for mRNA:[" + curGxf.getOriginalRegord() + "]");
                }
                final String curId = curAttr.get("Parent").iterator().next();
                if (!cdsRangeMap.containsKey(curId)) {
                    cdsRangeMap.put(curId, new long[]{Long.MAX_VALUE, Long.MIN_VALUE});
                }
                if (cdsRangeMap.get(curId)[0] > Long.parseLong(curGxf.getStart())) {
                    cdsRangeMap.get(curId)[0] = Long.parseLong(curGxf.getStart());
                }
                if (cdsRangeMap.get(curId)[1] < Long.parseLong(curGxf.getEnd())) {
                    cdsRangeMap.get(curId)[1] = Long.parseLong(curGxf.getEnd());
                }
            }
            if (exonFlag.matcher(curGxf.getFeature()).find()) {
                if (!curAttr.containsKey("Parent")) {
                    throw new IOException("No Parent Attr for mRNA:[" + curGxf.getOriginalRegord() + "]");
                }
                final String curId = curAttr.get("Parent").iterator().next();
                if (!exonRangeMap.containsKey(curId)) {
                    exonRangeMap.put(curId, new long[]{Long.MAX_VALUE, Long.MIN_VALUE});
                }
                if (exonRangeMap.get(curId)[0] > Long.parseLong(curGxf.getStart())) {
                    exonRangeMap.get(curId)[0] = Long.parseLong(curGxf.getStart());
                }
                if (exonRangeMap.get(curId)[1] < Long.parseLong(curGxf.getEnd())) {
                    exonRangeMap.get(curId)[1] = Long.parseLong(curGxf.getEnd());
                }
            }
            if (utrFlag.matcher(curGxf.getFeature()).find()) {
                
                if (!curAttr.containsKey("Parent")) {
                    throw new IOException("No Parent Attr for mRNA:[" + curGxf.getOriginalRegord() + "]");
                }
                final String curId = curAttr.get("Parent").iterator().next();
                containUTR.add(curId);
            }

        }
        } finally {
            gxfReader.close();
        }

        Gff3Writer gff3Bw = new Gff3Writer(outGXF);
        GXFReader gxfReader1 = new GXFReader(sortedGXF);
        GussorOfGtfAndGff.FileType curGXFtype1 = gxfReader1.getGffOrGtf();
        boolean isGtf1 = false;
        GXFconverter gxfConvert1 = null;
        if (curGXFtype1 == GussorOfGtfAndGff.FileType.GTF) {
            isGtf1 = true;
            gxfConvert1 = new GXFconverter();
        }

        try {
        while (gxfReader1.hasNext()) {
            GXF curGxf = gxfReader1.getNext();
            if (isGtf1) {
                gxfConvert1.gtf2gff(curGxf);
            }
            gff3Bw.writeOneGff3Record(curGxf);
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();

            if (mRNAFlag.matcher(curGxf.getFeature()).find() && curAttr.containsKey("ID")) {
                final String curId = curAttr.get("ID").iterator().next();
                // Span-based UTRs are made only when the transcript has CDS, no exons and no UTRs.
                // With exons, the per-exon branch below does the work.
                if (!containUTR.contains(curId) && !exonRangeMap.containsKey(curId) && mRNArangeMap.containsKey(curId) && cdsRangeMap.containsKey(curId)) {
                    long[] mRNARange = mRNArangeMap.get(curId);
                    long[] cdsRange = cdsRangeMap.get(curId);
                    // Any recorded CDS sets both bounds, so this holds whenever the transcript has
                    // a CDS entry.
                    if (cdsRange[0] <= cdsRange[1]) {
                        long mRNAMin = mRNARange[0];
                        long mRNAMax = mRNARange[1];
                        long cdsMin = cdsRange[0];
                        long cdsMax = cdsRange[1];

                        LinkedHashSet<String> parentSet = new LinkedHashSet<String>();
                        parentSet.add(curId);
                        LinkedHashMap<String, LinkedHashSet<String>> forkAttr = new LinkedHashMap<String, LinkedHashSet<String>>();
                        forkAttr.put("Parent", parentSet);
                        final boolean plusStrand=curGxf.getStrand().equals("+");
                        // Example on "+": mRNA 100-1000 with CDS span 250-900 gives five_prime_UTR
                        // 100-249 and three_prime_UTR 901-1000. On "-" the same ranges get swapped
                        // names. Both records share one forkAttr map.
                        if (mRNAMin < cdsMin) {
                            GXF forkGXF = new GXF();
                            forkGXF.setChrId(curGxf.getChrId());
                            forkGXF.setStart(Long.toString(mRNAMin));
                            forkGXF.setEnd(Long.toString(cdsMin - 1));
                            forkGXF.setFeature(plusStrand ? "five_prime_UTR" : "three_prime_UTR");
                            forkGXF.setSource("TBtools");
                            forkGXF.setStrand(curGxf.getStrand());
                            forkGXF.setScore(curGxf.getScore());
                            forkGXF.setPhase(curGxf.getPhase());
                            forkGXF.setAttributes(forkAttr);
                            gff3Bw.writeOneGff3Record(forkGXF);
                        }
                        if (mRNAMax > cdsMax) {
                            GXF forkGXF = new GXF();
                            forkGXF.setChrId(curGxf.getChrId());
                            forkGXF.setStart(Long.toString(cdsMax + 1));
                            forkGXF.setEnd(Long.toString(mRNAMax));
                            forkGXF.setFeature(plusStrand ? "three_prime_UTR" : "five_prime_UTR");
                            forkGXF.setSource("TBtools");
                            forkGXF.setStrand(curGxf.getStrand());
                            forkGXF.setScore(curGxf.getScore());
                            forkGXF.setPhase(curGxf.getPhase());
                            forkGXF.setAttributes(forkAttr);
                            gff3Bw.writeOneGff3Record(forkGXF);
                        }
                    }
                }
            }

            if (exonFlag.matcher(curGxf.getFeature()).find()) {
                if (!curAttr.containsKey("Parent")) {
                    throw new IOException("No Parent Attr for mRNA:[" + curGxf.getOriginalRegord() + "]");
                }
                final String curId = curAttr.get("Parent").iterator().next();
                // Exons of transcripts that already have UTRs were copied above and add nothing.
                // The continue also skips the mRNA block below.
                if (containUTR.contains(curId)) {
                    continue;
                }
                final long exonStart = Long.parseLong(curGxf.getStart());
                final long exonEnd = Long.parseLong(curGxf.getEnd());
                // Exons are compared with the overall CDS span, from the lowest CDS start to the
                // highest CDS end, not with single CDS pieces. Example on "+" with span 250-900:
                // exon 100-200 gives 5'UTR 100-200, exon 100-250 gives 5'UTR 100-249, exon 300-500
                // gives nothing, exon 850-1000 gives 3'UTR 901-1000, and exon 100-1000 gives both.
                // Exons of transcripts with no CDS add nothing.
                if (cdsRangeMap.containsKey(curId)) {
                    GXF forkGXF = null;
                    long[] cdsRange = cdsRangeMap.get(curId);
                    if (exonStart >= cdsRange[0] && exonEnd <= cdsRange[1]) {
                        continue;
                    } else if (exonEnd <= cdsRange[0]) {
                        forkGXF = new GXF();
                        // An exon ending exactly on the first CDS base is trimmed by one so the
                        // UTR does not share that base with the CDS.
                        if (exonEnd == cdsRange[0]) {
                            forkGXF.setEnd(Long.toString(cdsRange[0] - 1));
                        } else {
                            forkGXF.setEnd(curGxf.getEnd());
                        }

                        forkGXF.setChrId(curGxf.getChrId());
                        forkGXF.setStart(curGxf.getStart());
                        if (curGxf.getStrand().equals("+")) {
                            forkGXF.setFeature("five_prime_UTR");
                        } else {
                            forkGXF.setFeature("three_prime_UTR");
                        }
                        forkGXF.setSource("TBtools");
                        forkGXF.setStrand(curGxf.getStrand());
                        forkGXF.setScore(curGxf.getScore());
                        forkGXF.setPhase(curGxf.getPhase());
                        LinkedHashMap<String, LinkedHashSet<String>> forkAttr = new LinkedHashMap<String, LinkedHashSet<String>>();
                        forkAttr.put("Parent", curGxf.getAttributes().get("Parent"));
                        forkGXF.setAttributes(forkAttr);
                        gff3Bw.writeOneGff3Record(forkGXF);
                    } else if (exonStart >= cdsRange[1]) {
                        forkGXF = new GXF();
                        // An exon starting exactly on the last CDS base likewise starts its UTR
                        // one base later.
                        if (exonStart == cdsRange[1]) {
                            forkGXF.setStart(Long.toString(cdsRange[1] + 1));
                        } else {
                            forkGXF.setStart(curGxf.getStart());
                        }
                        forkGXF.setChrId(curGxf.getChrId());
                        forkGXF.setEnd(curGxf.getEnd());
                        if (curGxf.getStrand().equals("+")) {
                            forkGXF.setFeature("three_prime_UTR");
                        } else {
                            forkGXF.setFeature("five_prime_UTR");
                        }
                        forkGXF.setSource("TBtools");
                        forkGXF.setStrand(curGxf.getStrand());
                        forkGXF.setScore(curGxf.getScore());
                        forkGXF.setPhase(curGxf.getPhase());
                        LinkedHashMap<String, LinkedHashSet<String>> forkAttr = new LinkedHashMap<String, LinkedHashSet<String>>();
                        forkAttr.put("Parent", curGxf.getAttributes().get("Parent"));
                        forkGXF.setAttributes(forkAttr);
                        gff3Bw.writeOneGff3Record(forkGXF);
                    } else {
                        // Reached when the exon overlaps the CDS span and sticks out on one or
                        // both sides. Each side outside the span becomes its own UTR record.
                        GXF forkGXF1 = null;
                        GXF forkGXF2 = null;

                        boolean dispart = false;

                        if (exonStart < cdsRange[0]) {
                            dispart = true;
                            forkGXF1 = new GXF();
                            forkGXF1.setChrId(curGxf.getChrId());
                            forkGXF1.setStart(curGxf.getStart());
                            forkGXF1.setEnd(Long.toString(cdsRange[0] - 1));
                            if (curGxf.getStrand().equals("+")) {
                                forkGXF1.setFeature("five_prime_UTR");
                            } else {
                                forkGXF1.setFeature("three_prime_UTR");
                            }
                            forkGXF1.setSource("TBtools");
                            forkGXF1.setStrand(curGxf.getStrand());
                            forkGXF1.setScore(curGxf.getScore());
                            forkGXF1.setPhase(curGxf.getPhase());
                            LinkedHashMap<String, LinkedHashSet<String>> forkAttr = new LinkedHashMap<String, LinkedHashSet<String>>();
                            forkAttr.put("Parent", curGxf.getAttributes().get("Parent"));
                            forkGXF1.setAttributes(forkAttr);
                            gff3Bw.writeOneGff3Record(forkGXF1);
                        }
                        if (exonEnd > cdsRange[1]) {
                            dispart = true;
                            forkGXF2 = new GXF();
                            forkGXF2.setChrId(curGxf.getChrId());
                            forkGXF2.setStart(Long.toString(cdsRange[1] + 1));
                            forkGXF2.setEnd(curGxf.getEnd());
                            if (curGxf.getStrand().equals("+")) {
                                forkGXF2.setFeature("three_prime_UTR");
                            } else {
                                forkGXF2.setFeature("five_prime_UTR");
                            }
                            forkGXF2.setSource("TBtools");
                            forkGXF2.setStrand(curGxf.getStrand());
                            forkGXF2.setScore(curGxf.getScore());
                            forkGXF2.setPhase(curGxf.getPhase());
                            LinkedHashMap<String, LinkedHashSet<String>> forkAttr = new LinkedHashMap<String, LinkedHashSet<String>>();
                            forkAttr.put("Parent", curGxf.getAttributes().get("Parent"));
                            forkGXF2.setAttributes(forkAttr);
                            gff3Bw.writeOneGff3Record(forkGXF2);
                        }
                        if (!dispart) {
                            System.err.println("curGxf:" + curGxf.getOriginalRegord());
                            throw new IOException("Out of range, contact JD to check this file... jd@mail.example.");
                        }
                    }
                }
                continue;
            }

            // Check CDS Range with mRNA Range
            if (mRNAFlag.matcher(curGxf.getFeature()).find()) {
                if (!curAttr.containsKey("ID")) {
                    throw new IOException("No ID Attr for mRNA:[" + curGxf.getOriginalRegord() + "]");
                }
                final String curId = curAttr.get("ID").iterator().next();
                if (containUTR.contains(curId) || exonRangeMap.containsKey(curId) || !cdsRangeMap.containsKey(curId)) {
                    continue;
                }
                GXF forkGXF = null;
                final long[] cdsRange = cdsRangeMap.get(curId);
                final long cdsStart = Long.parseLong(curGxf.getStart());
                final long cdsEnd = Long.parseLong(curGxf.getEnd());

                if (cdsStart >= cdsRange[0] && cdsEnd <= cdsRange[1]) {
                    continue;
                }
                if (cdsStart > cdsRange[0]) {
                    forkGXF = new GXF();
                    forkGXF.setChrId(curGxf.getChrId());
                    forkGXF.setStart(Long.toString(cdsRange[0]));
                    forkGXF.setEnd(Long.toString(cdsStart - 1));
                    if (curGxf.getStrand().equals("+")) {
                        forkGXF.setFeature("five_prime_UTR");
                    } else {
                        forkGXF.setFeature("three_prime_UTR");
                    }
                    forkGXF.setSource("TBtools");
                    forkGXF.setStrand(curGxf.getStrand());
                    forkGXF.setScore(curGxf.getScore());
                    forkGXF.setPhase(curGxf.getPhase());
                    LinkedHashMap<String, LinkedHashSet<String>> forkAttr = new LinkedHashMap<String, LinkedHashSet<String>>();
                    forkAttr.put("Parent", curGxf.getAttributes().get("ID"));
                    forkGXF.setAttributes(forkAttr);
                    gff3Bw.writeOneGff3Record(forkGXF);
                }
                if (cdsEnd < cdsRange[1]) {
                    forkGXF = new GXF();
                    forkGXF.setChrId(curGxf.getChrId());
                    forkGXF.setStart(Long.toString(cdsEnd + 1));
                    forkGXF.setEnd(Long.toString(cdsRange[1]));
                    if (curGxf.getStrand().equals("+")) {
                        forkGXF.setFeature("three_prime_UTR");
                    } else {
                        forkGXF.setFeature("five_prime_UTR");
                    }
                    forkGXF.setSource("TBtools");
                    forkGXF.setStrand(curGxf.getStrand());
                    forkGXF.setScore(curGxf.getScore());
                    forkGXF.setPhase(curGxf.getPhase());
                    LinkedHashMap<String, LinkedHashSet<String>> forkAttr = new LinkedHashMap<String, LinkedHashSet<String>>();
                    forkAttr.put("Parent", curGxf.getAttributes().get("ID"));
                    forkGXF.setAttributes(forkAttr);
                    gff3Bw.writeOneGff3Record(forkGXF);
                }
            }

        }

        } finally {
            // The writer and reader are closed even if an exception aborts the pass. The sorted
            // copy is deleted only when the pass completes.
            gff3Bw.close();
            gxfReader1.close();
        }
        sortedGXF.delete();
    }

    private void fixedmRNA(File inGXF, File outGXF) throws IOException {
       RecallmRNAFeature.recall(inGXF, outGXF);
    }

    /**
     * Writes a cleaned copy of inGXF to a temporary file, then position-sorts it into outGXF.
     * Blank and '#' lines are skipped, and reading stops at the first line starting with ##FASTA,
     * so embedded sequences are dropped. Reversed coordinates are swapped, so Start 500 and End
     * 200 become 200 and 500. A line with fewer than five columns or unparsable positions is
     * logged and rethrown as an IOException.
     */
    private void sortGXF(File inGXF, File outGXF) throws IOException {
        GXFSort gs = new GXFSort();
        File tmpFile = File.createTempFile("TBtools", ".tmpClean", outGXF.getParentFile());
        BufferedReader brTmp = new BufferedReader(new FileReader(inGXF));
        BufferedWriter bwTmp = new BufferedWriter(new FileWriter(tmpFile));
        String inLine = null;
        try {
            while ((inLine = brTmp.readLine()) != null) {
                // matches("\\s*") covers both empty and whitespace-only lines. The ##FASTA test
                // sits inside the '#' branch because that line also starts with '#'.
                if (inLine.matches("\\s*") || inLine.startsWith("#")) {
                    if(inLine.startsWith("##FASTA")){
                        System.err.println("Skip Sequence Block...");
                        break;
                    }
                    continue;
                }
                String[] cols = inLine.split("\t");

                // Fewer than four columns is only reported here. Reading cols[3] and cols[4] below
                // then throws, and the catch turns that into an IOException.
                if(cols.length<4){
                    System.err.println("Invalid Line:"+inLine);
                }
                String curChr = cols[0];
                long curStart = Long.parseLong(cols[3]);
                long curEnd = Long.parseLong(cols[4]);
                if (curStart > curEnd) {
                    String tmp = cols[3];
                    cols[3] = cols[4];
                    cols[4] = tmp;
                }
                StringBuilder sb = new StringBuilder();
                // Rejoining with tabs and removing the final tab rebuilds the line, swapped
                // columns included. Trailing empty columns that split discards are not restored.
                for (String curCol : cols) {
                    sb.append(curCol).append("\t");
                }
                sb.deleteCharAt(sb.length() - 1);
                bwTmp.write(sb.toString());
                bwTmp.newLine();
            }
        } catch (Exception io) {
            DevTools.recordLog("Error Line:" + inLine);
            throw new IOException(io.toString());
        } finally {
            bwTmp.close();
            brTmp.close();
        }
        gs.sortByPos(tmpFile, outGXF);
        tmpFile.delete();
    }

    private void templates() throws IOException {
        LinkedHashSet<String> attrList = new LinkedHashSet<String>();
        GXFReader gxfReader = new GXFReader(inGXF);
        GussorOfGtfAndGff.FileType curGXFtype = gxfReader.getGffOrGtf();
        boolean isGtf = false;
        GXFconverter gxfConvert = null;
        if (curGXFtype == GussorOfGtfAndGff.FileType.GTF) {
            isGtf = true;
            gxfConvert = new GXFconverter();
        }
        while (gxfReader.hasNext()) {
            GXF curGxf = gxfReader.getNext();
            if (isGtf) {
                gxfConvert.gtf2gff(curGxf);
            }
            LinkedHashMap<String, LinkedHashSet<String>> curAttr = curGxf.getAttributes();
            for (String curKey : curAttr.keySet()) {
                attrList.add(curKey);
            }

        }
        gxfReader.close();
    }

    public static void main2(String[] args){
        // Prints whether "transcript\b" finds a match in "transcription_end_site". This is the
        // word-boundary case mRNAFlag relies on to exclude such types.
        System.err.println(Pattern.compile("transcript\\b").matcher("transcription_end_site").find());
    }

    public static void main1(String[] args) throws IOException {
        GXFFix gf=new GXFFix();
        gf.setInGXF(new File("D:\\AmazingSuperCircos\\示例数据\\111\\cds.txt"));
        gf.setOutGXF(new File("D:\\AmazingSuperCircos\\示例数据\\111\\cds.fix"));
        gf.process();
        DevTools.FilePrint(new File("D:\\AmazingSuperCircos\\示例数据\\111\\cds.fix"));
    }

    /**
     * Command-line entry point. --inGXF and --outGff3 name the files. --noFixRepeatedIdPrefix
     * turns the prefix pass off only when its value equals "true" ignoring case, so "yes" leaves
     * the pass on. When parsing fails, the error and help text go to stderr and nothing runs.
     */
    public static void main(String[] args) throws IOException {
        ArgsParser ap = new ArgsParser();
        ap.addArgs("--inGXF", "Set input GXF");
        ap.addArgs("--outGff3", "Set output GXF");
        ap.addArgs("--noFixRepeatedIdPrefix", "Skip removing repeated ID prefix (colon/pipe-separated)", "false");
        ap.setValue("--inGXF", "I:\\Reference Genome\\GeneAnnotationBeforeAndAfterManualCuration\\GSAman\\Pineapple\\Ananas_comosus.GP.genome.before.gff3");
        ap.setValue("--outGff3", "I:\\Reference Genome\\GeneAnnotationBeforeAndAfterManualCuration\\GSAman\\Pineapple\\Ananas_comosus.GP.genome.before.fixed.gff3");
        if (ap.parseArgs(args)) {
            File inFile = new File(ap.getValue("--inGXF"));
            File outFile = new File(ap.getValue("--outGff3"));
            GXFFix gf = new GXFFix();
            gf.setInGXF(inFile);
            gf.setOutGXF(outFile);
            boolean noFix = "true".equalsIgnoreCase(ap.getValue("--noFixRepeatedIdPrefix"));
            gf.setFixRepeatedIdPrefixEnabled(!noFix);
            gf.process();
        } else {
            System.err.println(ap.getErrInfo());
            System.err.println(ap.getHelpinfo());
        }
    }

    /**
     * Runs process() on each ".gff3" file in one directory, writing name.gff3.fixed beside it.
     * Each file gets a fresh GXFFix, so all flags keep their defaults.
     */
    public static void mainAAAAA(String[] args) throws IOException {
        for (File curFile : new File("C:\\Users\\demoUser\\Desktop\\AutoPathwayAnnoPipelne\\Demo Data\\gsaman\\新建文件夹\\unchecked").listFiles()) {
            if (!curFile.getName().endsWith(".gff3")) {
                continue;
            }
            System.err.println("curFile:" + curFile.getName());
            File outFile = new File(curFile.getAbsolutePath() + ".fixed");
            GXFFix gf = new GXFFix();
            gf.setInGXF(curFile);
            gf.setOutGXF(outFile);
            gf.process();
        }
    }

}
