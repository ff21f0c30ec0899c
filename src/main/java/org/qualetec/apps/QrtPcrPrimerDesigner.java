/*
 * Reads a FASTA file into id/sequence records and designs qRT-PCR primer pairs for each one. One
 * set of design settings, alignment arguments and thermodynamic arguments is built in main and
 * shared by every sequence. For each sequence, candidate generation runs first and pair selection
 * runs second. Results are written as key=value lines, and each sequence's block ends with a line
 * holding only "=". A sequence that fails generation, or has no acceptable forward or reverse
 * candidate, is counted as a failure and gets no block.
 */
package org.qualetec.apps;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.qualetec.algorithms.thal.ThermalArgs;
import org.qualetec.dpal.DpalArgs;
import org.qualetec.dpal.DpalScoringMatrix;
import org.qualetec.libprimer3.DpalArgHolder;
import org.qualetec.libprimer3.LibPrimer3Utils;
import org.qualetec.libprimer3.OutputType;
import org.qualetec.libprimer3.P3GlobalSettings;
import org.qualetec.libprimer3.P3RetVal;
import org.qualetec.libprimer3.PairArray;
import org.qualetec.libprimer3.PrimerGeneration;
import org.qualetec.libprimer3.PrimerPair;
import org.qualetec.libprimer3.SeqArgs;
import org.qualetec.libprimer3.ThalArgHolder;

/**
 * qRT-PCR Primer Design Tool
 *
 * <p>This application reads FASTA format sequences and designs primer pairs
 * suitable for quantitative RT-PCR (qRT-PCR) experiments.</p>
 *
 * <p><strong>qRT-PCR Specific Settings:</strong></p>
 * <ul>
 *   <li>Product size: 80-200 bp</li>
 *   <li>Primer length: 18-25 bp (optimal ~20 bp)</li>
 *   <li>Tm range: 57-63°C (optimal 60°C)</li>
 *   <li>GC content: 20-80% (optimal 50%)</li>
 *   <li>Avoid secondary structure</li>
 * </ul>
 *
 * <p><strong>Usage:</strong></p>
 * <pre>
 * java -cp target/classes org.qualetec.apps.QrtPcrPrimerDesigner input.fa output.txt
 * </pre>
 */
public class QrtPcrPrimerDesigner {

  /**
   * One FASTA record: id is the header text after '>', and sequence is the concatenation of the
   * trimmed body lines, with case kept and no character checks.
   */
  static class FastaSequence {
    String id;
    String sequence;

    public FastaSequence(String id, String sequence) {
      this.id = id;
      this.sequence = sequence;
    }
  }

  /**
   * Parse FASTA file and return list of sequences.
   */
  public static List<FastaSequence> parseFasta(String fastaFile) throws IOException {
    // Header and body lines accumulate here until the next header or the end of the file flushes
    // them into the list; a file with no '>' line yields an empty list.
    List<FastaSequence> sequences = new ArrayList<>();
    String currentId = null;
    StringBuilder currentSeq = new StringBuilder();

    try (BufferedReader reader = new BufferedReader(new FileReader(fastaFile))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Trimming first lets a header with leading spaces still be recognised and keeps stray
        // whitespace out of the sequence; blank lines become empty and append nothing.
        line = line.trim();

        if (line.startsWith(">")) {
          // Save previous sequence
          if (currentId != null) {
            // Body text that appears before the first header is dropped here, because currentId is
            // still null and the builder is replaced below.
            sequences.add(new FastaSequence(currentId, currentSeq.toString()));
          }
          // Start new sequence
          currentId = line.substring(1);  // Remove '>'
          currentSeq = new StringBuilder();
        } else {
          // Example: ">a", "AC", "GT", ">b", "TT" gives records (a, ACGT) and (b, TT).
          currentSeq.append(line);
        }
      }

      // Save last sequence
      if (currentId != null) {
        // The last record has no following header to flush it, so it is saved after the loop.
        sequences.add(new FastaSequence(currentId, currentSeq.toString()));
      }
    }

