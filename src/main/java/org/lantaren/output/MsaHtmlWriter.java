/*
 * Lays out collinear blocks as columns of one HTML table per molecule. build clears each gene's
 * cursor list and turns every segment into four endpoints. It sorts them by molecule and midpoint
 * to match std::sort and walks the start endpoints. Each block gets the lowest free column over
 * its genes, and match cells are overwritten with signed pair ids. It then counts occupied columns
 * as depth and flags neighbouring genes linked by a BLAST record as tandem. writeHtml must follow
 * build on the same sortedGenes, since it prints the cursors build left on each gene.
 */
package org.lantaren.output;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lantaren.core.BlastRecord;
import org.lantaren.core.Gene;
import org.lantaren.core.Segment;

public final class MsaHtmlWriter {
  /**
   * Ranges of at most this many elements are not partitioned but left to the final insertion sort.
   */
  private static final int SORT_THRESHOLD = 16;

  private MsaHtmlWriter() {}

  public static Result build(List<Segment> segments, List<Gene> sortedGenes, Map<String, Gene> geneMap,
      List<BlastRecord> blastRecords, Map<Integer, BlastRecord> blastRecordById) {
    // Cursors are rebuilt from scratch, so a second build call does not stack columns on those of
    // an earlier run.
    resetCursors(sortedGenes);
    List<Endpoint> endpoints = getEndpoints(segments);
    Map<String, Integer> geneOrder = buildGeneOrder(sortedGenes);
    int maxLevel = traverse(endpoints, segments, sortedGenes, geneMap, blastRecordById, geneOrder);

    // geneMore is indexed by getGeneId, so every gene id must lie in 0..sortedGenes.size()-1.
    GeneMore[] geneMore = new GeneMore[sortedGenes.size()];
    for (Gene gene : sortedGenes) {
      GeneMore more = new GeneMore();
      more.depth = computeDepth(gene);
      geneMore[gene.getGeneId()] = more;
    }

    List<String> tandemPairs = new ArrayList<>();
    for (BlastRecord record : blastRecords) {
      Gene gene1 = geneMap.get(record.getGene1());
      Gene gene2 = geneMap.get(record.getGene2());
      // Tandem means same molecule and gene ids differing by exactly 1; records naming a gene
      // absent from geneMap are skipped, and a pair listed twice is added to tandemPairs twice.
      if (gene1 != null && gene2 != null && gene1.getMol().equals(gene2.getMol())
          && Math.abs(gene1.getGeneId() - gene2.getGeneId()) == 1) {
        geneMore[gene1.getGeneId()].tandem = true;
        geneMore[gene2.getGeneId()].tandem = true;
        tandemPairs.add(gene1.getName() + "," + gene2.getName());
      }
    }

    return new Result(geneMore, tandemPairs, maxLevel);
  }

