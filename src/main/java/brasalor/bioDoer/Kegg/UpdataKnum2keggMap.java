/*
 * Reads gene IDs from a file, fetches a gene entry for each, and writes three outputs: amino acid
 * FASTA records, tab-separated BRITE classification rows and tab-separated pathway rows. Callers
 * set the ID list (via setInFileAsArrayList or setInGeneList) and the three output paths before
 * calling start(), which walks the IDs in list order. outTmp, empty by default, decides which
 * GetGene.getEntry overload is called.
 */
package brasalor.bioDoer.Kegg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class UpdataKnum2keggMap {
	public ArrayList<String> getInGeneList() {
		return inGeneList;
	}

	public void setInGeneList(ArrayList<String> inGeneList) {
		this.inGeneList = inGeneList;
	}

	public String getOutAaSeq() {
		return outAaSeq;
	}

	public void setOutAaSeq(String outAaSeq) {
		this.outAaSeq = outAaSeq;
	}

	public String getOutClassificationTable() {
		return outClassificationTable;
	}

	public void setOutClassificationTable(String outClassificationTable) {
		this.outClassificationTable = outClassificationTable;
	}

	public String getOutPathwayMap() {
		return outPathwayMap;
	}

	public void setOutPathwayMap(String outPathwayMap) {
		this.outPathwayMap = outPathwayMap;
	}

	public String getOutTmp() {
		return outTmp;
	}

	public void setOutTmp(String outTmp) {
		this.outTmp = outTmp;
	}

	private String outTmp ="";
	private ArrayList<String> inGeneList;
	private String outAaSeq;
	private String outClassificationTable;
	private String outPathwayMap;
	
	/**
	 * Keeps only the first whitespace-separated token of each line; a blank or indented line
	 * yields an empty ID, and the new list replaces any earlier one.
	 */
	public void setInFileAsArrayList(String inFile) throws FileNotFoundException, IOException {
		BufferedReader br = new BufferedReader(new FileReader(inFile));
		String inline=null;
		ArrayList<String> tmpList = new ArrayList<String>();
		while((inline=br.readLine())!=null) {
			tmpList.add(inline.split("\\s+")[0].trim());
		}
		br.close();
		inGeneList=tmpList;
	}
	/**
	 * Opens all three outputs before the loop, truncating existing files, so inGeneList and every
	 * output path must already be set.
	 */
	public void start() throws IOException {
		 DecimalFormat df2 = new DecimalFormat("00.00");
		BufferedWriter aaBw = new BufferedWriter(new FileWriter(outAaSeq));
		BufferedWriter classBw = new BufferedWriter(new FileWriter(outClassificationTable));
		BufferedWriter pathWayBw = new BufferedWriter(new FileWriter(outPathwayMap));
		GeneEntry ge;
		int totalLen = inGeneList.size();
		int curCounts = 0;
		try {
		for(String inId:inGeneList) {
			curCounts++;
			// The carriage return rewrites one console line; e.g. 3 of 8 IDs gives 0.375*100,
			// formatted as 37.50%.
			System.out.print("\r"+df2.format((double)curCounts/(double)totalLen*100)+"% processed...");
			ge = new GeneEntry();
			if(outTmp.isEmpty()) {
				ge= GetGene.getEntry(inId);
			}else {
				ge= GetGene.getEntry(outTmp,inId);
			}
			// IDs with no entry produce no output in any file but still count toward progress.
			if(ge==null) {continue;}
			aaBw.write(">"+inId+"\t["+ge.getOrthology().getKnum()+"]<"+ge.getDblinks()+">\n");
			aaBw.write(ge.getAaSeq()+"\n");
			ArrayList<Brite> allBrite = ge.getBrite();
			for(Brite curBrite:allBrite) {
				classBw.write(inId+"\t"+curBrite.getA()+"\t"+curBrite.getB()+"\t"+curBrite.getC()+"\t"+curBrite.getD()+"\n");
			}
			ArrayList<Pathway> allPath = ge.getPathways();
			for(Pathway curPath:allPath) {
				pathWayBw.write(inId+"\t"+curPath.getMapId()+":"+curPath.getMapDef()+"\n");
			}
			System.err.println(ge.getOrthology().getKnum());
			// Flushing after each gene keeps finished rows on disk if a later lookup throws.
			aaBw.flush();
			classBw.flush();
			pathWayBw.flush();
		}
		} finally {
		aaBw.close();
		classBw.close();
		pathWayBw.close();
		}
		
	}
}
