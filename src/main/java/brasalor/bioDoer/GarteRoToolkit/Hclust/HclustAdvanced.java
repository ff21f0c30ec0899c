/*
 * Clusters named samples agglomeratively from a symmetric nested map of pairwise distances and
 * returns the result as a tree of PhyloTreeNode objects. The map is either set directly or read
 * from a three-column tab-separated file. buildDendrogram copies it into a dense n-by-n matrix,
 * makes one leaf per sample, and picks a loop by linkage method: a nearest-neighbour chain for
 * Single, Complete and Average, or a global-minimum search with per-row neighbour caches for
 * Median. Both loops merge two clusters per step into the lower index, recompute distances through
 * calculateLW, and deactivate the higher index until one cluster is left.
 */
package brasalor.bioDoer.GarteRoToolkit.Hclust;

import brasalor.bioDoer.GarteRoToolkit.Dist.GetDistanceMapAdvanced;
import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeMan;
import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeNode;
import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeView;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import gartero.engine.JIGBasePanel;
import gartero.engine.JIGSubPanel;

import sybeLia.DataStructure.DataFrame.Double.DataFrameReader;
import sybeLia.DataStructure.DataFrame.Double.SimpleDataframe;

public class HclustAdvanced {

	/**
	 * Linkage rules applied by calculateLW; only Median is routed to the cached global-minimum
	 * loop.
	 */
	public enum Method {
		Single, Complete, Average, Median
	}

	public LinkedHashMap<String, LinkedHashMap<String, Double>> getDistanceMap() {
		return distanceMap;
	}

	public void setDistanceMap(
			LinkedHashMap<String, LinkedHashMap<String, Double>> distanceMap) {
		this.distanceMap = distanceMap;
	}

	public Method getUseClusteringMethod() {
		return useClusteringMethod;
	}

	public void setUseClusteringMethod(
			Method useClusteringMethod) {
		this.useClusteringMethod = useClusteringMethod;
	}

	/**
	 * Read when buildDendrogram picks the loop and again inside calculateLW on every merge.
	 */
	private Method useClusteringMethod = Method.Complete;
	/**
	 * Outer key is a sample, inner map its distances to other samples; the insertion order of
	 * outer keys fixes matrix indices, leaf order and how ties are broken.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, Double>> distanceMap;

	/**
	 * Sets the distance map from a table file.
	 * @param inDistanceTable Tab-separated input file in 3 column format (sample1, sample2, distance).
	 * @throws FileNotFoundException
	 * @throws IOException 
	 */
	public void setDistanceMap(File inDistanceTable) throws FileNotFoundException, IOException {
		// Replaces any earlier map; if parsing throws partway, the rows read so far stay in this
		// new map.
		distanceMap = new LinkedHashMap<String, LinkedHashMap<String, Double>>();

		try (BufferedReader br = new BufferedReader(new FileReader(inDistanceTable))) {
		String inline;
		while ((inline = br.readLine()) != null) {
			// A line with fewer than three tab-separated fields throws
			// ArrayIndexOutOfBoundsException, and a non-numeric third field throws
			// NumberFormatException.
			String[] info = inline.split("\t");
			String curSample1 = info[0];
			String curSample2 = info[1];
			double distance = Double.parseDouble(info[2]);
			
			// Each pair is stored in both directions, so the line A, B, 2.5 gives A to {B: 2.5}
			// and B to {A: 2.5}; a repeated pair overwrites the earlier value.
			if (distanceMap.containsKey(curSample1)) {
				distanceMap.get(curSample1).put(curSample2, distance);
			} else {
				LinkedHashMap<String, Double> newDistMap = new LinkedHashMap<String, Double>();
				newDistMap.put(curSample2, distance);
				distanceMap.put(curSample1, newDistMap);
			}
			
			if (distanceMap.containsKey(curSample2)) {
				distanceMap.get(curSample2).put(curSample1, distance);
			} else {
				LinkedHashMap<String, Double> newDistMap = new LinkedHashMap<String, Double>();
				newDistMap.put(curSample1, distance);
				distanceMap.put(curSample2, newDistMap);
			}
		}
		}
	}

