/*
 * Turns a GFA assembly graph into 2-D coordinates for drawing. process reads S lines into chains
 * of ceil(length/segmentLength)+1 segment vertices joined by weight-45 edges, and L lines into
 * weight-90 edges between chain ends. computeLayout then splits the graph into weakly connected
 * components and runs the custom force layout on each one. It rescales each component so its
 * longest within-fragment edge matches the others, packs their bounding boxes side by side and
 * fits the result into the requested size. The result maps each segment vertex to a position and
 * each edge to a labelled pair of endpoint names.
 */
package brasalor.bioDoer.GarteRoToolkit.Network;

import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Pair;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.Transformer;

import sybeLia.FileReader.BioFileReader;

public class GFAGraphLayoutSplit4 {
    
    /**
     * Blank border, in output units, kept on every side when the final layout is scaled into width
     * by height.
     */
    private static final double MARGIN = 20.0;
    
    /**
     * segmentLength must be positive, since it divides the sequence length. Each L line must come
     * after the S lines of both fragments it names, because it reads chain ends from the map those
     * S lines fill. The reader is closed in the finally block even when parsing throws.
     */
    public static NetworkInfo process(File inGFA, int segmentLength, int width, int height, double spacing) throws IOException {
        DirectedSparseMultigraph<String, WeightedEdge> graph = new DirectedSparseMultigraph<>();
        BioFileReader bio = new BioFileReader(inGFA);
        try {
        String line;
        // Fragment id to the names of its first and last segment vertex; L lines use these to
        // attach links to chain ends.
        Map<String, String[]> repackNodeEdgeMap = new HashMap<>();
        while ((line = bio.readLine()) != null) {
            // Fields are tab-separated; records other than S and L match neither branch and are
            // skipped.
            String[] parts = line.split("\t");
            if (parts[0].equals("S")) {
                String fragId = parts[1];
                int seqLength = parts[2].length();
                // Ceiling division: a 7000-base sequence with segmentLength 3000 gives
                // (7000+2999)/3000 = 3, so vertices seg0..seg3 and three internal edges.
                int numSegments = (seqLength + segmentLength - 1) / segmentLength;
                // Add segments as vertices
                for (int i = 0; i <= numSegments; i++) {
                    graph.addVertex(fragId+"_seg" + i);
                }
                // Add internal edges between segments with weight 45
                repackNodeEdgeMap.put(fragId, new String[]{fragId+"_seg0", fragId+"_seg"+numSegments});
                for (int j = 0; j < numSegments; j++) {
                    WeightedEdge internalEdge = new WeightedEdge(45);
                    graph.addEdge(internalEdge, fragId+"_seg"+j, fragId+"_seg"+(j+1));
                }
            } else if (parts[0].equals("L")) {
                // Handle L lines (connecting different fragments)
                // Assuming format: L fromSeg fromOrientation toSeg toOrientation
                String fromFrag = parts[1];
                String toFrag = parts[3];
                String fromOri = parts[2];
                String toOri = parts[4];
                // A "+" on the leaving side leaves from the last segment and a "-" from the first;
                // a "+" on the entering side arrives at the first segment and a "-" at the last.
                // For example, "L a + b -" links a's last segment to b's last segment.
                if(fromOri.equals("+")&&toOri.equals("+")){
                    fromFrag = repackNodeEdgeMap.get(fromFrag)[1];
                    toFrag = repackNodeEdgeMap.get(toFrag)[0];
                }
                else if(fromOri.equals("+")&&toOri.equals("-")){
                    fromFrag = repackNodeEdgeMap.get(fromFrag)[1];
                    toFrag = repackNodeEdgeMap.get(toFrag)[1];
                }
                else if(fromOri.equals("-")&&toOri.equals("-")){
                    fromFrag = repackNodeEdgeMap.get(fromFrag)[0];
                    toFrag = repackNodeEdgeMap.get(toFrag)[1];
                }
                else if(fromOri.equals("-")&&toOri.equals("+")){
                    fromFrag = repackNodeEdgeMap.get(fromFrag)[0];
                    toFrag = repackNodeEdgeMap.get(toFrag)[0];
                }
                // Add edge between fromFrag and toFrag with weight 90
                WeightedEdge externalEdge = new WeightedEdge(90);
                // Attraction in step is multiplied by the edge weight, so a weight-90 link pulls
                // twice as hard as a weight-45 chain edge at the same distance.
                graph.addEdge(externalEdge, fromFrag, toFrag);
            }
        }
        } finally {
            bio.close();
        }
        return computeLayout(graph, width, height, spacing);
    }
    
