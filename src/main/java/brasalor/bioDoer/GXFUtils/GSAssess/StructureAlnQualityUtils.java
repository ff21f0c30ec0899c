/*
 * Scores the structural quality of a GFF3/GTF annotation. It extracts the CDS from the genome and
 * annotation, optionally keeps only the IDs listed in a file, and translates them into proteins.
 * It then aligns that protein set against itself with Diamond and passes the annotation and the
 * alignment table to GeneAnnotationScorer. Each intermediate result is a temporary file that feeds
 * the next step, so the order in process cannot change. Set the annotation, genome and,
 * optionally, the ID list and output table before calling process.
 */
package brasalor.bioDoer.GXFUtils.GSAssess;

import brasalor.bioDoer.BLAST.ReciprocalBlast.DiamondWrapper;
import brasalor.bioDoer.Diamond.DiamondLocator;
import brasalor.bioIO.FastX.Fasta;
import brasalor.bioIO.FastX.FastaReader;
import brasalor.bioIO.ORF.Translater;

import com.example.cli.GeneAnnotationScorer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;

import sybeLia.DevTools;
import sybeLia.FileTools;

/**
 * This Class is For Genome Support Additive Quality (Structure based), Using it to Assess the overall qualities of an GXF annotation
 *
 *Usage:<br>
 * 
 * StructureAlnQualityUtils saqu=new StructureAlnQualityUtils();<br> 
 * saqu.setInCDSList(inCDSList);<br>
 * saqu.setInGFF3(inGXFFile);<br>
 * saqu.setInGenome(inGenomeFile);<br>
 * saqu.setOutGSAQTab(outGSAQTab);<br>
 * saqu.process();<br>
 */
public class StructureAlnQualityUtils {
	private File inGXFFile;
	private File inGenomeFile;
	/**
	 * When null, every extracted CDS is translated and aligned.
	 */
	private File inCDSList;
	/**
	 * When null, the scorer is called without an output path.
	 */
	private File outGSAQTab;
	private String bin;
	