	/**
	 * Build dendrogram based on the distance map.
	 * @return Root of tree
	 */
	public PhyloTreeNode buildDendrogram() {
		// Returns null when no map is set or the map is empty.
		if (distanceMap == null || distanceMap.isEmpty()) return null;

		// Only outer keys become samples; a name that appears only inside an inner map gets no
		// leaf.
		Set<String> sampleSet = distanceMap.keySet();
		int n = sampleSet.size();
		String[] sampleNames = sampleSet.toArray(new String[0]);

		// Initial Distance Matrix (2D array for speed)
		double[][] distMat = new double[n][n];
		
		// Fill initial matrix
		for(int i=0; i<n; i++) {
			String name1 = sampleNames[i];
			LinkedHashMap<String, Double> subMap = distanceMap.get(name1);
			for(int j=0; j<n; j++) {
				if (i == j) {
					distMat[i][j] = 0;
				} else {
					String name2 = sampleNames[j];
					Double d = null;
					if (subMap != null) {
						d = subMap.get(name2);
					}
					// Falls back to the reverse direction, so a map filled on one side only still
					// fills both cells.
					if (d == null && distanceMap.containsKey(name2)) {
						LinkedHashMap<String, Double> subMap2 = distanceMap.get(name2);
						if (subMap2 != null) {
							d = subMap2.get(name1);
						}
					}

					// Missing distances are treated as maximal
					distMat[i][j] = d != null ? d : Double.MAX_VALUE;
				}
			}
		}
		
		// Clusters state
		boolean[] active = new boolean[n];
		// Leaf counts per cluster, used as weights by Average linkage.
		int[] clusterSizes = new int[n];
		// nodes[i] holds the current subtree for the cluster at index i and is replaced by each
		// merged node.
		PhyloTreeNode[] nodes = new PhyloTreeNode[n];
		
		for(int i=0; i<n; i++) {
			active[i] = true;
			clusterSizes[i] = 1;
			PhyloTreeNode leaf = new PhyloTreeNode();
			leaf.nodeName = sampleNames[i];
			leaf.nodeType = "Leaf"; // Set type
			nodes[i] = leaf;
		}
		
		// Passed by value, so internal nodes are named Node_0, Node_1 and so on from zero on each
		// build.
		int nodeCount = 0;
		
		// Median (WPGMC) is not reducible, so it uses a generic Lazy-Update algorithm;
		// Single/Complete/Average use NN-Chain.
		
		if (useClusteringMethod == Method.Single || useClusteringMethod == Method.Complete || useClusteringMethod == Method.Average) {
			System.err.println("Start fast clustering (NN-Chain) with " + n + " samples. Method: " + useClusteringMethod);
			return buildDendrogramNNChain(n, distMat, active, clusterSizes, nodes, nodeCount);
		} else {
			// Generic minimal-search update
			System.err.println("Start generic clustering (Lazy-Update) with " + n + " samples. Method: " + useClusteringMethod);
			return buildDendrogramGeneric(n, distMat, active, clusterSizes, nodes, nodeCount);
		}
	}

