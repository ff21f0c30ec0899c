package brasalor.Trial.fengdecode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecodeTab2SeqEndTest {

    @TempDir
    Path dir;

    private static String row(String header) {
        return header + "\tUMI\tR3\tB3\t1\tR2\tB2\t2\tR1\tB1\t3\n";
    }

    /**
     * The global alignment of each read against the anchor gives the bases before the anchor:
     * r1 has 20 (the first 12 are written), r2 only 5 and r3 no anchor at all (both NULL); r4's
     * table row has a negative round index and is skipped.
     */
    @Test
    void writesTheBasesBeforeTheAnchor() throws Exception {
        String anchor = new DecodeTab2SeqEnd().anchorSeq_1;
        String prefix = "ACGTTGCAAGTCCATGGTAC";
        Files.writeString(dir.resolve("decode.tab"), row("@r1 1:N") + row("@r2") + row("@r3")
                + "@r4\tUMI\tR3\tB3\t-1\tR2\tB2\t2\tR1\tB1\t3\n");
        Files.writeString(dir.resolve("r1.fq"), "@r1 1:N\n" + prefix + anchor + "GGGCCCAAAT\n+\nIIII\n"
                + "@r2\nTTGCA" + anchor.substring(0, 28) + "\n+\nIIII\n"
                + "@r3\n" + "ATATATATATCGCGCGCGCGATATATATATCGCGCGCGCG\n+\nIIII\n"
                + "@r4\n" + prefix + anchor + "\n+\nIIII\n");

        DecodeTab2SeqEnd.main(new String[]{"--decodeTab", dir.resolve("decode.tab").toString(),
            "--inR1Fq", dir.resolve("r1.fq").toString(), "--outExtractTab", dir.resolve("out.tab").toString()});

        assertEquals(List.of(prefix.substring(0, 12) + "\t" + row("@r1 1:N").trim(), "NULL\t" + row("@r2").trim(),
                "NULL\t" + row("@r3").trim()), Files.readAllLines(dir.resolve("out.tab")));
    }
}
