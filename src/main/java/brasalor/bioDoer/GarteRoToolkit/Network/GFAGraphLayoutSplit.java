/*
 * Lays out a GFA graph in which each S record becomes a chain of segment vertices, one per 10000
 * bases plus one. L records join chain ends chosen by orientation. Each weakly connected component
 * gets its own SpringLayout in a vertical strip of the canvas. The shifted positions are then
 * handed to an ISOMLayout over the whole graph as starting points. The result lists every vertex
 * position and every edge's two endpoints in NetworkInfo.
 */
package brasalor.bioDoer.GarteRoToolkit.Network;

import edu.uci.ics.jung.algorithms.cluster.WeakComponentClusterer;
import edu.uci.ics.jung.algorithms.layout.ISOMLayout;
import edu.uci.ics.jung.algorithms.layout.SpringLayout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.SparseMultigraph;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import sybeLia.FileReader.BioFileReader;

public class GFAGraphLayoutSplit {
	/**
	 * Bases per segment vertex; static and not final, so it is shared by every call.
	 */
	static int segmentLength = 10000;
	public static NetworkInfo process(File inGFA,int width, int height) throws IOException {
		// 构造无向图
		Graph<String, String> graph = new SparseMultigraph<>();
		// 读取 GFA 文件
		BioFileReader bio = new BioFileReader ( inGFA );
		String inLine;

		Map<String ,String[]> repackNodeEdgeMap = new HashMap<> (  );

		try {
		while ((inLine = bio.readLine() )!= null) {
			String[] parts = inLine.split("\t");
			if (parts[0].equals("S")) { // 节点信息
				String nodeId = parts[1]; // 节点的唯一标识
				// The length is taken from the sequence field, so a record whose sequence is "*"
				// counts as length 1.
				long contigLength = parts[2].length() ;

				// Ceiling division, e.g. 25000 bases gives (25000+9999)/10000 = 3, so vertices
				// seg0..seg3 and three internal edges; a zero-length sequence gives only seg0.
				long mod = ( contigLength + segmentLength - 1  ) / segmentLength;
				for (int i = 0 ; i <= mod; i++){
					graph.addVertex(nodeId+"_seg"+i);
				}
				// 每个contig的起始seg和结束seg固定不变
				repackNodeEdgeMap.put(nodeId , new String []{nodeId+"_seg0" , nodeId+"_seg"+mod} );
				for (int j = 0; j < mod; j++) {
					// 每个contig内部框定的边的顶点顺序固定不变
					graph.addEdge(nodeId+"_inter_"+j+"_"+(j+1), nodeId+"_seg"+j, nodeId+"_seg"+(j+1));
				}
			} else if (parts[0].equals("L")) { // 边信息
				String from = parts[1];
				String to = parts[3];
				String fromOrientation = parts[2];
				String toOrientation   = parts[4];
				// + leaves a contig from its last vertex and - from seg0; + enters at seg0 and -
				// at the last vertex, e.g. "a + b -" links a's last to b's last. Every S line must
				// precede the L lines naming it, or the map lookup returns null; other orientation
				// symbols keep the raw names as endpoints.
				if (fromOrientation.equals("+") && toOrientation.equals("+")) {
					from = repackNodeEdgeMap.get(from)[1];
					to = repackNodeEdgeMap.get(to)[0];
				}else if (fromOrientation.equals("+") && toOrientation.equals("-")){
					from = repackNodeEdgeMap.get(from)[1];
					to = repackNodeEdgeMap.get(to)[1];
				}else if (fromOrientation.equals("-") && toOrientation.equals("-")){
					from = repackNodeEdgeMap.get(from)[0];
					to = repackNodeEdgeMap.get(to)[1];
				}else if (fromOrientation.equals("-") && toOrientation.equals("+")) {
					from = repackNodeEdgeMap.get(from)[0];
					to = repackNodeEdgeMap.get(to)[0];
				}
				// Edge ids depend only on the two endpoint names, so repeated links between the
				// same ends share one id.
				graph.addEdge(from + "_intra_" + to, from , to);
			}
		}
		} finally {
			bio.close();
		}
		// 查找所有连通网络
		WeakComponentClusterer<String, String> clusterer = new WeakComponentClusterer<>();
		// 获取每个连通网络的节点集合
		Set<Set<String>> connectedSets = clusterer.apply(graph);

		// 坐标存储
		Map<String, Point2D> coordinates = new HashMap<>();

		// 为每个连通网络独立布局
		int subWidth = width / Math.max ( 1, connectedSets.size() ); // 动态分配横向宽度
		int index = 0;
		for (Set<String> subNet : connectedSets) {
			Graph<String, String> subGraph = new SparseMultigraph<> ();
			subNet.forEach(subGraph::addVertex);
			// Every component scans all edges, keeping those with both ends inside it.
			for (String edge : graph.getEdges()) {
				Collection<String> endpoints = graph.getIncidentVertices(edge);
				if (subNet.containsAll(endpoints)) {
					Iterator<String> iter = endpoints.iterator();
					subGraph.addEdge (edge, iter.next (), iter.next ());
				}
			}

			// 独立布局
			SpringLayout<String, String> springLayout = new SpringLayout<> ( subGraph );
			springLayout.setSize ( new Dimension ( subWidth, height ) );
			springLayout.initialize ();
			for (int i = 0; i < 10000; i++) springLayout.step ();

			// 移动到大图对应区域
			int xOffset = index++ * subWidth; // 网络右移视图宽度
			for (String vertex : subNet) {
				Point2D coord = springLayout.apply(vertex);
				coordinates.put(vertex, new Point2D.Double(coord.getX() + xOffset, coord.getY()));
			}
		}

		// 合并布局并二次优化
		ISOMLayout<String, String> globalLayout = new ISOMLayout<> ( graph );
		globalLayout.setSize ( new Dimension ( width, height ) );
		globalLayout.initialize ();
		// The per-component positions become the starting positions for the global layout.
		globalLayout.setInitializer ( coordinates::get );
		// The vertex-count test skips stepping entirely for an empty graph.
		for (int i = 0; i < 10000 && graph.getVertexCount() > 0; i++) globalLayout.step (); // 二次排列

		// 输出坐标
		LinkedHashMap<String,double [ ]> node2Pos = new LinkedHashMap<>();
		for (String vertex : graph.getVertices()) {
			Point2D coord = globalLayout.apply(vertex);
			node2Pos.put(vertex , new double[]{coord.getX() , coord.getY() });
		}

		// 输出边信息
		LinkedHashMap<String,String [ ]> nodeLinks = new LinkedHashMap<> (  );
		for (String edge : graph.getEdges()) {
			Collection<String> ends = graph.getIncidentVertices(edge);
			Iterator<String> iter = ends.iterator();
			// Each incident-vertex collection yields exactly two ends, read in iteration order.
			nodeLinks.put(edge , new String [ ]{iter.next(), iter.next()});
		}

		NetworkInfo ni = new NetworkInfo (  );
		ni.node2Pos = node2Pos;
		ni.nodeLinks = nodeLinks;
		return ni;
	}
}
