package org.fennoria.pku.cpc2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CPC2StandaloneTest {

    @TempDir
    Path dir;

    @Test
    void labelsCodingAndNoncodingSequences() throws Exception {
        // A complete 120-codon ORF after a short leader, and a sequence without any ATG.
        String coding = "GCCACCATG" + "GCTGAAAAACTGGGCTCCGATCGTTTCCAG".repeat(12) + "TAAGCT";
        String noncoding = "TTAGCCTAACGTTAGGCTTAACCTGAGTCA".repeat(10);
        Path fasta = dir.resolve("in.fa");
        Files.writeString(fasta, ">c1\n" + coding + "\n>n1\n" + noncoding + "\n");
        String out = dir.resolve("res").toString();

        CPC2Standalone.main(new String[]{"-i", fasta.toString(), "-o", out, "--ORF"});

        List<String> rows = Files.readAllLines(Path.of(out + ".txt"));
        String[] c = rows.get(1).split("\t");
        String[] n = rows.get(2).split("\t");
        // M + 120 residues + the stop sign; the ORF starts at base 7 and is complete.
        assertEquals(List.of("c1", "375", "122"), List.of(c[0], c[1], c[2]));
        assertEquals("1", c[5]);
        assertEquals("7", c[6]);
        // M + (AEKLGSDRFQ) x 12: 12 K and 12 R against 12 D and 12 E, N-terminal M, C-terminal Q.
        assertEquals(6.3804, Double.parseDouble(c[4]), 1e-3, rows.get(1));
        assertEquals("coding", c[8]);
        assertEquals(List.of("n1", "0", "-1", "noncoding"), List.of(n[0], n[2], n[5], n[8]));

        CPC2Standalone.main(new String[]{"--example", "-o", out});
        assertTrue(Files.readString(Path.of(out + ".txt")).contains("\tcoding\n"));
    }

    @Test
    void outputNameEndingInTxtIsWrittenAsGiven() throws Exception {
        Path out = dir.resolve("results.txt");
        CPC2Standalone.main(new String[]{"--example", "-o", out.toString()});
        assertTrue(Files.readString(out).contains("\tcoding\n"));
        assertTrue(Files.notExists(dir.resolve("results.txt.txt")));
    }
}