	public File getInGFF3() {
		return inGXFFile;
	}
	public void setInGFF3(File inGFF3) {
		this.inGXFFile = inGFF3;
	}
	public File getInGenome() {
		return inGenomeFile;
	}
	public void setInGenome(File inGenome) {
		this.inGenomeFile = inGenome;
	}
	public File getInCDSList() {
		return inCDSList;
	}
	public void setInCDSList(File inCDSList) {
		this.inCDSList = inCDSList;
	}
	public File getOutGSAQTab() {
		return outGSAQTab;
	}
	public void setOutGSAQTab(File outGSAQTab) {
		this.outGSAQTab = outGSAQTab;
	}
	public void process() throws IOException, InterruptedException{
		File outCDS=File.createTempFile("StructureAlnQualityUtils", "tmp.cds");
		outCDS.deleteOnExit();
		GXF2NonCodingCDS.getCDSFiles(inGenomeFile, inGXFFile, outCDS);
		if(inCDSList!=null){
			// The IDs are compared with getFormatId of each extracted record, so list entries must
			// match that form of the header.
			HashSet<String> curIDSet=FileTools.fileToHashSet(inCDSList);
			File outCDSSelected=File.createTempFile("StructureAlnQualityUtils", "tmp.selected.cds");
			outCDSSelected.deleteOnExit();
			FastaReader fr=new FastaReader(outCDS);
			Fasta curFa;
			String curId;
			BufferedWriter bw=new BufferedWriter(new FileWriter(outCDSSelected));
			int count=0;
			while(fr.hasNext()){
				curFa=fr.getNext();
				curId=curFa.getFormatId();
				if(curIDSet.contains(curId)){
					// Whitespace is stripped, so each sequence is written on a single line.
					bw.write(">"+curId+"\n");					bw.write(curFa.getSeq().replaceAll("\\s+", "")+"\n");
					count++;
				}
			}
			bw.close();
			// An empty selection stops here instead of handing Diamond an empty query.
			if(count==0)
				throw new IOException("!!!! Input CDS List match no ID in extracted CDS File.\nPlease Check the Input Files. !!!!");
			// Later steps read the filtered file in place of the full extraction.
			outCDS=outCDSSelected;
		}		
		File outPep=File.createTempFile("StructureAlnQualityUtils", "tmp.pep");
		outPep.deleteOnExit();
		this.cds2pep(outCDS, outPep);
		File outDiamond=File.createTempFile("StructureAlnQualityUtils", "tmp.diamond.aln");
		DiamondWrapper dwi=new DiamondWrapper();
		dwi.setBin(DiamondLocator.getDiamondHome());
		dwi.setNumberOfThreads(2);
		// Query and subject are the same protein file, so each protein is searched against the
		// whole set, itself included, keeping up to 25 tabular hits per query on 2 threads.
		dwi.setQuerySeq(outPep);
		dwi.setSubjectSeq(outPep);
		dwi.setOutFile(outDiamond);
		dwi.setNumberOfHits(25);
		dwi.setOutFormat(DiamondWrapper.OUTFORMAT.BlastTab);
		dwi.compare();
		GeneAnnotationScorer scorer = new GeneAnnotationScorer();
		scorer.setVerboseLogging(true);
		// The input paths are checked before scoring begins.
		scorer.validateInputFiles(inGXFFile.getAbsolutePath(), outDiamond.getAbsolutePath());
		GeneAnnotationScorer.ScoringResults results;
        if (outGSAQTab != null) {
            results = scorer.scoreGeneAnnotations(
                inGXFFile.getAbsolutePath(),
                outDiamond.getAbsolutePath(),
                outGSAQTab.getAbsolutePath()
            );
        } else {
            results = scorer.scoreGeneAnnotations(
                inGXFFile.getAbsolutePath(),
                outDiamond.getAbsolutePath()
            );
        }
        results.printComprehensiveSummary();
        DevTools.recordLog("All Running Finished!");
	}	
	
	/**
	 * Writes one protein record per CDS record under the same ID. Each sequence has its whitespace
	 * removed and is translated with Translater.
	 */
	private void cds2pep(File inCDS,File outPep) throws IOException{
		Translater tl=new Translater();
		FastaReader fr=new FastaReader(inCDS);
		Fasta curFa;
		BufferedWriter bw=new BufferedWriter(new FileWriter(outPep));
		while (fr.hasNext()) {
			curFa=fr.getNext();
			bw.write(">"+curFa.getFormatId()+"\n");
			bw.write(tl.translate(curFa.getSeq().replaceAll("\\s+", ""))+"\n");
		}
		bw.close();
	}
	
	
	/**
	 * Sample run that restricts scoring to the IDs in a list file and writes the score table.
	 */
	public static void main(String[] args) throws IOException, InterruptedException, Exception{
		File inGXFFile=new File("C:\\Users\\demo_user\\test\\pineapple.20150427.gff3");
		File inGenomeFile=new File("C:\\Users\\demo_user\\test\\pineapple.20150427.fasta");
		File  inCDSList=new File("C:\\Users\\demo_user\\test\\demo_AcoARF.txt");
		File outGSAQTab=new File("C:\\Users\\demo_user\\test\\demo_AcoARF.GSAQ.assess.txt");
		StructureAlnQualityUtils saqu=new StructureAlnQualityUtils();
		saqu.setInCDSList(inCDSList);
		saqu.setInGFF3(inGXFFile);
		saqu.setInGenome(inGenomeFile);
		saqu.setOutGSAQTab(outGSAQTab);
		saqu.process();
		DevTools.FilePrint(outGSAQTab, 10000);
		DevTools.recordLog("Assement Finished! Output file to "+outGSAQTab.getAbsolutePath());
	}
	
	
}
