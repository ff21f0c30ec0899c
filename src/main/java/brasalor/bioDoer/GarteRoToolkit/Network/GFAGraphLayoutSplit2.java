/*
 * Draws a GFA graph in two stages. Each S record becomes a Fragment holding a chain of segment
 * names, one per 1000 bases plus one. Each L record becomes a hard Edge between fragment ends
 * chosen by orientation. layoutEndpoints places only each fragment's first and last segment: it
 * splits them into connected components, lays each out with ISOMLayout, shrinks it to about 50
 * units and centers it on a circle around the canvas center. layoutFragmentSegments then spreads
 * every fragment's segments along a curve between its placed ends, built by getAdjustedPoint on
 * top of computeBezierPoint. The final positions, hard edges and chain edges go into NetworkInfo.
 */
package brasalor.bioDoer.GarteRoToolkit.Network;

import edu.uci.ics.jung.algorithms.layout.ISOMLayout;
import edu.uci.ics.jung.graph.SparseMultigraph;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import sybeLia.FileReader.BioFileReader;

public class GFAGraphLayoutSplit2 {
	/**
	 * Bases per segment, e.g. 2500 bases gives ceil(2500/1000) = 3 and names seg0..seg3.
	 */
	private static final int SEGMENT_LENGTH = 1000;
	public static NetworkInfo process(File inGFA,int width, int height) throws IOException {
		LinkedHashMap<String, Fragment> fragments = new LinkedHashMap<> (  );
		ArrayList<Edge> hardEdges = new ArrayList<> (  );
		BioFileReader bio = new BioFileReader( inGFA );
		String inLine;
		// 读取GFA文件,构建fragments和hardEdges
		try {
		while ((inLine = bio.readLine()) != null) {
			String [ ] parts = inLine.split("\t");
			if (parts[0].equals("S")) { // 读取seg信息
				String fragId = parts[1];
				int seqLength = parts[2].length();
				int numSegments = (seqLength + SEGMENT_LENGTH - 1) / SEGMENT_LENGTH;
				Fragment frag = new Fragment( fragId );
				// The <= bound makes numSegments + 1 names, so every fragment has at least one
				// segment and its endpoint getters never hit an empty list.
				for (int i = 0; i <= numSegments; i++) {
					frag.addSegment(fragId + "_seg" + i);
				}
				fragments.put(fragId, frag);
			} else if (parts[0].equals("L")) { // 读取连接信息
				String fromFrag = parts[1];
				String toFrag = parts[3];
				String fromOri = parts[2];
				String toOri = parts[4];

				// + leaves from the end and + enters at the start; any other symbol is treated
				// like -. Fragments must be read before an L line names them, or get returns null
				// and this throws.
				String fromEndpoint = fromOri.equals("+") ?
					fragments.get(fromFrag).getEndEndpoint() :
					fragments.get(fromFrag).getStartEndpoint();
				String toEndpoint = toOri.equals("+") ?
					fragments.get(toFrag).getStartEndpoint() :
					fragments.get(toFrag).getEndEndpoint();

				hardEdges.add(new Edge(fromEndpoint, toEndpoint, EdgeType.HARD));
			}
		}
		} finally {
			bio.close();
		}

		// 收集所有 endpoints（每个 fragment 的 start 和 end）
		ArrayList<String> endpoints = new ArrayList<> ();
		for (Fragment frag : fragments.values()){
			// A one-segment fragment adds the same name twice; the later addVertex adds nothing
			// new.
			endpoints.add(frag.getStartEndpoint());
			endpoints.add(frag.getEndEndpoint());
		}

		// 第一步：对 endpoints 布局
		LinkedHashMap<String , Point2D > nodePositions = new LinkedHashMap<> (  );

		// Only endpoints are positioned here; segments must wait until their fragment's ends have
		// coordinates.
		layoutEndpoints(nodePositions, width, height, endpoints, hardEdges);

		// 第二步：对每个 fragment 内部，在两端点之间构建弧线并等距分布 segments
		for (Fragment frag : fragments.values()){
			layoutFragmentSegments(frag, nodePositions, width, height);
		}

		// 构造 nodeLinks：hard edges 加上每个 fragment 内部 consecutive segments 的 soft edges
		LinkedHashMap<String , String []> nodeLinks = new LinkedHashMap<> (  );
		for (Edge e : hardEdges) {
			nodeLinks.put(e.id , new String[]{e.from , e.to});
		}
		for (Fragment frag : fragments.values()){
			ArrayList<String> segs = frag.segments;
			for (int i = 0; i < segs.size() - 1; i++){
				// A chain of n segments gives n-1 soft edges named from both neighbours.
				String edgeId = segs.get(i) + "_soft_" + segs.get(i+1);
				nodeLinks.put( edgeId , new String [ ]{ segs.get ( i ), segs.get ( i + 1 ) } );
			}
		}
		// 生成 node2Pos，返回最终布局
		LinkedHashMap<String, double [ ]> node2Pos = new LinkedHashMap<> (  );
		// Endpoints were inserted first, and re-putting an existing LinkedHashMap key keeps its
		// slot, so endpoints come first in component order, then inner segments.
		for (Map.Entry<String ,Point2D> entry : nodePositions.entrySet()){
			node2Pos.put(entry.getKey() , new double [ ]{entry.getValue().getX() , entry.getValue().getY() });
		}

		NetworkInfo ni = new NetworkInfo (  );
		ni.node2Pos = node2Pos;
		ni.nodeLinks = nodeLinks;
		return ni;
	}

