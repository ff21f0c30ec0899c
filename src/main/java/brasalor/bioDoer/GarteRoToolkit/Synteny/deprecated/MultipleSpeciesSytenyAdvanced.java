/*
 * Reads whitespace-separated text files describing gene positions, genome chromosome layouts, gene
 * pairs and optional highlighted genes and regions, and turns them into a JIGSubPanel with one row
 * of chromosome bars per genome and Bezier links between paired genes. The setters only store
 * files, sizes and flags, and plot() reads them all in one pass. It parses the files, derives one
 * position-to-panel Scalar per placed chromosome, then draws labels, bars, gene markers and
 * regions, and finally the links. The layout, gene position and pair files must be set before
 * plot() is called; the two highlight files are optional. main wires sample inputs into a
 * scrolling Swing frame.
 */
package brasalor.bioDoer.GarteRoToolkit.Synteny.deprecated;

import brasalor.bioDoer.GarteRoToolkit.Synteny.HighlightGeneStyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import gartero.OtherTools.JIGUtils;
import gartero.OtherTools.Scalar;
import gartero.engine.JIGAction;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGConstants.ElementType;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

import sybeLia.GUItools.ShowMessage;

/**
 * Each plot() call reads every configured file afresh and builds a new panel, so the settings can
 * be changed between calls.
 */
@Deprecated
public class MultipleSpeciesSytenyAdvanced {
    
    /**
     * Optional; when null, plot() draws no highlight regions.
     */
    private File highlightRegionFile;
    /**
     * Optional; when null, no gene is highlighted and every drawable link goes into the collapsed
     * background set.
     */
    private File highlightGeneListFile;
    /**
     * Required: plot() opens this file with no null check. Its line order fixes the order of the
     * genome rows.
     */
    private File chrLayoutFile;
    /**
     * Required by plot(); only pairs whose genes both appear in the position file and sit on
     * placed chromosomes are drawn.
     */
    private File genePairInfoFile;
    /**
     * Required by plot(); it supplies the gene coordinates and is the only source of chromosome
     * lengths.
     */
    private File inSimplifiedGff;

    /**
     * 
     * @return Tab or White-space sperated File: <br>
     * Genome1: chr1 chr2 -chrN.<br>
     * or <br>
     * Genome1: 27,205,0: chr1 chr2 -chrN. <br>
     * -chrN means reverse order <br>
     * 27,205,0 is the back-ground color of chromosomes under each Genome<br>
     * 
     */
    public File getChrLayoutFile() {
        return chrLayoutFile;
    }

    /**
     * 
     * @param chrLayoutFile Tab or White-space sperated File: <br>
     * Genome1: chr1 chr2 -chrN.<br>
     * or <br>
     * Genome1: 27,205,0: chr1 chr2 -chrN. <br>
     * -chrN means reverse order <br>
     * 27,205,0 is the back-ground color of chromosomes under each Genome<br>
     */
    public void setChrLayoutFile(File chrLayoutFile) {
        this.chrLayoutFile = chrLayoutFile;
    }

    /**
     * 
     * @return TAB or White-space sperated File:<br>
     * SrcGeneID DestGeneID<br>
     */
    public File getGenePairInfoFile() {
        return genePairInfoFile;
    }

    /**
     * 
     * @param genePairInfoFile TAB or White-space sperated File:<br>
     * SrcGeneID DestGeneID<br>
     */
    public void setGenePairInfoFile(File genePairInfoFile) {
        this.genePairInfoFile = genePairInfoFile;
    }
    
    /**
     * 
     * @return TAB sperated File:<br>
     * Chr	GeneID	Start	End <br>
     */
    public File getInSimplifiedGff() {
        return inSimplifiedGff;
    }

    /**
     * 
     * @param inSimplifiedGff TAB sperated File:<br>
     * Chr	GeneID	Start	End
     */
    public void setInSimplifiedGff(File inSimplifiedGff) {
        this.inSimplifiedGff = inSimplifiedGff;
    }
    
    /**
     * 
     * @return GeneID</br> or </br> GeneID 12,12,12
     */
    public File getHighlightGeneListFile() {
        return highlightGeneListFile;
    }
    
    /**
     * 
     * @param highlightGeneListFile GeneID</br> or </br> GeneID 12,12,12
     */
    public void setHighlightGeneListFile(File highlightGeneListFile) {
        this.highlightGeneListFile = highlightGeneListFile;
    }

    /**
     * @return the total Width of Plot panel <br>
     * default 1200
     */
    public int getTotalWidth() {
        return totalWidth;
    }

    /**
     * @param totalWidth the total Width of Plot panel <br>
     * default 1200
     */
    public void setTotalWidth(int totalWidth) {
        this.totalWidth = totalWidth;
    }

    /**
     * @return the total Height of Plot panel <br>
     * default 600
     */
    public int getTotalHeight() {
        return totalHeight;
    }

    /**
     * @param totalHeight the total Height of Plot panel <br>
     * default 600
     */
    public void setTotalHeight(int totalHeight) {
        this.totalHeight = totalHeight;
    }
    
    /**
     *
     * @return File <br>
     * Chr Start End RGB(optional like 22,23,24)
     */
    public File getHighlightRegionFile() {
        return highlightRegionFile;
    }

