package brasalor.bioDoer.Kegg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Fetches a KEGG GENES entry (e.g. "ath:AT1G01010") through the KEGG REST "get" operation and
 * reads its flat-file sections.
 */
class GetGene {

	private static final String KEGG_GET = "https://rest.kegg.jp/get/";

	/** @return the entry, or null when KEGG has none for the id */
	public static GeneEntry getEntry(String id) throws IOException {
		String text = download(id);
		return text == null ? null : parse(text);
	}

	/** As getEntry(id), keeping each downloaded entry in tmpDir and reading it from there next time. */
	public static GeneEntry getEntry(String tmpDir, String id) throws IOException {
		File cached = new File(tmpDir, id.replaceAll("[^A-Za-z0-9._-]", "_") + ".kegg");
		if (cached.isFile()) {
			return parse(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
		}
		String text = download(id);
		if (text == null) {
			return null;
		}
		new File(tmpDir).mkdirs();
		Files.write(cached.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return parse(text);
	}

	private static String download(String id) throws IOException {
		try (InputStream in = new URL(KEGG_GET + id).openStream()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return text.trim().isEmpty() ? null : text;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Section names start in column 0, their content at column 12; BRITE levels are marked by one
	 * more leading space each, and a line with no deeper line after it ends a path.
	 */
	static GeneEntry parse(String text) {
		GeneEntry ge = new GeneEntry();
		String section = "";
		String[] path = new String[8];
		int lastDepth = -1;
		StringBuilder dblinks = new StringBuilder();
		StringBuilder seq = new StringBuilder();
		boolean firstAaLine = false;
		for (String line : text.split("\r?\n")) {
			if (line.startsWith("///")) {
				break;
			}
			if (!line.isEmpty() && line.charAt(0) != ' ') {
				if (section.equals("BRITE")) {
					addBrite(ge, path, lastDepth);
				}
				section = line.split("\\s+")[0];
				lastDepth = -1;
				firstAaLine = true;
			}
			String content = line.length() > 12 ? line.substring(12) : "";
			switch (section) {
				case "ORTHOLOGY": {
					String[] kv = content.trim().split("\\s+", 2);
					if (ge.orthology.Knum == null) {
						ge.orthology.Knum = kv[0];
						ge.orthology.Kdefinition = kv.length > 1 ? kv[1] : "";
					}
					break;
				}
				case "PATHWAY": {
					String[] kv = content.trim().split("\\s+", 2);
					Pathway p = new Pathway();
					p.mapId = kv[0];
					p.mapDef = kv.length > 1 ? kv[1] : "";
					ge.pathways.add(p);
					break;
				}
				case "DBLINKS":
					dblinks.append(dblinks.length() > 0 ? "; " : "").append(content.trim());
					break;
				case "AASEQ":
					// The first line holds the length only.
					if (!firstAaLine) {
						seq.append(content.trim());
					}
					break;
				case "BRITE": {
					int depth = content.length() - content.replaceAll("^ +", "").length();
					if (depth <= lastDepth) {
						addBrite(ge, path, lastDepth);
					}
					if (depth < path.length) {
						path[depth] = content.trim();
						lastDepth = depth;
					}
					break;
				}
				default:
					break;
			}
			firstAaLine = false;
		}
		if (section.equals("BRITE")) {
			addBrite(ge, path, lastDepth);
		}
		ge.dblinks = dblinks.toString();
		ge.aaSeq = seq.toString();
		return ge;
	}

	/** Adds the path ending at depth; level 0 (the hierarchy name) is skipped. */
	private static void addBrite(GeneEntry ge, String[] path, int depth) {
		if (depth < 1) {
			return;
		}
		Brite b = new Brite();
		b.A = path[1];
		b.B = depth >= 2 ? path[2] : "";
		b.C = depth >= 3 ? path[3] : "";
		b.D = depth >= 4 ? path[4] : "";
		ge.brite.add(b);
	}
}