  public static void writeHtml(String htmlDirectory, Result result, List<Gene> sortedGenes,
      Map<Integer, BlastRecord> blastRecordById) throws IOException {
    File htmlDir = new File(htmlDirectory);
    if (!htmlDir.exists() && !htmlDir.mkdirs()) {
      throw new IOException("Failed to create HTML directory: " + htmlDirectory);
    }

    PrintWriter writer = null;
    String previousMolecule = "";
    int chromosomeCount = 0;
    try {
    for (Gene gene : sortedGenes) {
      // A new file starts whenever the molecule changes, so genes of one molecule must be
      // contiguous in sortedGenes for each file to be written in one pass.
      if (!gene.getMol().equals(previousMolecule)) {
        if (chromosomeCount > 0 && writer != null) {
          writer.print("</table></html>");
          if (writer.checkError()) {
            throw new IOException("Failed to write HTML for " + previousMolecule);
          }
          writer.close();
        }
        File htmlFile = new File(htmlDir, gene.getMol() + ".html");
        writer = new PrintWriter(new FileWriter(htmlFile));
        writer.print("<html><table cellspacing='0' cellpadding='0' align='left'>");
        writer.print("<tr align='center'><td>Duplication depth</td><td>&nbsp;&nbsp;Reference chromosome</td><td align='left' colspan='");
        // Each level takes two cells, a spacer and a content cell, hence twice maxLevel columns.
        writer.print(2 * result.getMaxLevel());
        writer.print("'>&nbsp;&nbsp;Collinear blocks</td></tr>");
        writer.println();
        previousMolecule = gene.getMol();
        chromosomeCount++;
      }

      if (writer == null) {
        throw new IOException("Failed to initialize HTML writer for " + gene.getMol());
      }

      // Tandem genes get a red name cell, others grey.
      String color = result.isTandem(gene) ? "'#ee0000'" : "'#dddddd'";
      writer.print("<tr align='center'><td>");
      writer.print(result.getDepth(gene));
      writer.print("</td><td bgcolor=");
      writer.print(color);
      writer.print(">");
      writer.print(gene.getName());
      writer.print("</td>");

      List<Integer> cursor = gene.getCursor();
      for (int i = 0; i < cursor.size(); i++) {
        writer.print("<td>&nbsp;&nbsp;</td>");
        // Decoding follows the cursor encoding: 0 blank, 1 a bar inside a block, above 1 the gene2
        // name of record value-2, below 0 the gene1 name of record -value-2; e.g. 7 shows gene2 of
        // pair 5.
        int value = cursor.get(i);
        if (value == 0) {
          writer.print("<td>&nbsp;</td>");
        } else if (value == 1) {
          writer.print("<td>|&nbsp;|</td>");
        } else if (value > 1) {
          BlastRecord record = requireBlastRecord(blastRecordById, value - 2);
          writer.print("<td bgcolor='#ffff99'>");
          writer.print(record.getGene2());
          writer.print("</td>");
        } else {
          BlastRecord record = requireBlastRecord(blastRecordById, -value - 2);
          writer.print("<td bgcolor='#ffff99'>");
          writer.print(record.getGene1());
          writer.print("</td>");
        }
      }

      // Pads shorter cursors so every row has maxLevel column pairs.
      for (int i = cursor.size(); i < result.getMaxLevel(); i++) {
        writer.print("<td>&nbsp;&nbsp;</td><td>&nbsp;</td>");
      }
      writer.println("</tr>");
    }

    // Closes the table of the last molecule; the finally block then closes the file, also when an
    // exception escapes.
    if (writer != null) {
      writer.println("</table></html>");
      if (writer.checkError()) {
        throw new IOException("Failed to write HTML for " + previousMolecule);
      }
    }
    } finally {
      if (writer != null) {
        writer.close();
      }
    }
  }

  private static void resetCursors(List<Gene> sortedGenes) {
    for (Gene gene : sortedGenes) {
      gene.setCursor(new ArrayList<Integer>());
    }
  }

  private static List<Endpoint> getEndpoints(List<Segment> segments) {
    // Segment i yields index 2i for its first side and 2i+1 for its second; start endpoints carry
    // the side's end gene as their far end.
    List<Endpoint> endpoints = new ArrayList<>(segments.size() * 4);
    for (int i = 0; i < segments.size(); i++) {
      Segment segment = segments.get(i);
      endpoints.add(new Endpoint(segment.getStart1(), 2 * i, true, segment.getEnd1()));
      endpoints.add(new Endpoint(segment.getEnd1(), 2 * i, false, segment.getStart1()));
      endpoints.add(new Endpoint(segment.getStart2(), 2 * i + 1, true, segment.getEnd2()));
      endpoints.add(new Endpoint(segment.getEnd2(), 2 * i + 1, false, segment.getStart2()));
    }
    sortEndpointsLikeCpp(endpoints);
    return endpoints;
  }

