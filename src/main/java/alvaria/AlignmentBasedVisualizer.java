/*
 * Builds one SVG figure of Sanger traces laid out in alignment columns. The constructor takes an
 * alignment result and the parsed AB1 files. It at once turns each file's base-call segments into
 * a list indexed by alignment column, inserting gap segments wherever the aligned sequence has
 * '-'. generateVisualization then builds a panel with a reference row of coloured base boxes, one
 * row per mapped sample drawn by MultiTrackRenderer, red lines at gap columns and a title, and
 * saves it to outputFileName. setDisplayRange and setOutputFileName only affect panels built after
 * they are called.
 */
package alvaria;

import cysavik.Ab1Reader;
import cysavik.BaseTraceMapper;
import cysavik.SequenceAligner;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gartero.OtherTools.JIGUtils;
import gartero.OtherTools.Scalar;
import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

/**
 * 基于比对的Sanger测序可视化器
 * 支持Gap检测、多样本显示和比对结果的可视化
 */
public class AlignmentBasedVisualizer {
	/**
	 * Supplies the reference ID and the gapped sequence of each aligned sample; every column index
	 * in this class is a position in these aligned strings.
	 */
	private SequenceAligner.AlignmentResult alignmentResult;
	/**
	 * Parsed trace files in caller order; used to build sampleSegments and searched again for the
	 * raw data when each track is drawn.
	 */
	private List<Ab1Reader.Ab1Data> ab1DataList;
	private List<BaseTraceMapper.BaseTraceSegment> referenceSegments;
	/**
	 * Key is the file name without a trailing .ab1; value is one segment per aligned column, as
	 * produced by mapSegmentsToAlignment. Files with no aligned sequence are absent, and of two
	 * files with the same stripped name only the later one is kept.
	 */
	private Map<String, List<BaseTraceMapper.BaseTraceSegment>> sampleSegments;
	private String outputFileName;

	// 可视化参数
	private double canvasWidth = 1800.0;
	private double canvasHeight = 800.0;
	private double trackHeight = 150.0; // 每个样本的轨道高度
	private double referenceTrackHeight = 50.0; // 参考序列轨道高度
	/**
	 * Inclusive column window to draw; the defaults span 51 columns and are not clamped unless
	 * setDisplayRange is called.
	 */
	private int displayStartBase = 0;
	private int displayEndBase = 50;
	/**
	 * Gates the red column markers drawn over the reference row.
	 */
	private boolean showGapMarkers = true;

	public AlignmentBasedVisualizer(SequenceAligner.AlignmentResult alignmentResult,
			List<Ab1Reader.Ab1Data> ab1DataList) {
		this.alignmentResult = alignmentResult;
		this.ab1DataList = ab1DataList;
		this.sampleSegments = new HashMap<>();
		// A relative path, so the SVG is written to the working directory unless setOutputFileName
		// replaces it.
		this.outputFileName = "alignment_based_visualization.svg";

		// 预处理：为每个样本创建基于比对的基峰片段
		preprocessSegments();
	}

	/**
	 * 预处理所有样本的基峰片段
	 */
	private void preprocessSegments() {
		// 首先为参考序列创建基峰片段
		String referenceId = alignmentResult.getReferenceId();
		// The reference's own aligned string, gaps included, so its segments share column
		// numbering with the samples.
		String referenceAligned = alignmentResult.getAlignedSequence(referenceId);
		referenceSegments = createReferenceSegments(referenceAligned);

		// 为每个Ab1样本创建基峰片段
		for (Ab1Reader.Ab1Data data : ab1DataList) {
			String sampleName = extractSampleId(data.getFileName());
			String alignedSeq = findAlignedSequenceForSample(sampleName);

			// A null here means the alignment has no row for this sample, and that file gets no
			// track at all.
			if (alignedSeq != null) {
				// 创建原始基峰片段
				List<BaseTraceMapper.BaseTraceSegment> rawSegments = BaseTraceMapper.createMapping(data);

				// 将这些片段映射到比对结果中
				List<BaseTraceMapper.BaseTraceSegment> mappedSegments = mapSegmentsToAlignment(rawSegments,
						alignedSeq);
				sampleSegments.put(sampleName, mappedSegments);
			}
		}
	}