    /**
     *
     * @param highlightRegionFile Chr Start End RGB(optional like 22,23,24)
     */
    public void setHighlightRegionFile(File highlightRegionFile) {
        this.highlightRegionFile = highlightRegionFile;
    }

    /**
     * Whether or not display highlight gene sign. Default true.
     * @return the showHighlightGenePos
     */
    public boolean isShowHighlightGenePos() {
        return showHighlightGenePos;
    }

    /**
     * Whether or not display highlight gene sign. Default true.
     * @param showHighlightGenePos the showHighlightGenePos to set
     */
    public void setShowHighlightGenePos(boolean showHighlightGenePos) {
        this.showHighlightGenePos = showHighlightGenePos;
    }

    /**
     * Which style for highlight gene markers (classic triangle, or stem with triangles at both ends).
     * @return the highlightGeneStyle
     */
    public HighlightGeneStyle getHighlightGeneStyle() {
        return highlightGeneStyle;
    }

    /**
     * Default {@link HighlightGeneStyle#CLASSIC}; null falls back to it.
     */
    public void setHighlightGeneStyle(HighlightGeneStyle highlightGeneStyle) {
        this.highlightGeneStyle = highlightGeneStyle != null ? highlightGeneStyle : HighlightGeneStyle.CLASSIC;
    }

    /**
     * Serves as the pixel width of the panel and as the right edge of every genome row's X
     * mapping, so all rows end at the same x.
     */
    private int totalWidth=1200;
    /**
     * Spread over the genome rows plus two spare row units, through the panel Y scalar built in
     * plot().
     */
    private int totalHeight=600;
    
    /**
     * Read only in the chromosome loop of plot(); when false, highlighted genes still color their
     * links but get no marker on the bar.
     */
    private boolean showHighlightGenePos=true;
    /**
     * CLASSIC draws a single downward triangle; any other value draws a stem with triangles at
     * both ends, in addGeneHighlightMarker.
     */
    private HighlightGeneStyle highlightGeneStyle = HighlightGeneStyle.CLASSIC;
    
    /** Inset of inner bar from bar outline, in pixels (gap between outer and inner). */
    private static final double CHR_INNER_INSET_PX = 3.0;
    
    /**
     * Holds one row of the position file. startPos may be larger than endPos, and plot() accepts
     * either order when it derives chromosome lengths. toString() is the text of the popup for a
     * clicked gene marker.
     */
    private class geneInfo{
        String chr;
        String name;
        int startPos;
        int endPos;
        @Override
        public String toString() {
            return "geneInfo{" + "chr=" + chr + ", name=" + name + ", startPos=" + startPos + ", endPos=" + endPos + '}';
        }
        
        
    }
    
    /**
     * Holds one row of the highlight region file; the green default stays in place when the line
     * has no fourth RGB column.
     */
    private class region{
        String chr;
        int startPos;
        int endPos;
        Color color=new Color(34,157,33);
    }

    /**
     * Inner bar rectangle in panel pixel coordinates, inset from the chromosome bar edges.
     */
    private static Point2D[] chrInnerBarPixelPoints(Scalar curChrScalarX, Scalar curChrScalarY,
            Scalar panelScalarX, Scalar panelScalarY, double insetPx) {
        // Uses the same two corners as the outer bar drawn in plot() (input min and max on X,
        // input min and a tenth of input max on Y), passed first through the chromosome scalars
        // into row units and then through the panel scalars into pixels.
        double logX0 = curChrScalarX.getScale(curChrScalarX.getInMin());
        double logX1 = curChrScalarX.getScale(curChrScalarX.getInMax());
        double logY0 = curChrScalarY.getScale(curChrScalarY.getInMin());
        double logY1 = curChrScalarY.getScale(curChrScalarY.getInMax() * 0.1);
        double sx0 = panelScalarX.getScale(logX0);
        double sx1 = panelScalarX.getScale(logX1);
        double sy0 = panelScalarY.getScale(logY0);
        double sy1 = panelScalarY.getScale(logY1);
        // The values are sorted with min/max because a reversed chromosome maps its ends in
        // descending order, and the panel Y scalar also runs from high to low.
        double pxMin = Math.min(sx0, sx1);
        double pxMax = Math.max(sx0, sx1);
        double pyMin = Math.min(sy0, sy1);
        double pyMax = Math.max(sy0, sy1);
        double w = pxMax - pxMin;
        double h = pyMax - pyMin;
        final double eps = 0.5;
        // The inset is capped just below half of the smaller side, so the inner box cannot invert.
        // For a bar 100 by 6 pixels with a 3 pixel inset, the result is min(3, min(49.5, 2.5)) =
        // 2.5, which leaves an inner box 95 by 1.
        double insetUse = Math.min(insetPx, Math.min(w / 2.0 - eps, h / 2.0 - eps));
        // Null means the bar is too thin for an inner box. At 1 pixel tall the inset becomes 0,
        // and the caller then draws only the outline.
        if (insetUse <= 0 || (w - 2.0 * insetUse) < 1.0 || (h - 2.0 * insetUse) < 1.0) {
            return null;
        }
        return new Point2D[]{
            new Point2D.Double(pxMin + insetUse, pyMin + insetUse),
            new Point2D.Double(pxMax - insetUse, pyMax - insetUse)
        };
    }