    /**
     * Vertex names must contain "_seg", because step 7 cuts the fragment id at that marker. Each
     * component is laid out alone in the full width-by-height area, so raw component scales
     * differ; steps 3 and 6 reconcile them.
     */
    public static NetworkInfo computeLayout(DirectedSparseMultigraph<String, WeightedEdge> graph, int width, int height, double spacing) {
        // Step 1: Identify connected components
        List<Set<String>> components = getConnectedComponents(graph);
        
        // Step 2: For each connected component, create a subgraph and layout individually
        List<SubNetwork> subNetworks = new ArrayList<>();
        for (Set<String> comp : components) {
            // Create subgraph
            DirectedSparseMultigraph<String, WeightedEdge> subGraph = new DirectedSparseMultigraph<>();
            for (String v : comp) {
                subGraph.addVertex(v);
            }
            // Add edges within the component
            for (WeightedEdge edge : graph.getEdges()) {
                Pair<String> endpoints = graph.getEndpoints(edge);
                if (comp.contains(endpoints.getFirst()) && comp.contains(endpoints.getSecond())) {
                    subGraph.addEdge(edge, endpoints.getFirst(), endpoints.getSecond());
                }
            }
            // Perform layout using custom WeightedFRLayout
            WeightedFRLayout<String, WeightedEdge> subLayout = new WeightedFRLayout<>(subGraph, new Dimension(width, height),
                    new Transformer<WeightedEdge, Double>() {
                        @Override
                        public Double transform(WeightedEdge edge) {
                            return edge.getWeight();
                        }
                    });
            subLayout.initialize();
            // Iterate to stabilize layout
            for (int i = 0; i < 1000; i++) {
                // done() is not consulted, so exactly 1000 steps run whatever the layout's state.
                subLayout.step();
            }
            // Get positions and compute bounding box
            Map<String, Point2D> subPositions = new HashMap<>();
            // Bounds of the laid-out vertices; a one-vertex component gives a box of zero width
            // and height.
            double subMinX = Double.MAX_VALUE, subMinY = Double.MAX_VALUE, subMaxX = -Double.MAX_VALUE, subMaxY = -Double.MAX_VALUE;
            for (String v : subGraph.getVertices()) {
                Point2D p = subLayout.apply(v);
                subPositions.put(v, p);
                subMinX = Math.min(subMinX, p.getX());
                subMinY = Math.min(subMinY, p.getY());
                subMaxX = Math.max(subMaxX, p.getX());
                subMaxY = Math.max(subMaxY, p.getY());
            }
            // Compute maximum internal edge length
            double maxEdgeLength = 0.0;
            // Only edges whose endpoints share the name prefix before "_seg" count, that is, chain
            // edges inside one fragment. Links between fragments are ignored, so segment spacing
            // is the scale reference.
            for (WeightedEdge edge : subGraph.getEdges()) {
                Pair<String> endpoints = subGraph.getEndpoints(edge);
                String v1 = endpoints.getFirst();
                String v2 = endpoints.getSecond();
                int idx1 = v1.indexOf("_seg");
                int idx2 = v2.indexOf("_seg");
                if (idx1 != -1 && idx2 != -1) {
                    String frag1 = v1.substring(0, idx1);
                    String frag2 = v2.substring(0, idx2);
                    if(frag1.equals(frag2)) {
                        Point2D p1 = subPositions.get(v1);
                        Point2D p2 = subPositions.get(v2);
                        double dist = p1.distance(p2);
                        if (dist > maxEdgeLength) {
                            maxEdgeLength = dist;
                        }
                    }
                }
            }
            // A component with no within-fragment edge, such as a lone seg0 from an empty
            // sequence, falls back to 1.0.
            if (maxEdgeLength == 0) {
                maxEdgeLength = 1.0; // Avoid division by zero
            }
            // Create SubNetwork object
            SubNetwork sn = new SubNetwork();
            sn.vertices = comp;
            sn.positions = subPositions;
            sn.minX = subMinX;
            sn.minY = subMinY;
            sn.maxX = subMaxX;
            sn.maxY = subMaxY;
            sn.internalEdgeLength = maxEdgeLength;
            subNetworks.add(sn);
        }
        
        // Step 3: Normalize edge lengths across subnetworks
        double globalMaxEdgeLength = 0.0;
        for (SubNetwork sn : subNetworks) {
            if (sn.internalEdgeLength > globalMaxEdgeLength) {
                globalMaxEdgeLength = sn.internalEdgeLength;
            }
        }
        // Scale all subnetworks so that their internal edge length matches the global maximum
        for (SubNetwork sn : subNetworks) {
            // Example: with a global maximum of 40 and a component maximum of 10, the factor is 4,
            // so a vertex 5 units right of the centre moves to 20 units right.
            double normalizationFactor = globalMaxEdgeLength / sn.internalEdgeLength;
            // Compute the center of the subnetwork
            double snCenterX = (sn.minX + sn.maxX) / 2.0;
            double snCenterY = (sn.minY + sn.maxY) / 2.0;
            // Apply scaling
            Map<String, Point2D> newPositions = new HashMap<>();
            double newMinX = Double.MAX_VALUE, newMinY = Double.MAX_VALUE, newMaxX = -Double.MAX_VALUE, newMaxY = -Double.MAX_VALUE;
            for (String v : sn.vertices) {
                Point2D orig = sn.positions.get(v);
                // Scaling is about the bounding-box centre, so the centre stays put and the box
                // grows or shrinks around it.
                double scaledX = snCenterX + (orig.getX() - snCenterX) * normalizationFactor;
                double scaledY = snCenterY + (orig.getY() - snCenterY) * normalizationFactor;
                newPositions.put(v, new Point2D.Double(scaledX, scaledY));
                newMinX = Math.min(newMinX, scaledX);
                newMinY = Math.min(newMinY, scaledY);
                newMaxX = Math.max(newMaxX, scaledX);
                newMaxY = Math.max(newMaxY, scaledY);
            }
            // Update the subnetwork with the new positions and bounding box
            sn.positions = newPositions;
            sn.minX = newMinX;
            sn.minY = newMinY;
            sn.maxX = newMaxX;
            sn.maxY = newMaxY;
        }
        
        // Step 4: Pack the subnetwork regions to avoid overlap
        Map<SubNetwork, double[]> offsets = packSubNetworkRegions(subNetworks, spacing);
        
        // Step 5: Adjust positions based on packing offsets
        LinkedHashMap<String, double[]> finalPositions = new LinkedHashMap<>();
        for (SubNetwork sn : subNetworks) {
            double[] offset = offsets.get(sn);
            for (String v : sn.vertices) {
                Point2D pos = sn.positions.get(v);
                // The offset moves the whole component rigidly into its packed slot.
                double newX = pos.getX() + offset[0];
                double newY = pos.getY() + offset[1];
                // Entries follow component order, then each component's set iteration; node2Pos
                // keeps that order.
                finalPositions.put(v, new double[]{newX, newY});
            }
        }
        
        // Step 6: Normalize final positions to fit within the specified width and height with margins
        double globalMinX = Double.MAX_VALUE, globalMinY = Double.MAX_VALUE, globalMaxX = -Double.MAX_VALUE, globalMaxY = -Double.MAX_VALUE;
        for (double[] pos : finalPositions.values()) {
            globalMinX = Math.min(globalMinX, pos[0]);
            globalMinY = Math.min(globalMinY, pos[1]);
            globalMaxX = Math.max(globalMaxX, pos[0]);
            globalMaxY = Math.max(globalMaxY, pos[1]);
        }
        
        // Calculate scale to fit within the specified size minus margins
        double scaleX = (width - 2 * MARGIN) / (globalMaxX - globalMinX);
        double scaleY = (height - 2 * MARGIN) / (globalMaxY - globalMinY);
        double globalScale = Math.min(scaleX, scaleY);
        
        // Normalize all positions to start from the top-left corner with margins
        for (Map.Entry<String, double[]> entry : finalPositions.entrySet()) {
            double x = entry.getValue()[0];
            double y = entry.getValue()[1];
            // Subtracting the global minimum before scaling places the top-left extreme exactly at
            // (MARGIN, MARGIN).
            double normX = MARGIN + (x - globalMinX) * globalScale;
            double normY = MARGIN + (y - globalMinY) * globalScale;
            entry.setValue(new double[]{normX, normY});
        }
        
        // Step 7: Create nodeLinks mapping
        LinkedHashMap<String, String[]> nodeLinks = new LinkedHashMap<>();
        int linkId = 0;
        for (WeightedEdge edge : graph.getEdges()) {
            String source = graph.getSource(edge);
            String target = graph.getDest(edge);
            String sourceFragId = source.substring(0, source.indexOf("_seg"));
            String targetFragId = target.substring(0, target.indexOf("_seg"));
            // linkId is shared by all edges, so every id is unique; its number is the edge's
            // running count, not a segment index. For example, a chain edge of fragment utg1 may
            // get "utg1_seg7", and a link between fragments gets "intra8". VizGFA tells the two
            // kinds apart by the "_seg" in the id.
            String edgeId=(sourceFragId.equals(targetFragId) ? sourceFragId+"_seg" : "intra") + linkId++;
            nodeLinks.put(edgeId, new String[]{source, target});
        }

        NetworkInfo networkInfo = new NetworkInfo();
        networkInfo.node2Pos=finalPositions;
        networkInfo.nodeLinks=nodeLinks;
        return networkInfo;

    }

