package com.dravitor.blastclient.util;

import brasalor.bioIO.BlastXml.BlastConstants;
import brasalor.bioIO.BlastXml.BlastTableRecord;
import brasalor.bioIO.BlastXml.BlastXmlReaderBigFile;
import brasalor.bioIO.BlastXml.Hit;
import brasalor.bioIO.BlastXml.Hsp;
import brasalor.bioIO.BlastXml.Iteration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Improved BLAST XML converter that uses brasalor's BlastXmlReaderBigFile
 * Supports XML, Tabular (outfmt 6), and Pairwise formats
 */
public class ImprovedBlastXmlConverter {

    private static final Log logger = LoggerUtil.getLogger(ImprovedBlastXmlConverter.class);

    /**
     * Convert BLAST XML to Pairwise format
     *
     * @param blastXml The BLAST XML string content
     * @return Pairwise format BLAST output as string
     * @throws Exception If conversion fails
     */
    public static String convertXmlToPairwise(String blastXml) throws Exception {
        LoggerUtil.info(logger, "Converting BLAST XML to Pairwise format");

        File xmlFile = null;
        File pairwiseFile = null;

        try {
            // Create temporary XML file
            xmlFile = File.createTempFile("blast_xml_", ".xml");
            // The reader takes a File, so the XML string is first written to a temp file as UTF-8.
            Files.write(xmlFile.toPath(), blastXml.getBytes("UTF-8"));

            // Create temporary pairwise output file
            pairwiseFile = File.createTempFile("blast_pairwise_", ".txt");

            // Read XML using improved reader
            try (BlastXmlReaderBigFile reader = new BlastXmlReaderBigFile(xmlFile)) {

                BlastConstants.BlastType b = reader.getBlastType();

                // The default of 1 on both sides also covers any blast type not listed below.
                int aquery_skipping = 1;
    			int asubject_skipping = 1;

            	// A translated side advances 3 nucleotide positions per alignment column. BlastX
            	// translates the query, tBlastN translates the subject, and tBlastX translates both.
            	if (b == BlastConstants.BlastType.BlastN ||
                    b == BlastConstants.BlastType.BlastP) {
    				aquery_skipping = 1;
    				asubject_skipping = 1;
    			} else if (b == BlastConstants.BlastType.BlastX) {
    				aquery_skipping = 3;
    				asubject_skipping = 1;
    			} else if (b == BlastConstants.BlastType.tBlastN) {
    				aquery_skipping = 1;
    				asubject_skipping = 3;
    			} else if (b == BlastConstants.BlastType.tBlastX) {
    				aquery_skipping = 3;
    				asubject_skipping = 3;
    			}

                // Create pairwise output
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(pairwiseFile))) {

                    // Process each iteration (query)
                    while (reader.hasNext()) {
                        // Each iteration holds one query and all of its hits.
                        Iteration iter = reader.getNext();
                
                        // Debug: log query information
                        String queryId = iter.getQueryId();
                        String queryDef = iter.getQueryDef();
                        LoggerUtil.debug(logger, "Query ID: '" + queryId + "', Query Def: '" + queryDef + "'");
                
                        // Write query header (BLAST+ format)
                        writer.write("Query=" + extractQueryId(queryId, queryDef));
                        writer.newLine();
                        writer.newLine();
                        writer.write("Length=" + iter.getQueryLen());
                        writer.newLine();

                        // Write header for hits table with exact spacing from BLAST+
                        writer.write("                                                                      Score     E");
                        writer.newLine();
                        writer.write("Sequences producing significant alignments:                          (Bits)  Value");
                        writer.newLine();

                        // Write hits summary with exact BLAST+ formatting
                        for (Hit h : iter.getHitArr()) {
                            // Summary row layout is 2 spaces, a 68-character ID field, the bit score
                            // left-aligned in 8, 4 spaces, then the e-value.
                            writer.write("  "); // 2 leading spaces
                            // Debug: log hit information
                            String hitId = h.getHitId();
                            String hitDef = h.getHitDef();
                            String hitAccession = h.getHitAccession();
                            LoggerUtil.debug(logger, "Hit ID: '" + hitId + "', Hit Def: '" + hitDef + "', Hit Acc: '" + hitAccession + "'");
                    
                            String hitIdToUse = extractHitId(hitId, hitDef, hitAccession);
                            StringBuilder id_def = new StringBuilder(hitIdToUse);

                            // BLAST+ uses 68 characters for the sequence ID + description area
                            if (id_def.length() < 68) {
                                for (int i = id_def.length(); i < 68; i++)
                                    id_def.append(" ");
                            } else {
                                // IDs of 68 characters or more are cut to 65 plus "..." so the field is
                                // always exactly 68 wide. An 80-character ID keeps its first 65
                                // characters, and so does one of exactly 68.
                                id_def.delete(65, id_def.length());
                                id_def.append("...");
                            }

                            writer.write(id_def.toString());

                            // These start values make the first HSP replace both. Best bits and smallest
                            // e-value are taken separately, so they may come from different HSPs. A hit
                            // with no HSPs prints the start values themselves.
                            double maxbits = -Double.MAX_VALUE;
                            double evalue = Double.MAX_VALUE;

                            for (Hsp hsp : h.getHitHspArr()) {
                                double bits = Double.parseDouble(hsp.getHspBitScore());
                                if (maxbits < bits) maxbits = bits;

                                double hspevalue = Double.parseDouble(hsp.getHspEvalue());
                                if (evalue > hspevalue) evalue = hspevalue;
                            }

                            // BLAST+ format: "%-8.1f" + 4 spaces + "%.0e"
                            writer.write(String.format("%-8.1f", maxbits));
                            writer.write("    "); // 4 spaces
                            // "%.0e" keeps one significant digit. For example, 3.2e-45 prints as "3e-45".
                            writer.write(String.format("%.0e", evalue));
                            writer.newLine();
                        }

                        writer.newLine();
                        writer.newLine();

                        // Write alignments with proper BLAST+ formatting
                        for (Hit h : iter.getHitArr()) {
                            // Uses the same ID choice as the summary row, so each alignment header matches
                            // its summary line.
                            writer.write("> " + extractHitId(h.getHitId(), h.getHitDef(), h.getHitAccession()));
                            writer.newLine();

                            writer.write("Length=" + h.getHitLen());
                            writer.newLine();
                            writer.newLine();

                            for (Hsp hsp : h.getHitHspArr()) {
                                double bits = Double.parseDouble(hsp.getHspBitScore());
                                double evalue = Double.parseDouble(hsp.getHspEvalue());

                                // BLAST+ exact format: " Score = X bits (Y),  Expect = Z"
                                writer.write(" Score = " + String.format("%.1f", bits) + " bits (" + hsp.getHspScore() + "),  Expect = " + String.format("%.0e", evalue));
                                writer.newLine();

                                // BLAST+ exact format: " Identities = X/Y (Z%), Positives = X/Y (Z%), Gaps = X/Y (Z%)"
                                double pid = (Double.parseDouble(hsp.getHspIdentity()) / Double.parseDouble(hsp.getHspAlignLen()) * 100);
                                double posid = (Double.parseDouble(hsp.getHspPositive()) / Double.parseDouble(hsp.getHspAlignLen()) * 100);
                                double gap = (Double.parseDouble(hsp.getHspGaps()) / Double.parseDouble(hsp.getHspAlignLen()) * 100);

                                writer.write(" Identities = " + hsp.getHspIdentity() + "/" + hsp.getHspAlignLen());
                                writer.write(" (" + String.format("%.0f%%", pid) + "), ");
                                writer.write("Positives = " + hsp.getHspPositive() + "/" + hsp.getHspAlignLen());
                                writer.write(" (" + String.format("%.0f%%", posid) + "), ");
                                writer.write("Gaps = " + hsp.getHspGaps() + "/" + hsp.getHspAlignLen());
                                writer.write(" (" + String.format("%.0f%%", gap) + ")");
                                writer.newLine();

                                // The Frame line appears only when a hit frame is present. Positive frames
                                // get an explicit "+", so "1" prints as "+1" and "-2" is left unchanged.
                                if (hsp.getHspHitFrame() != null && !hsp.getHspHitFrame().isEmpty()) {
                                    if (hsp.getHspHitFrame().startsWith("-"))
                                        writer.write(" Frame = " + hsp.getHspHitFrame());
                                    else
                                        writer.write(" Frame = +" + hsp.getHspHitFrame());
                                    writer.newLine();
                                }
                                writer.newLine();

                                // Write alignment sequences with exact BLAST+ formatting
                                writeAlignment(writer, hsp, aquery_skipping, asubject_skipping);
                            }
                        }
                    }
                }
            }

