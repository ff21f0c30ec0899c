// Stand-in for eggNOG-mapper (not served by any registry). It runs the seed ortholog search for
// real with DIAMOND (blastp of the input proteins against the scope's .dmnd database) and writes
// <prefix>.emapper.hits and <prefix>.emapper.annotations. The annotation of each query is the row
// of its best hit in eggnog.db when that file is a tab-separated table (a '#' header naming the
// annotation columns, first column the protein name as in the .dmnd database); the real
// eggNOG SQLite database is not read, and its columns are then written as "-".
package eggnogmapper.emapper;

import eggnogmapper.cli.CliArgs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One DIAMOND-mode run: seed orthologs, then annotations.
 */
public final class EmapperPipeline {

    static final String[] ANNOTATION_COLUMNS = {"eggNOG_OGs", "max_annot_lvl", "COG_category", "Description",
        "Preferred_name", "GOs", "EC", "KEGG_ko", "KEGG_Pathway", "KEGG_Module", "KEGG_Reaction", "KEGG_rclass", "BRITE",
        "KEGG_TC", "CAZy", "BiGG_Reaction", "PFAMs"};
    private static final String HIT_FIELDS = "qseqid sseqid evalue bitscore qstart qend sstart send pident qcovhsp scovhsp";

    private final CliArgs args;

    public EmapperPipeline(CliArgs args) {
        this.args = args;
    }

    public void run() throws IOException, InterruptedException {
        File outDir = new File(args.outputDir);
        File hits = new File(outDir, args.outputPrefix + ".emapper.hits");
        File annotations = new File(outDir, args.outputPrefix + ".emapper.annotations");
        if (!args.override && (hits.exists() || annotations.exists())) {
            throw new IOException("Output files exist; use --override to replace them: " + hits);
        }
        String dmnd = args.dmndDb != null ? args.dmndDb : new File(args.dataDir, "eggnog_proteins.dmnd").getPath();
        outDir.mkdirs();
        File raw = File.createTempFile("emapper", ".hits", outDir);
        try {
            List<String> cmd = new ArrayList<>(Arrays.asList("diamond", "blastp", "--db", dmnd, "--query", args.input,
                    "--out", raw.getAbsolutePath(), "--threads", String.valueOf(args.cpu), "--evalue", String.valueOf(args.evalue),
                    "--outfmt", "6"));
            cmd.addAll(Arrays.asList(HIT_FIELDS.split(" ")));
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) {
                throw new IOException("diamond failed:\n" + log);
            }
            LinkedHashMap<String, String[]> best = new LinkedHashMap<>();
            try (BufferedReader br = new BufferedReader(new FileReader(raw));
                    BufferedWriter bw = new BufferedWriter(new FileWriter(hits))) {
                bw.write("## diamond blastp of " + args.input + " against " + dmnd + "\n");
                bw.write("#qseqid\tsseqid\tevalue\tbitscore\tqstart\tqend\tsstart\tsend\tpident\tqcov\tscov\n");
                String line;
                while ((line = br.readLine()) != null) {
                    bw.write(line + "\n");
                    String[] cols = line.split("\t");
                    // DIAMOND lists the hits of a query best first.
                    best.putIfAbsent(cols[0], cols);
                }
            }
            HashMap<String, String[]> db = readAnnotationTable(args.dataDir == null ? null : new File(args.dataDir, "eggnog.db"));
            String[] header = db.remove("#header");
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(annotations))) {
                bw.write("#query\tseed_ortholog\tevalue\tscore\t" + String.join("\t", ANNOTATION_COLUMNS) + "\n");
                for (String[] hit : best.values()) {
                    StringBuilder sb = new StringBuilder(hit[0] + "\t" + hit[1] + "\t" + hit[2] + "\t" + hit[3]);
                    String[] row = db.get(hit[1]);
                    for (String col : ANNOTATION_COLUMNS) {
                        int i = header == null ? -1 : Arrays.asList(header).indexOf(col);
                        sb.append('\t').append(row != null && i > 0 && i < row.length && !row[i].isEmpty() ? row[i] : "-");
                    }
                    bw.write(sb.append('\n').toString());
                }
                bw.write("## " + best.size() + " queries annotated\n");
            }
        } finally {
            raw.delete();
        }
    }

    /** protein name -> row; the header row is kept under "#header". Empty when not a text table. */
    private static HashMap<String, String[]> readAnnotationTable(File f) throws IOException {
        HashMap<String, String[]> rows = new HashMap<>();
        if (f == null || !f.isFile()) {
            return rows;
        }
        byte[] head = new byte[16];
        try (InputStream in = Files.newInputStream(f.toPath())) {
            int n = in.read(head);
            if (n >= 15 && new String(head, 0, 15, StandardCharsets.US_ASCII).equals("SQLite format 3")) {
                return rows;
            }
        }
        try (BufferedReader br = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] cols = line.split("\t", -1);
                if (line.startsWith("#")) {
                    rows.putIfAbsent("#header", cols);
                } else if (!line.trim().isEmpty()) {
                    rows.put(cols[0], cols);
                }
            }
        }
        return rows;
    }
}