	/**
	 * 为参考序列创建基峰片段（简化版）
	 */
	private List<BaseTraceMapper.BaseTraceSegment> createReferenceSegments(String referenceAligned) {
		List<BaseTraceMapper.BaseTraceSegment> segments = new ArrayList<>();

		// One segment per column, with the column index passed for both numeric constructor
		// arguments.
		for (int i = 0; i < referenceAligned.length(); i++) {
			char base = referenceAligned.charAt(i);
			BaseTraceMapper.BaseTraceSegment segment = new BaseTraceMapper.BaseTraceSegment(base, i, i);
			segments.add(segment);
		}

		return segments;
	}

	/**
	 * 提取样本ID
	 */
	private String extractSampleId(String fileName) {
		// 移除.ab1扩展名
		if (fileName.endsWith(".ab1")) {
			// Only a lowercase .ab1 suffix is stripped: "sample.ab1" becomes "sample", while
			// "sample.AB1" is returned unchanged.
			return fileName.substring(0, fileName.length() - 4);
		}
		return fileName;
	}

	/**
	 * 为指定样本找到比对后的序列
	 */
	private String findAlignedSequenceForSample(String sampleId) {
		return alignmentResult.findAlignedSequence(sampleId);
	}

	/**
	 * 将基峰片段映射到比对后的坐标系统
	 */
	private List<BaseTraceMapper.BaseTraceSegment> mapSegmentsToAlignment(
			List<BaseTraceMapper.BaseTraceSegment> rawSegments, String alignedSeq) {
		List<BaseTraceMapper.BaseTraceSegment> mappedSegments = new ArrayList<>();

		// rawIndex advances only on non-gap columns, so raw segments are used strictly in order.
		// Example: aligned "AC-G" with raw segments for A, C and G yields A at 0, C at 1, a gap
		// segment at 2 and G at 3.
		int rawIndex = 0;
		for (int alignPos = 0; alignPos < alignedSeq.length(); alignPos++) {
			char base = alignedSeq.charAt(alignPos);

			if (base == '-') {
				// 添加Gap片段
				BaseTraceMapper.BaseTraceSegment gapSegment = new BaseTraceMapper.BaseTraceSegment('-', alignPos,
						alignPos);
				mappedSegments.add(gapSegment);
			} else if (rawIndex < rawSegments.size()) {
				// 添加实际的基峰片段
				BaseTraceMapper.BaseTraceSegment rawSegment = rawSegments.get(rawIndex);
				// The copied base comes from the raw segment, not from the aligned character at
				// alignPos.
				BaseTraceMapper.BaseTraceSegment mappedSegment = copySegment(rawSegment, alignPos);
				mappedSegments.add(mappedSegment);
				rawIndex++;
			}
		}

		// When the aligned string has more non-gap columns than there are raw segments, the extra
		// columns are skipped, so the list can be shorter than the alignment and a list index need
		// not equal its column.
		return mappedSegments;
	}

	/**
	 * 复制基峰片段
	 */
	private BaseTraceMapper.BaseTraceSegment copySegment(BaseTraceMapper.BaseTraceSegment source, int newPosition) {
		// Only the column position changes; base, peak position, trace range, the four channel
		// segments and confidence are taken from the source.
		BaseTraceMapper.BaseTraceSegment copy = new BaseTraceMapper.BaseTraceSegment(source.getBase(), newPosition,
				source.getPeakPosition());
		copy.setStartPosition(source.getStartPosition());
		copy.setEndPosition(source.getEndPosition());
		copy.setTraceSegmentA(source.getTraceSegmentA());
		copy.setTraceSegmentT(source.getTraceSegmentT());
		copy.setTraceSegmentC(source.getTraceSegmentC());
		copy.setTraceSegmentG(source.getTraceSegmentG());
		copy.setConfidence(source.getConfidence());
		return copy;
	}

	/**
	 * 设置显示范围
	 */
	public void setDisplayRange(int startBase, int endBase) {
		// Both ends are clamped. With an alignment of 40 columns, setDisplayRange(-5, 100) gives a
		// window of 0 to 39.
		this.displayStartBase = Math.max(0, startBase);
		this.displayEndBase = Math.min(alignmentResult.getAlignmentLength() - 1, endBase);
	}

