/*
 * Runs primer design for a list of FASTA entries on a SwingWorker background thread, one entry at
 * a time. doInBackground calls designPrimers for each entry and publishes the resulting
 * PrimerResult; process then hands it to the result callback on the event dispatch thread.
 * Progress goes through SwingUtilities.invokeLater, and done reports the success count and list
 * size. designPrimers sets up SeqArgs, generates candidate primer lists, chooses pairs and
 * converts up to numReturn of them. It turns short templates, empty pair lists and exceptions into
 * failed results instead of throwing. The same settings object is used for every entry.
 */
package org.qualetec.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.qualetec.algorithms.thal.ThermalArgs;
import org.qualetec.libprimer3.OutputType;
import org.qualetec.libprimer3.P3GlobalSettings;
import org.qualetec.libprimer3.P3RetVal;
import org.qualetec.libprimer3.PairArray;
import org.qualetec.libprimer3.PrimerGeneration;
import org.qualetec.libprimer3.PrimerPair;
import org.qualetec.libprimer3.SeqArgs;
import org.qualetec.libprimer3.ThalArgHolder;

/**
 * SwingWorker for running primer design in background thread.
 * Processes sequences one at a time and provides real-time results.
 */
public class PrimerDesignWorker extends SwingWorker<Void, PrimerDesignWorker.PrimerResult> {

    private final List<FastaParser.FastaEntry> sequences;
    private final P3GlobalSettings settings;
    private final Consumer<PrimerResult> onResultCallback;
    /**
     * Any of the three callbacks may be null. Each use checks for null before calling.
     */
    private final BiConsumer<Integer, Integer> onCompleteCallback; // (success, total)
    private final BiConsumer<Integer, Integer> onProgressCallback; // (current, total)
    /**
     * Written on the worker thread and read in done on the event dispatch thread, which is why it
     * is volatile.
     */
    private volatile int successCount = 0;

    /**
     * Result of primer design for one sequence.
     */
    public static class PrimerResult {
        /**
         * On success errorMessage is null. On failure pairs is null, and every failure path in
         * designPrimers passes null pairs.
         */
        private final String seqId;
        private final boolean success;
        private final String errorMessage;
        private final List<PrimerPairResult> pairs;

        public PrimerResult(String seqId, boolean success, String errorMessage, List<PrimerPairResult> pairs) {
            this.seqId = seqId;
            this.success = success;
            this.errorMessage = errorMessage;
            this.pairs = pairs;
        }

        public String getSeqId() { return seqId; }
        public boolean isSuccess() { return success; }
        public String getErrorMessage() { return errorMessage; }
        public List<PrimerPairResult> getPairs() { return pairs; }
    }

    /**
     * Single primer pair result.
     */
    public static class PrimerPairResult {
        /**
         * Primer sequences are upper case. The right sequence is stored 5' to 3', that is, reverse
         * complemented from the forward strand.
         */
        private final String leftSequence;
        private final double leftTm;
        private final String rightSequence;
        private final double rightTm;
        private final int productSize;
        private final int leftStart;
        private final int leftLength;
        /**
         * Holds the right primer's last base on the forward strand, not the lower coordinate of
         * its span.
         */
        private final int rightStart;
        private final int rightLength;

        public PrimerPairResult(String leftSequence, double leftTm, String rightSequence,
                                double rightTm, int productSize, int leftStart, int leftLength,
                                int rightStart, int rightLength) {
            this.leftSequence = leftSequence;
            this.leftTm = leftTm;
            this.rightSequence = rightSequence;
            this.rightTm = rightTm;
            this.productSize = productSize;
            this.leftStart = leftStart;
            this.leftLength = leftLength;
            this.rightStart = rightStart;
            this.rightLength = rightLength;
        }

