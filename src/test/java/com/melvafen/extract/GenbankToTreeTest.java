/*
 * Builds small GenBank files from random DNA and checks what the extraction code makes of them,
 * through GUIAnalysisRunner in CDS mode, through Main.main or by calling
 * InputHandler.parseGenbankInput directly. The helpers feed one another: writeGenbank fixes a
 * three-gene layout, record writes a whole entry from alternating gene and location strings, and
 * feature appends one CDS to it. Expected sequences are taken from the first species while its
 * genome is assembled and are then looked up in the per-gene FASTA files; the runner tests also
 * need the tree file to name every species.
 */
package com.melvafen.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenbankToTreeTest {

    /**
     * JUnit gives each test method a fresh folder, so every test can create its own gb and out
     * subfolders without meeting another test's files.
     */
    @TempDir
    Path dir;

    @Test
    void genbankFilesBecomeCdsTreeThroughGuiRunner() throws Exception {
        // A fixed seed gives the same genes and mutations on every run, so the FASTA and tree
        // checks can be repeated.
        Random random = new Random(7);
        // The lengths match the coordinates in writeGenbank: rbcL 1..300, the first matK exon
        // 301..450, a 30-base intron 451..480, the second exon 481..630 and psbA 631..930.
        String rbcL = randomDna(random, 300), exon1 = randomDna(random, 150), exon2 = randomDna(random, 150),
                psbA = randomDna(random, 300);
        Path input = Files.createDirectories(dir.resolve("gb"));
        String[] species = {"Alpha one", "Beta two", "Gamma three", "Delta four"};
        // Holds the first species' expected output: index 0 is the matK exons without the intron,
        // index 1 is the psbA gene on its own strand.
        String[] first = new String[2];
        for (int s = 0; s < species.length; s++) {
            // Genes differ a little between species; matK has an intron and psbA lies on the minus strand.
            String r = mutate(rbcL, random), e1 = mutate(exon1, random), e2 = mutate(exon2, random), p = mutate(psbA, random);
            // 300 + 150 + 30 + 150 + 300 gives the 930 bases the features span; psbA is stored
            // reverse-complemented, so only a reader that undoes complement(631..930) gets p back.
            String seq = r + e1 + "T".repeat(30) + e2 + reverseComplement(p);
            writeGenbank(input.resolve("sp" + s + ".gb"), species[s], seq);
            if (s == 0) {
                first[0] = e1 + e2;
                first[1] = p;
            }
        }

        Path out = dir.resolve("out");
        List<String> events = new ArrayList<>();
        GUIAnalysisRunner runner = new GUIAnalysisRunner(new AnalysisProgressListener() {
            public void onProgress(int percentage, String status) { }
            public void onComplete(String resultsPath) { events.add("complete " + resultsPath); }
            public void onError(String error, Exception e) { events.add("error " + error); }
            public void onCancelled() { events.add("cancelled"); }
        });
        // The assertions that follow read the events and files at once, so they rely on this call
        // having finished the whole run when it returns.
        runner.runAnalysis(GUIAnalysisRunner.AnalysisMode.CDS, input.toString(), out.toString(), 100.0, 1);

        // The extraction: joined exons are concatenated and the minus-strand gene is read back.
        String matK = Files.readString(out.resolve("sequences/matK.fasta"));
        // Headers carry the organism with its space turned into an underscore, and each sequence
        // sits on a single line after its header.
        assertTrue(matK.contains(">Alpha_one\n" + first[0] + "\n"), matK);
        assertTrue(Files.readString(out.resolve("sequences/psbA.fasta")).contains(">Alpha_one\n" + first[1] + "\n"));
        // The text starts with '>', so split gives an empty first piece and length minus one
        // counts the records: one rbcL per species, four in all.
        assertEquals(4, Files.readString(out.resolve("sequences/rbcL.fasta")).split(">").length - 1);

        assertEquals(List.of("complete " + out), events);
        String tree = Files.readString(out.resolve("phylogeny/OG_cds_tree.treefile"));
        for (String name : species) {
            assertTrue(tree.contains(name.replace(' ', '_')), tree);
        }
    }

    /** The command-line extraction: the two records of one species count each of its genes twice. */
    @Test
    void mainWritesGeneCountMatrixAndProteinFasta() throws Exception {
        // Three files from two species, all with the same 930-base genome, so the counts depend
        // only on how many records each species has.
        Path input = Files.createDirectories(dir.resolve("gb"));
        String seq = randomDna(new Random(3), 930);
        writeGenbank(input.resolve("a1.gb"), "Alpha one", seq);
        writeGenbank(input.resolve("a2.gb"), "Alpha one", seq);
        writeGenbank(input.resolve("b.gb"), "Beta two", seq);
        Path out = dir.resolve("out");

        Main.main(new String[] {input.toString(), out.toString()});

        assertEquals(List.of("Species,matK,psbA,rbcL", "Alpha one,2,2,2", "Beta two,1,1,1"),
                Files.readAllLines(output(out, "all_genes_matrix_")));
        List<String> proteins = Files.readAllLines(output(out, "protein_sequences_"));
        // Three records times three CDS times a header line and a sequence line gives 18 lines;
        // the first pair is Alpha one's rbcL and the last is Beta two's psbA.
        assertEquals(18, proteins.size());
        // The product reads 'unknown product' because feature writes no /product qualifier, and
        // the protein is the /translation text MSTAV.
        assertEquals(List.of(">Alpha one|rbcL|unknown product", "MSTAV"), proteins.subList(0, 2));
        assertEquals(List.of(">Beta two|psbA|unknown product", "MSTAV"), proteins.subList(16, 18));
    }

    /**
     * Picks the output file whose name starts with the prefix; orElseThrow fails the test when
     * there is none, and try-with-resources closes the directory stream.
     */
    private static Path output(Path dir, String prefix) throws Exception {
        try (var files = Files.list(dir)) {
            return files.filter(p -> p.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
        }
    }

    private static void writeGenbank(Path file, String organism, String seq) throws Exception {
        Files.writeString(file, record(organism, seq, "rbcL", "1..300", "matK", "join(301..450,481..630)",
                "psbA", "complement(631..930)"));
    }

    /**
     * Appends one CDS in GenBank's column layout, with the feature key indented five spaces and
     * qualifiers starting at column 22; every CDS gets the same MSTAV translation.
     */
    private static void feature(StringBuilder gb, String gene, String location) {
        gb.append("     CDS             ").append(location).append("\n");
        gb.append("                     /gene=\"").append(gene).append("\"\n");
        gb.append("                     /translation=\"MSTAV\"\n");
    }

    private static String randomDna(Random random, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append("ACGT".charAt(random.nextInt(4)));
        }
        return sb.toString();
    }

    /**
     * Replaces each base with a random one at a chance of 8 in 100, and the new base can equal the
     * old one; the length never changes, so every feature coordinate stays valid.
     */
    private static String mutate(String dna, Random random) {
        char[] c = dna.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (random.nextInt(100) < 8) {
                c[i] = "ACGT".charAt(random.nextInt(4));
            }
        }
        return new String(c);
    }

    /**
     * Walks the sequence backwards and maps each base by its position in ACGT to TGCA (A to T, C
     * to G, G to C, T to A); any other letter gives index -1 and charAt throws.
     */
    private static String reverseComplement(String dna) {
        StringBuilder sb = new StringBuilder();
        for (int i = dna.length() - 1; i >= 0; i--) {
            sb.append("TGCA".charAt("ACGT".indexOf(dna.charAt(i))));
        }
        return sb.toString();
    }

    /** A species without psbA keeps its row in the tree; psbA as a join of complement parts is read in transcript order. */
    @Test
    void speciesLackingAGeneStaysInTreeAndComplementJoinIsReadInOrder() throws Exception {
        // rbcL takes 1..300, matK 301..600 and the reverse-complemented psbA 601..900, which makes
        // a 900-base genome.
        Random random = new Random(11);
        String rbcL = randomDna(random, 300), matK = randomDna(random, 300), psbA = randomDna(random, 300);
        Path input = Files.createDirectories(dir.resolve("gb"));
        String[] species = {"Alpha one", "Beta two", "Gamma three", "Delta four"};
        String first = null;
        for (int s = 0; s < species.length; s++) {
            String p = mutate(psbA, random);
            // Keeps species 0's psbA, the value the FASTA check expects under Alpha_one.
            first = first == null ? p : first;
            String seq = mutate(rbcL, random) + mutate(matK, random) + reverseComplement(p);
            // If p is split into halves P1 and P2, the genome holds rc(P2) at 601..750 and rc(P1)
            // at 751..900, so reading complement(751..900) before complement(601..750) gives P1
            // then P2, which is p.
            String[] features = {"rbcL", "1..300", "matK", "301..600", "psbA", "join(complement(751..900),complement(601..750))"};
            // The last species, Delta four, gets only the first four strings, rbcL and matK, so it
            // has no psbA.
            Files.writeString(input.resolve("sp" + s + ".gb"), record(species[s], seq, s < 3 ? features : Arrays.copyOf(features, 4)));
        }

        Path out = dir.resolve("out");
        List<String> events = new ArrayList<>();
        GUIAnalysisRunner runner = new GUIAnalysisRunner(new AnalysisProgressListener() {
            public void onProgress(int percentage, String status) { }
            public void onComplete(String resultsPath) { events.add("complete"); }
            public void onError(String error, Exception e) { events.add("error " + error); }
            public void onCancelled() { events.add("cancelled"); }
        });
        runner.runAnalysis(GUIAnalysisRunner.AnalysisMode.CDS, input.toString(), out.toString(), 70.0, 1);

        assertEquals(List.of("complete"), events);
        String psbAFasta = Files.readString(out.resolve("sequences/psbA.fasta"));
        assertTrue(psbAFasta.contains(">Alpha_one\n" + first + "\n"), psbAFasta);
        String tree = Files.readString(out.resolve("phylogeny/OG_cds_tree.treefile"));
        for (String name : species) {
            assertTrue(tree.contains(name.replace(' ', '_')), tree);
        }
    }

    /** A record without ORIGIN keeps its last gene when another record follows in the same file. */
    @Test
    void recordWithoutSequenceKeepsItsLastGene() throws Exception {
        // A first record with no sequence is followed in the same file by a full second record.
        Path file = dir.resolve("a.gb");
        Files.writeString(file, record("Alpha one", null, "rbcL", "1..300", "psbA", "301..600")
                + record("Beta two", randomDna(new Random(5), 600), "rbcL", "1..300", "psbA", "301..600"));

        List<ImprovedGenbankRecord> records = InputHandler.parseGenbankInput(file.toString());

        assertEquals(2, records.size());
        // The first record still has both CDS, so its psbA survives even though the next LOCUS
        // line comes where ORIGIN would be.
        assertEquals(2, records.get(0).getProteinCodingFeatures().size());
        assertEquals(2, records.get(1).getProteinCodingFeatures().size());
    }

    /** A product wrapped at a word boundary keeps the space; a wrapped translation is joined without one. */
    @Test
    void wrappedProductKeepsItsSpaceAndWrappedTranslationDoesNot() throws Exception {
        Path file = dir.resolve("a.gb");
        // Swaps the one-line translation for a product wrapped after 'large' and a translation
        // wrapped in mid-sequence, both continued on lines indented to column 22.
        Files.writeString(file, record("Alpha one", null, "rbcL", "1..300").replace("/translation=\"MSTAV\"\n",
                "/product=\"ribulose-1,5-bisphosphate carboxylase/oxygenase large\n"
                        + "                     subunit\"\n"
                        + "                     /translation=\"MSPQTETKASVGFKAGVKDYKLTYYTPEYETKDTDILAAFRVTPQPG\n"
                        + "                     VPPEEAGAAVAAESSTGT\"\n"));

        GenbankFeature cds = InputHandler.parseGenbankInput(file.toString()).get(0).getProteinCodingFeatures().get(0);

        assertEquals("ribulose-1,5-bisphosphate carboxylase/oxygenase large subunit", cds.getProduct());
        assertEquals("MSPQTETKASVGFKAGVKDYKLTYYTPEYETKDTDILAAFRVTPQPGVPPEEAGAAVAAESSTGT", cds.getTranslation());
    }

    /** One record with CDS features given as gene, location pairs; without ORIGIN when seq is null. */
    private static String record(String organism, String seq, String... features) {
        StringBuilder gb = new StringBuilder();
        // Without a sequence, the LOCUS and source span fall back to 600 bases, which covers the
        // 1..300 and 301..600 features used with a null seq.
        int length = seq != null ? seq.length() : 600;
        gb.append("LOCUS       X").append(organism.length()).append("   ").append(length)
                .append(" bp    DNA     circular PLN 01-JAN-2020\n");
        gb.append("DEFINITION  ").append(organism).append(" chloroplast, complete genome.\n");
        gb.append("SOURCE      chloroplast ").append(organism).append("\n  ORGANISM  ").append(organism).append("\n");
        gb.append("FEATURES             Location/Qualifiers\n");
        gb.append("     source          1..").append(length).append("\n");
        gb.append("                     /organism=\"").append(organism).append("\"\n");
        // Reads the features two at a time as gene and location; an odd number of strings makes
        // features[i + 1] throw.
        for (int i = 0; i < features.length; i += 2) {
            feature(gb, features[i], features[i + 1]);
        }
        if (seq != null) {
            gb.append("ORIGIN\n");
            // Writes 60 bases per line, each line opening with its 1-based start right-aligned in
            // nine columns and followed by up to six lowercase blocks of ten, e.g. '       61
            // acgt...' for i = 60.
            for (int i = 0; i < seq.length(); i += 60) {
                gb.append(String.format("%9d", i + 1));
                for (int j = i; j < Math.min(i + 60, seq.length()); j += 10) {
                    gb.append(' ').append(seq.substring(j, Math.min(j + 10, seq.length())).toLowerCase());
                }
                gb.append('\n');
            }
        }
        // The // terminator ends the entry, so two records appended to each other form one
        // multi-record file.
        return gb.append("//\n").toString();
    }
}