	private static void layoutEndpoints(LinkedHashMap<String ,Point2D> positions , int width, int height,
								 ArrayList<String> endpoints , ArrayList<Edge> hardEdges ){
		SparseMultigraph<String, String> endpointGraph = new SparseMultigraph<>(  );
		for (String ep : endpoints){
			endpointGraph.addVertex(ep);
		}
		// 添加连通性信息：处理hard edges
		for (Edge e : hardEdges) {
			if (endpointGraph.containsVertex(e.from) &&
				endpointGraph.containsVertex(e.to)){
				endpointGraph.addEdge(e.id, e.from, e.to);
			}
		}

		// 识别独立连通分量
		List<List<String>> components = getConnectedComponents(endpointGraph);
		int numComponents = components.size();

		final double globalCenterX = width / 2.0;
		final double globalCenterY = height / 2.0;
		// 让各连通图组成的大圆半径适当小一点，例如取较小边的1/3
		final double componentCircleRadius = Math.min(width, height) / 3.0;
		// 每个子图的等效直径希望设为较小值，例如50
		final double targetEdgeLength = 50.0;

		for (int i = 0; i < numComponents; i++){
			List<String> compVertices = components.get(i);
			// 构造子图（仅包含该连通分量中的节点和边）
			SparseMultigraph<String, String> subGraph = new SparseMultigraph<>( );
			for (String v : compVertices){
				subGraph.addVertex(v);
			}
			// Every component scans all endpoint-graph edges and keeps those with both ends inside
			// it.
			for (String edge : endpointGraph.getEdges()) {
				Collection<String> endpointsPair = endpointGraph.getEndpoints(edge);
				if (compVertices.containsAll(endpointsPair)){
					subGraph.addEdge(edge, endpointsPair);
				}
			}

			// 使用 ISOM 布局子图，初始子图画布可以为较大值，例如 300x300，然后再进行缩放
			ISOMLayout<String, String> isomLayout = new ISOMLayout<> ( subGraph );
			// Each component is laid out on a fixed 300 by 300 canvas for 1000 steps and only then
			// rescaled, so its final size does not depend on width or height.
			isomLayout.setSize( new Dimension (300, 300) );
			isomLayout.initialize();
			for (int j = 0; j < 1000; j++){
				isomLayout.step();
			}

			// 计算子图布局坐标的边界，确定中心和当前直径
			double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
			double maxX = Double.MIN_VALUE, maxY = Double.MIN_VALUE;
			for (String v : subGraph.getVertices()){
				Point2D p = isomLayout.apply(v);
				minX = Math.min(minX, p.getX());
				minY = Math.min(minY, p.getY());
				maxX = Math.max(maxX, p.getX());
				maxY = Math.max(maxY, p.getY());
			}
			double subCenterX = (minX + maxX) / 2.0;
			double subCenterY = (minY + maxY) / 2.0;
			double subWidth = maxX - minX;
			double subHeight = maxY - minY;
			double currentDiameter = Math.max( subWidth, subHeight );
			// E.g. a box 240 wide and 180 tall gives scale 50/240, about 0.208, so it ends about
			// 50 by 37.5; a single vertex has diameter 0 and lands exactly on its circle point.
			double scaleFactor = (currentDiameter == 0.0) ? 1.0 : (targetEdgeLength / currentDiameter);

			// 将子图从原始坐标变换到全局坐标：
			// 1. 以子图中心 (subCenterX, subCenterY) 为原点平移
			// 2. 按比例缩放
			// 3. 将缩放后的结果平移到该子图分配的中心位置 (compCenterX, compCenterY)
			double angle = 2 * Math.PI * i / numComponents;
			double compCenterX = globalCenterX + componentCircleRadius * Math.cos(angle);
			double compCenterY = globalCenterY + componentCircleRadius * Math.sin(angle);
			for (String v : subGraph.getVertices()){
				Point2D localP = isomLayout.apply(v);
				double scaledX = (localP.getX() - subCenterX) * scaleFactor;
				double scaledY = (localP.getY() - subCenterY) * scaleFactor;
				double newX = compCenterX + scaledX;
				double newY = compCenterY + scaledY;
				positions.put(v, new Point2D.Double(newX, newY));
			}
		}
	}

