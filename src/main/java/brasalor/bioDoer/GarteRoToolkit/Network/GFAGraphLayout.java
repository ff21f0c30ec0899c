/*
 * Turns a GFA file into a JUNG undirected multigraph: S records become vertices and L records
 * become edges. A SpringLayout then runs a fixed number of steps. Each vertex position and each
 * edge's two endpoints are printed to standard output and returned in a NetworkInfo. Entries
 * follow the graph's own iteration order.
 */
package brasalor.bioDoer.GarteRoToolkit.Network;

import edu.uci.ics.jung.algorithms.layout.SpringLayout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.SparseMultigraph;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 读取 GFA 文件，构造节点为 seg id 的无向图，并使用 JUNG 的 SpringLayout 进行布局。
 * 根据用户传入的图像宽度和高度，初始化并迭代多轮后输出各节点的坐标。
 */
public class GFAGraphLayout {

	/**
	 * 处理 GFA 文件，构造无向图并进行布局，同时根据用户输入的图像大小初始化布局。
	 * @param gfaFilePath GFA 文件路径
	 * @param width       图像宽度，用于初始化布局大小
	 * @param height      图像高度，用于初始化布局大小
	 * @throws IOException 文件读取异常
	 */
	public static NetworkInfo process(String gfaFilePath, int width, int height) throws IOException {
		// 构造无向图
		Graph<String, String> graph = new SparseMultigraph<>();

		// 读取 GFA 文件
		try (BufferedReader reader = new BufferedReader(new FileReader(gfaFilePath))) {
		String line;
		while ((line = reader.readLine()) != null) {
			// Only records whose first tab field is S or L are used; S lines need at least two
			// fields and L lines at least five, or indexing throws.
			String[] parts = line.split("\t");
			if (parts[0].equals("S")) { // 节点信息
				String nodeId = parts[1]; // 节点的唯一标识
				graph.addVertex(nodeId);
			} else if (parts[0].equals("L")) { // 边信息
				String from = parts[1];
				String to = parts[3];
				String orientation = parts[2] + " <=> " + parts[4];
				// The edge id joins both names and orientations, e.g. a, +, b, - gives "a+ <=>
				// -b", so two identical L lines produce the same id.
				graph.addEdge(from + orientation + to, from, to);
			}
		}
		}

		// 使用 SpringLayout 进行布局
		SpringLayout<String, String> layout = new SpringLayout<>(graph);
		// 设置图像大小
		layout.setSize(new Dimension(width, height));
		// 初始化布局
		layout.initialize();

		// 迭代多轮调整布局
		for (int i = 0; i < 700; i++) { // 迭代 700 轮
			layout.step();
		}

		// 输出布局结果
		Map<String, Point2D> coordinates = new HashMap<>();
		System.out.println("Node coordinates:");
		// LinkedHashMap keeps vertices in the order getVertices returned them; each value is {x,
		// y}.
		LinkedHashMap<String,double [ ]> node2Pos = new LinkedHashMap<>();
		for (String vertex : graph.getVertices()) {
			Point2D coord = layout.apply(vertex);
			coordinates.put(vertex, coord);
			System.out.printf("Node %s: x=%.2f, y=%.2f%n", vertex, coord.getX(), coord.getY());
			node2Pos.put(vertex , new double [ ]{coord.getX() , coord.getY() });
		}

		// 输出边信息
		System.out.println("\nEdges:");
		LinkedHashMap<String,String [ ]> nodeLinks = new LinkedHashMap<> (  );
		for (String edge : graph.getEdges()) {
			System.out.printf("Edge %s: connects %s to %s%n",
				edge, graph.getEndpoints(edge).getFirst(), graph.getEndpoints(edge).getSecond());
			nodeLinks.put(edge , new String [ ]{graph.getEndpoints(edge).getFirst() , graph.getEndpoints(edge).getSecond() });
		}

		NetworkInfo ni = new NetworkInfo (  );
		ni.node2Pos = node2Pos;
		ni.nodeLinks = nodeLinks;
		return ni;
	}

}
