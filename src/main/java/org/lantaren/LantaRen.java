/*
 * Turns a gene position file and a similarity file into collinear blocks. run validates the
 * inputs, parses the genes and numbers them by their sorted order, parses the matches and groups
 * them by molecule pair, then hands each group to DagChainer as score nodes. The blocks it returns
 * are numbered and written out, and the same records, blocks and sorted genes feed MsaHtmlWriter
 * for the tandem list and the HTML pages. The geneMap, blastRecords and segments fields carry
 * state between these steps, and run replaces all three on each call, so getSegments reflects only
 * the latest run.
 */
package org.lantaren;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.lantaren.algorithm.DagChainer;
import org.lantaren.cli.CommandLineParser;
import org.lantaren.config.InputFiles;
import org.lantaren.config.OutputOptions;
import org.lantaren.core.BlastRecord;
import org.lantaren.core.Gene;
import org.lantaren.core.ScoreNode;
import org.lantaren.core.Segment;
import org.lantaren.core.SyntenyParameters;
import org.lantaren.enums.SimilarityFileType;
import org.lantaren.io.BlastFileParser;
import org.lantaren.io.GffFileParser;
import org.lantaren.output.CStyleFormatter;
import org.lantaren.output.MsaHtmlWriter;
import org.lantaren.util.FileTypeDetector;

/**
 * Collinearity engine: reads a gene position file (chr, gene, start, end) and a similarity file
 * (BLAST m8 or gene pairs), chains the matches of each molecule pair into collinear blocks and
 * writes the .collinearity file; unless pairwise-only, also the .tandem pairs and, on request,
 * one HTML page per molecule.
 */
public class LantaRen {
    private SyntenyParameters parameters = new SyntenyParameters();
    /**
     * When true, run stops after the .collinearity file, so no .tandem file and no HTML pages are
     * written.
     */
    private boolean pairwiseOnly;

    // Read by DuplicateGeneClassifier through reflection: keep names and types.
    private Map<String, Gene> geneMap = new HashMap<>();
    private List<BlastRecord> blastRecords = new ArrayList<>();
    private List<Segment> segments = new ArrayList<>();

    public LantaRen() {
    }

    public void setParameters(SyntenyParameters parameters) {
        this.parameters = parameters;
    }

    public void setPairwiseOnly(boolean pairwiseOnly) {
        this.pairwiseOnly = pairwiseOnly;
    }

    public List<Segment> getSegments() {
        return segments;
    }

