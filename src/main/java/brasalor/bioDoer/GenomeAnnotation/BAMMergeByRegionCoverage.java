/*
 * Builds one BAM from several by choosing, for each annotation region, which input BAM or BAMs
 * supply its reads. process() first makes sure every input has a current index, optionally working
 * on coordinate-sorted copies. It then reads regions through GFFRegionParser, using chromosome
 * lengths from the first BAM. Next it counts reads per region and BAM in parallel, and also
 * covered bases for two selection modes, then picks BAMs per region and joins neighbouring regions
 * with the same pick. Finally it pulls each BAM's assigned reads into sorted temporary chunks,
 * heap-merges them into merged.bam, and copies and indexes that file. The setters must all be
 * called before process(), which replaces bamFiles with the sorted copies when sorting is on.
 */
package brasalor.bioDoer.GenomeAnnotation;

import brasalor.bioIO.HTSData.SAMBAM.Utils.SAMBAMSorter;

import htsjdk.samtools.BAMIndexer;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordCoordinateComparator;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BAMMergeByRegionCoverage {
	private List<File> bamFiles;
	private File gffFile;

	/**
	 * Each mode has a numeric code from 1 to 3 for callers that pass an int; fromCode maps any
	 * other code to BY_READS.
	 */
	public enum SelectionMode {
		BY_READS(1),
		PARETO_SELECT_ONE(2),
		MERGE_TWO_PER_CRITERION(3);
		private final int code;
		SelectionMode(int code) { this.code = code; }
		public int getCode() { return code; }
		public static SelectionMode fromCode(int code) {
			for (SelectionMode m : values()) if (m.code == code) return m;
			return BY_READS;
		}
	}
	private int interval = 5000;
	private File outputDir;
	private boolean sortAndIndexInput = false;
	/**
	 * Size of the fixed pool that each parallel stage creates for its own use and shuts down when
	 * it finishes.
	 */
	private int threads = 4;
	/**
	 * Reads with any skipped-reference (N) CIGAR element of at least this many bases are left out
	 * of the merged BAM.
	 */
	private int maxIntronLength = 100000;
	private SelectionMode selectionMode = SelectionMode.BY_READS;

	public SelectionMode getSelectionMode() {
		return selectionMode;
	}
	public void setSelectionMode(SelectionMode selectionMode) {
		// A null mode falls back to BY_READS, so chooseBamsForRegion never switches on null.
		this.selectionMode = selectionMode != null ? selectionMode : SelectionMode.BY_READS;
	}
	public void setSelectionMode(int code) {
		this.selectionMode = SelectionMode.fromCode(code);
	}

	public List<File> getBamFiles() { return bamFiles; }
	public void setBamFiles(List<File> bamFiles) { this.bamFiles = bamFiles; }
	public File getGffFile() { return gffFile; }
	public void setGffFile(File gffFile) { this.gffFile = gffFile; }
	public int getInterval() { return interval; }
	public void setInterval(int interval) { this.interval = interval; }
	public File getOutputDir() { return outputDir; }
	public void setOutputDir(File outputDir) { this.outputDir = outputDir; }
	public boolean isSortAndIndexInput() { return sortAndIndexInput; }
	public void setSortAndIndexInput(boolean sortAndIndexInput) { this.sortAndIndexInput = sortAndIndexInput; }
	public int getThreads() { return threads; }
	public void setThreads(int threads) { this.threads = threads; }
	public int getMaxIntronLength() { return maxIntronLength; }
	public void setMaxIntronLength(int maxIntronLength) { this.maxIntronLength = maxIntronLength; }

	/**
	 * Takes the annotation file, a directory of BAMs and an output directory, and exits with
	 * status 1 on bad arguments or fewer than two BAMs. Every other setting is set to the same
	 * value as its field default.
	 */
	public static void main(String[] args) throws IOException {
		if (args == null || args.length < 3) {
			System.err.println("Usage: BAMMergeByRegionCoverage <GTF> <BAM_dir> <output_dir>");
			System.exit(1);
		}
		File gtf = new File(args[0]);
		File bamDir = new File(args[1]);
		File outDir = new File(args[2]);
		if (!gtf.isFile()) {
			System.err.println("GTF is not a file: " + gtf);
			System.exit(1);
		}
		if (!bamDir.isDirectory()) {
			System.err.println("BAM path is not a directory: " + bamDir);
			System.exit(1);
		}
		// File.listFiles gives no guaranteed order, yet the first BAM in this list supplies the
		// header and wins ties, so results can depend on directory listing order.
		List<File> bams = new BAMMergeByRegionCoverage().collectBamFiles(bamDir);
		if (bams.size() < 2) {
			System.err.println("At least two BAM files required in: " + bamDir);
			System.exit(1);
		}

		BAMMergeByRegionCoverage merger = new BAMMergeByRegionCoverage();
		merger.setGffFile(gtf);
		merger.setBamFiles(bams);
		merger.setOutputDir(outDir);
		merger.setInterval(5000);
		merger.setThreads(4);
		merger.setMaxIntronLength(100000);
		merger.setSortAndIndexInput(false);
		merger.setSelectionMode(BAMMergeByRegionCoverage.SelectionMode.BY_READS);
		merger.process();
		System.out.println("Merge BAM by Region Coverage finished.");
	}

	/**
	 * Throws IllegalArgumentException when bamFiles is null or has fewer than two entries; a null
	 * outputDir means a directory named "output" relative to the working directory.
	 */
	public void process() throws IOException {
		if (bamFiles == null || bamFiles.size() < 2) {
			throw new IllegalArgumentException("At least two BAM files are required");
		}
		File outDir = outputDir != null ? outputDir : new File("output");
		if (!outDir.exists()) outDir.mkdirs();

		if (sortAndIndexInput) {
			sortAndIndexInputBams(outDir);
			// After sorting, the input list becomes the sorted copies in outDir, in input order.
			// The first file supplies the header and wins ties.
			List<File> sortedBams = new ArrayList<>();
			for (File bam : bamFiles) sortedBams.add(sortedCopyOf(bam, outDir));
			bamFiles = sortedBams;
		}
		// Region queries later need a .bai next to each BAM; an index that is missing or older
		// than its BAM is rebuilt here.
		for (File bam : bamFiles) {
			ensureBamIndexUpToDate(bam);
		}

		// Only the first BAM's sequence dictionary is read, so the parser sees that file's
		// chromosome names and lengths.
		Map<String, Integer> chromLengths = getChromLengthsFromBam(bamFiles.get(0));
		GFFRegionParser parser = new GFFRegionParser();
		parser.setGffFile(gffFile);
		parser.setChromLengths(chromLengths);
		parser.setInterval(interval);
		parser.setGeneOnly(false);
		parser.parse();

		// Regions are used in the parser's list order, and that order decides which regions can
		// later be joined.
		List<RegionWithLabel> allWithLabels = parser.getAllRegionsWithLabels();
		List<GenomeAnnotationRegion> allRegions = new ArrayList<>(allWithLabels.size());
		for (RegionWithLabel rwl : allWithLabels) {
			allRegions.add(rwl.getRegion());
		}
		File regionTxt = new File(outDir, "region.txt");
		parser.writeRegionTxt(regionTxt);

		Map<File, Map<GenomeAnnotationRegion, Long>> coverageDicts =
				computeCoverageParallel(allRegions, bamFiles, threads);

		// BY_READS leaves this null; getLong then returns 0 for every lookup, and BY_READS never
		// reads covered bases anyway.
		Map<File, Map<GenomeAnnotationRegion, Long>> coveredBasesDicts = null;
		if (selectionMode == SelectionMode.PARETO_SELECT_ONE || selectionMode == SelectionMode.MERGE_TWO_PER_CRITERION) {
			coveredBasesDicts = computeCoveredBasesParallel(allRegions, bamFiles, threads);
		}

		List<MergedRegionAssignment> mergedAssignments =
				chooseAndMergeRegions(allRegions, bamFiles, coverageDicts, coveredBasesDicts);
		File mergedRegionTxt = new File(outDir, "merged_region.txt");
		writeMergedRegionTxt(mergedAssignments, mergedRegionTxt);

		File mergedBam = new File(outDir, "merged.bam");
		writeMergedBam(bamFiles, mergedAssignments, mergedBam);

		// The heap merge already writes merged.bam in coordinate order, so a byte copy is enough
		// before indexing the copy.
		File mergedSortedBam = new File(outDir, "merged_sorted.bam");
		Files.copy(mergedBam.toPath(), mergedSortedBam.toPath(), StandardCopyOption.REPLACE_EXISTING);
		indexBam(mergedSortedBam);
	}

	/**
	 * Sorts every input at the same time on the shared pool. Each task wraps its IOException in a
	 * RuntimeException, and the first failed get() aborts the wait loop with a further wrapped
	 * exception. shutdown() does not cancel the other tasks, which keep running.
	 */
	private void sortAndIndexInputBams(File outDir) throws IOException {
		ExecutorService executor = Executors.newFixedThreadPool(threads);
		List<Future<?>> futures = new ArrayList<>();
		for (File bam : bamFiles) {
			futures.add(executor.submit(() -> {
				try {
					sortAndIndexOneBam(bam, outDir);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}));
		}
		try {
		for (Future<?> f : futures) {
			try {
				f.get();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		} finally {
			executor.shutdown();
		}
	}

	private void sortAndIndexOneBam(File bam, File outDir) throws IOException {
		File sorted = sortedCopyOf(bam, outDir);
		sortBam(bam, sorted);
		indexBam(sorted);
	}

	/**
	 * Copies land in outDir with a "sorted_" prefix on the bare file name, so the directory an
	 * input came from is lost.
	 */
	private static File sortedCopyOf(File bam, File outDir) {
		return new File(outDir, "sorted_" + bam.getName());
	}

	private List<File> collectBamFiles(File dir) {
		File[] files = dir.listFiles((d, name) -> name != null && name.endsWith(".bam"));
		List<File> list = new ArrayList<>();
		if (files != null) {
			for (File f : files) list.add(f);
		}
		return list;
	}

	/**
	 * Maps each reference sequence name in the header to its length; SILENT validation keeps
	 * header checks from failing the run.
	 */
	private static Map<String, Integer> getChromLengthsFromBam(File bamFile) throws IOException {
		Map<String, Integer> map = new HashMap<>();
		try (SamReader r = SamReaderFactory.makeDefault()
				.validationStringency(ValidationStringency.SILENT)
				.open(bamFile)) {
			r.getFileHeader().getSequenceDictionary().getSequences()
					.forEach(seq -> map.put(seq.getSequenceName(), seq.getSequenceLength()));
		}
		return map;
	}

	/**
	 * Runs computeCoverageOneBam once per BAM on its own pool and keys each result by its File.
	 * Results are collected in list order. An IOException raised inside a task arrives as the
	 * cause of the get() failure and is rethrown unwrapped; any other failure is wrapped in a
	 * RuntimeException.
	 */
	private Map<File, Map<GenomeAnnotationRegion, Long>> computeCoverageParallel(
			List<GenomeAnnotationRegion> allRegions,
			List<File> bamFiles,
			int nThreads) throws IOException {
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		List<Future<Map<GenomeAnnotationRegion, Long>>> futures = new ArrayList<>();
		for (File bam : bamFiles) {
			futures.add(executor.submit(new Callable<Map<GenomeAnnotationRegion, Long>>() {
				@Override
				public Map<GenomeAnnotationRegion, Long> call() throws Exception {
					return computeCoverageOneBam(bam, allRegions);
				}
			}));
		}
		Map<File, Map<GenomeAnnotationRegion, Long>> result = new HashMap<>();
		try {
			for (int i = 0; i < bamFiles.size(); i++) {
				result.put(bamFiles.get(i), futures.get(i).get());
			}
		} catch (Exception e) {
			if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
			throw new RuntimeException(e);
		} finally {
			executor.shutdown();
		}
		return result;
	}

	/**
	 * Opens one reader per call, so parallel tasks never share a reader, and stores each region's
	 * count under the region object itself.
	 */
	private Map<GenomeAnnotationRegion, Long> computeCoverageOneBam(File bam, List<GenomeAnnotationRegion> regions) throws IOException {
		Map<GenomeAnnotationRegion, Long> cov = new HashMap<>();
		try (SamReader reader = SamReaderFactory.makeDefault()
				.validationStringency(ValidationStringency.SILENT)
				.open(bam)) {
			for (GenomeAnnotationRegion r : regions) {
				long count = 0;
				// contained=false returns every record that overlaps the region, so a read
				// crossing a region boundary counts for both regions.
				SAMRecordIterator it = reader.query(r.getChr(), r.getStart(), r.getEnd(), false);
				while (it.hasNext()) {
					it.next();
					count++;
				}
				it.close();
				cov.put(r, count);
			}
		}
		return cov;
	}

	/**
	 * Returns, per region, the number of region bases covered by at least one read. Each read
	 * counts from its alignment start to its alignment end, so bases it skips or deletes inside
	 * that span also count as covered.
	 */
	private Map<GenomeAnnotationRegion, Long> computeCoveredBasesOneBam(File bam, List<GenomeAnnotationRegion> regions) throws IOException {
		Map<GenomeAnnotationRegion, Long> out = new HashMap<>();
		try (SamReader reader = SamReaderFactory.makeDefault()
				.validationStringency(ValidationStringency.SILENT)
				.open(bam)) {
			for (GenomeAnnotationRegion r : regions) {
				int rStart = r.getStart();
				int rEnd = r.getEnd();
				List<int[]> intervals = new ArrayList<>();
				SAMRecordIterator it = reader.query(r.getChr(), rStart, rEnd, false);
				try {
					while (it.hasNext()) {
						SAMRecord rec = it.next();
						// Clips the read to the region bounds; a read touching none of the
						// region's bases gives start > end and is dropped.
						int start = Math.max(rStart, rec.getAlignmentStart());
						int end = Math.min(rEnd, rec.getAlignmentEnd());
						if (start <= end) intervals.add(new int[] { start, end });
					}
				} finally {
					it.close();
				}
				long covered = mergeIntervalsAndSum(intervals);
				out.put(r, covered);
			}
		}
		return out;
	}

	/**
	 * Sorts by start, then joins intervals that overlap or touch and sums inclusive lengths. For
	 * example [10,20], [15,30], [31,40], [50,55] become [10,40] (31 bases) and [50,55] (6 bases),
	 * giving 37. The sort reorders the caller's list in place.
	 */
	private static long mergeIntervalsAndSum(List<int[]> intervals) {
		if (intervals.isEmpty()) return 0;
		intervals.sort(Comparator.comparingInt(a -> a[0]));
		long sum = 0;
		int curStart = intervals.get(0)[0];
		int curEnd = intervals.get(0)[1];
		for (int i = 1; i < intervals.size(); i++) {
			int[] p = intervals.get(i);
			// Using curEnd + 1 joins touching intervals such as [10,20] and [21,25] as well as
			// overlapping ones.
			if (p[0] <= curEnd + 1) {
				curEnd = Math.max(curEnd, p[1]);
			} else {
				sum += (long) (curEnd - curStart + 1);
				curStart = p[0];
				curEnd = p[1];
			}
		}
		sum += (long) (curEnd - curStart + 1);
		return sum;
	}

	private Map<File, Map<GenomeAnnotationRegion, Long>> computeCoveredBasesParallel(
			List<GenomeAnnotationRegion> allRegions,
			List<File> bamFiles,
			int nThreads) throws IOException {
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		List<Future<Map<GenomeAnnotationRegion, Long>>> futures = new ArrayList<>();
		for (File bam : bamFiles) {
			futures.add(executor.submit(() -> computeCoveredBasesOneBam(bam, allRegions)));
		}
		Map<File, Map<GenomeAnnotationRegion, Long>> result = new HashMap<>();
		try {
			for (int i = 0; i < bamFiles.size(); i++) {
				result.put(bamFiles.get(i), futures.get(i).get());
			}
		} catch (Exception e) {
			if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
			throw new RuntimeException(e);
		} finally {
			executor.shutdown();
		}
		return result;
	}

	/**
	 * First picks BAMs for every region, then joins runs of consecutive list entries on the same
	 * chromosome whose picks match as sets, ignoring order. The joined region runs from the first
	 * region's start to the last region's end. For example, chr1:1-5000 picking A, chr1:5001-10000
	 * picking A and chr1:10001-15000 picking B give chr1:1-10000 for A and chr1:10001-15000 for B.
	 */
	private List<MergedRegionAssignment> chooseAndMergeRegions(
			List<GenomeAnnotationRegion> allRegions,
			List<File> bamFiles,
			Map<File, Map<GenomeAnnotationRegion, Long>> coverageDicts,
			Map<File, Map<GenomeAnnotationRegion, Long>> coveredBasesDicts) {
		List<List<File>> chosenPerRegion = new ArrayList<>(allRegions.size());
		for (GenomeAnnotationRegion r : allRegions) {
			int regionLen = r.getEnd() - r.getStart() + 1;
			List<File> chosen = chooseBamsForRegion(r, bamFiles, coverageDicts, coveredBasesDicts, regionLen);
			chosenPerRegion.add(chosen);
		}
		List<MergedRegionAssignment> merged = new ArrayList<>();
		int i = 0;
		while (i < allRegions.size()) {
			GenomeAnnotationRegion cur = allRegions.get(i);
			List<File> bams = chosenPerRegion.get(i);
			int j = i + 1;
			Set<File> setBams = new HashSet<>(bams);
			// extend over following regions on the same chromosome that chose the same BAMs
			while (j < allRegions.size()
					&& cur.getChr().equals(allRegions.get(j).getChr())
					&& setBams.equals(new HashSet<>(chosenPerRegion.get(j)))) {
				cur = new GenomeAnnotationRegion(cur.getChr(), cur.getStart(), allRegions.get(j).getEnd());
				j++;
			}
			// The run keeps its first region's BAM list, order included, even when later regions
			// listed the same BAMs in a different order.
			merged.add(new MergedRegionAssignment(cur, bams));
			i = j;
		}
		return merged;
	}

	private List<File> chooseBamsForRegion(
			GenomeAnnotationRegion r,
			List<File> bamFiles,
			Map<File, Map<GenomeAnnotationRegion, Long>> coverageDicts,
			Map<File, Map<GenomeAnnotationRegion, Long>> coveredBasesDicts,
			int regionLength) {
		// Every branch returns at least one BAM and at most two.
		switch (selectionMode) {
		case BY_READS: {
			File best = null;
			// Starting below any possible count means the first BAM is taken on its first
			// comparison, so best is set whenever bamFiles is non-empty. The strict > keeps the
			// earliest BAM on ties: counts A=10, B=10, C=7 give A.
			long maxReads = -1;
			for (File bam : bamFiles) {
				Long c = getLong(coverageDicts, bam, r);
				if (c > maxReads) { maxReads = c; best = bam; }
			}
			return best != null ? Collections.singletonList(best) : Collections.singletonList(bamFiles.get(0));
		}
		// Keeps BAMs that no other BAM beats on both read count and covered bases, then takes the
		// one with the most covered bases. For example, A(100 reads, 2000 bases), B(80, 3000) and
		// C(70, 2500) give front {A, B}, because B dominates C, and B wins on bases.
		case PARETO_SELECT_ONE: {
			List<File> front = paretoFront(r, bamFiles, coverageDicts, coveredBasesDicts, regionLength);
			if (front.isEmpty()) return Collections.singletonList(bamFiles.get(0));
			if (front.size() == 1) return Collections.singletonList(front.get(0));
			File best = front.get(0);
			long bestCov = getLong(coveredBasesDicts, best, r);
			long bestReads = getLong(coverageDicts, best, r);
			for (int i = 1; i < front.size(); i++) {
				File b = front.get(i);
				long cov = getLong(coveredBasesDicts, b, r);
				long reads = getLong(coverageDicts, b, r);
				// Ties on covered bases go to more reads, and a full tie keeps the earlier front
				// entry, which follows bamFiles order.
				if (cov > bestCov || (cov == bestCov && reads > bestReads)) {
					best = b;
					bestCov = cov;
					bestReads = reads;
				}
			}
			return Collections.singletonList(best);
		}
		// Picks the top BAM by reads and the top BAM by covered bases, each keeping the earliest
		// BAM on ties. For example, A(100 reads, 2000 bases) and B(80, 3000) give [A, B], while
		// one BAM leading both returns just that BAM.
		case MERGE_TWO_PER_CRITERION: {
			File bestReads = null, bestCov = null;
			long maxReads = -1, maxCov = -1;
			for (File bam : bamFiles) {
				long reads = getLong(coverageDicts, bam, r);
				long cov = getLong(coveredBasesDicts, bam, r);
				if (reads > maxReads) { maxReads = reads; bestReads = bam; }
				if (cov > maxCov) { maxCov = cov; bestCov = bam; }
			}
			if (bestReads == null) bestReads = bamFiles.get(0);
			if (bestCov == null) bestCov = bamFiles.get(0);
			if (bestReads.equals(bestCov)) return Collections.singletonList(bestReads);
			List<File> two = new ArrayList<>(2);
			two.add(bestReads);
			two.add(bestCov);
			return two;
		}
		default:
			return Collections.singletonList(bamFiles.get(0));
		}
	}

	/**
	 * Treats a null map, a BAM with no map, or a region with no entry as 0, so callers never unbox
	 * null.
	 */
	private static long getLong(Map<File, Map<GenomeAnnotationRegion, Long>> dict, File bam, GenomeAnnotationRegion r) {
		Map<GenomeAnnotationRegion, Long> m = dict != null ? dict.get(bam) : null;
		Long v = m != null ? m.get(r) : null;
		return v != null ? v.longValue() : 0L;
	}

	/**
	 * A BAM is dominated when some other BAM is at least as good on both reads and covered bases
	 * and strictly better on one. BAMs with identical values do not dominate each other, so both
	 * stay in the front.
	 */
	private List<File> paretoFront(
			GenomeAnnotationRegion r,
			List<File> bamFiles,
			Map<File, Map<GenomeAnnotationRegion, Long>> coverageDicts,
			Map<File, Map<GenomeAnnotationRegion, Long>> coveredBasesDicts,
			int regionLength) {
		List<File> front = new ArrayList<>();
		for (File a : bamFiles) {
			long readsA = getLong(coverageDicts, a, r);
			long covA = getLong(coveredBasesDicts, a, r);
			boolean dominated = false;
			for (File b : bamFiles) {
				if (b.equals(a)) continue;
				long readsB = getLong(coverageDicts, b, r);
				long covB = getLong(coveredBasesDicts, b, r);
				if (readsB >= readsA && covB >= covA && (readsB > readsA || covB > covA)) {
					dominated = true;
					break;
				}
			}
			if (!dominated) front.add(a);
		}
		return front;
	}

	/**
	 * Holds a private copy of the chosen BAM list; a null or empty list becomes an empty list,
	 * which writes no BAM paths and pulls no reads.
	 */
	private static class MergedRegionAssignment {
		final GenomeAnnotationRegion region;
		final List<File> bamFiles;

		MergedRegionAssignment(GenomeAnnotationRegion region, List<File> bamFiles) {
			this.region = region;
			this.bamFiles = bamFiles != null && !bamFiles.isEmpty() ? new ArrayList<>(bamFiles) : new ArrayList<>();
		}

		MergedRegionAssignment(GenomeAnnotationRegion region, File singleBam) {
			this(region, Collections.singletonList(singleBam));
		}
	}

	/**
	 * Writes one tab-separated line per assignment: chromosome, start and end, then the absolute
	 * path of each chosen BAM in list order.
	 */
	private void writeMergedRegionTxt(List<MergedRegionAssignment> assignments, File outFile) throws IOException {
		try (BufferedWriter w = new BufferedWriter(new FileWriter(outFile))) {
			for (MergedRegionAssignment a : assignments) {
				GenomeAnnotationRegion r = a.region;
				StringBuilder line = new StringBuilder();
				line.append(r.getChr()).append("\t")
						.append(r.getStart()).append("\t")
						.append(r.getEnd());
				for (File bam : a.bamFiles) {
					line.append("\t").append(bam.getAbsolutePath());
				}
				w.write(line.toString());
				w.newLine();
			}
		}
	}

	private static final Comparator<SAMRecord> RECORD_COORDINATE_COMPARATOR =
			new SAMRecordCoordinateComparator();
	/**
	 * Upper bound on records held in memory before they are sorted and spilled to a temporary BAM.
	 */
	private static final int MERGE_CHUNK_SIZE = 300000;

	/**
	 * Two records with the same read name, reference and alignment start count as one copy, both
	 * within a BAM and during the final merge.
	 */
	private static String recordKey(SAMRecord r) {
		return r.getReadName() + "\t" + r.getReferenceName() + "\t" + r.getAlignmentStart();
	}

	/**
	 * Every output file, temporary or final, uses the first BAM's header, even for records read
	 * from other BAMs. Each BAM is read once, querying every region assigned to it, and filtered
	 * records are spilled in sorted chunks. The chunks are then merged into mergedBam, and
	 * temporary files are deleted even on failure.
	 */
	private void writeMergedBam(
			List<File> bamFiles,
			List<MergedRegionAssignment> assignments,
			File mergedBam) throws IOException {
		File firstBam = bamFiles.get(0);
		SamReader firstReader = SamReaderFactory.makeDefault()
				.validationStringency(ValidationStringency.SILENT)
				.open(firstBam);
		SAMFileHeader header = firstReader.getFileHeader();

		// Inverts the assignments so each BAM lists the regions it must supply; a two-BAM
		// assignment appears under both BAMs.
		Map<File, List<MergedRegionAssignment>> byBam = new HashMap<>();
		for (MergedRegionAssignment a : assignments) {
			for (File bam : a.bamFiles) {
				byBam.computeIfAbsent(bam, k -> new ArrayList<>()).add(a);
			}
		}
		List<File> tempFiles = new ArrayList<>();
		try {
			for (Map.Entry<File, List<MergedRegionAssignment>> e : byBam.entrySet()) {
				// The first BAM's reader is already open for the header, so it is reused here and
				// closed only in the outer finally.
				SamReader reader = e.getKey().equals(firstBam) ? firstReader
						: SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(e.getKey());
				try {
					List<SAMRecord> chunk = new ArrayList<>(MERGE_CHUNK_SIZE);
					// This set is never cleared when a chunk is flushed, so a read returned again
					// by a later region of the same BAM is skipped even after its first copy went
					// to disk.
					Set<String> seen = new HashSet<>();
					for (MergedRegionAssignment a : e.getValue()) {
						SAMRecordIterator it = reader.query(
								a.region.getChr(), a.region.getStart(), a.region.getEnd(), false);
						try {
							while (it.hasNext()) {
								SAMRecord rec = it.next();
								// The intron check comes before the seen set, so filtered reads
								// never enter it.
								if (hasOversizedIntron(rec, maxIntronLength)) continue;
								String key = recordKey(rec);
								if (seen.add(key)) {
									chunk.add(rec);
									if (chunk.size() >= MERGE_CHUNK_SIZE) {
										File tempDir = mergedBam.getParentFile();
										flushChunkToTemp(header, chunk, tempDir != null ? tempDir : new File("."), tempFiles);
										chunk.clear();
									}
								}
							}
						} finally {
							it.close();
						}
					}
					if (!chunk.isEmpty()) {
						File tempDir = mergedBam.getParentFile();
						flushChunkToTemp(header, chunk, tempDir != null ? tempDir : new File("."), tempFiles);
					}
				} finally {
					if (!e.getKey().equals(firstBam)) reader.close();
				}
			}
			// Runs even when no record survived filtering, in which case mergeTempBamsToOutput
			// writes a header-only BAM.
			mergeTempBamsToOutput(header, tempFiles, mergedBam);
		} finally {
			// Temporary chunk files go in mergedBam's directory, or the working directory when it
			// has none, and are removed here whether or not the merge succeeded.
			for (File f : tempFiles) {
				if (f.exists()) f.delete();
			}
			firstReader.close();
		}
	}

	/**
	 * Sorts the chunk with the same coordinate comparator the merge heap uses and writes it as a
	 * new temporary BAM. The file is added to tempFiles before writing, so a failed write is still
	 * cleaned up.
	 */
	private void flushChunkToTemp(
			SAMFileHeader header,
			List<SAMRecord> chunk,
			File dir,
			List<File> tempFiles) throws IOException {
		for (SAMRecord r : chunk) {
			// Records without a header get the output header before sorting, since the comparator
			// and writer read reference details through it.
			if (r.getHeader() == null) r.setHeader(header);
		}
		// The writer is opened as presorted, so records must be handed over already in coordinate
		// order.
		chunk.sort(RECORD_COORDINATE_COMPARATOR);
		File temp = File.createTempFile("merge_chunk_", ".bam", dir != null ? dir : new File("."));
		tempFiles.add(temp);
		try (SAMFileWriter w = new SAMFileWriterFactory().makeBAMWriter(header, true, temp)) {
			for (SAMRecord r : chunk) w.addAlignment(r);
		}
	}

	/**
	 * Does a k-way merge. Each temporary BAM keeps one cursor in a heap ordered by its current
	 * record, and the smallest record is written at each step. Because every chunk is sorted, the
	 * output comes out in coordinate order.
	 */
	private void mergeTempBamsToOutput(
			SAMFileHeader header,
			List<File> tempFiles,
			File mergedBam) throws IOException {
		// With no chunks there is nothing to merge, but a valid header-only BAM is still written.
		if (tempFiles.isEmpty()) {
			SAMFileWriter w = new SAMFileWriterFactory().makeBAMWriter(header, true, mergedBam);
			if (w != null) w.close();
			return;
		}
		List<SamReader> readers = new ArrayList<>();
		PriorityQueue<SourceCursor> heap = new PriorityQueue<>(tempFiles.size(),
				(a, b) -> RECORD_COORDINATE_COMPARATOR.compare(a.record, b.record));
		try {
			for (File f : tempFiles) {
				SamReader r = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(f);
				readers.add(r);
				Iterator<SAMRecord> it = r.iterator();
				// Empty temporary files get no cursor, so the heap only ever holds cursors that
				// have a current record.
				if (it.hasNext()) heap.add(new SourceCursor(it.next(), it));
			}
			try (SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, mergedBam)) {
				while (!heap.isEmpty()) {
					SourceCursor cur = heap.poll();
					writer.addAlignment(cur.record);
					String key = recordKey(cur.record);
					// skip copies of the same record coming from other chunks
					while (!heap.isEmpty() && recordKey(heap.peek().record).equals(key)) {
						SourceCursor dup = heap.poll();
						advance(dup, heap);
					}
					// The written cursor advances only after the duplicates are cleared, so its
					// own next record cannot be mistaken for a copy of the record just written.
					advance(cur, heap);
				}
			}
		} finally {
			for (SamReader r : readers) r.close();
		}
	}

	/**
	 * Loads the cursor's next record and puts it back in the heap; a cursor with no records left
	 * is simply dropped, which is how the merge loop ends.
	 */
	private void advance(SourceCursor c, PriorityQueue<SourceCursor> heap) {
		if (c.iter.hasNext()) {
			c.record = c.iter.next();
			heap.add(c);
		}
	}

	/**
	 * Pairs one temporary file's current record with the iterator that yields the rest; record
	 * changes each time the cursor advances.
	 */
	private static class SourceCursor {
		SAMRecord record;
		final Iterator<SAMRecord> iter;
		SourceCursor(SAMRecord record, Iterator<SAMRecord> iter) {
			this.record = record;
			this.iter = iter;
		}
	}

	/**
	 * Reads with no CIGAR or an empty CIGAR are always kept. Otherwise any single N element at or
	 * above the limit rejects the read: with the default 100000, an N of 100000 is rejected and
	 * 99999 passes.
	 */
	private static boolean hasOversizedIntron(SAMRecord rec, int maxIntronLength) {
		if (rec.getCigar() == null || rec.getCigar().isEmpty()) return false;
		for (CigarElement e : rec.getCigar().getCigarElements()) {
			if (e.getOperator() == CigarOperator.N && e.getLength() >= maxIntronLength) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes a coordinate-sorted copy through SAMBAMSorter, using the output file's directory for
	 * temporary data.
	 */
	private void sortBam(File input, File sorted) throws IOException {
		SAMBAMSorter sorter = new SAMBAMSorter();
		sorter.setInFile(input);
		sorter.setOutFile(sorted);
		sorter.setSo(SAMFileHeader.SortOrder.coordinate);
		sorter.setTmpDir(sorted.getParentFile());
		sorter.process();
	}

	/**
	 * The index path is the BAM path plus ".bai". An index whose modification time is not earlier
	 * than the BAM's is kept; otherwise it is deleted and rebuilt.
	 */
	private void ensureBamIndexUpToDate(File bamFile) throws IOException {
		File bai = new File(bamFile.getAbsolutePath() + ".bai");
		if (bai.exists() && bai.lastModified() >= bamFile.lastModified()) return;
		if (bai.exists()) bai.delete();
		// The indexer needs each record's position in the file, which INCLUDE_SOURCE_IN_RECORDS
		// attaches; LENIENT validation lets records with minor format problems through.
		SamReader reader = SamReaderFactory.makeDefault()
				.enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS)
				.validationStringency(ValidationStringency.LENIENT)
				.open(bamFile);
		try {
			BAMIndexer.createIndex(reader, bai);
		} finally {
			reader.close();
		}
	}

	/**
	 * Delegates to ensureBamIndexUpToDate, so an index that is already current is reused rather
	 * than rebuilt.
	 */
	private void indexBam(File bamFile) throws IOException {
		ensureBamIndexUpToDate(bamFile);
	}
}