            // Leaving the blocks above has closed the writer, which flushes its buffer, before the
            // file is read back; otherwise the result could be cut short.
            // Read the result
            String result = new String(Files.readAllBytes(pairwiseFile.toPath()), "UTF-8");
            LoggerUtil.info(logger, "Successfully converted XML to Pairwise format (" + result.length() + " characters)");

            return result;

        } finally {
            // Clean up temporary files
            if (xmlFile != null && xmlFile.exists()) {
                // Both temp files are removed whether the conversion returned or threw. The result
                // of delete is not checked.
                xmlFile.delete();
            }
            if (pairwiseFile != null && pairwiseFile.exists()) {
                pairwiseFile.delete();
            }
        }
    }

    /**
     * Convert BLAST XML to Tabular format (outfmt 6)
     *
     * @param blastXml The BLAST XML string content
     * @return Tabular format BLAST output as string
     * @throws Exception If conversion fails
     */
    public static String convertXmlToTabular(String blastXml) throws Exception {
        LoggerUtil.info(logger, "Converting BLAST XML to Tabular format");

        File xmlFile = null;
        File tabularFile = null;

        try {
            // Create temporary XML file
            xmlFile = File.createTempFile("blast_xml_", ".xml");
            Files.write(xmlFile.toPath(), blastXml.getBytes("UTF-8"));

            // Create temporary tabular output file
            tabularFile = File.createTempFile("blast_tabular_", ".txt");

            // "#" rounds to a whole number. "##.###" keeps up to three decimals, so 55 of 60 gives
            // "91.667" and 100 gives "100". Both use the default locale's decimal symbols.
            DecimalFormat bitscoreFormat = new DecimalFormat("#");
            DecimalFormat pidFormat = new DecimalFormat("##.###");

            // Read XML using improved reader, and create tabular output
            try (BlastXmlReaderBigFile reader = new BlastXmlReaderBigFile(xmlFile);
                 BufferedWriter writer = new BufferedWriter(new FileWriter(tabularFile))) {

                // Write header
                writer.write("QueryID\tSubjectID\tIdentity\tAlignmentLen\tMismatch\tGapOpen\tQueryStart\tQueryEnd\tSubjectStart\tSubjectEnd\tE-value\tBitScore\tSubjectDefID\tSubjectDef\n");

                // Process each iteration (query)
                while (reader.hasNext()) {
                    Iteration iter = reader.getNext();
                
                    // Debug: log query information
                    String queryId = iter.getQueryId();
                    String queryDef = iter.getQueryDef();
                    LoggerUtil.debug(logger, "Tabular - Query ID: '" + queryId + "', Query Def: '" + queryDef + "'");
                
                    String queryIdToUse = extractQueryId(queryId, queryDef);
                
                    // Process each hit in this iteration
                    for (Hit h : iter.getHitArr()) {
                        // One record per hit is reused for all its HSPs. Each HSP overwrites every
                        // field set below before its row is written, while query and subject IDs are
                        // set once per hit.
                        BlastTableRecord btr = new BlastTableRecord();
                        btr.setQseqid(queryIdToUse);
                        // Debug: log hit information
                        String hitId = h.getHitId();
                        String hitDef = h.getHitDef();
                        String hitAccession = h.getHitAccession();
                        LoggerUtil.debug(logger, "Tabular - Hit ID: '" + hitId + "', Hit Def: '" + hitDef + "', Hit Acc: '" + hitAccession + "'");
                    
                        String hitIdToUse = extractHitId(hitId, hitDef, hitAccession);
                        btr.setSseqid(hitIdToUse);

                        // splitHitDef calls extractHitId again, so hit_id always equals the sseqid
                        // column.
                        String[] id_def_arr = splitHitDef(hitId, hitDef, hitAccession);
                        String hit_id = id_def_arr[0];
                        String hit_def = id_def_arr[1];

                        for (Hsp hsp : h.getHitHspArr()) {
                            btr.setLength(hsp.getHspAlignLen());
                            btr.setBitscore(bitscoreFormat.format(Double.parseDouble(hsp.getHspBitScore())));
                            btr.setEvalue(hsp.getHspEvalue());
                            btr.setGapopen(hsp.getHspGaps());
                            // Alignment length minus identities. For example, 60 - 55 gives 5. Either
                            // field not being an integer throws NumberFormatException.
                            btr.setMismatch(Integer.toString(Integer.parseInt(hsp.getHspAlignLen()) - Integer.parseInt(hsp.getHspIdentity())));
                            btr.setPident(pidFormat.format(Double.parseDouble(hsp.getHspIdentity()) / Double.parseDouble(hsp.getHspAlignLen()) * 100));
                            btr.setSstart(hsp.getHspHitFrom());
                            btr.setSend(hsp.getHspHitTo());
                            btr.setQstart(hsp.getHspQueryFrom());
                            btr.setQend(hsp.getHspQueryTo());

                            // Two extra tab-separated columns are appended, one for each of the
                            // header's last two names.
                            writer.write(btr.toString() + "\t" + hit_id + "\t" + hit_def + "\n");
                        }
                    }
                
                    // Output is flushed after each query.
                    writer.flush();
                }
            }

            // Read the result
            String tabularResult = new String(Files.readAllBytes(tabularFile.toPath()), "UTF-8");
            LoggerUtil.info(logger, "Successfully converted XML to Tabular format (" + tabularResult.length() + " characters)");

            return tabularResult;

        } finally {
            // Clean up temporary files
            if (xmlFile != null && xmlFile.exists()) {
                xmlFile.delete();
            }
            if (tabularFile != null && tabularFile.exists()) {
                tabularFile.delete();
            }
        }
    }

    /**
     * Extract query ID from query ID and definition
     * 
     * @param queryId The queryId element from BLAST XML
     * @param queryDef The queryDef element from BLAST XML
     * @return The best query ID to use
     */
    private static String extractQueryId(String queryId, String queryDef) {
        // If we have a valid queryId, use it
        if (queryId != null && !queryId.trim().isEmpty()) {
            // A non-blank queryId always wins, trimmed.
            return queryId.trim();
        }
        
        // If queryDef exists and is not "query", try to extract ID from it
        if (queryDef != null && !queryDef.trim().isEmpty()) {
            String trimmedDef = queryDef.trim();
            // A definition equal to "query" in any case is skipped and ends in the same "query"
            // fallback. Otherwise the first word is used, so " seq1 sample A" gives "seq1".
            if (!trimmedDef.equalsIgnoreCase("query")) {
                // Use the first word as ID
                String[] parts = trimmedDef.split("\\s+", 2);
                if (parts.length > 0 && !parts[0].isEmpty()) {
                    return parts[0];
                }
            }
        }
        
        // Fallback to "query" if no valid ID found
        return "query";
    }

    /**
     * Extract hit ID from hit ID, hit definition, and hit accession
     * 
     * @param hitId The hit ID from BLAST XML
     * @param hitDef The hit definition (description) from BLAST XML
     * @param hitAccession The hit accession from BLAST XML
     * @return The best hit ID to use
     */
    private static String extractHitId(String hitId, String hitDef, String hitAccession) {
        LoggerUtil.debug(logger, "Extracting Hit ID from - hitId: '" + hitId + "', hitDef: '" + hitDef + "', hitAccession: '" + hitAccession + "'");
        
        // Prefer to use hitId from XML if available.
        if (hitId != null && !hitId.trim().isEmpty()) {
            // Order of preference is hitId, then accession, then a word from hitDef, then "hit".
            // The result is never null or blank.
            String idToUse = hitId.trim();
            LoggerUtil.debug(logger, "Using hitId: " + idToUse);
            return idToUse;
        }
        
        // As a fallback, use hitAccession.
        if (hitAccession != null && !hitAccession.trim().isEmpty()) {
            String idToUse = hitAccession.trim();
            LoggerUtil.debug(logger, "Using hitAccession: " + idToUse);
            return idToUse;
        }
        
        // If both are missing, try to parse the hitDef for a reasonable identifier.
        if (hitDef != null && !hitDef.trim().isEmpty()) {
            String trimmedDef = hitDef.trim();
            String[] parts = trimmedDef.split("\\s+");
            
            if (parts.length > 0 && !parts[0].isEmpty()) {
                // If the first part is a single letter and there are more parts,
                // it's unlikely to be the identifier.
                // Look for a more likely identifier in the remaining parts.
                if (parts[0].length() == 1 && parts.length > 1) {
                    // Reached only when the first word is a single character and more words
                    // follow. For example, "A ABC123 kinase" gives "ABC123" from the first loop.
                    LoggerUtil.warn(logger, "Single-character ID '" + parts[0] + "' found. Searching for a better alternative in hitDef: '" + trimmedDef + "'");
                    
                    // Iterate through subsequent words to find a part with a strong chance of being the ID.
                    for (int i = 1; i < parts.length; i++) {
                        String part = parts[i];
                        // Check for characteristics of gene/protein identifiers.
                        // 1. Contains both letters and numbers.
                        // 2. Is at least 3 characters long.
                        if (part.matches(".*[a-zA-Z].*") && part.matches(".*[0-9].*") && part.length() >= 3) {
                            LoggerUtil.info(logger, "Found a gene-like ID in hitDef: " + part);
                            return part;
                        }
                    }

                    // If no ID-like word is found, try looking for the next likely candidate.
                    for (int i = 1; i < parts.length; i++) {
                        String part = parts[i];
                        // Accept a plain alphanumeric token of at least 3 characters.
                        if(part.matches("[a-zA-Z0-9._-]+") && part.length() >= 3) {
                            LoggerUtil.info(logger, "Found an alphanumeric ID in hitDef: " + part);
                            return part;
                        }
                    }
                     // If still no luck, as a last resort, take the second word.
                    if (parts.length > 1) {
                        // parts.length > 1 always holds here, so a single-character first word
                        // followed by other words never reaches the first-word return below.
                        LoggerUtil.info(logger, "Using second word from hitDef as fallback: " + parts[1]);
                        return parts[1];
                    }
                }
                
                // For most cases where the first part is a valid ID.
                String idFromDef = parts[0];
                LoggerUtil.debug(logger, "Using first word from hitDef: " + idFromDef);
                return idFromDef;
            }
        }
        
        // Default fallback if no ID can be found.
        LoggerUtil.warn(logger, "Could not determine a valid Hit ID. Defaulting to 'hit'.");
        // Reached only when hitId, accession and hitDef are all null or blank.
        return "hit";
    }

    /**
     * Split hit definition into ID and description
     * 
     * @param hitId The hit ID
     * @param hitDef The hit definition
     * @param hitAccession The hit accession
     * @return Array with [id, description]
     */
    private static String[] splitHitDef(String hitId, String hitDef, String hitAccession) {
        String extractedHitId = extractHitId(hitId, hitDef, hitAccession);
        // The description is everything after hitDef's first word. It stays "-" when hitDef is
        // blank or a single word. The first word is dropped even when the ID came from hitId.
        String description = "-";
        
        // Extract description from hitDef
        if (hitDef != null && !hitDef.trim().isEmpty()) {
            String trimmedDef = hitDef.trim();
            String[] parts = trimmedDef.split("\\s+", 2);
            if (parts.length == 2) {
                description = parts[1];
            }
        }
        
        return new String[] { extractedHitId, description };
    }

    /**
     * Write alignment in BLAST+ pairwise format
     */
    private static void writeAlignment(BufferedWriter writer, Hsp hsp, int queryMove, int hitMove) throws IOException {
        // Coordinates are parsed as long. A non-numeric field throws NumberFormatException out of
        // the conversion.
        long qstart = Long.parseLong(hsp.getHspQueryFrom());
        long qend = Long.parseLong(hsp.getHspQueryTo());
        long sstart = Long.parseLong(hsp.getHspHitFrom());
        long send = Long.parseLong(hsp.getHspHitTo());

        // isRev is true only when the hit frame starts with "-". The swap makes subject numbering
        // start from HitTo and finish at HitFrom.
        boolean isRev = !(hsp.getHspHitFrame() == null || hsp.getHspHitFrame().isEmpty() || !hsp.getHspHitFrame().startsWith("-"));
        if (isRev) {
            long tmp_send = sstart;
            sstart = send;
            send = tmp_send;
        }

        // Calculate format width based on the largest number
        long max_num = 0;
        // The widest coordinate sets the field width so the number columns line up. For example, a
        // largest value of 12345 gives width 5. Numbers are right-aligned before the sequence and
        // left-aligned after it.
        for (long l : new long[] { qstart, qend, sstart, send }) {
            if (max_num < l)
                max_num = l;
        }
        int len_max_num = Long.toString(max_num).length();

        // The alignment is cut into full 60-column blocks plus a remainder. For example, an
        // alignment length of 150 gives 2 full blocks and a 30-column tail.
        int tail_len = Integer.parseInt(hsp.getHspAlignLen()) % 60;
        int lines_count = Integer.parseInt(hsp.getHspAlignLen()) / 60;

        long cur_qto = qstart;
        long cur_sbjto = sstart;

        for (int i = 0; i < lines_count; i++) {
            // Query line with proper spacing
            writer.write("Query  " + String.format("%" + len_max_num + "s  ", cur_qto));

            // Query, midline and hit strings must each be at least lines_count * 60 long, or
            // substring throws StringIndexOutOfBoundsException.
            String queryseq = hsp.getHspQqueyseq().substring(i * 60, (i + 1) * 60);
            writer.write(queryseq);

            int gap_num = 0;
            // Gap columns use up no residues, so only the non-gap columns move the coordinate,
            // times the step size. For example, 60 columns with 2 gaps and a query step of 3 move
            // the query position by 58 * 3 = 174.
            for (char s : queryseq.toCharArray())
                if (s == '-') gap_num++;

            // Calculate position AFTER writing this line of the sequence
            cur_qto += (60 - gap_num) * queryMove;

            // Calculate the end position (inclusive) for the current line
            // This is cur_qto - 1 because the next line starts at cur_qto
            writer.write("  " + String.format("%-" + len_max_num + "s  ", (cur_qto - 1)));
            // The printed end is one less than the next line's start. For example, start 1, 60
            // columns, no gaps and step 1 print the end as 60, and the next block starts at 61.
            writer.newLine();

            // Midline (alignment representation)
            writer.write("       " + String.format("%" + len_max_num + "s  ", " "));
            // The blank prefix matches the width of "Query  ", the number field and two spaces, so
            // midline columns sit under the sequence columns.
            writer.write(hsp.getHspMidLine().substring(i * 60, (i + 1) * 60));
            writer.write("  "); // No end position for the midline
            writer.newLine();

            // Subject line with proper spacing
            writer.write("Sbjct  " + String.format("%" + len_max_num + "s  ", cur_sbjto));

            String sbjseq = hsp.getHspHitseq().substring(i * 60, (i + 1) * 60);
            writer.write(sbjseq);

            gap_num = 0;
            for (char s : sbjseq.toCharArray())
                if (s == '-') gap_num++;

            // On a negative hit frame the subject counter counts down from the swapped start. For
            // example, start 500 with 60 ungapped columns leaves the counter at 440 and prints 441
            // as the end.
            if (isRev) {
                // Reverse hit: subtract from position we wrote the starting line from
                cur_sbjto -= (60 - gap_num) * hitMove;
                // Add 1 because the start number printed is one position higher than where the next line begins
                writer.write("  " + String.format("%-" + len_max_num + "s  ", (cur_sbjto + 1)));
            } else {
                // Forward hit: add to position we wrote the starting line from
                cur_sbjto += (60 - gap_num) * hitMove;
                // Subtract 1 because the start number printed is one position lower than where the next line begins
                writer.write("  " + String.format("%-" + len_max_num + "s  ", (cur_sbjto - 1)));
            }

            writer.newLine();
            writer.newLine();
        }

        // Write remaining tail if any
        if (lines_count * 60 < hsp.getHspQqueyseq().length()) {
            // The tail is written only when the query sequence runs past the full blocks. Its end
            // numbers are the HSP's own qend and send (send after any swap), not the running
            // counters.
            writer.write("Query  " + String.format("%" + len_max_num + "s  ", cur_qto));

            String queryseq = hsp.getHspQqueyseq().substring(lines_count * 60);
            writer.write(queryseq);

            // Use actual query end position
            writer.write("  " + String.format("%-" + len_max_num + "s  ", qend));
            writer.newLine();

            // Midline
            writer.write("       " + String.format("%" + len_max_num + "s  ", " "));
            writer.write(hsp.getHspMidLine().substring(lines_count * 60));
            writer.write("  ");
            writer.newLine();

            writer.write("Sbjct  " + String.format("%" + len_max_num + "s  ", cur_sbjto));

            String sbjseq = hsp.getHspHitseq().substring(lines_count * 60);
            writer.write(sbjseq);

            // Use actual hit end position
            writer.write("  " + String.format("%-" + len_max_num + "s  ", send));

            writer.newLine();
            writer.newLine();
        }
    }

    /**
     * Convert XML to specified format
     * @param xmlContent BLAST XML content
     * @param outputFormat Output format: "xml", "tabular", or "pairwise"
     * @return Converted content in the specified format
     * @throws Exception if conversion fails
     */
    public static String convertXmlToFormat(String xmlContent, String outputFormat) throws Exception {
        // Blank input is rejected before any temp file is created.
        if (xmlContent == null || xmlContent.trim().isEmpty()) {
            throw new IllegalArgumentException("XML content cannot be null or empty");
        }
        
        if (outputFormat == null || outputFormat.trim().isEmpty()) {
            throw new IllegalArgumentException("Output format cannot be null or empty");
        }
        
        // Matching ignores case and surrounding spaces, so " Tabular " selects "tabular".
        String normalizedFormat = outputFormat.toLowerCase().trim();
        
        switch (normalizedFormat) {
            // XML is returned as the same string, without being parsed.
            case "xml":
                // Return as-is since it's already XML
                return xmlContent;
                
            case "tabular":
                return convertXmlToTabular(xmlContent);
                
            case "pairwise":
                return convertXmlToPairwise(xmlContent);
                
            default:
                throw new IllegalArgumentException("Unsupported output format: " + outputFormat + 
                    ". Supported formats: xml, tabular, pairwise");
        }
    }

    /**
     * Extract top N hit IDs from BLAST XML
     * @param blastXml BLAST XML content
     * @param limit Maximum number of hit IDs to extract
     * @return List of hit IDs
     */
    public static List<String> extractTopHitIds(String blastXml, int limit) {
        // This method never throws. Blank input or a limit of 0 or less gives an empty list. On a
        // failure the error is logged and the IDs gathered so far are returned.
        List<String> hitIds = new ArrayList<>();
        if (blastXml == null || blastXml.trim().isEmpty()) {
            LoggerUtil.warn(logger, "XML content is empty, cannot extract hit IDs");
            return hitIds;
        }

        File xmlFile = null;
        BlastXmlReaderBigFile reader = null;
        try {
            // Create temporary XML file
            xmlFile = File.createTempFile("blast_xml_", ".xml");
            Files.write(xmlFile.toPath(), blastXml.getBytes("UTF-8"));

            // Read XML using improved reader
            reader = new BlastXmlReaderBigFile(xmlFile);

            int count = 0;
            // The count runs across queries, so earlier queries' hits fill the list first.
            while (reader.hasNext() && count < limit) {
                Iteration iter = reader.getNext();
                for (Hit h : iter.getHitArr()) {
                    // Needed because the outer loop checks the limit only between queries.
                    if (count >= limit) break;
                    
                    String hitIdToUse = extractHitId(h.getHitId(), h.getHitDef(), h.getHitAccession());
                    if (hitIdToUse != null && !hitIdToUse.trim().isEmpty()) {
                        hitIds.add(hitIdToUse);
                        count++;
                    }
                }
            }
            
            LoggerUtil.info(logger, "Extracted " + hitIds.size() + " hit IDs from BLAST XML");
        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to extract hit IDs from XML: " + e.getMessage());
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception e) { }
            }
            // Clean up temporary file
            if (xmlFile != null && xmlFile.exists()) {
                try {
                    // Any exception from delete is swallowed so it cannot replace the returned
                    // list.
                    xmlFile.delete();
                } catch (Exception e) {
                    // Ignore cleanup errors
                }
            }
        }
        return hitIds;
    }
}