	private PhyloTreeNode buildDendrogramNNChain(int n, double[][] distMat, boolean[] active, int[] clusterSizes, PhyloTreeNode[] nodes, int nodeCount) {
		// Stack of cluster indices in which each entry's nearest neighbour was found to be the
		// next entry.
		int[] chain = new int[n+1];
		int chainLen = 0;
		int activeCount = n;
		
		// Start node
		int nextStartNode = 0;
		
		// Each merge lowers activeCount by one, so the loop performs n-1 merges.
		while (activeCount > 1) {
			// If chain empty, find start node
			if (chainLen == 0) {
				// Pick any active cluster
				int start = nextStartNode;
				// Scans forward from the last start index and wraps to 0 until it finds an active
				// cluster.
				while(!active[start]) {
					start++;
					if(start >= n) start = 0;
				}
				nextStartNode = start;
				chain[chainLen++] = nextStartNode;
			}
			
			int current = chain[chainLen-1];
			
			// Find nearest neighbor of 'current'
			int minIdx = -1;
			double minVal = Double.MAX_VALUE;
			
			for(int i=0; i<n; i++) {
				if (active[i] && i != current) {
					double d = distMat[current][i];
					// Strict less-than keeps the lowest index among equal distances.
					if (d < minVal) {
						minVal = d;
						minIdx = i;
					}
				}
			}
			
			// No neighbor closer than MAX_VALUE: take the first other active cluster
			if (minIdx == -1) {
				// Used when every distance from current is Double.MAX_VALUE, so the chain still
				// moves forward.
				for(int i=0; i<n; i++) if (active[i] && i!=current) { minIdx = i; minVal = distMat[current][i]; break; }
			}
			
			// Check reciprocal
			if (chainLen > 1 && chain[chainLen-2] == minIdx) {
				// Merge current (chain[chainLen-1]) and minIdx (chain[chainLen-2])
				int i = Math.min(current, minIdx);
				// A reciprocal pair is merged; the merged cluster keeps the lower index and the
				// higher one is retired.
				int j = Math.max(current, minIdx);
				double dist = minVal;
				
				PhyloTreeNode newNode = new PhyloTreeNode();
				// The merge distance becomes the new node's branch length, so a pair merged at 3.0
				// gives branchLen 3.0.
				newNode.branchLen = dist;
				newNode.nodeName = "Node_" + (nodeCount++);
				newNode.nodeType = "Node"; // Set type
				newNode.children = new ArrayList<PhyloTreeNode>();
				newNode.children.add(nodes[i]);
				newNode.children.add(nodes[j]);
				nodes[i].parent = newNode;
				nodes[j].parent = newNode;
				
				// Update distances
				updateDistances(n, distMat, active, clusterSizes, i, j, dist);
				
				// Merge into i
				nodes[i] = newNode;
				// Sizes are added only after updateDistances has used the pre-merge sizes; merging
				// clusters of 2 and 3 leaves 5 at index i.
				clusterSizes[i] += clusterSizes[j];
				// Row and column j stay in the matrix but are skipped from here on through the
				// active flag.
				active[j] = false;
				activeCount--;
				
				// Pop both current and minIdx from chain
				chainLen -= 2;
				
			} else {
				// Push minIdx
				chain[chainLen++] = minIdx;
			}
		}
		
		return getRoot(n, active, nodes);
	}

	private PhyloTreeNode buildDendrogramGeneric(int n, double[][] distMat, boolean[] active, int[] clusterSizes, PhyloTreeNode[] nodes, int nodeCount) {
		// Lazy update approach for Median
		// Maintain nearest neighbor cache for each active node
		double[] rowMinVal = new double[n];
		// rowMinIdx and rowMinVal cache each row's nearest active neighbour and its distance, so a
		// step scans n cached values instead of the whole matrix.
		int[] rowMinIdx = new int[n];
		
		for(int i=0; i<n; i++) {
			rowMinVal[i] = Double.MAX_VALUE;
			rowMinIdx[i] = -1;
			if (active[i]) {
				for(int j=0; j<n; j++) {
					if (i != j && active[j] && distMat[i][j] < rowMinVal[i]) {
						rowMinVal[i] = distMat[i][j];
						rowMinIdx[i] = j;
					}
				}
			}
		}
		
		int activeCount = n;
		while (activeCount > 1) {
			// Find global min
			int minI = -1;
			double globalMin = Double.MAX_VALUE;
			
			for(int i=0; i<n; i++) {
				if (active[i] && rowMinVal[i] < globalMin) {
					globalMin = rowMinVal[i];
					minI = i;
				}
			}
			
			// If every remaining distance is Double.MAX_VALUE, no row minimum beats the initial
			// value. Merge the first two active clusters instead, as the NN-Chain fallback does.
			if (minI == -1) {
				// When no cached minimum beats Double.MAX_VALUE, the first two active indices are
				// paired and the second is written into the cache of the first.
				for(int k=0; k<n; k++) if (active[k]) { if (minI == -1) minI = k; else { rowMinIdx[minI] = k; globalMin = distMat[minI][k]; break; } }
			}
			
			// rowMinIdx[minI] is never -1 here: a row with a minimum below the maximum has a
			// cached neighbour, and the fallback above sets one otherwise.
			int minJ = rowMinIdx[minI];
			// The lower index keeps the merged cluster, matching the NN-chain loop.
			int i = Math.min(minI, minJ);
			int j = Math.max(minI, minJ);
			double dist = globalMin;
			
			PhyloTreeNode newNode = new PhyloTreeNode();
			newNode.branchLen = dist;
			newNode.nodeName = "Node_" + (nodeCount++);
			newNode.nodeType = "Node"; // Set type
			newNode.children = new ArrayList<PhyloTreeNode>();
			newNode.children.add(nodes[i]);
			newNode.children.add(nodes[j]);
			nodes[i].parent = newNode;
			nodes[j].parent = newNode;
			
			// Update distances
			updateDistancesAndCache(n, distMat, active, clusterSizes, i, j, dist, rowMinVal, rowMinIdx);
			
			// Done after the cache update, which reads the old size of i and the distances of row
			// j.
			nodes[i] = newNode;
			clusterSizes[i] += clusterSizes[j];
			active[j] = false;
			activeCount--;
		}
		
		return getRoot(n, active, nodes);
	}

