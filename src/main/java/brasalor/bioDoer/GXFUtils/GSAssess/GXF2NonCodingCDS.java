/*
 * Finds which annotated CDS look non-coding. It writes the CDS sequence of each transcript, taken
 * from the genome and a GFF3 or GTF annotation, to a temporary FASTA file. It then runs the CPC2
 * coding-potential calculator on that file and collects the IDs it labels noncoding. getCDSFiles
 * is static and is also used by other classes just to extract CDS. It needs annotations in which
 * CDS features can be linked to a parent or transcript ID.
 */
package brasalor.bioDoer.GXFUtils.GSAssess;

import brasalor.bioDoer.GXFUtils.GXFToRepresentativeGXF;
import brasalor.bioIO.GFF.ExtractFeaturefromGFF3andGenome;
import brasalor.bioIO.GTF.ExtractFeaturefromGTFandGenome;
import brasalor.bioIO.GXF.GussorOfGtfAndGff;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashSet;

import org.fennoria.pku.cpc2.CPC2Standalone;

/**
 * Predict non-coding CDS based on Coding Potential 
 */

public  class GXF2NonCodingCDS {
	
	//CPC(coding potential calculator)
	public static void main(String[] args) throws Exception {
		File inGXF=new File("I:\\荔枝体胚发生项目\\重新分析\\SampleResultRNAseq\\RefGenome\\Lchinesis_genome.Chr.gff3");
		File inGenome=new File("I:\\荔枝体胚发生项目\\重新分析\\SampleResultRNAseq\\RefGenome\\Lchinesis_genome.Chr.fasta");
		GXF2NonCodingCDS gnc=new GXF2NonCodingCDS();
		gnc.process(inGXF, inGenome);
	}
	
	/**
	 * Returns IDs in the order CPC2 wrote them, with duplicates collapsed. The ID is the first
	 * tab-separated column and the label is the last one, so a line is counted only when its final
	 * column is exactly "noncoding".
	 */
	public  LinkedHashSet<String> process(File inGXFFile, File inGenomeFile) throws IOException, Exception{		
		File outCDS=File.createTempFile("GXF2NonCodingCDS", "tmp.cds");
		// Intermediate files are removed when the JVM exits, not when this method returns.
		outCDS.deleteOnExit();
		getCDSFiles(inGenomeFile, inGXFFile, outCDS);
		String inputFile=outCDS.getAbsolutePath();
		File outCodingPotentialStat=File.createTempFile("GXF2NonCodingCDS", "tmp.cpc2");
		outCodingPotentialStat.deleteOnExit();
		boolean checkReverse=false;
		boolean outputORF=false;		
		CPC2Standalone cpc2=new CPC2Standalone();
		// With checkReverse false, "+" is passed as the strand option, and ORF output is turned
		// off.
		cpc2.calculatePotential(inputFile, checkReverse?"-":"+", outputORF,outCodingPotentialStat.getAbsolutePath());
		// CPC2 writes its table to the given path plus ".txt", so that file is read rather than
		// the created temp file.
		File realOut=new File(outCodingPotentialStat.getAbsolutePath()+".txt");
		LinkedHashSet<String> nonCodingCDS=new LinkedHashSet<String>();
		String inLine;
		String[] cols;
		String id, codingOrNot;
		BufferedReader br=new BufferedReader(new FileReader(realOut));
		while((inLine=br.readLine())!=null){
			cols=inLine.split("\t");
			id=cols[0];
			codingOrNot=cols[cols.length-1];
			if(codingOrNot.equals("noncoding"))
				nonCodingCDS.add(id);
		}
		br.close();
		return nonCodingCDS;
	}
	
	/**
	 * Extract CDS sequences from the genome according to the GXF annotation.
	 * Throws an IOException if CDS to transcript ids cannot be predicted.
	 * @param inGenome
	 * @param inGxf
	 * @param outCDS
	 * @throws IOException
	 */
	public static void getCDSFiles(File inGenome, File inGxf, File outCDS) throws IOException{
		// The two ID names returned here are passed to the extractor, and both must be non-null
		// for extraction to go ahead.
		String[] predictIDs=GXFToRepresentativeGXF.predictIds(inGxf);
		if(predictIDs[0]!=null&&predictIDs[1]!=null){
			// Any file not detected as GFF3 goes through the GTF extractor.
			GussorOfGtfAndGff.FileType curFileType=GussorOfGtfAndGff.predictFileType(inGxf);
			if(curFileType.equals(GussorOfGtfAndGff.FileType.GFF3)){
				ExtractFeaturefromGFF3andGenome Efgg=new ExtractFeaturefromGFF3andGenome();
				Efgg.setGff3File(inGxf.getAbsolutePath());
				Efgg.setOutFeatureFile(outCDS.getAbsolutePath());
				Efgg.setInGenome(inGenome.getAbsolutePath());	
				System.err.println(Efgg.process(predictIDs[0], predictIDs[1], false).toString());
				Efgg.close();
			}else{
				ExtractFeaturefromGTFandGenome Efgg=new ExtractFeaturefromGTFandGenome();
				Efgg.setGtfFile(inGxf.getAbsolutePath());
				Efgg.setOutFeatureFile(outCDS.getAbsolutePath());
				Efgg.setInGenome(inGenome.getAbsolutePath());
				System.err.println(Efgg.process(predictIDs[0], predictIDs[1], false).toString());
			}
			return;
		}else{
			// Reached when the annotation has no usable link from CDS to parent or transcript ID.
			throw new IOException("Annotation file of "+inGxf.getAbsolutePath()+" do not posses CDS<=>Parent/transcript_id.");
		}
		
	}
	
}