        public String getLeftSequence() { return leftSequence; }
        public double getLeftTm() { return leftTm; }
        public String getRightSequence() { return rightSequence; }
        public double getRightTm() { return rightTm; }
        public int getProductSize() { return productSize; }
        public int getLeftStart() { return leftStart; }
        public int getLeftLength() { return leftLength; }
        public int getRightStart() { return rightStart; }
        public int getRightLength() { return rightLength; }

        /**
         * Get human-readable position string (start,length).
         */
        public String getLeftPosition() {
            // For example, start 10 and length 20 give "10,20".
            return leftStart + "," + leftLength;
        }

        /**
         * Uses the stored end coordinate. For example, a right primer ending at 150 with length 20
         * gives "150,20" and covers forward bases 131 to 150.
         */
        public String getRightPosition() {
            return rightStart + "," + rightLength;
        }

        public double getLeftGc() {
            // Computed from the stored sequence on each call rather than cached.
            return FastaParser.calculateGcContent(leftSequence);
        }

        public double getRightGc() {
            return FastaParser.calculateGcContent(rightSequence);
        }
    }

    /**
     * Create a new PrimerDesignWorker.
     *
     * @param sequences           List of sequences to process
     * @param settings            Global settings with primer parameters
     * @param onResultCallback    Callback for each result (called on EDT)
     * @param onCompleteCallback  Callback when all done (called on EDT)
     * @param onProgressCallback  Callback for progress update (called on EDT)
     */
    public PrimerDesignWorker(List<FastaParser.FastaEntry> sequences,
                              P3GlobalSettings settings,
                              Consumer<PrimerResult> onResultCallback,
                              BiConsumer<Integer, Integer> onCompleteCallback,
                              BiConsumer<Integer, Integer> onProgressCallback) {
        this.sequences = sequences;
        this.settings = settings;
        this.onResultCallback = onResultCallback;
        this.onCompleteCallback = onCompleteCallback;
        this.onProgressCallback = onProgressCallback;
    }

    @Override
    protected Void doInBackground() throws Exception {
        // The list size is read once, so the loop assumes the list is not changed while it runs.
        int total = sequences.size();

        // Cancellation is checked before each entry. An entry already in progress runs to
        // completion.
        for (int i = 0; i < total && !isCancelled(); i++) {
            FastaParser.FastaEntry entry = sequences.get(i);
            PrimerResult result = designPrimers(entry);
            // SwingWorker may merge several published results into one process call.
            publish(result);

            if (result.isSuccess()) {
                successCount++;
            }

            // The value is copied into an effectively final local so the lambda can capture it.
            int current = i + 1;
            if (onProgressCallback != null) {
                // Progress is posted separately from publish, so a progress update may reach the
                // event dispatch thread before or after the matching result.
                SwingUtilities.invokeLater(() -> onProgressCallback.accept(current, total));
            }
        }

        return null;
    }

    @Override
    protected void process(List<PrimerResult> chunks) {
        // Runs on the event dispatch thread, in the order the results were published.
        for (PrimerResult result : chunks) {
            if (onResultCallback != null) {
                onResultCallback.accept(result);
            }
        }
    }

    @Override
    protected void done() {
        // The reported total is always the full list size, even when the run was cancelled after
        // only some entries were processed.
        if (onCompleteCallback != null) {
            onCompleteCallback.accept(successCount, sequences.size());
        }
    }