	/**
	 * 设置输出文件名
	 */
	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	/**
	 * 生成可视化
	 */
	public void generateVisualization() throws Exception {
		// The panel is rebuilt on every call, so range and file name changes made before this call
		// take effect.
		JIGSubPanel mainPanel = createMainPanel();

		// 导出到SVG文件
		File outputFile = new File(outputFileName);
		// The file is written before the panel is shown, so the SVG exists even if showing it
		// fails.
		JIGUtils.quickSave(outputFile, mainPanel);
		System.out.println("Alignment-based visualization exported to: " + outputFileName);

		// 显示结果
		JIGUtils.quickShow(new JIGSubPanel[] { mainPanel });
	}

	/**
	 * 创建主面板
	 */
	private JIGSubPanel createMainPanel() {
		JIGSubPanel panel = new JIGSubPanel();
		panel.setComponentType(JIGConstants.ComponentType.Panel);

		// 计算面板高度
		int totalSamples = sampleSegments.size();
		// With three samples this is 50 + 50 + 20 + 3*(150+20) + 100 = 730.
		double panelHeight = 50 + referenceTrackHeight + 20 + (totalSamples * (trackHeight + 20)) + 100;

		panel.setPoints(new Point2D[] { new Point2D.Double(0, 0), new Point2D.Double(canvasWidth, panelHeight) });

		// 设置坐标系统
		double margin = 150; // 左边距用于标签
		// Leaves 150 units on the left for labels and 50 on the right; with the 1800 canvas width
		// that is 1600 units of plot.
		double plotWidth = canvasWidth - margin - 50;
		// Inclusive count: a range of 0 to 30 gives 31 column slots across the plot.
		int totalBases = displayEndBase - displayStartBase + 1;

		// The domain is the column offset from displayStartBase, which is why the drawing code
		// subtracts displayStartBase before placing elements.
		Scalar scalarX = new Scalar(0, totalBases, margin, margin + plotWidth);
		Scalar scalarY = new Scalar(0, panelHeight, 0, panelHeight);

		panel.setPanelScalarX(scalarX);
		panel.setPanelScalarY(scalarY);

		// 添加Gap检测
		GapHandler gapHandler = new GapHandler(alignmentResult);
		// Computed once and shared by the reference row and every sample track, so all rows mark
		// the same columns.
		List<Integer> gaps = gapHandler.detectGapsInRange(displayStartBase, displayEndBase);

		// Running top edge of the next row: 50 for the title band, then each row adds its height
		// plus a 20 unit spacer.
		double currentY = 50;

		// 绘制参考序列轨道
		drawReferenceTrack(panel, scalarX, scalarY, currentY, gaps);
		currentY += referenceTrackHeight + 20;

		// 绘制每个样本的轨道
		int sampleIndex = 0;
		// Rows follow HashMap key order, not the order of ab1DataList.
		for (String sampleId : sampleSegments.keySet()) {
			List<BaseTraceMapper.BaseTraceSegment> segments = sampleSegments.get(sampleId);

			// 找到对应的Ab1数据
			Ab1Reader.Ab1Data ab1Data = findAb1DataForSample(sampleId);
			if (ab1Data != null) {
				drawSampleTrack(panel, scalarX, scalarY, currentY, segments, ab1Data, sampleId, gaps, sampleIndex);
			}

			// Advanced even when no AB1 data is found, so such a sample leaves an empty band and
			// later rows keep their places.
			currentY += trackHeight + 20;
			sampleIndex++;
		}

		// 添加标题和标签
		addLabelsAndTitle(panel, scalarX, scalarY, panelHeight);

		return panel;
	}