    /**
     * Packs the bounding boxes of subnetworks into a larger region without overlapping.
     *
     * @param subNetworks List of SubNetwork objects.
     * @param spacing Desired spacing between subnetworks.
     * @return A map from SubNetwork to offset [dx, dy].
     */
    private static Map<SubNetwork, double[]> packSubNetworkRegions(List<SubNetwork> subNetworks, double spacing) {
        // Create list of rectangles representing subnetworks with adjusted spacing
        List<Rect> rects = new ArrayList<>();
        // Each box is padded by spacing in both directions before packing; the padding is also
        // added to the total area.
        double totalArea = 0.0;
        double maxRectWidth = 0.0;
        for (SubNetwork sn : subNetworks) {
            double originalW = sn.maxX - sn.minX;
            double originalH = sn.maxY - sn.minY;
            double w = originalW + spacing;
            double h = originalH + spacing;
            Rect r = new Rect(sn, w, h);
            rects.add(r);
            totalArea += w * h;
            maxRectWidth = Math.max(maxRectWidth, w);
        }
        
        // Determine initial packing area (simplistic)
        double binWidth = Math.max(maxRectWidth, Math.ceil(Math.sqrt(totalArea)));
        // No height limit: every box fits below the others. A bin as high as the sum of the box
        // heights could miss the last box by a rounding error of the subtractions in insert.
        PackerNode root = new PackerNode(0, 0, binWidth, Double.POSITIVE_INFINITY);
        
        // Sort rectangles by height descending for better packing
        Collections.sort(rects, new Comparator<Rect>() {
            @Override
            public int compare(Rect r1, Rect r2) {
                // Collections.sort is stable, so boxes of equal height keep their component order.
                return Double.compare(r2.height, r1.height);
            }
        });
        
        // Insert all rectangles
        for (Rect r : rects) {
            // insert takes the first free node, searching left before right, that is big enough,
            // and writes the slot corner into r.x and r.y.
            if (insert(root, r) == null) {
                // Packing into the bin failed
                throw new RuntimeException("Rectangle packing failed for subnetwork region.");
            }
        }
        
        // Build the offset map, accounting for spacing
        Map<SubNetwork, double[]> offsets = new HashMap<>();
        for (Rect r : rects) {
            // This places a component's minimum corner at the slot corner minus half the spacing.
            // Because each slot is spacing wider and taller than its box, adjacent component boxes
            // end up exactly spacing apart, e.g. A occupies [x-s/2, x-s/2+wA] and B starts at
            // x+wA+s/2.
            offsets.put(r.sn, new double[]{r.x - r.sn.minX - spacing / 2.0, r.y - r.sn.minY - spacing / 2.0});
        }
        
        return offsets;
    }
    