	/**
	 * Rewrites row and column i against every other active cluster from the old i and j distances;
	 * j's entries are left as they are.
	 */
	private void updateDistances(int n, double[][] distMat, boolean[] active, int[] clusterSizes, int i, int j, double dij) {
		for(int k=0; k<n; k++) {
			if (active[k] && k != i && k != j) {
				double dik = distMat[i][k];
				double djk = distMat[j][k];
				// Complete linkage with dik 2 and djk 5 gives 5; Single gives 2.
				double newDist = calculateLW(dik, djk, dij, clusterSizes[i], clusterSizes[j], clusterSizes[k]);
				distMat[i][k] = newDist;
				distMat[k][i] = newDist;
			}
		}
	}

	/**
	 * Rebuilds the cache of merged row i from the new distances and updates every other active row
	 * whose distance to i changed.
	 */
	private void updateDistancesAndCache(int n, double[][] distMat, boolean[] active, int[] clusterSizes, int i, int j, double dij, double[] rowMinVal, int[] rowMinIdx) {
		// Update distances and refine cache
		rowMinVal[i] = Double.MAX_VALUE;
		rowMinIdx[i] = -1;

		for(int k=0; k<n; k++) {
			if (active[k] && k != i && k != j) {
				double dik = distMat[i][k];
				double djk = distMat[j][k];
				double newDist = calculateLW(dik, djk, dij, clusterSizes[i], clusterSizes[j], clusterSizes[k]);

				distMat[i][k] = newDist;
				distMat[k][i] = newDist;

				// Check for new min for i
				if (newDist < rowMinVal[i]) {
					rowMinVal[i] = newDist;
					rowMinIdx[i] = k;
				}

				// Check if k points to ij -> updated distance
				if (newDist < rowMinVal[k]) {
					// If the merged cluster is now closer than k's cached neighbour, k simply
					// points to i.
					rowMinVal[k] = newDist;
					rowMinIdx[k] = i;
				} else if (rowMinIdx[k] == i || rowMinIdx[k] == j) {
					// Cached neighbor of k was merged: re-scan k (O(N))
					rowMinVal[k] = Double.MAX_VALUE;
					rowMinIdx[k] = -1;
					// Full rescan when k's cached neighbour was i or j and the new distance does
					// not beat it; j is skipped because it is about to be deactivated.
					for(int m=0; m<n; m++) {
						if (m != k && active[m] && m != j && distMat[k][m] < rowMinVal[k]) { // m != j as j will be removed
							rowMinVal[k] = distMat[k][m];
							rowMinIdx[k] = m;
						}
					}
				}
			}
		}
	}

	/**
	 * Lance-Williams style update; for Average with ni 2, nj 1, dik 4, djk 1 the result is (8 + 1)
	 * / 3 = 3, and Median with dik 4, djk 2, dij 2 gives 2 + 1 - 0.5 = 2.5.
	 */
	private double calculateLW(double dik, double djk, double dij, int ni, int nj, int nk) {
		switch (useClusteringMethod) {
			case Single: return Math.min(dik, djk);
			case Complete: return Math.max(dik, djk);
			case Average: return (ni * dik + nj * djk) / (double)(ni + nj);
			case Median: return 0.5*dik + 0.5*djk - 0.25*dij;
			default: return 0;
		}
	}

