/*
 * Finds chains of collinear gene matches among score nodes by dynamic programming and turns them
 * into segments. findChains clears the permutation-test cache, then runs one pass on the nodes as
 * given and a second pass after flipping every y, which catches chains on the opposite strand.
 * Each pass sorts the shared list and scores the best path ending at every node. It then traces
 * back the top-scoring paths in a fixed order and keeps chains that are long enough and
 * significant under PermutationTest. When a trace reaches a node already claimed by a chain,
 * claimed nodes are removed from the caller's list and scoring restarts, so the list and its nodes
 * change in place.
 */
package org.lantaren.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lantaren.core.Gene;
import org.lantaren.core.ScoreNode;
import org.lantaren.core.Segment;
import org.lantaren.core.SyntenyParameters;

public class DagChainer {
    /**
     * Introsort only partitions ranges longer than this; ranges of at most this many paths are
     * left for insertion sort.
     */
    private static final int SORT_THRESHOLD = 16;

    /**
     * A candidate chain end: its best path score, the x + y of its end node for tie-breaking, and
     * that node's index into scoreNodes.
     */
    private static class PathNode {
        float score;
        int rowColSum;
        int subscript;

        PathNode(float score, int rowColSum, int subscript) {
            this.score = score;
            this.rowColSum = rowColSum;
            this.subscript = subscript;
        }
    }

    // Orders paths by descending score, then by descending x + y.
    private static boolean pathLessThan(PathNode left, PathNode right) {
        // Returning true means left goes first, so higher scores sort first; equal score and sum
        // gives false both ways, leaving the order to the sort's own steps.
        if (left.score != right.score) {
            return left.score > right.score;
        }
        return left.rowColSum > right.rowColSum;
    }

    private static class XIndexBucket {
        final int startX;
        final List<Integer> indices;

        XIndexBucket(int startX) {
            this.startX = startX;
            this.indices = new ArrayList<>();
        }
    }

    /**
     * Groups node indices by x minus maxGaps, so nodes with equal x share a bucket, indices keep
     * list order inside a bucket, and buckets come back sorted by startX. Example: maxGaps 5 and x
     * values 10, 12, 10 give bucket 5 holding [0, 2] and bucket 7 holding [1].
     */
    private static List<XIndexBucket> buildXIndex(List<ScoreNode> scoreNodes, int maxGaps) {
        List<XIndexBucket> buckets = new ArrayList<>();
        Map<Integer, XIndexBucket> bucketMap = new HashMap<>();

        for (int i = 0; i < scoreNodes.size(); i++) {
            int x = scoreNodes.get(i).getX();
            int bucketStart = x - maxGaps;

            XIndexBucket bucket = bucketMap.get(bucketStart);
            if (bucket == null) {
                bucket = new XIndexBucket(bucketStart);
                bucketMap.put(bucketStart, bucket);
                buckets.add(bucket);
            }
            bucket.indices.add(i);
        }

        buckets.sort(Comparator.comparingInt(b -> b.startX));
        return buckets;
    }

    public static List<Segment> findChains(List<ScoreNode> scoreNodes, String molPair,
            SyntenyParameters params, Map<String, Gene> geneMap) {
        List<Segment> segments = new ArrayList<>();

        // An empty list returns at once and leaves the cache as it was.
        if (scoreNodes.isEmpty()) {
            return segments;
        }

        // The pair-id cache is filled from the first list it sees and then kept, so clearing it
        // here makes lookups use this call's nodes.
        PermutationTest.clearCache();

        return dagMain(scoreNodes, molPair, params, geneMap);
    }