	/**
	 * Breadth-first search over neighbours; vertices are marked when queued, so each is enqueued
	 * once and belongs to exactly one component, in getVertices order.
	 */
	private static List<List<String>> getConnectedComponents(SparseMultigraph<String, String> graph) {
		List<List<String>> components = new ArrayList<>  ();
		Set<String> visited = new HashSet<> (  );
		for (String v : graph.getVertices()) {
			if (!visited.contains(v)){
				List<String> component = new ArrayList<> ( );
				Queue<String> queue = new LinkedList<> (  );
				queue.add(v);
				visited.add(v);
				while (!queue.isEmpty()){
					String cur = queue.poll();
					component.add(cur);
					for (String neighbor : graph.getNeighbors(cur)){
						if (!visited.contains(neighbor)){
							visited.add(neighbor);
							queue.add(neighbor);
						}
					}
				}
				components.add(component);
			}
		}
		return components;
	}

	/**
	 * Spreads a fragment's segments along a curve that runs from its start endpoint to its end
	 * endpoint and bulges away from the canvas center, aiming for about 50 units between
	 * neighbouring segments.
	 */
	private static void layoutFragmentSegments( Fragment frag,
				    LinkedHashMap<String , Point2D> positions,
				    int width, int height) {
		ArrayList<String> segs = frag.segments;
		int n = segs.size();
		// A fragment from a zero-length sequence has one segment, already placed as its endpoint.
		if (n < 2) {
			return;
		}
		// 获取 fragment 的两个 endpoints
		Point2D start = positions.get ( frag.getStartEndpoint() );
		Point2D end = positions.get ( frag.getEndEndpoint() );
		// 全局画布中心
		double canvasCenterX = width / 2.0;
		double canvasCenterY = height / 2.0;

		// 构造二次贝塞尔曲线（弧线）
		double midX = (start.getX() + end.getX()) / 2.0;
		double midY = (start.getY() + end.getY()) / 2.0;
		double dx = end.getX() - start.getX();
		double dy = end.getY() - start.getY();
		double len = Math.hypot(dx, dy);
		// When both ends coincide, dx and dy are 0, so the perpendicular becomes (0, 0) and the
		// control point falls on the canvas center.
		if (len == 0) {
			len = 1;
		}
		// 单位垂直向量
		double perpX = -dy / len;
		double perpY = dx / len;
		// 判断控制点方向：计算 mid 相对于画布中心的向量
		double radialX = midX - canvasCenterX;
		double radialY = midY - canvasCenterY;
		// 若垂直向量与相对向量方向不同，则取反
		double dot = perpX * radialX + perpY * radialY;
		if (dot < 0) {
			perpX = -perpX;
			perpY = -perpY;
		}

		// 曲率系数
		double baseOffset = 80.0;
		// 可调节以控制曲线饱满度
		double roundness = 1.0;

		// 设定每对 consecutive segments 的目标距离
		double unitLength = 50.0;
		// E.g. 4 segments aim for 50 * 3 = 150 units of curve.
		double targetTotalLength = unitLength * (n - 1);
		double totalLength = 0.0;
		int maxIterations = 10;
		double tolerance = 1.0;

		// Each pass approximates curve length by summing 199 chords between 200 samples. It stops
		// once within 1 unit of the target, or else scales roundness by sqrt(target/actual). E.g.
		// 300 measured against 150 multiplies roundness by about 0.707.
		for (int iter = 0; iter < maxIterations; iter++){
			// 采样曲线，获得参数t与对应的曲线点以及累积距离
			int resolution = 200;
			double [ ] sampleTs = new double [resolution];
			Point2D [ ] samplePoints = new Point2D[resolution];
			double [ ]cumDist = new double[resolution];
			sampleTs[0] = 0;
			samplePoints[0] = start;
			cumDist[0] = 0;
			for (int i = 1; i < resolution; i++){
				double t = (double) i / (resolution - 1);
				sampleTs[i] = t;
				Point2D p = getAdjustedPoint(t, start, end,
					canvasCenterX, canvasCenterY, baseOffset, perpX, perpY, targetTotalLength, roundness
				);
				samplePoints[i] = p;
				cumDist[i] = cumDist[i-1] + samplePoints[i - 1].distance(p);
			}
			totalLength = cumDist[resolution - 1];
			// 若当前曲线总长与目标总长接近，则退出迭代
			double diff = targetTotalLength - totalLength;
			if (Math.abs(diff) < tolerance){
				break;
			}
			double ratio = targetTotalLength / totalLength;
			// 调整roundness：采用平滑调整
			roundness = roundness * Math.sqrt(ratio);
		}

		// 采样曲线
		int resolution = 200;
		double [ ] sampleTs = new double[resolution];
		Point2D [ ] samplePoints = new Point2D[resolution];
		double [ ]cumDist = new double[resolution];
		sampleTs[0] = 0;
		samplePoints[0] = start;
		cumDist[0] = 0;
		for (int i = 1; i < resolution; i++){
			double t = (double) i / (resolution - 1);
			sampleTs[i] = t;
			Point2D p = getAdjustedPoint(t, start, end,
				canvasCenterX, canvasCenterY, baseOffset, perpX, perpY, targetTotalLength, roundness
			);
			samplePoints[i] = p;
			cumDist[i] = cumDist[i-1] + samplePoints[i - 1].distance(p);
		}
		double finalTotalLength = cumDist[resolution - 1];

		// 为每个 segment 分配位置，使得 consecutive 间距基本一致
		for (int i = 0; i < n; i++){
			// 将总曲线长度均分给每个 segment（包含两个 endpoints）
			double targetArc = finalTotalLength * i / (n - 1);
			// 在 cumDist 中二分查找目标累积距离
			int low = 0;
			int high = resolution - 1;
			// Finds the first sample whose cumulative distance reaches targetArc.
			while (low < high){
				int mid = (low + high) / 2;
				if (cumDist[mid] < targetArc) {
					low = mid + 1;
				}else {
					high = mid;
				}
			}
			int idx = low;
			double t;
			if (idx == 0){
				t = sampleTs[0];
			}else {
				// t is interpolated between neighbouring samples, e.g. distances 48 and 52 around
				// a target of 50 give ratio 0.5, halfway between their t values; a zero-length
				// step gives ratio 0.
				double segLen = cumDist[idx] - cumDist[idx - 1];
				double ratio = (segLen == 0 ) ? 0 : ((targetArc - cumDist[idx - 1]) / segLen);
				t = sampleTs[idx - 1] + (sampleTs[idx] - sampleTs[idx - 1]) * ratio;
			}
			// The point is recomputed from t instead of reusing a sample; at t = 0 it reproduces
			// the start endpoint up to rounding.
			Point2D finalPoint = getAdjustedPoint(t, start, end,
				canvasCenterX, canvasCenterY, baseOffset, perpX, perpY, targetTotalLength, roundness
			);
			// 仅更新当前 fragment内部的 segment 坐标
			positions.put(segs.get(i), finalPoint);
		}
	}