    /**
     * Parses the highlight genes, highlight regions, layout, gene positions and pairs in that
     * order, and then builds the panel. A malformed number or RGB triple in any file throws
     * NumberFormatException or ArrayIndexOutOfBoundsException, and nothing is returned.
     */
    public JIGSubPanel plot() throws FileNotFoundException, IOException, CloneNotSupportedException, Exception{
        // A line with exactly two tokens takes its second token as R,G,B, so "g1 255,0,0" makes g1
        // red. A line with any other token count keys only its first token, in blue. A repeated
        // gene ID keeps the color of its last line.
        HashMap<String, Color> highLightGeneMap=new HashMap<String, Color>();
        if(highlightGeneListFile!=null){
            BufferedReader br = new BufferedReader(new FileReader(highlightGeneListFile));
            String inLine;
            try { while ((inLine=br.readLine())!=null) {
                String[] curInfo = inLine.split("\\s+");
                if(curInfo.length == 2){
                    String[] colorRGB=curInfo[1].split(",");
                    highLightGeneMap.put(curInfo[0], new Color(Integer.parseInt(colorRGB[0]), Integer.parseInt(colorRGB[1]), Integer.parseInt(colorRGB[2])));
                }else{
                    highLightGeneMap.put(curInfo[0], Color.BLUE);
                }
            }
            } finally { br.close(); }
        }
        
        // Lines need at least a chromosome, a start and an end. An optional fourth R,G,B token
        // replaces the default green. Shorter lines are reported on stderr and skipped, and
        // regions are kept per chromosome in file order.
        HashMap<String, ArrayList<region>> chr2HighLightRegionMap=new HashMap<String, ArrayList<region>>();
        if(highlightRegionFile!=null){
            BufferedReader br = new BufferedReader(new FileReader(highlightRegionFile));
            String inLine;
            try { while ((inLine=br.readLine())!=null) {
                String[] curInfo = inLine.split("\\s+");
                if(curInfo.length >= 3){
                    region newRegion = new region();
                    newRegion.chr = curInfo[0];
                    newRegion.startPos = Integer.parseInt(curInfo[1]);
                    newRegion.endPos = Integer.parseInt(curInfo[2]);
                    if (curInfo.length > 3) {
                        String[] colorRGB = curInfo[3].split(",");
                        Color curColor = new Color(Integer.parseInt(colorRGB[0]), Integer.parseInt(colorRGB[1]), Integer.parseInt(colorRGB[2]));
                        newRegion.color = curColor;
                    }
                    
                    if (chr2HighLightRegionMap.containsKey(curInfo[0])) {
                        chr2HighLightRegionMap.get(curInfo[0]).add(newRegion);
                    } else {
                        ArrayList<region> regionArr = new ArrayList<region>();
                        regionArr.add(newRegion);
                        chr2HighLightRegionMap.put(curInfo[0], regionArr);
                    }
                }else{
                    System.err.println("Invalid highlight region:" + inLine);
                }
            }
            } finally { br.close(); }
        }
        // genome2Color holds only genomes given a color. revChr is keyed by chromosome name alone,
        // so a name marked reversed under one genome is also drawn reversed under every other
        // genome that lists it.
        HashMap<String, Color> genome2Color=new HashMap<String, Color>();
        LinkedHashMap<String, String[]> chrLayoutArr=new LinkedHashMap<String, String[]>();
        BufferedReader chrLayoutBr=new BufferedReader(new FileReader(chrLayoutFile));
        LinkedHashSet<String> revChr=new LinkedHashSet<String>();
        String inLine;
        try { while((inLine = chrLayoutBr.readLine())!=null){
            // Splitting on a colon plus optional spaces gives two parts for "G: chr1 -chr2" and
            // three parts for "G: 27,205,0: chr1 -chr2". Lines that give any other count are
            // ignored without a message.
            String[] chrInfo = inLine.split(":\\s*");
            if(chrInfo.length == 2){
                String[] curChrArr = chrInfo[1].split("\\s+");
                String[] modChrArr=new String[curChrArr.length];
                for(int i=0; i<curChrArr.length; i++){
                    // A leading "-" is stripped from the stored name and the name goes into
                    // revChr. For example, "-chr2" is stored as chr2 and drawn right-to-left.
                    if(curChrArr[i].startsWith("-")){
                        modChrArr[i]=curChrArr[i].substring(1);
                        revChr.add(modChrArr[i]);
                    }else{
                        modChrArr[i]=curChrArr[i];
                    }
                }
                // A repeated genome name replaces its chromosome list but keeps its first row
                // position, because LinkedHashMap does not reorder a key that is put again.
                chrLayoutArr.put(chrInfo[0], modChrArr);
            }else if(chrInfo.length == 3){
                String[] colotRGB = chrInfo[1].split(",");
                genome2Color.put(chrInfo[0], new Color(Integer.parseInt(colotRGB[0]), Integer.parseInt(colotRGB[1]), Integer.parseInt(colotRGB[2])));
                String[] curChrArr = chrInfo[2].split("\\s+");
                String[] modChrArr=new String[curChrArr.length];
                for(int i=0; i<curChrArr.length; i++){
                    if(curChrArr[i].startsWith("-")){
                        modChrArr[i]=curChrArr[i].substring(1);
                        revChr.add(modChrArr[i]);
                    }else{
                        modChrArr[i]=curChrArr[i];
                    }
                }
                chrLayoutArr.put(chrInfo[0], modChrArr);
            }
        }
        } finally { chrLayoutBr.close(); }
        
        // Each line needs at least four tokens: chromosome, gene ID, start and end. A repeated
        // gene ID keeps the position from its last line in gene2Info, but it is listed once per
        // line in chr2GenesMap.
        HashMap<String, ArrayList<String>> chr2GenesMap=new HashMap<String, ArrayList<String>>();
        HashMap<String, geneInfo> gene2Info=new HashMap<String, geneInfo>();
        HashMap<String, Integer> chr2LenMap=new HashMap<String, Integer>();
        BufferedReader simplifiedGffBr=new BufferedReader(new FileReader(inSimplifiedGff));
        try { while((inLine=simplifiedGffBr.readLine())!=null){
            String[] curChrArr = inLine.split("\\s+");
            geneInfo curGeneInfo=new geneInfo();
            String chr=curChrArr[0];
            String name=curChrArr[1];
            int curStart = Integer.parseInt(curChrArr[2]);
            int curEnd = Integer.parseInt(curChrArr[3]);
            curGeneInfo.chr=chr;
            curGeneInfo.name=name;
            curGeneInfo.startPos=curStart;
            curGeneInfo.endPos=curEnd;
            gene2Info.put(name, curGeneInfo);
            if(chr2GenesMap.containsKey(chr)){
                chr2GenesMap.get(chr).add(name);
            }else{
                ArrayList<String> geneArr=new ArrayList<String>();
                geneArr.add(name);
                chr2GenesMap.put(chr, geneArr);
            }
            
            // A chromosome's length is the largest coordinate seen on it, taking the larger of
            // start and end for each gene. Genes at (100,500) and (900,300) give a length of 900.
            if(chr2LenMap.containsKey(chr)){
                int curLens = chr2LenMap.get(chr);
                if (curStart > curEnd) {
                    if (curLens < curStart) {
                        chr2LenMap.put(chr, curStart);
                    }
                } else {
                    if (curLens < curEnd) {
                        chr2LenMap.put(chr, curEnd);
                    }
                }
            }else{
                if (curStart > curEnd) {
                    chr2LenMap.put(chr, curStart);
                } else {
                    chr2LenMap.put(chr, curEnd);
                }
            }
        }
        } finally { simplifiedGffBr.close(); }
        
        // Blank or whitespace-only lines are skipped, and every other line needs at least two
        // tokens. A source gene may list many destinations, and repeated pairs are kept, so they
        // are drawn twice.
        HashMap<String, ArrayList<String>> genePairMap=new HashMap<String, ArrayList<String>>();
        BufferedReader genePairInfoBr=new BufferedReader(new FileReader(genePairInfoFile));
        try { while((inLine=genePairInfoBr.readLine())!=null){
            if(inLine.matches("\\s*"))continue;
            String[] curMaps = inLine.split("\\s+");
            if(genePairMap.containsKey(curMaps[0])){
                genePairMap.get(curMaps[0]).add(curMaps[1]);
            }else{
                ArrayList<String> curToGenes=new ArrayList<String>();
                curToGenes.add(curMaps[1]);
                genePairMap.put(curMaps[0], curToGenes);
            }
        }
        } finally { genePairInfoBr.close(); }
        
        JIGSubPanel curSubPanel = new JIGSubPanel();
        curSubPanel.setPoints(new Point2D[]{new Point2D.Double(0, 0), new Point2D.Double(totalWidth, totalHeight)});
        // X is an identity mapping onto pixels. Y maps row units 0 to genomes+2 onto totalHeight
        // down to 0. With three genomes the range is 0 to 5, and the rows sit at 1, 2 and 3.
        Scalar panelScalarX = new Scalar(0, totalWidth, 0, totalWidth);
        Scalar panelScalarY = new Scalar(0, chrLayoutArr.size()+2, totalHeight, 0);
        curSubPanel.setPanelScalarX(panelScalarX);
        curSubPanel.setPanelScalarY(panelScalarY);
        
        HashMap<String, Scalar> chr2XScalarMap=new HashMap<String, Scalar>();
        HashMap<String, Scalar> chr2YScalarMap=new HashMap<String, Scalar>();
        
        // This first pass only builds the Scalars. The 200-pixel genomeLabelSpace is a left
        // margin, kept free so each genome label fits before the first bar.
        double curYPos = 1;
        int genomeLabelSpace = 200;
        for(String curChrLabel : chrLayoutArr.keySet()){
            String[] curGenomeOfChrs = chrLayoutArr.get(curChrLabel);
            double totalGenomeLen=0;
            
            for(String curChr : curGenomeOfChrs){
                if(chr2LenMap.containsKey(curChr)){
                    totalGenomeLen += chr2LenMap.get(curChr);
                }else{
                    System.err.println("gff file do not contain chr:"+curChr);
                }
            }
            
            // Each listed chromosome adds a gap of one fiftieth of the genome's total length, and
            // chromosomes missing from the position file still count. For lengths of 1000 and
            // 1500: total 2500, gap 50, range 0 to 2600 mapped onto 200 to totalWidth. chr1 covers
            // 0 to 1000, and chr2 covers 1050 to 2550.
            double stepWidth = totalGenomeLen/50.0;
            double totalStepWidth = curGenomeOfChrs.length*stepWidth;
            Scalar chr2Xscalar = new Scalar(0, totalGenomeLen + totalStepWidth,genomeLabelSpace,totalWidth);
            
            double curXPos=0;
            for(String curChr : curGenomeOfChrs){
                if(chr2LenMap.containsKey(curChr)){
                    int curLen = chr2LenMap.get(curChr);
                    Scalar curChrScalarX;
                    // A reversed chromosome swaps its input range from curLen to 0, so base 0
                    // lands at the right end of its slot.
                    if(revChr.contains(curChr)){
                        curChrScalarX = new Scalar(curLen, 0, chr2Xscalar.getScale(curXPos), chr2Xscalar.getScale(curXPos+curLen));
                    }else{
                        curChrScalarX = new Scalar(0, curLen, chr2Xscalar.getScale(curXPos), chr2Xscalar.getScale(curXPos+curLen));
                    }
                    chr2XScalarMap.put(curChr, curChrScalarX);
                    // The cursor moves only past chromosomes that were found, so a missing
                    // chromosome does not shift the ones after it.
                    curXPos = curXPos+curLen+stepWidth;
                    // Every chromosome of a genome shares the row from curYPos to curYPos+1.
                    // curYPos starts at 1 and goes up by one per genome, matching the panel Y
                    // range.
                    Scalar curChrScalarY= new Scalar(0, 1, curYPos, curYPos+1);
                    chr2YScalarMap.put(curChr, curChrScalarY);
                }else{
                    System.err.println("gff file do not contain chr:"+curChr);
                }
            }
            
            curYPos++;
        }
        
        // Group IDs start at 2 and go up by one per genome. curRowYPos steps in the same key order
        // as curYPos in the first pass, so each label lands on its own row.
        int curBarGroupId=1;
        double curRowYPos=0;
        for(String curChrLabel : chrLayoutArr.keySet()){
            curBarGroupId++;
            curRowYPos++;
            String[] curGenomeOfChrs = chrLayoutArr.get(curChrLabel);
            JIGElement curGenomeLabelText=new JIGElement();
            curGenomeLabelText.setElementType(ElementType.Text);
            curGenomeLabelText.setText(curChrLabel);
            curGenomeLabelText.setFont(new Font("Arial", Font.BOLD, 24));
            if(genome2Color.containsKey(curChrLabel)){
                curGenomeLabelText.setDrawColor(genome2Color.get(curChrLabel));
            }else{
                curGenomeLabelText.setDrawColor(Color.BLACK);
            }
            curGenomeLabelText.setFillColor(Color.WHITE);
            curGenomeLabelText.setFillAlpha(0.6f);
            // The label is placed on the genome's row. Chromosomes absent from the gene position
            // file get no bar; the drawing loop below skips them.
            curGenomeLabelText.setPoints(new Point2D[]{new Point2D.Double(genomeLabelSpace-10, curRowYPos)});
            curGenomeLabelText.setRelativePosArr(new Float[]{-1.0f, 0.66f});
            curSubPanel.addElement(curGenomeLabelText);
            for(String curChr : curGenomeOfChrs){
                // The first pass left no scalar for chromosomes missing from the position file,
                // and this null check is what skips them.
                Scalar curChrScalarX = chr2XScalarMap.get(curChr);
                Scalar curChrScalarY = chr2YScalarMap.get(curChr);
                if(curChrScalarX==null || curChrScalarY==null){
                    continue;
                }
                JIGElement curChrBar=new JIGElement();
                curChrBar.setElementType(ElementType.RoundRectangle);
                // The bar spans the whole chromosome on X. On Y it runs from the row base to a
                // tenth of the row's input range, so it fills only the bottom tenth of the row.
                curChrBar.setPoints(new Point2D[]{new Point2D.Double(curChrScalarX.getScale(curChrScalarX.getInMin()), curChrScalarY.getScale(curChrScalarY.getInMin())),
                    new Point2D.Double(curChrScalarX.getScale(curChrScalarX.getInMax()), curChrScalarY.getScale(curChrScalarY.getInMax()*0.1))});
                curSubPanel.addElement(curChrBar);
                curChrBar.setFillColor(Color.WHITE);
                if(genome2Color.containsKey(curChrLabel)){
                    curChrBar.setDrawColor(genome2Color.get(curChrLabel));
                }else{
                    curChrBar.setDrawColor(Color.BLACK);
                }
                curChrBar.setGroupId(curBarGroupId);
                
                JIGElement curChrInnerBar = new JIGElement();
                curChrInnerBar.setElementType(ElementType.RoundRectangle);
                // The inner filled bar is added only when chrInnerBarPixelPoints finds room for
                // it; otherwise the chromosome shows just its outlined bar.
                Point2D[] innerBarPts = chrInnerBarPixelPoints(curChrScalarX, curChrScalarY,
                        curSubPanel.getPanelScalarX(), curSubPanel.getPanelScalarY(), CHR_INNER_INSET_PX);
                if (innerBarPts != null) {
                    curChrInnerBar.setPoints(innerBarPts);
                    curSubPanel.addElement(curChrInnerBar, false);
                    
                    curChrInnerBar.setDrawColor(null);
                    if (genome2Color.containsKey(curChrLabel)) {
                        curChrInnerBar.setFillColor(genome2Color.get(curChrLabel));
                    } else {
                        curChrInnerBar.setFillColor(Color.BLACK);
                    }
                    curChrInnerBar.setGroupId(curBarGroupId);
                }
                
                JIGElement curChrText=new JIGElement();
                curChrText.setElementType(ElementType.Text);
                curChrText.setText(curChr);
                curChrText.setRelativePosArr(new Float[]{-0.5f, -0.2f});
                // The name is centred on the bar's horizontal midpoint at the row base, so it sits
                // right for reversed chromosomes too.
                curChrText.setPoints(new Point2D[]{new Point2D.Double((curChrScalarX.getScale(curChrScalarX.getInMin())+curChrScalarX.getScale(curChrScalarX.getInMax()))/2, curChrScalarY.getScale(curChrScalarY.getInMin()))});
                curSubPanel.addElement(curChrText);
                curChrText.setFillColor(Color.WHITE);
                curChrText.setFillAlpha(0.6f);
                if(genome2Color.containsKey(curChrLabel)){
                    curChrText.setDrawColor(genome2Color.get(curChrLabel));
                }else{
                    curChrText.setDrawColor(Color.BLACK);
                }
                curChrText.setGroupId(curBarGroupId);
                
                // Markers follow the position file's gene order for this chromosome. Only genes in
                // the highlight map get one, and only while showHighlightGenePos is true.
                if(chr2GenesMap.containsKey(curChr)){
                    ArrayList<String> curGeneList = chr2GenesMap.get(curChr);
                    for(String curGene : curGeneList){
                        if(highLightGeneMap.containsKey(curGene)){
                            if(showHighlightGenePos){
                                addGeneHighlightMarker(curSubPanel, curChrScalarX, curChrScalarY, curBarGroupId, highLightGeneMap, curGene, gene2Info.get(curGene));
                            }
                        }
                    }
                }
                
                // Each region draws an outlined rectangle over the bar's height from start to end,
                // plus an up triangle at the start position. Both are excluded from selection and
                // belong to the genome's group.
                if(chr2HighLightRegionMap.containsKey(curChr)){
                    for(region curHighlightRegion : chr2HighLightRegionMap.get(curChr)){
                        JIGElement curGeneHighlightRect = new JIGElement();
                        curGeneHighlightRect.setElementType(ElementType.Rectangle);
                        curGeneHighlightRect.setPoints(new Point2D[]{
                            new Point2D.Double(curChrScalarX.getScale(curHighlightRegion.startPos) , curChrScalarY.getScale(curChrScalarY.getInMin())),
                            new Point2D.Double(curChrScalarX.getScale(curHighlightRegion.endPos), curChrScalarY.getScale(curChrScalarY.getInMax()*0.1))
                        });
                        curSubPanel.addElement(curGeneHighlightRect);
                        curGeneHighlightRect.setDrawColor(curHighlightRegion.color);
                        curGeneHighlightRect.setSkipSelection(true);
                        curGeneHighlightRect.setGroupId(curBarGroupId);
                        
                        JIGElement curGeneHighlightTriangle = new JIGElement();
                        curGeneHighlightTriangle.setElementType(ElementType.UpTriangle);
                        curGeneHighlightTriangle.setPoints(new Point2D[]{
                            new Point2D.Double(curChrScalarX.getScale(curHighlightRegion.startPos) , curChrScalarY.getScale(curChrScalarY.getInMax()*0.04)),
                            new Point2D.Double(curChrScalarX.getScale(curHighlightRegion.startPos)+curSubPanel.getPanelScalarX().getUnZeroScale(10), curChrScalarY.getScale(curChrScalarY.getInMax()*0.1))
                        });
                        curSubPanel.addElement(curGeneHighlightTriangle);
                        curGeneHighlightTriangle.setDrawColor(curHighlightRegion.color);
                        curGeneHighlightTriangle.setSkipSelection(true);
                        curGeneHighlightTriangle.setGroupId(curBarGroupId);
                        curGeneHighlightTriangle.setRelativePosArr(new Float[]{-0.5f, 1.0f});
                    }
                }
                
                
            }
            
        }
        
        // Serves as a template that is deep-cloned for each link, so every link starts light grey
        // with the Brezier element type.
        JIGElement linkStyle=new JIGElement();
        Color lineColor=new Color(240,240,240);
        linkStyle.setDrawColor(lineColor);
        linkStyle.setElementType(ElementType.Brezier);
        linkStyle.setPoints(new Point2D[]{});
        ArrayList<JIGElement> mergeLink=new ArrayList<JIGElement>();
        for(String fromGene : genePairMap.keySet()){
            ArrayList<String> toGeneArr=genePairMap.get(fromGene);
            for(String toGene : toGeneArr){
                if(gene2Info.containsKey(fromGene) && gene2Info.containsKey(toGene)){
                    // A link is drawn only when both genes have positions and both of their
                    // chromosomes were placed in the layout; other pairs are dropped without a
                    // message.
                    if(chr2XScalarMap.containsKey(gene2Info.get(fromGene).chr) && chr2YScalarMap.containsKey(gene2Info.get(fromGene).chr) && chr2XScalarMap.containsKey(gene2Info.get(toGene).chr) && chr2YScalarMap.containsKey(gene2Info.get(toGene).chr)){
                        Scalar fromChrScalarX = chr2XScalarMap.get(gene2Info.get(fromGene).chr);
                        Scalar fromChrScalarY = chr2YScalarMap.get(gene2Info.get(fromGene).chr);
                        Scalar toChrScalarX = chr2XScalarMap.get(gene2Info.get(toGene).chr);
                        Scalar toChrScalarY = chr2YScalarMap.get(gene2Info.get(toGene).chr);
                        JIGElement linkBackgroundSegments = linkStyle.deepClone();
                        // Links join facing edges. If the source row's output minimum is lower,
                        // for example row 1 against row 2, the link leaves the top edge of the
                        // source bar (a tenth of the row) and ends at the base of the target bar.
                        // Otherwise the ends are swapped.
                        if(fromChrScalarY.getOutMin()<toChrScalarY.getOutMin()){
                            linkBackgroundSegments.setPoints(new Point2D[]{new Point2D.Double(fromChrScalarX.getScale(gene2Info.get(fromGene).startPos), fromChrScalarY.getScale(fromChrScalarY.getInMax()*0.1)),
                                new Point2D.Double(toChrScalarX.getScale(gene2Info.get(toGene).startPos), toChrScalarY.getScale(toChrScalarY.getInMin()))});
                        }else{
                            linkBackgroundSegments.setPoints(new Point2D[]{new Point2D.Double(fromChrScalarX.getScale(gene2Info.get(fromGene).startPos), fromChrScalarY.getScale(fromChrScalarY.getInMin())),
                                new Point2D.Double(toChrScalarX.getScale(gene2Info.get(toGene).startPos), toChrScalarY.getScale(toChrScalarY.getInMax()*0.1))});
                        }
                        curSubPanel.addElement(linkBackgroundSegments);
                        // Links that touch a highlighted gene get rank 0 and that gene's color,
                        // with the source gene's color used first. All other links get rank -1000
                        // and are collected for collapsing.
                        if(highLightGeneMap.containsKey(fromGene) || highLightGeneMap.containsKey(toGene)){
                            linkBackgroundSegments.setRank(0);
                            if(highLightGeneMap.containsKey(fromGene)){
                                linkBackgroundSegments.setDrawColor(highLightGeneMap.get(fromGene));
                            }else{
                                linkBackgroundSegments.setDrawColor(highLightGeneMap.get(toGene));
                            }
                        }else{
                            linkBackgroundSegments.setRank(-1000);
                            mergeLink.add(linkBackgroundSegments);
                        }
                    }
                }
            }
        }
        
        // Only the non-highlighted links are passed to JIGUtils.collaspeElements. If it throws
        // CloneNotSupportedException, the error is logged and the panel is still returned.
        try {
            System.err.println(mergeLink.size());
            System.err.println("Collaspe Links");
            JIGUtils.collaspeElements(curSubPanel, mergeLink,100);
            System.err.println("Finished...");
        } catch (CloneNotSupportedException ex) {
            Logger.getLogger(MultipleSpeciesSytenyAdvanced.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return curSubPanel;
    }

    private void addGeneHighlightMarker(JIGSubPanel curSubPanel, Scalar curChrScalarX, Scalar curChrScalarY,
            int curBarGroupId, HashMap<String, Color> highLightGeneMap, String curGene, geneInfo gi) throws Exception {
        // Red is used only when no color is stored for the gene.
        Color col = highLightGeneMap.get(curGene);
        if (col == null) {
            col = Color.RED;
        }
        // One action object is shared by every element of this marker. It opens a ShowMessage
        // popup with the gene's toString() text.
        JIGAction act = new JIGAction() {
            @Override
            public void run(JIGElement curEle) {
                ShowMessage sm = new ShowMessage("Cur Gene", gi.toString());
                sm.setVisible(true);
            }
        };
        // The marker sits at the gene's start coordinate, mapped through the chromosome scalar, so
        // reversed chromosomes mirror it as well.
        double gx = curChrScalarX.getScale(gi.startPos);
        // CLASSIC draws one down triangle from the row base to 0.06 of the row, with its width set
        // by getUnZeroScale(10) of the panel X scalar, and returns early.
        if (highlightGeneStyle == HighlightGeneStyle.CLASSIC) {
            JIGElement curGeneHighlightTriangle = new JIGElement();
            curGeneHighlightTriangle.setElementType(ElementType.DonwTriangle);
            curGeneHighlightTriangle.setPoints(new Point2D[]{
                new Point2D.Double(gx, curChrScalarY.getScale(curChrScalarY.getInMin())),
                new Point2D.Double(gx + curSubPanel.getPanelScalarX().getUnZeroScale(10),
                        curChrScalarY.getScale(curChrScalarY.getInMax() * 0.06))
            });
            curSubPanel.addElement(curGeneHighlightTriangle);
            curGeneHighlightTriangle.setDrawColor(col);
            curGeneHighlightTriangle.setGroupId(curBarGroupId);
            curGeneHighlightTriangle.setRelativePosArr(new Float[]{-0.5f, -1.0f});
            curSubPanel.addAction(curGeneHighlightTriangle, act);
            return;
        }
        // The stem style works in row units. top and bot are sorted because the bar's Y ends may
        // come out in either order.
        double yLo = curChrScalarY.getScale(curChrScalarY.getInMin());
        double yHi = curChrScalarY.getScale(curChrScalarY.getInMax() * 0.1);
        double top = Math.min(yLo, yHi);
        double bot = Math.max(yLo, yHi);
        double hBar = bot - top;
        // The triangle height is 22% of the bar height, at least 0.008 and at most 42%. For a bar
        // height of 0.1 this gives 0.022. For a height of 0.02, 0.0044 is raised to 0.008, which
        // is still under the 0.0084 cap.
        double hTri = Math.min(Math.max(hBar * 0.22, 0.008), hBar * 0.42);
        // When the panel X scale gives no usable width, a triangle width of 0.02 is used instead.
        double xw = Math.abs(curSubPanel.getPanelScalarX().getUnZeroScale(8.0));
        if (xw < 1e-9) {
            xw = 0.02;
        }
        JIGElement line = new JIGElement();
        line.setElementType(ElementType.Line);
        // The stem stops where the two triangles start, so the three shapes meet without
        // overlapping.
        line.setPoints(new Point2D[]{
            new Point2D.Double(gx, top + hTri),
            new Point2D.Double(gx, bot - hTri)
        });
        line.setDrawColor(col);
        line.setDrawStroke(1.0f);
        curSubPanel.addElement(line);
        line.setGroupId(curBarGroupId);
        curSubPanel.addAction(line, act);
        JIGElement topTri = new JIGElement();
        topTri.setElementType(ElementType.DonwTriangle);
        // The top triangle points down from the bar's top edge and the bottom one points up from
        // its base. Both are unfilled, with a slightly heavier stroke than the stem.
        topTri.setPoints(new Point2D[]{
            new Point2D.Double(gx - xw / 2, top),
            new Point2D.Double(gx + xw / 2, top + hTri)
        });
        topTri.setDrawColor(col);
        topTri.setFillColor(null);
        topTri.setDrawStroke(1.2f);
        topTri.setGroupId(curBarGroupId);
        curSubPanel.addElement(topTri);
        curSubPanel.addAction(topTri, act);
        JIGElement botTri = new JIGElement();
        botTri.setElementType(ElementType.UpTriangle);
        botTri.setPoints(new Point2D[]{
            new Point2D.Double(gx - xw / 2, bot - hTri),
            new Point2D.Double(gx + xw / 2, bot)
        });
        botTri.setDrawColor(col);
        botTri.setFillColor(null);
        botTri.setDrawStroke(1.2f);
        botTri.setGroupId(curBarGroupId);
        curSubPanel.addElement(botTri);
        curSubPanel.addAction(botTri, act);
    }


    
    /**
     * Builds a plot from four local sample files, with no highlight region file, and shows it in a
     * scrolling JFrame that exits the program when it is closed.
     */
    public static void main(String[] args) throws IOException, FileNotFoundException, CloneNotSupportedException, Exception{
        File genePairInfoFile=new File("E:\\Download\\cowtransfer (1)\\Mutiple.links");
        File inSimplifiedGff=new File("E:\\Download\\cowtransfer (1)\\Sb_SsMutiplegene.pos");
        File chrLayoutFile=new File("E:\\Download\\cowtransfer (1)\\Chrlayout.txt");
        File highlightGeneListFile=new File("E:\\Download\\cowtransfer (1)\\idlist.txt");
        
        JIGBasePanel jbp=new JIGBasePanel();
        MultipleSpeciesSytenyAdvanced mss=new MultipleSpeciesSytenyAdvanced();
        mss.setChrLayoutFile(chrLayoutFile);
        mss.setInSimplifiedGff(inSimplifiedGff);
        mss.setGenePairInfoFile(genePairInfoFile);
        mss.setHighlightGeneListFile(highlightGeneListFile);
        mss.setShowHighlightGenePos(true);
        
        JIGSubPanel curSubPanel = mss.plot();
        jbp.addSubPanel(curSubPanel);
        
        JFrame curJf=new JFrame();
        curJf.setLayout(new BorderLayout());
        curJf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        JScrollPane curJsp = new JScrollPane(jbp);
        curJf.add(curJsp, BorderLayout.CENTER);
        
        curJf.pack();
        curJf.setVisible(true);
    }
}