    private static List<Segment> dagMain(List<ScoreNode> scoreNodes, String molPair,
            SyntenyParameters params, Map<String, Gene> geneMap) {
        List<Segment> allSegments = new ArrayList<>();

        int n = scoreNodes.size();
        if (n == 0) {
            return allSegments;
        }

        // Taken from the last node as the list stands on entry, before any sort; the flip maps y
        // to maxY - y + 1, so y = 1 becomes maxY and y = maxY becomes 1.
        int maxY = scoreNodes.get(n - 1).getY();

        List<Segment> forwardSegments = printChains(scoreNodes, molPair, params, geneMap);
        allSegments.addAll(forwardSegments);

        // Flip the y axis to find chains on the reverse strand
        for (ScoreNode node : scoreNodes) {
            // This changes the node objects themselves, and the second pass sees only the nodes
            // the first pass left in the list, since pruning removes claimed nodes.
            node.setY(maxY - node.getY() + 1);
        }

        List<Segment> reverseSegments = printChains(scoreNodes, molPair, params, geneMap);
        allSegments.addAll(reverseSegments);

        return allSegments;
    }

    private static List<Segment> printChains(List<ScoreNode> scoreNodes, String molPair,
            SyntenyParameters params, Map<String, Gene> geneMap) {
        List<Segment> segments = new ArrayList<>();

        boolean isSelfComparison = isSelfComparison(molPair);

        Collections.sort(scoreNodes);

        return printChainsStandard(scoreNodes, molPair, params, geneMap, isSelfComparison);
    }

    /**
     * molPair must contain '&' or substring throws; "A&A" gives true and "A&B" gives false.
     */
    private static boolean isSelfComparison(String molPair) {
        int pos = molPair.indexOf('&');
        return molPair.substring(0, pos).equals(molPair.substring(pos + 1));
    }

    /**
     * True when the min-to-max span of xx meets that of yy; for x {3, 5} and y {4, 9}, 3 <= 9 and
     * 4 <= 5, so they overlap. Empty input counts as no overlap.
     */
    private static boolean checkOverlap(List<Integer> xx, List<Integer> yy) {
        if (xx.isEmpty() || yy.isEmpty()) {
            return false;
        }

        int xMin = Collections.min(xx);
        int xMax = Collections.max(xx);
        int yMin = Collections.min(yy);
        int yMax = Collections.max(yy);

        return (xMin <= yMax && yMin <= xMax);
    }

    /**
     * Expects the chain in start-to-end order: pair ids keep that order, and the start and end
     * genes come from the first and last nodes. Chains shorter than 2 give null. getMid is called
     * on the looked-up genes, so the genes of both end nodes must be in geneMap.
     */
    private static Segment createSegment(List<Integer> chain, List<ScoreNode> scoreNodes,
            String molPair, Map<String, Gene> geneMap) {
        if (chain.size() < 2) {
            return null;
        }

        Segment segment = new Segment();
        segment.setMolPair(molPair);

        List<Integer> pairIds = new ArrayList<>();
        for (int idx : chain) {
            pairIds.add(scoreNodes.get(idx).getPairId());
        }
        segment.setPairIds(pairIds);

        ScoreNode firstNode = scoreNodes.get(chain.get(0));
        ScoreNode lastNode = scoreNodes.get(chain.get(chain.size() - 1));

        Gene s1 = geneMap.get(firstNode.getGene1());
        Gene s2 = geneMap.get(firstNode.getGene2());
        Gene t1 = geneMap.get(lastNode.getGene1());
        Gene t2 = geneMap.get(lastNode.getGene2());

        // A start mid below the end mid in the second genome means a forward chain; otherwise
        // start2 and end2 are swapped, so start2 always holds the lower mid and the direction
        // lives only in sameStrand.
        boolean sameStrand = (s2.getMid() < t2.getMid());
        if (!sameStrand) {
            Gene temp = s2;
            s2 = t2;
            t2 = temp;
        }

        segment.setStart1(s1);
        segment.setEnd1(t1);
        segment.setStart2(s2);
        segment.setEnd2(t2);
        segment.setSameStrand(sameStrand);

        return segment;
    }

