/*
 * Searches a nucleotide sequence for the longest ORF that starts at a start codon and ends at the
 * first in-frame stop codon, or at the sequence end when no stop follows. findLongestORF scans the
 * three forward frames and, when strand is "-", the three frames of the reverse complement. Each
 * frame goes through findLongestInFrame, which updates the shared result and longestLength fields.
 * Because these fields persist between calls, a second call on the same instance can only keep or
 * improve the earlier result.
 */
package org.fennoria.pku.cpc2.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fennoria.pku.cpc2.model.ORFResult;

/**
 * Finds candidate coding sequences from the source sequence
 */
public class FindCDS {

    private final String sequence;
    /**
     * Starts as a zero-length placeholder, so a sequence without any start codon returns length 0
     * and integrity 0.
     */
    private ORFResult result;
    private int longestLength; // 状态追踪：最长长度，初始为0
    private final Map<Character, Character> basePairs;
    private final Set<String> defaultStartCodons;
    private final Set<String> defaultStopCodons;

    public FindCDS(String sequence) {
        this.sequence = sequence.toUpperCase().replace('U', 'T');
        this.result = new ORFResult("+", 0, 0, 0, 0, ""); 
        this.longestLength = 0; // 关键：初始为0

        // Initialize base pair mapping for reverse complement
        this.basePairs = new HashMap<>();
        basePairs.put('A', 'T');
        basePairs.put('T', 'A');
        basePairs.put('U', 'A');
        basePairs.put('C', 'G');
        basePairs.put('G', 'C');
        basePairs.put('N', 'N');
        basePairs.put('X', 'X');

        this.defaultStartCodons = new HashSet<>(Arrays.asList("ATG"));
        this.defaultStopCodons = new HashSet<>(Arrays.asList("TAG", "TAA", "TGA"));
    }

    /**
     * Characters outside the map become N.
     */
    private String reverseComplement() {
        StringBuilder rcSequence = new StringBuilder();
        for (int i = sequence.length() - 1; i >= 0; i--) {
            char base = sequence.charAt(i);
            char complement = basePairs.getOrDefault(base, 'N');
            rcSequence.append(complement);
        }
        return rcSequence.toString();
    }

    /**
     * Only complete codons are taken; for a 10-base sequence, frame 1 yields codons at 1, 4 and 7.
     */
    private List<CodonPosition> getCodons(int frame, String seq) {
        List<CodonPosition> codons = new ArrayList<>();
        for (int i = frame; i + 3 <= seq.length(); i += 3) {
            String codon = seq.substring(i, i + 3);
            codons.add(new CodonPosition(codon, i));
        }
        return codons;
    }

    private void findLongestInFrame(int frame, String strand, String seq,
                                    Set<String> startCodons, Set<String> stopCodons) {
        List<CodonPosition> codons = getCodons(frame, seq);

        // Every start codon is tried, including ones inside an ORF already found, but these give
        // shorter lengths and are not kept.
        for (int i = 0; i < codons.size(); i++) {
            CodonPosition currentCodon = codons.get(i);

            if (startCodons.contains(currentCodon.codon) &&
                !stopCodons.contains(currentCodon.codon)) {

                int startPosition = currentCodon.position;
                int stopPosition = seq.length(); // 默认到序列末尾
                int integrity = -1; // 默认：没找到终止密码子

                // 寻找终止密码子
                for (int j = i + 1; j < codons.size(); j++) {
                    CodonPosition nextCodon = codons.get(j);
                    if (stopCodons.contains(nextCodon.codon)) {
                        stopPosition = nextCodon.position + 3; // 包含终止密码子
                        integrity = 1; // 找到了终止密码子
                        break;
                    }
                }

                // The length includes the stop codon: ATGAAATAG gives 9 - 0 = 9 with integrity 1,
                // while ATGAAAC with no stop gives 7, which need not be a multiple of 3.
                int currentLength = stopPosition - startPosition;

                // 检查是否比当前记录的最长ORF更长
                if (currentLength > this.longestLength ||
                    (currentLength == this.longestLength &&
                     startPosition < this.result.getStartPosition())) {

                    this.longestLength = currentLength;
                    String orfSequence = seq.substring(startPosition, stopPosition);

                    // Ties go to the smaller start index. Reverse-strand starts are compared in
                    // reverse-complement coordinates, so an equally long reverse ORF replaces a
                    // forward one only if its index is smaller.
                    this.result = new ORFResult(
                        strand,
                        startPosition,
                        stopPosition,
                        currentLength,
                        integrity,
                        orfSequence
                    );
                }
            }
        }
    }

    public ORFResult findLongestORF(String strand) {
        return findLongestORF(strand, defaultStartCodons, defaultStopCodons);
    }

    public ORFResult findLongestORF(String strand, Set<String> startCodons, Set<String> stopCodons) {
        // 1. 查找正链的最长ORF
        for (int frame = 0; frame < 3; frame++) {
            findLongestInFrame(frame, "+", sequence, startCodons, stopCodons);
        }

        // 2. 如果需要，再查找反向互补链
        if ("-".equals(strand)) {
            String rcSequence = reverseComplement();
            for (int frame = 0; frame < 3; frame++) {
                findLongestInFrame(frame, "-", rcSequence, startCodons, stopCodons);
            }
        }

        return result;
    }

    private static class CodonPosition {
        final String codon;
        final int position;

        CodonPosition(String codon, int position) {
            this.codon = codon;
            this.position = position;
        }
    }
}