	/**
	 * 绘制参考序列轨道
	 */
	private void drawReferenceTrack(JIGSubPanel panel, Scalar scalarX, Scalar scalarY, double trackY, List<Integer> gaps) {
		// 轨道标签
		JIGElement trackLabel = new JIGElement();
		trackLabel.setElementType(JIGConstants.ElementType.Text);
		trackLabel.setPoints(new Point2D[] { new Point2D.Double(scalarX.getUnScale(10), trackY + referenceTrackHeight / 2) });
		trackLabel.setText("Reference");
		trackLabel.setDrawColor(Color.BLACK);
		trackLabel.setFont(new Font("Arial", Font.BOLD, 12));
		panel.addElement(trackLabel);

		// 绘制参考序列的每个碱基
		String referenceId = alignmentResult.getReferenceId();
		String referenceAligned = alignmentResult.getAlignedSequence(referenceId);

		// Also stops at the reference length, which covers a window running past the end of the
		// alignment, such as the unclamped default.
		for (int pos = displayStartBase; pos <= displayEndBase && pos < referenceAligned.length(); pos++) {
			char base = referenceAligned.charAt(pos);
			// Offset from the window start, matching the scalarX domain.
			double x = pos - displayStartBase;

			// 创建碱基矩形
			JIGElement baseRect = new JIGElement();
			baseRect.setElementType(JIGConstants.ElementType.Rectangle);
			// Spans 0.8 of a column centred on x, leaving 0.2 of a column between neighbouring
			// boxes.
			baseRect.setPoints(new Point2D[] { new Point2D.Double(x - 0.4, trackY), new Point2D.Double(x + 0.4, trackY + referenceTrackHeight) });

			// 设置颜色
			if (base == '-') {
				baseRect.setFillColor(new Color(240, 240, 240)); // 浅灰色
			} else {
				baseRect.setFillColor(getBaseColor(base));
			}
			baseRect.setDrawColor(Color.GRAY);
			panel.addElement(baseRect);

			// 添加碱基标签
			JIGElement baseLabel = new JIGElement();
			baseLabel.setElementType(JIGConstants.ElementType.Text);
			baseLabel.setPoints(new Point2D[] { new Point2D.Double(x, trackY + referenceTrackHeight / 2) });
			baseLabel.setText(String.valueOf(base));
			// White text on the base colour; on a gap box the '-' label is white on light grey.
			baseLabel.setDrawColor(Color.WHITE);
			baseLabel.setFont(new Font("Arial", Font.BOLD, 14));
			panel.addElement(baseLabel);
		}

		// 标记Gap位置
		if (showGapMarkers) {
			drawGapMarkers(panel, gaps, trackY, referenceTrackHeight);
		}
	}

	/**
	 * 绘制样本轨道
	 */
	private void drawSampleTrack(JIGSubPanel panel, Scalar scalarX, Scalar scalarY, double trackY,
			List<BaseTraceMapper.BaseTraceSegment> segments, Ab1Reader.Ab1Data ab1Data, String sampleId, List<Integer> gaps,
			int sampleIndex) {

		// 轨道标签
		JIGElement sampleLabel = new JIGElement();
		sampleLabel.setElementType(JIGConstants.ElementType.Text);
		sampleLabel.setPoints(new Point2D[] { new Point2D.Double(scalarX.getUnScale(10), trackY + trackHeight / 2) });
		sampleLabel.setText(sampleId);
		sampleLabel.setDrawColor(Color.BLACK);
		sampleLabel.setFont(new Font("Arial", Font.PLAIN, 10));
		panel.addElement(sampleLabel);

		// 使用MultiTrackRenderer绘制多轨道
		MultiTrackRenderer renderer = new MultiTrackRenderer();
		// One x unit is one base here, as scalarX maps base offsets.
		renderer.setBaseWidth(1);
		// Receives the same window and gap list used for the reference row.
		renderer.renderTrackSegments(panel, segments, ab1Data, trackY, trackHeight, displayStartBase, displayEndBase,
				gaps);
	}

	/**
	 * 绘制Gap标记
	 */
	private void drawGapMarkers(JIGSubPanel panel, List<Integer> gaps, double y, double height) {
		for (Integer gapPos : gaps) {
			// Gap positions outside the window are dropped. The rest use the same offset as the
			// base boxes, so each line sits on a box centre.
			if (gapPos >= displayStartBase && gapPos <= displayEndBase) {
				double x = gapPos - displayStartBase;

				// 绘制Gap标记线
				JIGElement gapLine = new JIGElement();
				gapLine.setElementType(JIGConstants.ElementType.Line);
				gapLine.setPoints(new Point2D[] { new Point2D.Double(x, y), new Point2D.Double(x, y + height) });
				gapLine.setDrawColor(Color.RED);
				gapLine.setDrawStroke(2.0f);
				panel.addElement(gapLine);
			}
		}
	}