    // Define a simple rectangle class with spacing
    private static class Rect {
        /**
         * The component this box stands for, with its padded size.
         */
        SubNetwork sn;
        double width, height;
        double x, y; // Position after packing
        
        Rect(SubNetwork sn, double width, double height) {
            this.sn = sn;
            this.width = width;
            this.height = height;
        }
    }
    
    // Define a simple rectangle packer
    private static class PackerNode {
        /**
         * A region of the bin. Once used, left is the strip right of the placed box (same row, box
         * height) and right is everything below the box at the node's full width.
         */
        double x, y, width, height;
        boolean used;
        PackerNode left, right;
        
        PackerNode(double x, double y, double width, double height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.used = false;
        }
    }
    
    // Recursive insertion function
    private static PackerNode insert(PackerNode node, Rect rect) {
        // A used node holds nothing more itself; the search tries the right-hand strip first, then
        // the area below.
        if (node.used) {
            PackerNode newNode = insert(node.left, rect);
            if (newNode != null) {
                return newNode;
            }
            return insert(node.right, rect);
        } else {
            // Example: a free node at (0,0) that is 100 wide with infinite height takes a 40x30
            // box at (0,0). Its left child becomes (40,0) of size 60x30, and its right child
            // (0,30) with width 100 and infinite height.
            if (rect.width <= node.width && rect.height <= node.height) {
                node.used = true;
                node.left = new PackerNode(node.x + rect.width, node.y, node.width - rect.width, rect.height);
                node.right = new PackerNode(node.x, node.y + rect.height, node.width, node.height - rect.height);
                rect.x = node.x;
                rect.y = node.y;
                return node;
            } else {
                return null;
            }
        }
    }
    