	/**
	 * Returns the first active index, which after n-1 merges is the only one.
	 */
	private PhyloTreeNode getRoot(int n, boolean[] active, PhyloTreeNode[] nodes) {
		for(int i=0; i<n; i++) {
			if (active[i]) {
				// The remaining active cluster holds the result of the last merge.
				// If n=1, rootNode is leaf.
				PhyloTreeNode rootNode = nodes[i];

				// Wrap in a fake parent node
				PhyloTreeNode fakeNode = new PhyloTreeNode();
				fakeNode.children = new ArrayList<PhyloTreeNode>();
				fakeNode.children.add(rootNode);
				rootNode.parent = fakeNode;
				// The new unnamed node is linked as the root's parent, but the root itself is
				// returned, so callers see a top node with a non-null parent.
				return rootNode;
			}
		}
		return null;
	}
	
	public static void main(String[] args) throws IOException, Exception {
		// Path is relative to the working directory.
		String inFile = "demodata/sample.5000.exp.tab.txt";
		GetDistanceMapAdvanced gdm = new GetDistanceMapAdvanced();
		gdm.setUseMethod(GetDistanceMapAdvanced.DistMethod.Euclidean);
		SimpleDataframe df = new DataFrameReader().setInFileTable(inFile)
				.setIsRowNames(true).setIsColNames(true).loadFromFile();
		// The distance map is computed with Euclidean distance on the transposed table.
		LinkedHashMap<String, LinkedHashMap<String, Double>> distMap = gdm
				.getDistanceMap(df.transposition());

		HclustAdvanced hc = new HclustAdvanced();
		hc.setUseClusteringMethod(Method.Complete);
		hc.setDistanceMap(distMap);
		PhyloTreeNode rootNode = hc.buildDendrogram();

		final int totalGraphWidth = 800;
		final int totalGraphHeight = 600;
		JIGBasePanel jigPanel = new JIGBasePanel(totalGraphWidth,
				totalGraphHeight);
		// make plot information file
		PhyloTreeMan ptm = new PhyloTreeMan();
		// Prints the hash of the Newick string and whether it equals a fixed value, then exits the
		// JVM.
		System.err.println(ptm.nodeToNwk(rootNode).hashCode());
		System.err.println("Match:" +(ptm.nodeToNwk(rootNode).hashCode() == 1352892889));
		System.exit(0);
		
		File tmpPlotFile = File.createTempFile("TBtools", "treePlotInfo");
		ptm.setTranFormType(PhyloTreeMan.TreeBranchTranForm.Cladogram);
		// Writes plot layout to the temporary file, which showTree then reads, so this call must
		// come first.
		ptm.calcForPlotEignine(rootNode, tmpPlotFile);

		PhyloTreeView ptv = new PhyloTreeView();
		JIGSubPanel treePanel = ptv.showTree(tmpPlotFile, jigPanel);
		treePanel.setDrawColor(null);
		Point2D[] treePanelSize = treePanel.getPoints();
		// The two points set the tree panel's corners at 20, 20 and at the graph width minus 30
		// and the full height.
		treePanelSize[0].setLocation(20, 20);
		treePanelSize[1].setLocation(totalGraphWidth - 30, totalGraphHeight);
		jigPanel.addSubPanel(treePanel);

		JFrame curJf = new JFrame();
		curJf.setSize(jigPanel.getSize());
		curJf.setPreferredSize(jigPanel.getSize());
		// The close listener hides and disposes only this window and leaves the JVM running.
		curJf.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		curJf.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				curJf.setVisible(false);
				curJf.dispose();
			}
		});

		curJf.setLayout(new BorderLayout());
		
		JScrollPane jsp = new JScrollPane(jigPanel);
		curJf.add(jsp,BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(jigPanel.getSaveGraphButton());
		buttonPanel.add(jigPanel.getUndoButton());
		buttonPanel.add(jigPanel.getRedoButton());
		curJf.add(buttonPanel,BorderLayout.SOUTH);
		
		curJf.pack();
		curJf.setVisible(true);

	}

}
