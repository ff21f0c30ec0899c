/*
 * Renders a BLAST XML file as a plain-text report in the layout of classic BLAST pairwise output.
 * parse reads the program type once to decide how many sequence positions each aligned column
 * stands for, then streams the iterations one at a time. For each query it writes a header and a
 * one-line summary per hit with the best bit score and lowest E-value. It then writes each HSP's
 * statistics and its alignment in 60-column blocks, recomputing the flanking coordinates from gap
 * counts. main runs it on paths taken from the arguments.
 */
package brasalor.bioIO.BlastXml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import brasalor.bioIO.BlastXml.BlastConstants.BlastType;

/**
 * Parse Blast XML to pairwise format
 */
public class BlastXMLToPairwise {
    
    
    public static void parse(File inXML,File outTxt) throws XMLStreamException, IOException, Exception{
        BlastXmlReaderBigFile bxmlReader = new BlastXmlReaderBigFile(inXML);
        BlastType curBlastType=bxmlReader.getBlastType();
        
        // Positions advanced per aligned non-gap column: 3 on a translated side, because each
        // residue covers a codon, and 1 otherwise. Program types not listed below keep 1 for both
        // sides.
        int queryStep=1,subjectStep=1;
        if(curBlastType==BlastType.BlastN ||
                curBlastType==BlastType.BlastP){
            // nucleotide-to-nucleotide or protein-to-protein: positions advance one per residue
        }else if(curBlastType==BlastType.BlastX){
            queryStep=3;
            subjectStep=1;
        }else if(curBlastType==BlastType.tBlastN){
           queryStep=1;
           subjectStep=3;
        }else if(curBlastType==BlastType.tBlastX){
            queryStep=3;
            subjectStep=3;
        }
        BufferedWriter bw=new BufferedWriter(new FileWriter(outTxt));
        try{
        
        while(bxmlReader.hasNext()){
            Iteration curIteration=bxmlReader.getNext();
            bw.write("Query="+curIteration.getQueryDef());
            bw.newLine();
            bw.newLine();
            bw.write("Length="+curIteration.getQueryLen());
            bw.newLine();
            // These fixed headings line up over the score columns, which start after two spaces
            // and the 68-character name field.
            bw.write("                                                                      Score     E");
            bw.newLine();
            bw.write("Sequences producing significant alignments:                          (Bits)  Value");
            bw.newLine();
            for(Hit curhit :curIteration.getHitArr()){
                bw.write("  ");
                StringBuilder hitDef=new StringBuilder(curhit.getHitDef());
                // The name field is always 68 characters. Shorter definitions are right-padded; a
                // definition of 68 characters or more is cut to 65 characters plus an ellipsis, so
                // an 80-character name shows its first 65.
                if(hitDef.length()<68){
                    for(int i=hitDef.length();i<68;i++){
                        hitDef.append(" ");
                    }
                }
                else{
                    hitDef.delete(65, hitDef.length());
                    hitDef.append("...");
                }
                bw.write(hitDef.toString());
                // Tracks the best bit score and lowest E-value over all HSPs of the hit; with no
                // HSPs both keep their starting extremes. Scores print left-justified in 8
                // characters and E-values with no decimals, so 3.2e-45 shows as 3e-45.
                double maxScore=-Double.MAX_VALUE,minEvalue=Double.MAX_VALUE;
                for(Hsp curHsp : curhit.getHitHspArr()){
                    double curScore=Double.parseDouble(curHsp.getHspBitScore());
                    if(maxScore<curScore){
                        maxScore=curScore;
                    }
                    double curEvalue=Double.parseDouble(curHsp.getHspEvalue());
                    if(minEvalue>curEvalue){
                        minEvalue=curEvalue;
                    }
                }
                bw.write(String.format("%-8.1f",maxScore));
                bw.write("    ");
                bw.write(String.format("%.0e",minEvalue));
                bw.newLine();
            }
            bw.newLine();
            bw.newLine();
            for(Hit curhit :curIteration.getHitArr()){
                bw.write("> "+curhit.getHitDef());
                bw.newLine();
                bw.write("Length="+curhit.getHitLen());
                bw.newLine();
                bw.newLine();
                for(Hsp curHsp : curhit.getHitHspArr()){
                    bw.write(" Score = "+String.format("%.1f",Double.parseDouble(curHsp.getHspBitScore()))+" bits ("+curHsp.getHspScore()+"),  Expect = "+String.format("%.0e",Double.parseDouble(curHsp.getHspEvalue())));
                    bw.newLine();
                    
                    // A zero alignment length is replaced by 1 only as the percentage divisor,
                    // keeping the divisions finite; the raw length still appears after each slash.
                    // Example: 45 identities over 50 gives 90%.
                    double alignLenD=Double.parseDouble(curHsp.getHspAlignLen());
                    if(alignLenD==0){
                        alignLenD=1d;
                    }
                    
                    bw.write(" Identities = "+curHsp.getHspIdentity()+"/"+curHsp.getHspAlignLen());
                    bw.write(" ("+String.format("%.0f%%",Double.parseDouble(curHsp.getHspIdentity())/alignLenD*100d)+"), ");
                    
                    bw.write("Positives = "+curHsp.getHspPositive()+"/"+curHsp.getHspAlignLen());
                    bw.write(" ("+String.format("%.0f%%",Double.parseDouble(curHsp.getHspPositive())/alignLenD*100d)+"), ");
                    
                    bw.write("Gaps = "+curHsp.getHspGaps()+"/"+curHsp.getHspAlignLen());
                    bw.write(" ("+String.format("%.0f%%",Double.parseDouble(curHsp.getHspGaps())/alignLenD*100d)+"), ");
                    bw.newLine();
                    
                    // Frames that do not start with a minus get an explicit plus sign, so 1 prints
                    // as +1.
                    if(curHsp.getHspHitFrame().startsWith("-")){
                        bw.write(" Frame = "+curHsp.getHspHitFrame());
                    }else{
                        bw.write(" Frame = +"+curHsp.getHspHitFrame());
                    }
                    bw.newLine();
                    bw.newLine();
                    
                    long queryStartPos=Long.parseLong(curHsp.getHspQueryFrom());
                    long queryEndPos=Long.parseLong(curHsp.getHspQueryTo());
                    long subjectStartPos=Long.parseLong(curHsp.getHspHitFrom());
                    long subjectEndPos=Long.parseLong(curHsp.getHspHitTo());
                    boolean subjectMinus=curHsp.getHspHitFrame().startsWith("-");
                    // On the minus strand the two subject bounds trade places, and the start and
                    // end choices below reverse with them. So on either strand the rows begin at
                    // the hit-from value and the last block ends at the hit-to value.
                    if(subjectMinus){
                        long tmpPos=subjectStartPos;
                        subjectStartPos=subjectEndPos;
                        subjectEndPos=tmpPos;
                    }
                    
                    // Finds the widest coordinate so every number field pads to the same width; a
                    // largest position of 12345 gives 5-character fields.
                    long maxPosLen=0;
                    for(long curPos:new long[]{queryStartPos,queryEndPos,subjectStartPos,subjectEndPos}){
                        if(maxPosLen<curPos){
                            maxPosLen=curPos;
                        }
                    }
                    int curLen=Long.toString(maxPosLen).length();
                    
                    int alignLen=Integer.parseInt(curHsp.getHspAlignLen());
                    // Counts the full 60-column blocks: an alignment of 150 gives 2 full blocks
                    // covering 120 columns, plus a trailing block of 30. substring requires the
                    // query, midline and hit strings to be at least alignLen long.
                    int realStep=alignLen/60;
                    long preQueryStep=queryStartPos;
                    long preSubjectStep=subjectMinus?subjectEndPos:subjectStartPos;
                    for(int curI=0;curI<realStep;curI++){                        
                        bw.write("Query  "+String.format("%"+curLen+"s  ", preQueryStep));
                        String queryAlignSeq=curHsp.getHspQqueyseq().substring(curI*60, (curI+1)*60);
                        bw.write(queryAlignSeq);
                        int queryGapCount=0;
                        for(char curChar:queryAlignSeq.toCharArray()){
                            if(curChar=='-'){
                                queryGapCount++;
                            }
                        }
                        // Gaps use no sequence position, so the next start moves by the non-gap
                        // columns times the step, and the printed end is one before it. An
                        // ungapped BLASTN block starting at 1 ends at 60; a BlastX block with 2
                        // query gaps moves 58*3=174 positions.
                        preQueryStep+=(60-queryGapCount)*queryStep;
                        bw.write("  "+String.format("%-"+curLen+"s  ", preQueryStep-1));
                        bw.newLine();
                        bw.write("       "+String.format("%"+curLen+"s  ", ""));
                        bw.write(curHsp.getHspMidLine().substring(curI*60, (curI+1)*60));
                        bw.write("  ");
                        bw.newLine();
                        bw.write("Sbjct  "+String.format("%"+curLen+"s  ", preSubjectStep));
                        String subjectAlignSeq=curHsp.getHspHitseq().substring(curI*60, (curI+1)*60);
                        bw.write(subjectAlignSeq);
                        int subjectGapCount=0;
                        for(char curChar:subjectAlignSeq.toCharArray()){
                            if(curChar=='-'){
                                subjectGapCount++;
                            }
                        }
                        if(subjectMinus){
                            // On the minus strand coordinates count down, so the block end printed
                            // is one above the next start.
                            preSubjectStep-=(60-subjectGapCount)*subjectStep;
                            bw.write("  "+String.format("%-"+curLen+"s  ", preSubjectStep+1));
                        }else{
                            preSubjectStep+=(60-subjectGapCount)*subjectStep;
                            bw.write("  "+String.format("%-"+curLen+"s  ", preSubjectStep-1));
                        }
                        bw.newLine();
                        bw.newLine();
                    }
                    // The trailing partial block takes its end coordinates straight from the HSP
                    // instead of counting gaps.
                    if(realStep*60<alignLen){
                        bw.write("Query  "+String.format("%"+curLen+"s  ", preQueryStep));
                        bw.write(curHsp.getHspQqueyseq().substring(realStep*60));
                        bw.write("  "+String.format("%-"+curLen+"s  ", queryEndPos));
                        bw.newLine();
                        bw.write("       "+String.format("%"+curLen+"s  ", ""));
                        bw.write(curHsp.getHspMidLine().substring(realStep*60));
                        bw.write("  ");
                        bw.newLine();
                        bw.write("Sbjct  "+String.format("%"+curLen+"s  ", preSubjectStep));
                        bw.write(curHsp.getHspHitseq().substring(realStep*60));
                        bw.write("  "+String.format("%-"+curLen+"s  ", subjectMinus?subjectStartPos:subjectEndPos));                        
                        bw.newLine();
                        bw.newLine();
                    }
                }
            }
        }
        }finally{
            // The nested finally closes the writer even if closing the reader throws.
            try{
                bxmlReader.close();
            }finally{
                bw.close();
            }
        }
    }
    
    /**
     * The input path comes from the first argument or falls back to a fixed temporary-file
     * default. The output defaults to the input path plus .pairwise.txt.
     */
    public static void main(String[] args) throws XMLStreamException, IOException, Exception {
        String in = args.length > 0 ? args[0] : "C:\\Users\\user\\AppData\\Local\\Temp\\TBtools3220776134495476992.blastTmp";
        String out = args.length > 1 ? args[1] : in + ".pairwise.txt";
        parse(new File(in), new File(out));
        System.out.println("Written: " + out);
    }

}