    // Get all connected components using DFS
    private static List<Set<String>> getConnectedComponents(DirectedSparseMultigraph<String, WeightedEdge> graph) {
        // Collects weakly connected components; visited is shared across calls, so each vertex
        // lands in exactly one set.
        List<Set<String>> components = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        for (String vertex : graph.getVertices()) {
            if (!visited.contains(vertex)) {
                Set<String> comp = new HashSet<>();
                dfs(vertex, graph, comp, visited);
                components.add(comp);
            }
        }
        return components;
    }

    /**
     * Follows both out-edges and in-edges, so edge direction is ignored when grouping vertices.
     */
    private static void dfs(String v, Graph<String, WeightedEdge> graph, Set<String> comp, Set<String> visited) {
        visited.add(v);
        comp.add(v);
        for (WeightedEdge edge : graph.getOutEdges(v)) {
            String u = graph.getDest(edge);
            if (!visited.contains(u)) {
                dfs(u, graph, comp, visited);
            }
        }
        for (WeightedEdge edge : graph.getInEdges(v)) {
            String u = graph.getSource(edge);
            if (!visited.contains(u)) {
                dfs(u, graph, comp, visited);
            }
        }
    }
    
    // Class to represent a subnetwork with its positions and bounding box
    private static class SubNetwork {
        /**
         * vertices and positions hold the component's own layout; positions is replaced by the
         * scaled copy during normalization.
         */
        Set<String> vertices;
        Map<String, Point2D> positions;
        /**
         * These bounds are first the raw layout box and then, after normalization, the scaled box
         * that packing measures.
         */
        double minX, minY, maxX, maxY;
        double internalEdgeLength; // Maximum length of internal edges
    }
    
    // Custom WeightedFRLayout with stronger repulsive force between segments of the same fragment
    public static class WeightedFRLayout<V, E> extends FRLayout<V, E> {
        
        /**
         * When this is null, step uses weight 1.0 for every edge.
         */
        private Transformer<E, Double> edgeWeightTransformer;
        private static final double MAX_DISPLACEMENT = 10.0; // Maximum displacement per iteration
        
        public WeightedFRLayout(Graph<V, E> graph, Dimension size, Transformer<E, Double> transformer) {
            super(graph, size);
            this.edgeWeightTransformer = transformer;
        }
        