	/**
	 * 找到对应的Ab1数据
	 */
	private Ab1Reader.Ab1Data findAb1DataForSample(String sampleId) {
		// A file whose stripped name equals the ID wins over one whose name merely contains it.
		for (Ab1Reader.Ab1Data data : ab1DataList) {
			if (extractSampleId(data.getFileName()).equals(sampleId)) {
				return data;
			}
		}
		for (Ab1Reader.Ab1Data data : ab1DataList) {
			String dataId = data.getFileName();
			// Looser fallback that returns the first file in list order whose full name contains
			// the ID, or whose stripped name is contained in the ID.
			if (dataId.contains(sampleId) || sampleId.contains(extractSampleId(dataId))) {
				return data;
			}
		}
		// A null result makes createMainPanel skip drawing that sample's track.
		return null;
	}

	/**
	 * 根据碱基获取颜色
	 */
	private Color getBaseColor(char base) {
		// Upper-casing gives lowercase calls the same colours; any other character, such as N, is
		// grey.
		switch (Character.toUpperCase(base)) {
		case 'A':
			return Color.GREEN;
		case 'C':
			return Color.BLUE;
		case 'G':
			return Color.BLACK;
		case 'T':
			return Color.RED;
		default:
			return Color.GRAY;
		}
	}

	/**
	 * 添加标签和标题
	 */
	private void addLabelsAndTitle(JIGSubPanel panel, Scalar scalarX, Scalar scalarY, double panelHeight) {
		// 添加标题
		JIGElement title = new JIGElement();
		title.setElementType(JIGConstants.ElementType.Text);
		// x is half the window width in column offsets, for example 15.5 for a window of 0 to 30,
		// and y 25 sits inside the 50 unit top band.
		title.setPoints(new Point2D[] { new Point2D.Double((displayEndBase - displayStartBase + 1) / 2.0, 25) });
		title.setText("Multi-Sample Alignment Visualization (Bases " + displayStartBase + "-" + displayEndBase + ")");
		title.setDrawColor(Color.BLACK);
		title.setFont(new Font("Arial", Font.BOLD, 16));
		panel.addElement(title);
	}

	/**
	 * 测试方法
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("=== Testing Alignment Based Visualizer ===");

		// 加载参考序列
		File fastaFile = new File("demodata/ref.fa");
		SequenceAligner aligner = new SequenceAligner(fastaFile);

		// 添加Ab1文件
		List<File> ab1Files = Arrays.asList(new File("demodata/13.P-F.10144028.W01368B01.D08.ab1"),
				new File("demodata/14.P-F.10144029.W01368B02.D09.ab1"),
				new File("demodata/5.P-F.10144020.W01368A05.C12.ab1"));

		aligner.addAb1Files(ab1Files);

		// 执行比对
		SequenceAligner.AlignmentResult alignmentResult = aligner.performAlignment();

		// 加载Ab1数据
		List<Ab1Reader.Ab1Data> ab1DataList = new ArrayList<>();
		// Read separately from the aligner, in the same order as the files passed to it.
		for (File file : ab1Files) {
			Ab1Reader.Ab1Data data = Ab1Reader.readAb1File(file);
			ab1DataList.add(data);
		}

		// 创建可视化器
		AlignmentBasedVisualizer visualizer = new AlignmentBasedVisualizer(alignmentResult, ab1DataList);

		// 配置并生成可视化
		visualizer.setDisplayRange(0, 30); // 显示第0到30号碱基
		// The window is clamped against the alignment length, so 0 to 30 draws at most 31 columns.
		visualizer.setOutputFileName("alignment_based_test.svg");

		visualizer.generateVisualization();

		System.out.println("Alignment-based visualization completed!");

		// 清理
		aligner.cleanup();
	}
}
