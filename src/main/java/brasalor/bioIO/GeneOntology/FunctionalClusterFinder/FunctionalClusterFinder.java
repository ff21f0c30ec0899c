/*
 * Slides a window along a ranked gene list, runs GO slim enrichment on each window and gathers
 * every enrichment result line into one tab-separated table. The setters must be called before
 * process(), which prepares the enrichment from oboFile and query2GO, reads the gene list, then
 * writes each window to a temporary file and reads back its result. outFile is optional;
 * rankedGeneList, query2GO and oboFile are dereferenced unconditionally.
 */
package brasalor.bioIO.GeneOntology.FunctionalClusterFinder;

import brasalor.bioDoer.Kegg.AdvancedForEnrichment.KeggEnrichment;
import brasalor.bioIO.GeneOntology.EnrichMent.GOTermEnrichmentGOslim;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class FunctionalClusterFinder {
	private File rankedGeneList;
	private File query2GO;
	private File oboFile;
	private File outFile;

	public File getRankedGeneList() {
		return rankedGeneList;
	}

	public void setRankedGeneList(File rankedGeneList) {
		this.rankedGeneList = rankedGeneList;
	}

	public File getQuery2GO() {
		return query2GO;
	}

	public void setQuery2GO(File query2go) {
		query2GO = query2go;
	}

	public File getOboFile() {
		return oboFile;
	}

	public void setOboFile(File oboFile) {
		this.oboFile = oboFile;
	}

	public File getOutFile() {
		return outFile;
	}

	public void setOutFile(File outFile) {
		this.outFile = outFile;
	}

	public void process() throws FileNotFoundException, IOException, Exception {
		@SuppressWarnings("resource")
		GOTermEnrichmentGOslim curGOEnrich = new GOTermEnrichmentGOslim();
		curGOEnrich.setGoSlimSelected("goslim_plant");
		curGOEnrich.prepareForEnrichMent(oboFile, query2GO);
		
		@SuppressWarnings("resource")
		KeggEnrichment ke = new KeggEnrichment();
		ke.setAnnotation(query2GO.getAbsolutePath());
		ke.setInRefenceKeg(oboFile.getAbsolutePath());
		ke.initializedBackground();
		
		ArrayList<String> geneList = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new FileReader(rankedGeneList));
		String inLine;
		while((inLine = br.readLine()) != null) {
			// Lines are trimmed but blank lines are kept, so an empty line still takes a slot in a
			// window.
			geneList.add(inLine.trim());
		}
		br.close();
		
		BufferedWriter Clusterbw = null;
		// When outFile is null, results go only to standard error.
		if(outFile != null) {
			Clusterbw = new BufferedWriter(new FileWriter(outFile));
		}
		
		int curClusterCount = 0;
		// Windows of 100 genes start every 50 genes, so each window shares 50 genes with the next.
		// A window may end exactly at the list end. With 250 genes the windows start at 0, 50,
		// 100 and 150. With fewer than 100 genes there are no windows and the output file stays
		// empty.
		for(int i = 0; i + 100 <= geneList.size(); i = i + 50) {
			File tmpFile = File.createTempFile("TBtools", "tmp");
			BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile));
			for(int j = 0; j < 100; j++) {
				bw.write(geneList.get(i + j));
				bw.newLine();
			}
			bw.close();
			// The enrichment writes its result next to the input file, so the path built below
			// must match that suffix or opening the reader fails.
			curGOEnrich.AutoEnrichMent(tmpFile);
			File resultFile = new File(tmpFile.getAbsolutePath() + ".GO.Enrichment.final.xls");
			BufferedReader resultBr = new BufferedReader(new FileReader(resultFile));
			while((inLine = resultBr.readLine()) != null) {
				if(Clusterbw != null) {
					// Each row is tagged with the window index and the window's first gene. For
					// example, the second window gives rows starting "1", then the gene at list
					// index 50.
					Clusterbw.write(curClusterCount + "\t" + geneList.get(i) + "\t" + inLine);
					Clusterbw.newLine();
				}
				System.err.println(curClusterCount + "\t" + geneList.get(i) + "\t" + inLine);
			}
			resultBr.close();
			// Deleting both the input and the result file after each window keeps the temporary
			// folder from growing with every window.
			tmpFile.delete();
			curClusterCount++;
			resultFile.delete();
		}
		if(Clusterbw != null) {
			Clusterbw.close();
		}
	}
	
	public static void main(String args[]) throws Exception{
		FunctionalClusterFinder fcf = new FunctionalClusterFinder();
		fcf.setOboFile(new File("J:\\User_Desktop_BackUp\\其他人的项目\\植物园-示例老师\\20181021\\go-basic.obo"));
		fcf.setQuery2GO(new File("C:\\Users\\user\\Desktop\\miR2275靶向编码与21-24ntPHAS\\litchi_BMerged2A.gene2GO.map.sim"));
		fcf.setRankedGeneList(new File("C:\\Users\\user\\Desktop\\miR2275靶向编码与21-24ntPHAS\\all.gene.rank"));
		fcf.setOutFile(new File("C:\\Users\\user\\Desktop\\miR2275靶向编码与21-24ntPHAS\\litchi_BMerged2A.gene2GO.map.cluster.GOslim.tab.xls"));
		fcf.process();
	}
}