        @Override
        public void step() {
            // Nothing moves while the layout size has a non-positive side.
            Dimension d = getSize();
            if (d.width <= 0 || d.height <= 0) {
                return;
            }
            
            double area = d.getWidth() * d.getHeight();
            // Ideal distance; e.g. 800x1200 with 96 vertices gives sqrt(10000) = 100.
            double k = Math.sqrt(area / getGraph().getVertexCount());
            
            Map<V, Point2D.Double> disp = new HashMap<>();
            for (V v : getGraph().getVertices()) {
                disp.put(v, new Point2D.Double(0, 0));
            }
            
            Map<V, Point2D> positions = new HashMap<>();
            for (V v : getGraph().getVertices()) {
                positions.put(v, apply(v));
            }
            
            // Precompute fragment segment info
            Map<V, FragmentInfo> fragmentInfoMap = new HashMap<>();
            for (V v : getGraph().getVertices()) {
                String vertexStr = v.toString();
                int idx = vertexStr.indexOf("_seg");
                // The text after "_seg" (idx+4 skips the marker) is parsed as the segment index,
                // and non-numeric text gives 0. Names without the marker all share fragment ""
                // with index 0, so among them the multiplier below stays 1.
                if (idx != -1 && idx + 4 < vertexStr.length()) { // Ensure valid segment index
                    String fragId = vertexStr.substring(0, idx);
                    int segIndex;
                    try {
                        segIndex = Integer.parseInt(vertexStr.substring(idx + 4));
                    } catch (NumberFormatException e) {
                        segIndex = 0; // Default if parsing fails
                    }
                    fragmentInfoMap.put(v, new FragmentInfo(fragId, segIndex));
                } else {
                    fragmentInfoMap.put(v, new FragmentInfo("", 0));
                }
            }
            
            // Calculate repulsive forces with adjustment for same fragment segments
            for (V v : getGraph().getVertices()) {
                for (V u : getGraph().getVertices()) {
                    if (v.equals(u)) continue;
                    Point2D posV = positions.get(v);
                    Point2D posU = positions.get(u);
                    double dx = posV.getX() - posU.getX();
                    double dy = posV.getY() - posU.getY();
                    // The 0.01 floor keeps coincident vertices from dividing by zero.
                    double dist = Math.max(0.01, Math.hypot(dx, dy));
                    double repulsiveForce = k * k / dist;
                    
                    FragmentInfo infoV = fragmentInfoMap.get(v);
                    FragmentInfo infoU = fragmentInfoMap.get(u);
                    if (infoV != null && infoU != null && infoV.fragId.equals(infoU.fragId)) {
                        // Scale repulsive force by index difference
                        int indexDiff = Math.abs(infoV.index - infoU.index);
                        // Example: seg1 and seg4 of one fragment repel three times as hard as
                        // unrelated vertices, while neighbours keep the base force.
                        repulsiveForce *= Math.max(1, indexDiff); // Prevent zero force
                    }
                    
                    // Only v is pushed here, but the double loop visits every ordered pair, so
                    // both vertices of a pair are pushed apart.
                    disp.get(v).x += (dx / dist) * repulsiveForce;
                    disp.get(v).y += (dy / dist) * repulsiveForce;
                }
            }
            
            // Calculate attractive forces based on edge weights
            for (E e : getGraph().getEdges()) {
                Pair<V> endpoints = getGraph().getEndpoints(e);
                V v = endpoints.getFirst();
                V u = endpoints.getSecond();
                Point2D posV = positions.get(v);
                Point2D posU = positions.get(u);
                double dx = posV.getX() - posU.getX();
                double dy = posV.getY() - posU.getY();
                double dist = Math.max(0.01, Math.hypot(dx, dy));
                
                double weight = edgeWeightTransformer != null ? edgeWeightTransformer.transform(e) : 1.0;
                // Attraction is dist squared over k, times the weight, so it grows faster with
                // distance than repulsion falls.
                double attractiveForce = (dist * dist / k) * weight;
                double dxf = (dx / dist) * attractiveForce;
                double dyf = (dy / dist) * attractiveForce;
                // v is moved toward u and u toward v by equal amounts.
                disp.get(v).x -= dxf;
                disp.get(v).y -= dyf;
                disp.get(u).x += dxf;
                disp.get(u).y += dyf;
            }
            
            // Update positions with displacement capped at MAX_DISPLACEMENT
            for (V v : getGraph().getVertices()) {
                Point2D currentPos = positions.get(v);
                double dx = disp.get(v).x;
                double dy = disp.get(v).y;
                double dispLength = Math.max(0.01, Math.hypot(dx, dy));
                // Direction is kept while length is capped; e.g. a displacement of (30,40) has
                // length 50 and moves the vertex by (6,8). A zero displacement yields zero
                // movement despite the 0.01 floor.
                double newX = currentPos.getX() + (dx / dispLength) * Math.min(dispLength, MAX_DISPLACEMENT);
                double newY = currentPos.getY() + (dy / dispLength) * Math.min(dispLength, MAX_DISPLACEMENT);
                setLocation(v, newX, newY);
            }
        }
        
        // Helper class to store fragment segment info
        private class FragmentInfo {
            /**
             * fragId and index parsed from the vertex name for the same-fragment repulsion rule.
             */
            String fragId;
            int index;
            
            FragmentInfo(String fragId, int index) {
                this.fragId = fragId;
                this.index = index;
            }
        }
    }
    
    // Custom edge class with weight
    public static class WeightedEdge {
        /**
         * Used as the attraction multiplier in WeightedFRLayout.step.
         */
        private double weight;
        
        public WeightedEdge(double weight) {
            this.weight = weight;
        }
        
        public double getWeight() {
            return weight;
        }
        
        @Override
        public String toString() {
            // Prints the weight with %f's default six decimals.
            return String.format("WeightedEdge(%f)", weight);
        }
    }
}
