/*
 * Builds a per-transcript report of likely annotation problems. It merges CDS phase issues, length
 * anomalies and, when a genome is given, CPC2 noncoding calls into one map keyed by transcript ID.
 * It then writes a tab-separated file with a count header, followed by one line per transcript
 * listing short problem labels joined by semicolons. Set the annotation, output file, relax and
 * optional genome before calling process.
 */
package brasalor.bioDoer.GXFUtils.GSAssess;

import brasalor.bioDoer.GXFUtils.GSAssess.quickDev.Gff3LengthAnomalyChecker;
import brasalor.bioDoer.GXFUtils.GSAssess.quickDev.Gff3PhaseValidator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import sybeLia.DevTools;

public class GsaQuickDiagnosis {
	private File inFixedGXF;
	private File outStat;
	/**
	 * When null, the coding-potential step is skipped and no "noncoding" entries appear.
	 */
	private File optionalGenomeSequence;
	/**
	 * Tolerance passed unchanged to Gff3LengthAnomalyChecker.check.
	 */
	private double relax;
	
	public File getInFixedGXF() {
		return inFixedGXF;
	}
	public void setInFixedGXF(File inFixedGXF) {
		this.inFixedGXF = inFixedGXF;
	}
	public File getOutStat() {
		return outStat;
	}
	public void setOutStat(File outStat) {
		this.outStat = outStat;
	}
	public double getRelax() {
		return relax;
	}
	public void setRelax(double relax) {
		this.relax = relax;
	}
	public File getOptionalGenomeSequence() {
		return optionalGenomeSequence;
	}
	public void setOptionalGenomeSequence(File optionalGenomeSequence) {
		this.optionalGenomeSequence = optionalGenomeSequence;
	}
	
	
	
	public boolean isCheckUTR() {
		return checkUTR;
	}
	public void setCheckUTR(boolean checkUTR) {
		this.checkUTR = checkUTR;
	}
	
	/**
	 * When false, length messages containing "UTR fraction" are dropped.
	 */
	boolean checkUTR=false;
	
	public void process() throws IOException, Exception{
		Gff3PhaseValidator.Result resultPhase=Gff3PhaseValidator.validateCdsPhase(inFixedGXF.toPath());
		List<Gff3PhaseValidator.Issue> phaseIssue=resultPhase.issues;
		List<Gff3LengthAnomalyChecker.Issue> lengthIssues=Gff3LengthAnomalyChecker.check(inFixedGXF.toPath(), relax);
		//Gather all issues 
		LinkedHashMap<String,LinkedHashSet<String> > curProblemMap=new LinkedHashMap<String,LinkedHashSet<String> >();
		// The LinkedHashMap keeps first-seen order: length issues come first, then phase issues,
		// then noncoding calls. The LinkedHashSet drops a repeated message for the same
		// transcript.
		for(Gff3LengthAnomalyChecker.Issue curI:lengthIssues){
			String curTranId=curI.transcriptId;
			String problem=curI.message;
			if(!checkUTR &&problem.contains("UTR fraction"))
				continue;
			if(!curProblemMap.containsKey(curTranId))
				curProblemMap.put(curTranId, new LinkedHashSet<String>());
			curProblemMap.get(curTranId).add(problem);
		}
		for(Gff3PhaseValidator.Issue curI:phaseIssue){
			// Phase issues are keyed by parentId, so they merge with length issues only when that
			// ID equals the checker's transcriptId.
			String curTranId=curI.parentId;
			String problem=curI.message;
			if(!curProblemMap.containsKey(curTranId))
				curProblemMap.put(curTranId, new LinkedHashSet<String>());
			curProblemMap.get(curTranId).add(problem);
		}
		if(optionalGenomeSequence!=null){
			GXF2NonCodingCDS gnc=new GXF2NonCodingCDS();
			LinkedHashSet<String> nonCodingCdsList=gnc.process(inFixedGXF, optionalGenomeSequence);
			// These keys are the CDS record IDs written by the extractor, so they join existing
			// entries only where those IDs match.
			for(String curTranId:nonCodingCdsList){
				if(!curProblemMap.containsKey(curTranId))
					curProblemMap.put(curTranId, new LinkedHashSet<String>());
				curProblemMap.get(curTranId).add("noncoding");
			}
		}
		//Now write the result
		BufferedWriter bw=new BufferedWriter(new FileWriter(outStat));
		// The count is the number of distinct transcript keys, not the total number of issues.
		bw.write("#Found totally "+curProblemMap.size()+" transcripts with potential annotation issues.");
		bw.newLine();
		DevTools.recordLog("#Found totally "+curProblemMap.size()+" transcripts with potential annotation issues.");
		for(String curTransID:curProblemMap.keySet()){
			StringBuilder curSb=new StringBuilder();
			for(String curInfo:curProblemMap.get(curTransID)){
				// The order of the checks matters. "Invalid phase: ." is tested before "Phase=",
				// so a missing phase becomes NO PHASE. Any message containing "CDS" is labelled
				// CDS before the UTR tests run. A message matching none of these, such as
				// "noncoding", is written as is. For example, the set {"Phase=2 …", "noncoding"}
				// becomes "INVALID PHASE;noncoding;".
				if(curInfo.contains("Invalid phase: ."))
					{curSb.append("NO PHASE");}
				else if(curInfo.contains("Phase="))
					{curSb.append("INVALID PHASE");}
				else if(curInfo.contains("CDS"))
					{curSb.append("CDS");}
				else if(curInfo.contains("5'UTR"))
					{curSb.append("5'UTR");}
				else if(curInfo.contains("3'UTR"))
					{curSb.append("3'UTR");}
				else
					{curSb.append(curInfo);}
				// Every label, including the last, is followed by ";".
				curSb.append(";");
			}
			bw.write(curTransID+"\t"+curSb.toString());
			bw.newLine();
			
			}
		bw.close();	
		DevTools.FilePrint(outStat, 10);
	}
	
	
	/**
	 * Sample run with relax 0.5 and a genome, so the noncoding check is included.
	 */
	public static void main(String[] args) throws IOException, Exception {
		File inGXF=new File("I:\\荔枝体胚发生项目\\重新分析\\SampleResultRNAseq\\RefGenome\\Lchinesis_genome.Chr.fixed.gff3");
		File outStat=new File("I:\\荔枝体胚发生项目\\重新分析\\SampleResultRNAseq\\RefGenome\\Lchinesis_genome.Chr.fixed.gff3.stat.1.xls");
		File inGenomeForCodingPotentialCalc=new File("I:\\荔枝体胚发生项目\\重新分析\\SampleResultRNAseq\\RefGenome\\Lchinesis_genome.Chr.fasta");
		GsaQuickDiagnosis gqd=new GsaQuickDiagnosis();
		gqd.setInFixedGXF(inGXF);
		gqd.setOutStat(outStat);
		gqd.setOptionalGenomeSequence(inGenomeForCodingPotentialCalc);
		gqd.setRelax(0.5);
		gqd.process();
		
	}
	
}