    /**
     * Repeats rounds of scoring and traceback until a round runs through all candidates without
     * reaching a claimed node. A round only ends early after some chain in it was claimed, and
     * those nodes are then removed, so the list shrinks and the loop ends.
     */
    private static List<Segment> printChainsStandard(List<ScoreNode> scoreNodes, String molPair,
            SyntenyParameters params, Map<String, Gene> geneMap, boolean isSelfComparison) {
        List<Segment> segments = new ArrayList<>();

        Collections.sort(scoreNodes);

        boolean done;
        do {
            done = true;
            int n = scoreNodes.size();

            if (n == 0)
                break;

            float[] pathScore = new float[n];
            // Predecessor index in the best path; -1 = path start, -2 = already used in a chain
            int[] from = new int[n];

            // Each node on its own is a path worth its own score.
            for (int i = 0; i < n; i++) {
                pathScore[i] = scoreNodes.get(i).getScore();
                from[i] = -1;
            }

            int maxGaps = params.getMaxGaps();
            int gapPenalty = params.getGapPenalty();

            for (int j = 1; j < n; j++) {
                ScoreNode jNode = scoreNodes.get(j);
                final int jX = jNode.getX();
                final int jY = jNode.getY();
                final float jScore = jNode.getScore();

                // Scans back from j and relies on the list being sorted so x never decreases: the
                // first i more than maxGaps columns away ends the scan, while a too-large y gap
                // only skips that i.
                for (int i = j - 1; i >= 0; i--) {
                    ScoreNode iNode = scoreNodes.get(i);
                    int delX = jX - iNode.getX() - 1;
                    int delY = jY - iNode.getY() - 1;

                    // i must lie strictly before j in both x and y; an equal x or y gives -1 and
                    // is skipped.
                    if (delX < 0 || delY < 0) {
                        continue;
                    }
                    if (delX > maxGaps) {
                        break;
                    }
                    if (delY > maxGaps) {
                        continue;
                    }

                    // Gaps count as the larger of the two skips, and the penalty is added, so it
                    // lowers the score only when gapPenalty is negative. Example: pathScore[i] 50,
                    // jScore 50, delX 2, delY 1, gapPenalty -1 gives 50 + 50 - 2 = 98.
                    int numGaps = Math.max(delX, delY);
                    double x = pathScore[i] + jScore;

                    if (numGaps > 0) {
                        x += (double) (numGaps * gapPenalty);
                    }

                    // Strict > keeps the first best predecessor met, so on a tie the one nearest j
                    // in list order wins.
                    if (x > pathScore[j]) {
                        pathScore[j] = (float) x;
                        from[j] = i;
                    }
                }
            }

            List<PathNode> highScorePaths = new ArrayList<>();
            // Every node whose best path reaches the cutoff becomes a candidate end, including
            // inner nodes of other paths; once claimed they are skipped below.
            for (int i = 0; i < n; i++) {
                if (pathScore[i] >= params.getCutoffScore()) {
                    PathNode path = new PathNode(pathScore[i],
                            scoreNodes.get(i).getX() + scoreNodes.get(i).getY(), i);
                    highScorePaths.add(path);
                }
            }

            sortHighScorePathsLikeCpp(highScorePaths);

            List<Integer> usedX = new ArrayList<>();
            List<Integer> usedY = new ArrayList<>();

            for (PathNode pathNode : highScorePaths) {
                int sub = pathNode.subscript;

                // This end node already belongs to a chain claimed earlier in this round.
                if (from[sub] == -2) {
                    continue;
                }

                List<Integer> chain = new ArrayList<>();
                int j = sub;

                // Walks predecessors until a path start or a claimed node; claiming overwrites a
                // node's predecessor, so a trace always stops at the first claimed node.
                while (from[j] >= 0) {
                    chain.add(j);
                    j = from[j];
                }

                chain.add(j);

                // The path runs into a used node: rescore without used nodes
                if (from[j] == -2) {
                    // All remaining candidates in this round are dropped, not just this one, since
                    // their scores may also count claimed nodes.
                    done = false;
                    break;
                }

                // The trace is gathered end-to-start, and reversing it gives the order
                // createSegment reads its first and last nodes from.
                Collections.reverse(chain);

                int s = chain.size();

                // In a self comparison the chain is claimed before the overlap test, so a chain
                // whose x span meets its own y span is used up without being reported; usedX and
                // usedY only ever hold the current chain.
                if (isSelfComparison) {
                    for (int idx : chain) {
                        from[idx] = -2;
                        usedX.add(scoreNodes.get(idx).getX());
                        usedY.add(scoreNodes.get(idx).getY());
                    }
                }

                if (!isSelfComparison || !checkOverlap(usedX, usedY)) {
                    for (int idx : chain) {
                        from[idx] = -2;
                    }

                    Segment segment = createSegment(chain, scoreNodes, molPair, geneMap);
                    // Nodes stay claimed even when the chain is too short or not significant, so
                    // they cannot join another chain this round.
                    if (segment != null && s >= params.getMatchSize()) {
                        segment.setScore(pathNode.score);

                        if (PermutationTest.isSignificant(segment, scoreNodes, geneMap, params)) {
                            segments.add(segment);
                        }
                    }
                }

                usedX.clear();
                usedY.clear();
            }

            if (!done) {
                // Keeps unclaimed nodes in their sorted order and writes them back into the
                // caller's list; a round that finishes normally leaves the list untouched.
                List<ScoreNode> newScoreNodes = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    if (from[i] != -2) {
                        newScoreNodes.add(scoreNodes.get(i));
                    }
                }
                scoreNodes.clear();
                scoreNodes.addAll(newScoreNodes);
            }

        } while (!done);