    /**
     * The steps must keep this order: gene IDs are assigned before the nodes read them, blocks are
     * indexed before the writers print them, and byId is built from every parsed record so each
     * pair ID in a block resolves. The cutoff set below is match score times match size; for
     * example a score of 50 and a size of 5 give 250.
     */
    public void run(InputFiles inputs, OutputOptions outputs) throws IOException {
        inputs.validate();
        outputs.validate();
        outputs.createDirectories();
        String similarityFile = inputs.getSimilarityFile();
        if (similarityFile == null || similarityFile.trim().isEmpty()) {
            throw new IOException("A similarity (BLAST or homology) file is required");
        }
        // A block needs MATCH_SIZE matches of MATCH_SCORE each.
        parameters.setCutoffScore(parameters.getMatchScore() * parameters.getMatchSize());

        geneMap = GffFileParser.parseGffFile(inputs.getGffFile());
        // Gene IDs are dense ranks, 0 to n-1, in the genes' natural order, and they become the two
        // coordinates of each score node.
        List<Gene> sortedGenes = new ArrayList<>(geneMap.values());
        Collections.sort(sortedGenes);
        for (int i = 0; i < sortedGenes.size(); i++) {
            sortedGenes.get(i).setGeneId(i);
        }

        SimilarityFileType type = inputs.getSimilarityType();
        // A null type is treated like AUTO_DETECT, which decides from the first data line of the
        // file.
        if (type == null || type == SimilarityFileType.AUTO_DETECT) {
            type = FileTypeDetector.detectSimilarityFileType(similarityFile);
        }
        if (type == SimilarityFileType.BLAST) {
            blastRecords = BlastFileParser.parseBlastFile(similarityFile, geneMap, parameters);
        } else {
            blastRecords = BlastFileParser.parseHomologyFile(similarityFile, geneMap);
            // Homology pairs keep file order; put gene1 on the first molecule of the pair (or
            // first in position) as the BLAST parser does.
            for (BlastRecord r : blastRecords) {
                if (geneMap.get(r.getGene1()).compareTo(geneMap.get(r.getGene2())) > 0) {
                    String g = r.getGene1();
                    r.setGene1(r.getGene2());
                    r.setGene2(g);
                }
            }
        }

        // A TreeMap visits the molecule pairs in sorted key order, which fixes the order, and so
        // the numbering, of the blocks.
        Map<String, List<BlastRecord>> byMolPair = new TreeMap<>();
        for (BlastRecord r : blastRecords) {
            // With inSynteny set to 2, pairs whose two molecules belong to the same species are
            // dropped before chaining.
            if (parameters.getInSynteny() == 2 && sameSpecies(r)) continue;
            byMolPair.computeIfAbsent(r.getMolPair(), k -> new ArrayList<>()).add(r);
        }

        segments = new ArrayList<>();
        for (Map.Entry<String, List<BlastRecord>> entry : byMolPair.entrySet()) {
            List<ScoreNode> nodes = new ArrayList<>();
            for (BlastRecord r : entry.getValue()) {
                Gene g1 = geneMap.get(r.getGene1());
                Gene g2 = geneMap.get(r.getGene2());
                // Every node gets the fixed match score rather than the record's own score, which
                // is kept on the node as its e-value.
                ScoreNode node = new ScoreNode(r.getPairId(), g1.getGeneId(), g2.getGeneId(),
                    parameters.getMatchScore(), g1.getName(), g2.getName());
                node.setXMid(g1.getMid());
                node.setYMid(g2.getMid());
                node.setEValue(r.getScore());
                nodes.add(node);
            }
            segments.addAll(DagChainer.findChains(nodes, entry.getKey(), parameters, geneMap));
        }
        // Indices are global and 0-based, following the molecule-pair order above, and are printed
        // as the block numbers.
        for (int i = 0; i < segments.size(); i++) {
            segments.get(i).setIndex(i);
        }

        // Looks up records by pair ID; if two records share an ID, the later one wins.
        Map<Integer, BlastRecord> byId = new HashMap<>();
        for (BlastRecord r : blastRecords) {
            byId.put(r.getPairId(), r);
        }
        // The gene count covers every gene in the position file, matched or not, and is the
        // denominator of the printed percentage.
        writeCollinearity(outputs.getCollinearityFile(), byId, sortedGenes.size());
        System.out.println("Collinear blocks: " + segments.size() + " -> " + outputs.getCollinearityFile());

        if (!pairwiseOnly) {
            MsaHtmlWriter.Result result = MsaHtmlWriter.build(segments, sortedGenes, geneMap, blastRecords, byId);
            String collinearity = outputs.getCollinearityFile();
            // For example out/ab.collinearity gives out/ab.tandem, while a name without that
            // suffix gets .tandem appended to the whole name.
            String base = collinearity.endsWith(".collinearity")
                ? collinearity.substring(0, collinearity.length() - ".collinearity".length()) : collinearity;
            try (PrintWriter pw = new PrintWriter(new FileWriter(base + ".tandem"))) {
                for (String pair : result.getTandemPairs()) {
                    pw.println(pair);
                }
            }
            if (outputs.isGenerateHtml()) {
                MsaHtmlWriter.writeHtml(outputs.getHtmlDirectory(), result, sortedGenes, byId);
            }
        }
    }