    return sequences;
  }

  /**
   * Create qRT-PCR specific primer design settings.
   */
  public static P3GlobalSettings createQrtPcrSettings() {
    // Starts from the PCR-primer defaults and overrides only the fields below; every other setting
    // keeps its default value.
    P3GlobalSettings pa = P3GlobalSettings.forPcrPrimers();

    // Don't use masking
    pa.lowercaseMasking = false;

    // Primer size: 18-25 bp (optimal 20)
    pa.primerArgs.minSize = 18;
    pa.primerArgs.maxSize = 25;
    pa.primerArgs.optSize = 20;

    // Tm: 57-63°C (optimal 60°C)
    pa.primerArgs.minTm = 57.0;
    pa.primerArgs.maxTm = 63.0;
    pa.primerArgs.optTm = 60.0;

    // GC content: 20-80% (optimal 50%)
    pa.primerArgs.minGc = 20.0;
    pa.primerArgs.maxGc = 80.0;
    pa.primerArgs.optGcContent = 50.0;

    // Secondary structure constraints
    pa.primerArgs.maxSelfAny = 12.0;
    pa.primerArgs.maxSelfEnd = 8.0;

    // Thermodynamic self-complementarity limits
    pa.primerArgs.maxSelfAnyTh = 47.0;
    pa.primerArgs.maxSelfEndTh = 47.0;

    // Primer-primer interaction constraints
    pa.thermodynamicOligoAlignment = true;
    pa.pairComplAnyTh = 47.0;
    pa.pairComplEndTh = 47.0;

    // Poly-X constraint
    pa.primerArgs.maxPolyX = 5;

    // 设置产物大小范围
    // 保持参数为 80-200 bp
    pa.numIntervals = 1;
    // One interval is declared, so each bounds array holds one entry, allowing products of 80 to
    // 200 bp.
    pa.prMin = new int[1];
    pa.prMax = new int[1];
    pa.prMin[0] = 80;
    pa.prMax[0] = 200;

    // 选择左右引物都设计
    pa.pickLeftPrimer = true;
    pa.pickRightPrimer = true;

    // 每个序列返回的引物对数量
    pa.numReturn = 3;

    return pa;
  }

  /**
   * Design primers for a single sequence using the public API.
   */
  public static PairArray designPrimers(String seqId, String sequence,
                                      P3GlobalSettings pa,
                                      DpalArgHolder dpalArgs,
                                      ThalArgHolder thalArgs) {
    // Create sequence args
    SeqArgs sa = new SeqArgs();
    sa.sequence = sequence;
    sa.sequenceName = seqId;

    // Set sequence trimming region (from 0 to end)
    sa.inclS = 0;
    // Sets the included region to the whole sequence, from offset 0 for the full length. The
    // trimmed and upcased copies are built only after the sequence and this region have been
    // assigned.
    sa.inclL = sequence.length();

    // Initialize trimmed and upcased sequence
    sa.initializeTrimmedSeq();
    sa.initializeUpcasedSeq();

    // Build candidate primer lists
    P3RetVal retval = new P3RetVal();
    retval.outputType = OutputType.PRIMER_PAIRS;

    int result = PrimerGeneration.makeDetectionPrimerLists(
        retval, pa, sa, dpalArgs, thalArgs);

    // A nonzero return is treated as failure. The caller gets the same empty PairArray as in the
    // no-candidate case below, so only the stderr line tells the two apart.
    if (result != 0) {
      // Failed to generate primers
      System.err.println("Warning: makeDetectionPrimerLists failed for " + seqId);
      return new PairArray();
    }

    // Check if we have results
    if (retval.fwd == null || retval.rev == null ||
        retval.fwd.countOk() == 0 || retval.rev.countOk() == 0) {
      System.err.println("Warning: No valid primers found for " + seqId);
      return new PairArray();
    }

    // Select best primer pairs
    PairArray bestPairs = new PairArray();
    // choosePairs fills the bestPairs array passed in rather than returning a new one.
    PrimerGeneration.choosePairs(retval, pa, sa, dpalArgs, thalArgs, bestPairs);

    return bestPairs;
  }

  public static void main(String[] args) throws Exception {
    // Exactly two arguments are required; any other count prints usage and exits with status 1.
    if (args.length != 2) {
      System.err.println("Usage: QrtPcrPrimerDesigner <input.fa> <output.txt>");
      System.exit(1);
    }

    String fastaFile = args[0];
    String outputFile = args[1];

    // Parse FASTA file
    System.out.println("Parsing FASTA file: " + fastaFile);
    List<FastaSequence> sequences = parseFasta(fastaFile);
    System.out.println("Found " + sequences.size() + " sequences");

    // Create settings (do this only once)
    P3GlobalSettings pa = createQrtPcrSettings();
    // Built once and reused for every sequence: the local and end alignment arguments differ only
    // in their first argument and share the same scoring matrix.
    DpalArgHolder dpalArgs = new DpalArgHolder();
    int[][] matrix = DpalScoringMatrix.NTDPAL_MATRIX;
    dpalArgs.local = new DpalArgs(0, -200, -200, 1, matrix);
    dpalArgs.end = new DpalArgs(1, -200, -200, 1, matrix);
    ThalArgHolder thalArgs = new ThalArgHolder();
    // The four thermodynamic argument sets differ only in their first argument; all the remaining
    // parameters are identical.
    thalArgs.any = new ThermalArgs(1, 30, 50.0, 1.5, 0.6, 50.0, 37.0);
    thalArgs.end1 = new ThermalArgs(2, 30, 50.0, 1.5, 0.6, 50.0, 37.0);
    thalArgs.end2 = new ThermalArgs(3, 30, 50.0, 1.5, 0.6, 50.0, 37.0);
    thalArgs.hairpinTh = new ThermalArgs(4, 30, 50.0, 1.5, 0.6, 50.0, 37.0);

    // Design primers for each sequence
    try (PrintWriter writer = new PrintWriter(new FileWriter(outputFile))) {

      int successCount = 0;
      int failCount = 0;

      for (FastaSequence seq : sequences) {
        System.out.println("\nDesigning primers for: " + seq.id);
        System.out.println("  Sequence length: " + seq.sequence.length() + " bp");

        // Design primers
        PairArray bestPairs = designPrimers(seq.id, seq.sequence, pa, dpalArgs, thalArgs);

        // An empty result adds to the failure count and skips the output block, so failed
        // sequences leave no trace in the output file.
        if (bestPairs.isEmpty()) {
          System.out.println("  No primers found");
          failCount++;
          continue;
        }

        System.out.println("  Found " + bestPairs.size() + " primer pairs");

        // Output results
        writer.println("SEQUENCE_ID=" + seq.id);
        writer.println("SEQUENCE_TEMPLATE=" + seq.sequence);
        writer.println("PRIMER_NUM_RETURN=" + bestPairs.size());

        for (int i = 0; i < bestPairs.size(); i++) {
          PrimerPair pair = bestPairs.get(i);

          // Get sequences
          String leftSeq = seq.sequence.substring(pair.left.start, pair.left.start + pair.left.length);
          // pair.right.start is the 0-based 3' end on the forward strand. For example, start 150
          // and length 20 give substring(131, 151), which covers positions 131 to 150;
          // reverse-complementing it then yields the primer written 5' to 3'.
          String rightSeq = seq.sequence.substring(
              pair.right.start - pair.right.length + 1, pair.right.start + 1);
          rightSeq = LibPrimer3Utils.reverseComplement(rightSeq);

          // Write primer information
          writer.println("PRIMER_LEFT_" + i + "_SEQUENCE=" + leftSeq);
          writer.println("PRIMER_RIGHT_" + i + "_SEQUENCE=" + rightSeq);

          // Write Primer3 standard format
          // Left primer: 0-based start, length
          writer.println("PRIMER_LEFT_" + i + "=" + pair.left.start + "," + pair.left.length);
          // Right primer: 0-based 3' end position, length
          writer.println("PRIMER_RIGHT_" + i + "=" + pair.right.start + "," + pair.right.length);

          // Tm and GC values are written with three decimals.
          writer.println("PRIMER_LEFT_" + i + "_TM=" + String.format("%.3f", pair.left.temp));
          writer.println("PRIMER_RIGHT_" + i + "_TM=" + String.format("%.3f", pair.right.temp));

          writer.println("PRIMER_LEFT_" + i + "_GC_PERCENT=" + String.format("%.3f", pair.left.gcContent));
          writer.println("PRIMER_RIGHT_" + i + "_GC_PERCENT=" + String.format("%.3f", pair.right.gcContent));

          // Write thermodynamic parameters
          if (pa.thermodynamicOligoAlignment) {
            // Use thermodynamic values (Tm)
            writer.println("PRIMER_LEFT_" + i + "_SELF_ANY_TH=" + String.format("%.2f", pair.left.selfAny));
            writer.println("PRIMER_LEFT_" + i + "_SELF_END_TH=" + String.format("%.2f", pair.left.selfEnd));
            writer.println("PRIMER_RIGHT_" + i + "_SELF_ANY_TH=" + String.format("%.2f", pair.right.selfAny));
            writer.println("PRIMER_RIGHT_" + i + "_SELF_END_TH=" + String.format("%.2f", pair.right.selfEnd));
          } else {
            // Thermodynamic alignment disabled: write zeros
            writer.println("PRIMER_LEFT_" + i + "_SELF_ANY_TH=0.00");
            writer.println("PRIMER_LEFT_" + i + "_SELF_END_TH=0.00");
            writer.println("PRIMER_RIGHT_" + i + "_SELF_ANY_TH=0.00");
            writer.println("PRIMER_RIGHT_" + i + "_SELF_END_TH=0.00");
          }

          if (pa.thermodynamicOligoAlignment) {
            writer.println("PRIMER_PAIR_" + i + "_COMPL_ANY_TH=" + String.format("%.2f", pair.complAny));
            writer.println("PRIMER_PAIR_" + i + "_COMPL_END_TH=" + String.format("%.2f", pair.complEnd));
          } else {
            writer.println("PRIMER_PAIR_" + i + "_COMPL_ANY=" + String.format("%.2f", pair.complAny));
            writer.println("PRIMER_PAIR_" + i + "_COMPL_END=" + String.format("%.2f", pair.complEnd));
          }

          writer.println("PRIMER_PAIR_" + i + "_PRODUCT_SIZE=" + pair.productSize);
          // The pair quality value is written as the penalty, with six decimals.
          writer.println("PRIMER_PAIR_" + i + "_PENALTY=" + String.format("%.6f", pair.pairQuality));

          System.out.println("  Pair " + i + ": " + leftSeq + " / " + rightSeq +
              " (product: " + pair.productSize + " bp)");
        }

        // The "=" line ends each sequence's block, so any reader must split records on it.
        writer.println("=");
        successCount++;
      }

      // Success and failure counts add up to the number of parsed sequences, because every loop
      // pass increments exactly one of them.
      System.out.println("\n==============================================");
      System.out.println("Design completed:");
      System.out.println("  Success: " + successCount + " sequences");
      System.out.println("  Failed:  " + failCount + " sequences");
      System.out.println("  Output: " + outputFile);
    }
  }
}