  // Introsort followed by a final insertion sort, so that equal keys end up in the same order as std::sort.
  private static void sortEndpointsLikeCpp(List<Endpoint> endpoints) {
    Endpoint[] array = endpoints.toArray(new Endpoint[0]);
    if (array.length > 1) {
      // Depth limit is twice floor(log2 n): for 100 endpoints that is 2*6 = 12 partition levels
      // before falling back to heap sort.
      introsortLoop(array, 0, array.length, 2 * floorLog2(array.length));
      finalInsertionSort(array, 0, array.length);
    }
    for (int i = 0; i < array.length; i++) {
      endpoints.set(i, array[i]);
    }
  }

  private static int floorLog2(int value) {
    // For 100, numberOfLeadingZeros is 25, giving 31-25 = 6.
    return 31 - Integer.numberOfLeadingZeros(value);
  }

  /**
   * Orders by molecule name, then by getMid; endpoints with equal keys stay tied, so their final
   * order depends on the exact steps of the sort.
   */
  private static boolean lessThan(Endpoint left, Endpoint right) {
    int molComparison = left.node.getMol().compareTo(right.node.getMol());
    if (molComparison != 0) {
      return molComparison < 0;
    }
    return left.node.getMid() < right.node.getMid();
  }

  private static void introsortLoop(Endpoint[] array, int first, int last, int depthLimit) {
    // Recurses on the right part and loops on the left, leaving every range of 16 or fewer
    // unsorted for finalInsertionSort.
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

  private static void finalInsertionSort(Endpoint[] array, int first, int last) {
    // The first 16 get a full insertion sort; the rest are inserted with scans stopped by
    // leftBound and the smaller elements already at the front.
    if (last - first > SORT_THRESHOLD) {
      insertionSort(array, first, first + SORT_THRESHOLD);
      unguardedInsertionSort(array, first + SORT_THRESHOLD, last, first);
    } else {
      insertionSort(array, first, last);
    }
  }

  private static void insertionSort(Endpoint[] array, int first, int last) {
    if (first == last) {
      return;
    }
    for (int i = first + 1; i < last; i++) {
      // An element smaller than the first is moved straight to the front by shifting the whole
      // prefix one slot right.
      if (lessThan(array[i], array[first])) {
        Endpoint value = array[i];
        System.arraycopy(array, first, array, first + 1, i - first);
        array[first] = value;
      } else {
        unguardedLinearInsert(array, i, first);
      }
    }
  }

  private static void unguardedInsertionSort(Endpoint[] array, int first, int last, int leftBound) {
    for (int i = first; i < last; i++) {
      unguardedLinearInsert(array, i, leftBound);
    }
  }

  private static void unguardedLinearInsert(Endpoint[] array, int last, int leftBound) {
    Endpoint value = array[last];
    int next = last - 1;
    // The strict comparison stops at equal elements, so an inserted element never passes one with
    // the same key.
    while (next >= leftBound && lessThan(value, array[next])) {
      array[last] = array[next];
      last = next;
      next--;
    }
    array[last] = value;
  }

  private static int unguardedPartitionPivot(Endpoint[] array, int first, int last) {
    int mid = first + (last - first) / 2;
    // The median of first+1, mid and last-1 becomes the pivot at first.
    moveMedianToFirst(array, first, first + 1, mid, last - 1);
    return unguardedPartition(array, first + 1, last, first);
  }

  private static int unguardedPartition(Endpoint[] array, int first, int last, int pivotIndex) {
    while (true) {
      // The pivot at pivotIndex and the median-of-three choice bound both scans, so they stop
      // inside the range without index checks.
      while (lessThan(array[first], array[pivotIndex])) {
        first++;
      }
      last--;
      while (lessThan(array[pivotIndex], array[last])) {
        last--;
      }
      // Elements left of the returned cut are not greater than the pivot, those from it onward not
      // less.
      if (first >= last) {
        return first;
      }
      swap(array, first, last);
      first++;
    }
  }

  /**
   * Swaps the median of a, b, c into result; with values 3, 5, 4 the test a<b holds, b<c fails,
   * a<c holds, so c (4) is chosen.
   */
  private static void moveMedianToFirst(Endpoint[] array, int result, int a, int b, int c) {
    if (lessThan(array[a], array[b])) {
      if (lessThan(array[b], array[c])) {
        swap(array, result, b);
      } else if (lessThan(array[a], array[c])) {
        swap(array, result, c);
      } else {
        swap(array, result, a);
      }
    } else if (lessThan(array[a], array[c])) {
      swap(array, result, a);
    } else if (lessThan(array[b], array[c])) {
      swap(array, result, c);
    } else {
      swap(array, result, b);
    }
  }

  private static void heapSort(Endpoint[] array, int first, int last) {
    int count = last - first;
    // Heapifies from the last parent downward; for 10 elements the first start is first+4.
    for (int start = first + (count - 2) / 2; start >= first; start--) {
      siftDown(array, start, first, last);
    }
    // Swaps the current maximum to the end and shrinks the heap by one each round.
    for (int end = last - 1; end > first; end--) {
      swap(array, first, end);
      siftDown(array, first, first, end);
    }
  }

  private static void siftDown(Endpoint[] array, int root, int first, int last) {
    while (true) {
      // Children are at 2k+1 and 2k+2 relative to first.
      int leftChild = first + (root - first) * 2 + 1;
      if (leftChild >= last) {
        return;
      }
      int rightChild = leftChild + 1;
      int swapIndex = root;
      if (lessThan(array[swapIndex], array[leftChild])) {
        swapIndex = leftChild;
      }
      if (rightChild < last && lessThan(array[swapIndex], array[rightChild])) {
        swapIndex = rightChild;
      }
      if (swapIndex == root) {
        return;
      }
      swap(array, root, swapIndex);
      root = swapIndex;
    }
  }

  private static void swap(Endpoint[] array, int left, int right) {
    Endpoint temp = array[left];
    array[left] = array[right];
    array[right] = temp;
  }

  /**
   * Maps each name to its position in sortedGenes; with duplicate names the later position wins.
   */
  private static Map<String, Integer> buildGeneOrder(List<Gene> sortedGenes) {
    Map<String, Integer> geneOrder = new HashMap<>();
    for (int i = 0; i < sortedGenes.size(); i++) {
      geneOrder.put(sortedGenes.get(i).getName(), Integer.valueOf(i));
    }
    return geneOrder;
  }

  /**
   * Only start endpoints are handled, in sorted order. The level is the first 0 cell (1-based) of
   * the start gene's cursor, else one past its end: [1,0,1] gives 2, [1,1] gives 3, empty gives 1.
   * Returns the highest level used, at least 1.
   */
  private static int traverse(List<Endpoint> endpoints, List<Segment> segments, List<Gene> sortedGenes,
      Map<String, Gene> geneMap, Map<Integer, BlastRecord> blastRecordById, Map<String, Integer> geneOrder) {
    int maxLevel = 1;
    for (Endpoint endpoint : endpoints) {
      if (!endpoint.start) {
        continue;
      }
      // The endpoint's gene must be in geneMap, otherwise reading its cursor fails.
      Gene gene = geneMap.get(endpoint.node.getName());
      List<Integer> cursor = gene.getCursor();
      int level;
      if (!cursor.isEmpty()) {
        level = cursor.size() + 1;
        for (int i = 0; i < cursor.size(); i++) {
          if (cursor.get(i) == 0) {
            level = i + 1;
            break;
          }
        }
      } else {
        level = 1;
      }
      // Only the start gene's cursor picks the level; addBlock then writes 1 into that column on
      // every gene of the block.
      addBlock(endpoint.node, endpoint.end, level, sortedGenes, geneOrder);
      addMatchpoints(endpoint.index, level, segments, geneMap, blastRecordById);
      if (level > maxLevel) {
        maxLevel = level;
      }
    }
    return maxLevel;
  }

  private static void addBlock(Gene start, Gene end, int level, List<Gene> sortedGenes,
      Map<String, Integer> geneOrder) {
    Integer startIndex = geneOrder.get(start.getName());
    Integer endIndex = geneOrder.get(end.getName());
    if (startIndex == null || endIndex == null) {
      throw new IllegalStateException("Missing gene order for HTML generation");
    }
    // Marks genes from start to end inclusive by sortedGenes position; if the end comes before the
    // start nothing is marked.
    for (int i = startIndex.intValue(); i <= endIndex.intValue(); i++) {
      Gene gene = sortedGenes.get(i);
      List<Integer> cursor = gene.getCursor();
      int size = cursor.size();
      if (size < level) {
        // Pads with zeros up to the level, e.g. size 1 and level 3 append 0 then 1 for length 3.
        for (int j = size + 1; j < level; j++) {
          cursor.add(0);
        }
        cursor.add(1);
      } else {
        // The cursor already reaches this level, so the cell is overwritten with 1, replacing any
        // match value there.
        cursor.set(level - 1, 1);
      }
    }
  }

  // Cursor cells: 0 = empty, 1 = inside a block, pairId + 2 = match on gene1 side, -(pairId + 2) = match on gene2 side.
  private static void addMatchpoints(int segmentIndex, int level, List<Segment> segments, Map<String, Gene> geneMap,
      Map<Integer, BlastRecord> blastRecordById) {
    // Even index means the segment's first side, whose matches sit on gene1 of each record.
    Segment segment = segments.get(segmentIndex / 2);
    boolean useGene1 = segmentIndex % 2 == 0;
    for (int pairId : segment.getPairIds()) {
      BlastRecord record = requireBlastRecord(blastRecordById, pairId);
      Gene gene = geneMap.get(useGene1 ? record.getGene1() : record.getGene2());
      // A match is stored only on a gene whose cursor reaches this level, as genes marked by
      // addBlock do.
      if (gene.getCursor().size() >= level) {
        gene.getCursor().set(level - 1, useGene1 ? pairId + 2 : -(pairId + 2));
      }
    }
  }

  /**
   * Depth counts non-zero columns, e.g. [1,0,7] gives 2.
   */
  private static int computeDepth(Gene gene) {
    int depth = 0;
    for (int value : gene.getCursor()) {
      if (value != 0) {
        depth++;
      }
    }
    return depth;
  }

  /**
   * A missing pair id throws IllegalStateException, aborting build or writeHtml.
   */
  private static BlastRecord requireBlastRecord(Map<Integer, BlastRecord> blastRecordById, int pairId) {
    BlastRecord record = blastRecordById.get(pairId);
    if (record == null) {
      throw new IllegalStateException("Missing BLAST record for pairId " + pairId);
    }
    return record;
  }

  /**
   * getDepth and isTandem look up by gene id, so they need genes from the sortedGenes passed to
   * build.
   */
  public static final class Result {
    private final GeneMore[] geneMore;
    private final List<String> tandemPairs;
    private final int maxLevel;

    private Result(GeneMore[] geneMore, List<String> tandemPairs, int maxLevel) {
      this.geneMore = geneMore;
      this.tandemPairs = tandemPairs;
      this.maxLevel = maxLevel;
    }

    /**
     * Each entry is "name1,name2" in the order of blastRecords.
     */
    public List<String> getTandemPairs() {
      return tandemPairs;
    }

    public int getMaxLevel() {
      return maxLevel;
    }

    public int getDepth(Gene gene) {
      return geneMore[gene.getGeneId()].depth;
    }

    public boolean isTandem(Gene gene) {
      return geneMore[gene.getGeneId()].tandem;
    }
  }

  /**
   * Per-gene extras indexed by gene id: count of occupied columns and whether a tandem neighbour
   * exists.
   */
  private static final class GeneMore {
    int depth;
    boolean tandem;
  }

  /**
   * node is the gene at this endpoint, end the gene at the other end of the same side, index
   * 2*segment+side, start whether this is the side's start.
   */
  private static final class Endpoint {
    private final Gene node;
    private final int index;
    private final boolean start;
    private final Gene end;

    private Endpoint(Gene node, int index, boolean start, Gene end) {
      this.node = node;
      this.index = index;
      this.start = start;
      this.end = end;
    }
  }
}