	/**
	 * 根据贝塞尔公式计算曲线上的点
	 */
	private static Point2D computeBezierPoint(double t, Point2D start, Point2D ctrl, Point2D end){
		// Quadratic form, e.g. t = 0.5 gives 0.25*start + 0.5*ctrl + 0.25*end, while t = 0 and t =
		// 1 return start and end.
		double omt = 1 - t;
		double x = omt * omt * start.getX() + 2 * omt * t * ctrl.getX() + t * t * end.getX();
		double y = omt * omt * start.getY() + 2 * omt * t * ctrl.getY() + t * t * end.getY();
		return new Point2D.Double(x, y);
	}
	/**
	 * 根据参数 t 调整贝塞尔曲线上的点，使得中间部分更膨胀。
	 * 作法：将原始点转换为极坐标（以画布中心 canvasCenterX, canvasCenterY 为参照），
	 * 根据 beta = sin(pi*t)^0.3 对半径进行线性插值：
	 * newRadius = (1-beta)*currRadius + beta*(targetTotalLength/pi*roundness)，
	 * 其中 targetTotalLength/pi 可近似视为圆形膨胀时的期望半径（解决周长计算关系）。
	 */
	private static Point2D getAdjustedPoint(double t, Point2D start, Point2D end,
									 double canvasCenterX, double canvasCenterY, double baseOffset,
									 double perpX, double perpY, double targetTotalLength, double roundness) {
		// 调整控制点：以画布中心为基准，沿垂直方向偏移
		double midX = canvasCenterX;
		double midY = canvasCenterY;
		Point2D ctrl = new Point2D.Double(midX + perpX * baseOffset * roundness,
			midY + perpY * baseOffset * roundness);
		Point2D basePoint = computeBezierPoint(t, start, ctrl, end);

		double x = basePoint.getX(), y = basePoint.getY();
		// 计算该点相对于画布中心的径向距离
		double currR = Point2D.distance(x, y, canvasCenterX, canvasCenterY);
		// 计算该点的角度（绕画布中心）
		double theta = Math.atan2(y - canvasCenterY, x - canvasCenterX);
		// beta = sin(pi * t)^0.3 使得中间（t=0.5）的 beta 较大
		double beta = Math.pow(Math.sin( Math.PI * t), 0.3);
		// 目标半径可设定为总曲线长度的一部分，即目标半径 ≈ targetTotalLength/pi
		double targetRadius = targetTotalLength / Math.PI;
		// Only the distance from the canvas center changes; the angle of the Bezier point is kept.
		double newR = (1- beta) * currR + beta * (targetRadius * roundness);
		double newX = canvasCenterX + newR * Math.cos(theta);
		double newY = canvasCenterY + newR * Math.sin(theta);
		return new Point2D.Double(newX, newY);
	}

	/**
	 * Segment names in chain order; the first is the start endpoint, the last is the end, and both
	 * are the same name for a one-segment fragment.
	 */
	static class Fragment{
		String id;
		ArrayList<String> segments;
		public Fragment(String id ){
			this.id = id;
			this.segments = new ArrayList<> (  );
		}

		public void addSegment( String segId ){
			this.segments.add ( segId );
		}

		public String getStartEndpoint(){
			return segments.get( 0 );
		}

		public String getEndEndpoint(){
			return segments.get( segments.size() - 1);
		}
	}

	enum EdgeType{
		HARD, SOFT, FAKE
	}

	static class Edge {
		/**
		 * One counter shared by all Edge objects and never reset, so ids such as edge1, edge2 keep
		 * rising across calls to process.
		 */
		private static int counter = 0;
		String id = "edge" + ++counter;
		String from;
		String to;
		EdgeType type;
		public Edge( String from, String to, EdgeType type ){
			this.from = from;
			this.to = to;
			this.type = type ;
		}
	}

}
