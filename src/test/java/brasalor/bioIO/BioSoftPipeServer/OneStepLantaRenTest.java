package brasalor.bioIO.BioSoftPipeServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two small genomes with the same eight genes in the same order, through the demo's no-window run. */
class OneStepLantaRenTest {

    @TempDir
    Path dir;

    @Test
    void collinearGenesLinkTheTwoGenomes() throws Exception {
        Random rnd = new Random(5);
        String[] genes = new String[8];
        for (int i = 0; i < genes.length; i++) {
            StringBuilder g = new StringBuilder("ATG");
            while (g.length() < 450) {
                String codon = "" + "ACGT".charAt(rnd.nextInt(4)) + "ACGT".charAt(rnd.nextInt(4)) + "ACGT".charAt(rnd.nextInt(4));
                if (!List.of("TAA", "TAG", "TGA").contains(codon)) {
                    g.append(codon);
                }
            }
            genes[i] = g + "TAA";
        }
        for (String sp : List.of("Ananas_comosus", "Oryza_sativa")) {
            StringBuilder chr = new StringBuilder();
            StringBuilder gff = new StringBuilder("##gff-version 3\n");
            for (int i = 0; i < genes.length; i++) {
                chr.append("N".repeat(100 + 37 * i));
                int start = chr.length() + 1, end = chr.length() + genes[i].length();
                chr.append(genes[i]);
                String id = sp.substring(0, 2) + i;
                gff.append("chr1\tt\tgene\t").append(start).append('\t').append(end).append("\t.\t+\t.\tID=").append(id).append('\n');
                gff.append("chr1\tt\tmRNA\t").append(start).append('\t').append(end).append("\t.\t+\t.\tID=").append(id).append(".1;Parent=").append(id).append('\n');
                gff.append("chr1\tt\tCDS\t").append(start).append('\t').append(end).append("\t.\t+\t0\tID=").append(id).append(".cds;Parent=").append(id).append(".1\n");
            }
            Files.writeString(dir.resolve(sp + ".genome.fna"), ">chr1\n" + chr + "N".repeat(100) + "\n");
            Files.writeString(dir.resolve(sp + ".genome.gff3"), gff.toString());
        }
        OneStepMCScanDemoMain.main(new String[]{dir.toString(), "--no-viz"});

        Path out = dir.resolve("runtest_output");
        String prefix = "Ananas_comosus.genome.fna.vs.Oryza_sativa.genome.fna";
        List<String> links = Files.readAllLines(out.resolve(prefix + ".geneLinks.tab.xls"));
        for (int i = 0; i < genes.length; i++) {
            assertTrue(links.contains("G1_An" + i + ".1\tG2_Or" + i + ".1"), links.toString());
        }
        assertEquals(List.of("Ananas_comosus.genome.fna: G1_chr1", "#DISPLAY_ORIG_CHR: chr1", "Oryza_sativa.genome.fna: G2_chr1",
                "#DISPLAY_ORIG_CHR: chr1"), Files.readAllLines(out.resolve(prefix + ".MultipleSynteny.ChrLayout.tab.xls")));
        assertEquals("G1_chr1\tG1_An0.1\t101\t553\tchr1\tAn0.1", Files.readAllLines(out.resolve(prefix + ".genePosForPlot.tab.xls")).get(0));
    }
}