    /**
     * Design primers for a single sequence.
     */
    private PrimerResult designPrimers(FastaParser.FastaEntry entry) {
        String seqId = entry.getId();
        String template = entry.getSequence();

        // Check minimum length
        if (template.length() < settings.prMin[0] + 2 * settings.primerArgs.minSize) {
            // Rejects templates shorter than the minimum product plus two minimum-length primers
            // before any library call. For example, 80 + 2·18 = 116 bases.
            return new PrimerResult(seqId, false, "Sequence too short", null);
        }

        try {
            // Create SeqArgs
            SeqArgs sa = new SeqArgs();
            sa.sequence = template;
            sa.sequenceName = seqId;
            // The included region is the whole template: offset 0 with the full length.
            sa.inclS = 0;
            sa.inclL = template.length();
            sa.initializeTrimmedSeq();
            sa.initializeUpcasedSeq();

            // Create ThalArgHolder
            ThalArgHolder thalArgs = createThalArgs();

            // Generate primer candidates
            P3RetVal retval = new P3RetVal();
            // The output type is set to primer pairs before candidate generation.
            retval.outputType = OutputType.PRIMER_PAIRS;

            // Fills retval with candidate primer lists. choosePairs below reads them from the same
            // retval, so this call must come first.
            PrimerGeneration.makeDetectionPrimerLists(retval, settings, sa, null, thalArgs);

            // Choose best pairs
            PairArray bestPairs = new PairArray();
            PrimerGeneration.choosePairs(retval, settings, sa, null, thalArgs, bestPairs);

            if (bestPairs.isEmpty()) {
                return new PrimerResult(seqId, false, "No valid primer pairs found", null);
            }

            // Convert results
            List<PrimerPairResult> pairs = new ArrayList<>();
            // The template is upper-cased once, so returned primers are upper case whatever the
            // case of the input.
            String upperTemplate = template.toUpperCase();
            // For example, 5 pairs found with numReturn 3 gives 3 pairs, and 2 pairs found gives
            // 2.
            int numToReturn = Math.min(bestPairs.size(), settings.numReturn);

            for (int i = 0; i < numToReturn; i++) {
                PrimerPair pair = bestPairs.get(i);

                // Left primer (forward)
                String leftSeq = upperTemplate.substring(pair.left.start, pair.left.start + pair.left.length);

                // Right primer - output 5' to 3' orientation
                // pair.right.start is its last base on the forward strand
                int rightStart = pair.right.start - pair.right.length + 1;
                // For example, right.start 150 and length 20 give rightStart 131, and
                // substring(131, 151) takes forward bases 131 to 150.
                String rightFwdSeq = upperTemplate.substring(rightStart, rightStart + pair.right.length);
                // Reverse complementing turns the forward-strand span into the primer's own 5' to
                // 3' sequence.
                String rightSeq = FastaParser.reverseComplement(rightFwdSeq);

                // The record stores pair.right.start, which is the end coordinate, rather than the
                // computed rightStart.
                pairs.add(new PrimerPairResult(
                    leftSeq,
                    pair.left.temp,
                    rightSeq,
                    pair.right.temp,
                    pair.productSize,
                    pair.left.start,
                    pair.left.length,
                    pair.right.start,
                    pair.right.length
                ));
            }

            return new PrimerResult(seqId, true, null, pairs);

        } catch (Exception e) {
            // Any exception becomes a failed result for this entry only, so the loop continues.
            // The message may be null.
            return new PrimerResult(seqId, false, e.getMessage(), null);
        }
    }

    /**
     * Create ThalArgHolder from settings.
     */
    private ThalArgHolder createThalArgs() {
        // Mirrors ParameterPanel.getThalArgs but reads the concentrations from settings, so the
        // values come from the moment getSettings was called.
        ThalArgHolder thalArgs = new ThalArgHolder();

        double saltC = settings.primerArgs.saltConc;
        double divalentC = settings.primerArgs.divalentConc;
        double dntpC = settings.primerArgs.dntpConc;
        double dnaC = settings.primerArgs.dnaConc;

        thalArgs.any = new ThermalArgs(1, 30, saltC, divalentC, dntpC, dnaC, 37.0);
        thalArgs.end1 = new ThermalArgs(2, 30, saltC, divalentC, dntpC, dnaC, 37.0);
        thalArgs.end2 = new ThermalArgs(3, 30, saltC, divalentC, dntpC, dnaC, 37.0);
        thalArgs.hairpinTh = new ThermalArgs(4, 30, saltC, divalentC, dntpC, dnaC, 37.0);

        return thalArgs;
    }
}
