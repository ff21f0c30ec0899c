// Stand-in for the remote BLAST REST server of the com.dravitor.blastclient client: a small working
// replacement serving the client's endpoints under /api from a data folder of per-species FASTA
// files, running NCBI BLAST+ (makeblastdb, blastn/blastp/blastx/tblastn, blast_formatter,
// blastdbcmd) for real.
//
// Data folder: one sub-folder per species (e.g. Oryza_sativa/) holding any of Protein.fa, CDS.fa,
// Genome.fa, Transcript.fa (also .fasta/.fas); optional tree.nwk with a Newick tree of the species.
// BLAST databases and job files are written to <data folder>/.blastserver/.
//
// Start: java -cp <jar> standin.blastserver.BlastRestServer <data folder> [--host 127.0.0.1]
//        [--port 5000] [--api-key KEY]
package standin.blastserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class BlastRestServer {

    private static final List<String> DB_TYPES = Arrays.asList("Protein", "CDS", "Genome", "Transcript");
    private static final String[] FASTA_SUFFIXES = {".fa", ".fasta", ".fas"};
    private static final String SPECIES_NAME = "[A-Za-z0-9_\\-.]{2,100}";
    /** Output formats of the results/download endpoints and their BLAST -outfmt numbers. */
    private static final Map<String, String> FORMATS = Map.of("xml", "5", "tabular", "6", "pairwise", "0");

    private final Path dataDir;
    private final Path workDir;
    private final String apiKey;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** species -> database type -> BLAST database path; species match without regard to case, as
     * the client's tree parser lowercases leaf names. */
    private final Map<String, Map<String, Path>> databases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final ExecutorService runner = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "blast-jobs");
        t.setDaemon(true);
        return t;
    });
    private Javalin app;

    private static final class Job {
        final String id;
        final String species;
        final Path dir;
        volatile String status = "pending";
        volatile String error;

        Job(String id, String species, Path dir) {
            this.id = id;
            this.species = species;
            this.dir = dir;
        }
    }

    /** A request the server refuses, answered with this HTTP status and message. */
    private static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * @param apiKey the key clients must send as X-API-Key (all but /health), or null to accept any
     */
    public BlastRestServer(Path dataDir, String apiKey) {
        this.dataDir = dataDir;
        this.workDir = dataDir.resolve(".blastserver");
        this.apiKey = apiKey;
    }

    /**
     * Builds the missing or stale BLAST databases, then serves on host:port (0 picks a free port).
     * @return the port served on
     */
    public int start(String host, int port) throws IOException, InterruptedException {
        buildDatabases();
        app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.router.contextPath = "/api";
        });
        app.exception(ApiError.class, (e, ctx) -> reply(ctx, e.status, "success", false, "message", e.getMessage()));
        app.before(ctx -> {
            // The client's connection test asks /health without a key.
            if (apiKey != null && !ctx.path().equals("/api/health") && !apiKey.equals(ctx.header("X-API-Key"))) {
                throw new ApiError(401, "Invalid or missing API key");
            }
        });
        app.get("/health", ctx -> reply(ctx, 200, "status", "healthy", "species_count", databases.size()));
        app.get("/species/available", this::availableSpecies);
        app.get("/tree", this::tree);
        app.post("/blast/submit", this::submit);
        app.get("/blast/status/{job_id}", ctx -> {
            Job job = job(ctx.pathParam("job_id"));
            reply(ctx, 200, "success", true, "job_id", job.id, "status", job.status,
                    "work_dir", job.dir.toString(), "error", job.error);
        });
        app.get("/blast/results/{job_id}", ctx -> {
            Job job = completedJob(ctx.pathParam("job_id"));
            String format = format(ctx);
            reply(ctx, 200, "success", true, "job_id", job.id, "format", format,
                    "content", Files.readString(job.dir.resolve("result." + format)));
        });
        app.get("/blast/download/{job_id}", ctx -> {
            Job job = completedJob(ctx.pathParam("job_id"));
            String format = format(ctx);
            ctx.header("Content-Disposition", "attachment; filename=\"" + job.id + "." + format + ".txt\"");
            ctx.contentType("text/plain; charset=utf-8").result(Files.readString(job.dir.resolve("result." + format)));
        });
        app.post("/blast/extract-sequence", this::extractSequence);
        app.start(host, port);
        return app.port();
    }

    public void stop() {
        if (app != null) {
            app.stop();
        }
        runner.shutdownNow();
    }

    private void buildDatabases() throws IOException, InterruptedException {
        List<Path> speciesDirs;
        try (Stream<Path> list = Files.list(dataDir)) {
            speciesDirs = list.filter(Files::isDirectory)
                    .filter(d -> d.getFileName().toString().matches(SPECIES_NAME)).sorted().toList();
        }
        for (Path speciesDir : speciesDirs) {
            String species = speciesDir.getFileName().toString();
            for (String type : DB_TYPES) {
                Path fasta = null;
                for (String suffix : FASTA_SUFFIXES) {
                    if (fasta == null && Files.isRegularFile(speciesDir.resolve(type + suffix))) {
                        fasta = speciesDir.resolve(type + suffix);
                    }
                }
                if (fasta == null) {
                    continue;
                }
                Path db = workDir.resolve("db").resolve(species).resolve(type);
                Path stamp = db.resolveSibling(type + ".built");
                if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(fasta)) < 0) {
                    Files.createDirectories(db.getParent());
                    run(List.of("makeblastdb", "-in", fasta.toString(), "-dbtype", isProtein(type) ? "prot" : "nucl",
                            "-parse_seqids", "-title", species + " " + type, "-out", db.toString()), null);
                    Files.writeString(stamp, fasta.toString());
                }
                databases.computeIfAbsent(species, k -> new TreeMap<>()).put(type, db);
            }
        }
    }

    private void availableSpecies(Context ctx) {
        Map<String, List<String>> data = new LinkedHashMap<>();
        for (String type : DB_TYPES) {
            List<String> species = new ArrayList<>();
            databases.forEach((name, dbs) -> {
                if (dbs.containsKey(type)) {
                    species.add(name);
                }
            });
            data.put(type, species);
        }
        reply(ctx, 200, "success", true, "message", databases.size() + " species available", "data", data);
    }

    private void tree(Context ctx) throws IOException {
        List<String> species = new ArrayList<>(databases.keySet());
        Path treeFile = dataDir.resolve("tree.nwk");
        String newick = Files.isRegularFile(treeFile) ? Files.readString(treeFile).trim()
                : "(" + String.join(",", species) + ");";
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("tree", newick);
        data.put("species_list", species);
        reply(ctx, 200, "success", true, "data", data);
    }

    private void submit(Context ctx) throws IOException {
        JsonObject body = body(ctx);
        String species = text(body, "species");
        String type = text(body, "database_type");
        if (species == null || !databases.containsKey(species)) {
            throw new ApiError(400, "Unknown species: " + species);
        }
        Path db = databases.get(species).get(type);
        if (db == null) {
            throw new ApiError(400, "No " + type + " database for species " + species);
        }
        String sequence = text(body, "sequence");
        sequence = sequence == null ? "" : sequence.replaceAll("(?m)^>.*$", "").replaceAll("\\s+", "").toUpperCase();
        if (sequence.length() < 5 || sequence.length() > 100000) {
            throw new ApiError(400, "Sequence must have 5 to 100000 letters");
        }
        if (!sequence.matches("[A-Z*\\-]+")) {
            throw new ApiError(400, "Sequence holds characters other than letters, '*' and '-'");
        }
        String evalue = text(body, "evalue") != null ? text(body, "evalue") : "10";
        int maxTargetSeqs = body.has("max_target_seqs") ? body.get("max_target_seqs").getAsInt() : 500;
        try {
            if (!(Double.parseDouble(evalue) > 0)) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Invalid evalue: " + evalue);
        }
        if (maxTargetSeqs < 1 || maxTargetSeqs > 1000) {
            throw new ApiError(400, "max_target_seqs must be between 1 and 1000");
        }
        boolean nucleotideQuery = sequence.matches("[ACGTNU]+");
        boolean proteinDb = isProtein(type);
        String program = text(body, "blast_type") != null ? text(body, "blast_type").toLowerCase() : "auto";
        if (program.equals("auto")) {
            program = nucleotideQuery ? (proteinDb ? "blastx" : "blastn") : (proteinDb ? "blastp" : "tblastn");
        }
        Boolean searchesProtein = Map.of("blastn", false, "tblastn", false, "blastp", true, "blastx", true).get(program);
        if (searchesProtein == null || searchesProtein != proteinDb) {
            throw new ApiError(400, "blast_type " + program + " cannot search a " + type + " database");
        }

        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Job job = new Job(id, species, workDir.resolve("jobs").resolve(id));
        Files.createDirectories(job.dir);
        Files.writeString(job.dir.resolve("query.fa"), ">query\n" + sequence + "\n");
        jobs.put(id, job);
        List<String> command = List.of(program, "-query", job.dir.resolve("query.fa").toString(), "-db", db.toString(),
                "-outfmt", "11", "-out", job.dir.resolve("result.asn").toString(), "-evalue", evalue,
                "-max_target_seqs", String.valueOf(maxTargetSeqs), "-num_threads", "1");
        runner.submit(() -> runJob(job, command));
        reply(ctx, 200, "success", true, "job_id", id, "message", program + " job submitted against " + species + " " + type);
    }

    private void runJob(Job job, List<String> command) {
        job.status = "running";
        try {
            run(command, job.dir);
            // The archive (-outfmt 11) gives each result format the client can ask for.
            for (Map.Entry<String, String> format : FORMATS.entrySet()) {
                run(List.of("blast_formatter", "-archive", job.dir.resolve("result.asn").toString(),
                        "-outfmt", format.getValue(), "-out", job.dir.resolve("result." + format.getKey()).toString()), job.dir);
            }
            job.status = "completed";
        } catch (Exception e) {
            job.error = e.getMessage();
            job.status = "failed";
        }
    }

    private void extractSequence(Context ctx) {
        JsonObject body = body(ctx);
        String geneId = text(body, "gene_id");
        String species = text(body, "species");
        String jobId = text(body, "job_id");
        if (species == null && jobId != null && jobs.containsKey(jobId)) {
            species = jobs.get(jobId).species;
        }
        String requested = text(body, "sequence_type") != null ? text(body, "sequence_type") : "CDS";
        String type = Map.of("cds", "CDS", "transcript", "Transcript", "protein", "Protein", "gdna", "Genome")
                .get(requested.toLowerCase());
        String error = null;
        if (geneId == null) {
            error = "gene_id is required";
        } else if (species == null || !databases.containsKey(species)) {
            error = "Unknown species: " + species;
        } else if (type == null || flag(body, "include_upstream") || flag(body, "include_downstream")) {
            error = "Sequence type " + requested + " and flanking sequences need a genome annotation, which this server has not";
        } else if (body.has("include_gene") && !flag(body, "include_gene")) {
            error = "Nothing to extract: include_gene is false";
        } else if (!databases.get(species).containsKey(type)) {
            error = "No " + type + " data for species " + species;
        }
        String sequence = null;
        if (error == null) {
            try {
                sequence = run(List.of("blastdbcmd", "-db", databases.get(species).get(type).toString(),
                        "-entry", geneId, "-outfmt", "%s"), null).replaceAll("\\s+", "");
            } catch (Exception e) {
                error = "Gene " + geneId + " not found in " + species + " " + type;
            }
        }
        if (error != null) {
            reply(ctx, 200, "success", false, "gene_id", geneId, "error", error);
            return;
        }
        Map<String, Object> gene = new LinkedHashMap<>();
        gene.put("sequence", sequence);
        gene.put("length", sequence.length());
        gene.put("sequenceType", requested);
        reply(ctx, 200, "success", true, "gene_id", geneId, "sequence", sequence, "length", sequence.length(),
                "species", species, "jobId", jobId, "extractionMode", "gene", "sequenceType", requested,
                "gene", gene, "sequenceParts", List.of("gene"));
    }

    private Job job(String id) {
        Job job = jobs.get(id);
        if (job == null) {
            throw new ApiError(404, "Job " + id + " not found");
        }
        return job;
    }

    private Job completedJob(String id) {
        Job job = jobs.get(id);
        if (job == null || !"completed".equals(job.status)) {
            throw new ApiError(404, "Job " + id + " not found or not completed");
        }
        return job;
    }

    private static String format(Context ctx) {
        String format = ctx.queryParam("format") != null ? ctx.queryParam("format").toLowerCase() : "tabular";
        if (!FORMATS.containsKey(format)) {
            throw new ApiError(400, "Unknown format " + format + "; use xml, tabular or pairwise");
        }
        return format;
    }

    private static boolean isProtein(String type) {
        return "Protein".equals(type);
    }

    private static JsonObject body(Context ctx) {
        try {
            return JsonParser.parseString(ctx.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "The request body must be a JSON object");
        }
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() || value.getAsString().isBlank() ? null : value.getAsString().trim();
    }

    private static boolean flag(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() && body.get(key).getAsBoolean();
    }

    /** Answers with a JSON object of the given key/value pairs; null values are left out. */
    private void reply(Context ctx, int status, Object... pairs) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        }
        ctx.status(status).contentType("application/json").result(gson.toJson(json));
    }

    /** Runs a BLAST+ program and returns its output; a non-zero exit raises its output as the error. */
    private static String run(List<String> command, Path dir) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (dir != null) {
            builder.directory(dir.toFile());
        }
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(command.get(0) + " failed: " + output.trim());
        }
        return output;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args[0].startsWith("-")) {
            System.err.println("Usage: BlastRestServer <data folder> [--host 127.0.0.1] [--port 5000] [--api-key KEY]");
            System.exit(1);
        }
        String host = "127.0.0.1";
        int port = 5000;
        String key = null;
        for (int i = 1; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host": host = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--api-key": key = args[i + 1]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        BlastRestServer server = new BlastRestServer(Paths.get(args[0]), key);
        int served = server.start(host, port);
        System.out.println("BLAST server stand-in on http://" + host + ":" + served + "/api with "
                + server.databases.size() + " species");
    }
}