        return segments;
    }

    // Sorts with the same introsort steps as std::sort so ties end up in the same order
    private static void sortHighScorePathsLikeCpp(List<PathNode> paths) {
        PathNode[] array = paths.toArray(new PathNode[0]);
        if (array.length > 1) {
            introsortLoop(array, 0, array.length, 2 * floorLog2(array.length));
            finalInsertionSort(array, 0, array.length);
        }
        for (int i = 0; i < array.length; i++) {
            paths.set(i, array[i]);
        }
    }

    private static int floorLog2(int value) {
        // Position of the highest set bit, which is floor(log2) for positive values; 100 gives 31
        // - 25 = 6.
        return 31 - Integer.numberOfLeadingZeros(value);
    }

    /**
     * Partitions while the range is longer than SORT_THRESHOLD, recursing on the right part and
     * looping on the left; when the depth limit runs out, the range is heap sorted. The short
     * ranges left behind are unsorted inside, but each lies wholly before the next.
     */
    private static void introsortLoop(PathNode[] array, int first, int last, int depthLimit) {
        while (last - first > SORT_THRESHOLD) {
            if (depthLimit == 0) {
                heapSort(array, first, last);
                return;
            }
            depthLimit--;
            int cut = unguardedPartitionPivot(array, first, last);
            introsortLoop(array, cut, last, depthLimit);
            last = cut;
        }
    }

    /**
     * The first SORT_THRESHOLD elements get a full insertion sort; each later element is then
     * inserted with its scan bounded by first.
     */
    private static void finalInsertionSort(PathNode[] array, int first, int last) {
        if (last - first > SORT_THRESHOLD) {
            insertionSort(array, first, first + SORT_THRESHOLD);
            unguardedInsertionSort(array, first + SORT_THRESHOLD, last, first);
        } else {
            insertionSort(array, first, last);
        }
    }

    /**
     * An element that goes before array[first] is put at the front by shifting the whole sorted
     * prefix right; others move left only past elements they go before.
     */
    private static void insertionSort(PathNode[] array, int first, int last) {
        if (first == last) {
            return;
        }
        for (int i = first + 1; i < last; i++) {
            if (pathLessThan(array[i], array[first])) {
                PathNode value = array[i];
                System.arraycopy(array, first, array, first + 1, i - first);
                array[first] = value;
            } else {
                unguardedLinearInsert(array, i, first);
            }
        }
    }

    private static void unguardedInsertionSort(PathNode[] array, int first, int last, int leftBound) {
        for (int i = first; i < last; i++) {
            unguardedLinearInsert(array, i, leftBound);
        }
    }

    /**
     * Shifts elements right until value no longer goes first or leftBound is passed; an equal
     * element stops the scan, so equal paths keep their relative order here.
     */
    private static void unguardedLinearInsert(PathNode[] array, int last, int leftBound) {
        PathNode value = array[last];
        int next = last - 1;
        while (next >= leftBound && pathLessThan(value, array[next])) {
            array[last] = array[next];
            last = next;
            next--;
        }
        array[last] = value;
    }

    /**
     * Moves the median of the second, middle and last elements to first, then partitions the rest
     * around it; the returned cut is where the right part begins.
     */
    private static int unguardedPartitionPivot(PathNode[] array, int first, int last) {
        int mid = first + (last - first) / 2;
        moveMedianToFirst(array, first, first + 1, mid, last - 1);
        return unguardedPartition(array, first + 1, last, first);
    }

    /**
     * The inner scans carry no index checks and rely on the median-of-three placement and the
     * swaps made so far to leave an element on each side that stops them. The pivot stays at
     * pivotIndex and is not moved to the cut.
     */
    private static int unguardedPartition(PathNode[] array, int first, int last, int pivotIndex) {
        while (true) {
            while (pathLessThan(array[first], array[pivotIndex])) {
                first++;
            }
            last--;
            while (pathLessThan(array[pivotIndex], array[last])) {
                last--;
            }
            if (first >= last) {
                return first;
            }
            swap(array, first, last);
            first++;
        }
    }

    /**
     * Swaps into result whichever of a, b and c is the median under pathLessThan; if a goes before
     * b and b before c, b is chosen.
     */
    private static void moveMedianToFirst(PathNode[] array, int result, int a, int b, int c) {
        if (pathLessThan(array[a], array[b])) {
            if (pathLessThan(array[b], array[c])) {
                swap(array, result, b);
            } else if (pathLessThan(array[a], array[c])) {
                swap(array, result, c);
            } else {
                swap(array, result, a);
            }
        } else if (pathLessThan(array[a], array[c])) {
            swap(array, result, a);
        } else if (pathLessThan(array[b], array[c])) {
            swap(array, result, c);
        } else {
            swap(array, result, b);
        }
    }

    /**
     * Builds a heap over [first, last) whose root is the element that sorts last, starting at the
     * last parent first + (count - 2) / 2, so count 10 starts at first + 4. It then moves the root
     * to the end and shrinks the heap each step.
     */
    private static void heapSort(PathNode[] array, int first, int last) {
        int count = last - first;
        for (int start = first + (count - 2) / 2; start >= first; start--) {
            siftDown(array, start, first, last);
        }
        for (int end = last - 1; end > first; end--) {
            swap(array, first, end);
            siftDown(array, first, first, end);
        }
    }

    private static void siftDown(PathNode[] array, int root, int first, int last) {
        while (true) {
            // Children are computed relative to first, so the heap works on any subrange.
            int leftChild = first + (root - first) * 2 + 1;
            if (leftChild >= last) {
                return;
            }
            int rightChild = leftChild + 1;
            int swapIndex = root;
            if (pathLessThan(array[swapIndex], array[leftChild])) {
                swapIndex = leftChild;
            }
            if (rightChild < last && pathLessThan(array[swapIndex], array[rightChild])) {
                swapIndex = rightChild;
            }
            if (swapIndex == root) {
                return;
            }
            swap(array, root, swapIndex);
            root = swapIndex;
        }
    }

    private static void swap(PathNode[] array, int left, int right) {
        PathNode temp = array[left];
        array[left] = array[right];
        array[right] = temp;
    }
}