    /** Same rule as the parser's intra-species filter: molecules share their first two letters. */
    private boolean sameSpecies(BlastRecord r) {
        // Compares the first two letters of each molecule name, so At1 and At5 both give At and
        // count as one species; a name shorter than two letters is compared whole.
        String m1 = geneMap.get(r.getGene1()).getMol();
        String m2 = geneMap.get(r.getGene2()).getMol();
        return (m1.length() >= 2 ? m1.substring(0, 2) : m1).equals(m2.length() >= 2 ? m2.substring(0, 2) : m2);
    }

    private void writeCollinearity(String file, Map<Integer, BlastRecord> byId, int geneCount) throws IOException {
        // A set, so a gene that appears in several pairs or blocks is counted once.
        Set<String> collinearGenes = new HashSet<>();
        for (Segment s : segments) {
            for (int id : s.getPairIds()) {
                collinearGenes.add(byId.get(id).getGene1());
                collinearGenes.add(byId.get(id).getGene2());
            }
        }
        try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
            pw.println("############### Parameters ###############");
            pw.println("# MATCH_SCORE: " + parameters.getMatchScore());
            pw.println("# MATCH_SIZE: " + parameters.getMatchSize());
            pw.println("# GAP_PENALTY: " + parameters.getGapPenalty());
            pw.println("# E_VALUE: " + CStyleFormatter.formatGeneral(parameters.getEValue()));
            pw.println("# MAX GAPS: " + parameters.getMaxGaps());
            pw.println("############### Statistics ###############");
            // For example 300 collinear genes out of 1200 print as 25.00; Locale.US keeps the
            // decimal point a dot, and zero genes print 0.00 instead of dividing by zero.
            pw.println("# Number of collinear genes: " + collinearGenes.size() + ", Percentage: "
                + String.format(java.util.Locale.US, "%.2f", geneCount == 0 ? 0.0 : 100.0 * collinearGenes.size() / geneCount));
            pw.println("# Number of all genes: " + geneCount);
            pw.println("##########################################");
            for (Segment s : segments) {
                // Each block gets one header line carrying its score, e-value, pair count,
                // molecule pair and strand word, followed by one line per pair.
                pw.println("## Alignment " + s.getIndex() + ": score=" + CStyleFormatter.formatFixedOneDecimal(s.getScore())
                    + " e_value=" + CStyleFormatter.formatGeneral(s.getEValue(), 2) + " N=" + s.size()
                    + " " + s.getMolPair() + " " + (s.isSameStrand() ? "plus" : "minus"));
                for (int j = 0; j < s.getPairIds().size(); j++) {
                    BlastRecord r = byId.get(s.getPairIds().get(j));
                    // j is the pair's position within the block, so the fifth pair of block 0
                    // prints as "  0-  4:" followed by both genes and the record's score.
                    pw.println(String.format("%3d-%3d:\t%s\t%s\t%s", s.getIndex(), j, r.getGene1(), r.getGene2(),
                        CStyleFormatter.formatPaddedGeneral(r.getScore(), 7, 2)));
                }
            }
        }
    }

    /**
     * Argument and state errors print their message and the help text, and any other exception
     * prints its stack trace; both paths exit with status 1.
     */
    public static void main(String[] args) {
        try {
            CommandLineParser.ParsedArgs parsed = CommandLineParser.parseLantaRenArgs(args);
            if (parsed.isShowHelp()) {
                CommandLineParser.printLantaRenHelp();
                return;
            }
            LantaRen lantaren = new LantaRen();
            lantaren.setParameters(parsed.getParameters());
            lantaren.setPairwiseOnly(parsed.isPairwiseOnly());
            lantaren.run(parsed.getInputFiles(), parsed.getOutputOptions());
        } catch (IllegalArgumentException | IllegalStateException e) {
            System.err.println("Error: " + e.getMessage());
            System.err.println();
            CommandLineParser.printLantaRenHelp();
            System.exit(1);
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
}
