/*
 * Builds a multi-genome synteny figure as a JIGSubPanel. plot() reads a chromosome layout, a gene
 * position table, a gene-pair link list and optional gene and region highlight lists, then lays
 * each genome out as one row of chromosome bars and joins paired genes with curves. Parsing fills
 * local maps keyed by chromosome or gene name. A first pass over the layout builds one X and one Y
 * Scalar per chromosome, and a second pass draws bars, labels and markers through those Scalars,
 * so links are only drawn between chromosomes placed in the layout. The input files and display
 * options are fields that must be set before plot() runs; main shows one such setup in a Swing
 * window.
 */
package brasalor.bioDoer.GarteRoToolkit.Synteny;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import gartero.OtherTools.ColorPalette;
import gartero.OtherTools.JIGUtils;
import gartero.OtherTools.Scalar;
import gartero.engine.JIGAction;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGConstants.ElementType;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

import sybeLia.GUItools.ShowMessage;
import sybeLia.Pair;

public class MultipleSpeciesSyteny {
    /**
     * plot() always reads chrLayoutFile, inSimplifiedGff and genePairInfoFile, so those three must
     * be set; it skips the two highlight files when they are left null.
     */
    private File highlightRegionFile;
    private File highlightGeneListFile;
    private File chrLayoutFile;
    private File genePairInfoFile;
    private File inSimplifiedGff;

    public File getChrLayoutFile() {
        return chrLayoutFile;
    }

    public void setChrLayoutFile(File chrLayoutFile) {
        this.chrLayoutFile = chrLayoutFile;
    }

    public File getGenePairInfoFile() {
        return genePairInfoFile;
    }

    public void setGenePairInfoFile(File genePairInfoFile) {
        this.genePairInfoFile = genePairInfoFile;
    }

    public File getInSimplifiedGff() {
        return inSimplifiedGff;
    }

    public void setInSimplifiedGff(File inSimplifiedGff) {
        this.inSimplifiedGff = inSimplifiedGff;
    }

    public File getHighlightGeneListFile() {
        return highlightGeneListFile;
    }

    public void setHighlightGeneListFile(File highlightGeneListFile) {
        this.highlightGeneListFile = highlightGeneListFile;
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    public void setTotalWidth(int totalWidth) {
        this.totalWidth = totalWidth;
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    public void setTotalHeight(int totalHeight) {
        this.totalHeight = totalHeight;
    }

    public File getHighlightRegionFile() {
        return highlightRegionFile;
    }

    public void setHighlightRegionFile(File highlightRegionFile) {
        this.highlightRegionFile = highlightRegionFile;
    }

    public boolean isShowHighlightGenePos() {
        return showHighlightGenePos;
    }

    public void setShowHighlightGenePos(boolean showHighlightGenePos) {
        this.showHighlightGenePos = showHighlightGenePos;
    }

    public HighlightGeneStyle getHighlightGeneStyle() {
        return highlightGeneStyle;
    }

    public void setHighlightGeneStyle(HighlightGeneStyle highlightGeneStyle) {
        // A null style falls back to CLASSIC, not to the INLINE_BRACKET value the field starts
        // with, so passing null switches markers to the arrow on the bar.
        this.highlightGeneStyle = highlightGeneStyle != null ? highlightGeneStyle : HighlightGeneStyle.CLASSIC;
    }

    /**
     * Panel size in pixels: totalWidth is both the panel's X range and the right edge of every
     * genome row, and totalHeight is split evenly into (genome count + 2) row units.
     */
    private int totalWidth = 1200;
    private int totalHeight = 600;
    private boolean showHighlightGenePos = true;
    /** Default: bracket + mid line. Set {@link HighlightGeneStyle#CLASSIC} to use the arrow on the bar. */
    private HighlightGeneStyle highlightGeneStyle = HighlightGeneStyle.INLINE_BRACKET;
    /** Approximate inset of each inner chromosome bar from the rounded-rect outer bar (curved ends). */
    private static final double CHR_INNER_INSET_PX = 3.0;

    /**
     * Pixel corners of the inner fill rectangle, inset from the outer bar in pixel space.
     * Returns null when the bar is too small to hold an inset rectangle.
     */
    private static Point2D[] chrInnerBarPixelPoints(Scalar curChrScalarX, Scalar curChrScalarY,
            Scalar panelScalarX, Scalar panelScalarY, double insetPx) {
        // Outer bar corners in logical panel units, taken the same way plot() places the bar: X
        // from the chromosome's two input ends, Y from 0 up to one tenth of the row's input range.
        double logX0 = curChrScalarX.getScale(curChrScalarX.getInMin());
        double logX1 = curChrScalarX.getScale(curChrScalarX.getInMax());
        double logY0 = curChrScalarY.getScale(curChrScalarY.getInMin());
        double logY1 = curChrScalarY.getScale(curChrScalarY.getInMax() * 0.1);

        // Panel Scalars turn logical units into pixels; because the panel Y output runs from
        // totalHeight down to 0 and reversed chromosomes swap their X ends, the min/max below
        // restores a proper corner pair.
        double sx0 = panelScalarX.getScale(logX0);
        double sx1 = panelScalarX.getScale(logX1);
        double sy0 = panelScalarY.getScale(logY0);
        double sy1 = panelScalarY.getScale(logY1);

        double pxMin = Math.min(sx0, sx1);
        double pxMax = Math.max(sx0, sx1);
        double pyMin = Math.min(sy0, sy1);
        double pyMax = Math.max(sy0, sy1);

        double w = pxMax - pxMin;
        double h = pyMax - pyMin;
        double eps = 0.5;
        // The inset is capped just under half the bar's width and height so the inner box stays at
        // least 1 px. Example: a 300 x 12 px bar gives min(3, min(149.5, 5.5)) = 3 and an inner
        // 294 x 6 px box; a 1 px high bar gives min(3, 0) = 0 and returns null.
        double insetUse = Math.min(insetPx, Math.min(w / 2.0 - eps, h / 2.0 - eps));
        if (insetUse <= 0.0 || w - 2.0 * insetUse < 1.0 || h - 2.0 * insetUse < 1.0) {
            return null;
        }
        return new Point2D[]{
                new Point2D.Double(pxMin + insetUse, pyMin + insetUse),
                new Point2D.Double(pxMax - insetUse, pyMax - insetUse)};
    }

    /**
     * One row of the gene position table; positions are kept as read, so startPos may exceed
     * endPos.
     */
    private class geneInfo {

        String chr, name;
        long startPos, endPos;
        /** Optional display chr / name from the 5th and 6th gff columns */
        String displayChr, displayName;

        @Override
        public String toString() {
            // Display columns replace the internal chromosome and gene name when present; this
            // text is what a highlight marker's click action shows.
            String chrShow = displayChr != null ? displayChr : chr;
            String nameShow = displayName != null ? displayName : name;
            return "geneInfo{" + "chr=" + chrShow + ", name=" + nameShow + ", startPos=" + startPos + ", endPos=" + endPos + '}';
        }
    }

    /**
     * A highlighted span on one chromosome, in gene-table coordinates; color keeps this green
     * unless the region line gives a fourth R,G,B column.
     */
    private class region {

        String chr;
        int startPos, endPos;
        Color color = new Color(34, 157, 33);
    }

    /**
     *
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     * @throws CloneNotSupportedException
     * @throws Exception
     */
    public JIGSubPanel plot() throws FileNotFoundException, IOException, CloneNotSupportedException, Exception {
        // Each highlight line is a gene id optionally followed by R,G,B; with exactly two tokens
        // the color is parsed, and any other token count maps the first token to blue. Keys are
        // matched against gene ids or display names, see highlightHitsGene.
        HashMap<String, Color> highLightGeneMap = new HashMap<>();
        if (highlightGeneListFile != null) {
            try (BufferedReader br = new BufferedReader(new FileReader(highlightGeneListFile))) {
            String inLine;
            while ((inLine = br.readLine()) != null) {
                String curInfo[] = inLine.split("\\s+");
                if (curInfo.length == 2) {
                    String colorRGB[] = curInfo[1].split(",");
                    highLightGeneMap.put(curInfo[0], new Color(Integer.parseInt(colorRGB[0]), Integer.parseInt(colorRGB[1]), Integer.parseInt(colorRGB[2])));
                } else {
                    highLightGeneMap.put(curInfo[0], Color.BLUE);
                }
            }
            }
        }
        HashMap<String, ArrayList<region>> chr2HighLightRegionMap = new HashMap<>();
        HashMap<String, Color> genome2Color = new HashMap<>();
        // Genome keys keep their file order, and that order fixes the row each genome occupies.
        LinkedHashMap<String, String[]> chrLayoutArr = new LinkedHashMap<>();
        HashMap<String, String[]> chrDisplayByGenome = new HashMap<>();
        // Names written with a leading minus in any genome line; the set is keyed by chromosome
        // name alone, so the flip applies wherever that name is placed.
        LinkedHashSet<String> revChr = new LinkedHashSet<>();
        /* Genome key of the last layout line; a following "#DISPLAY_ORIG_CHR:" line attaches to it. */
        String lastGenomeLayoutKey = null;
        String inLine;
        try (BufferedReader chrLayoutBr = new BufferedReader(new FileReader(chrLayoutFile))) {
        while ((inLine = chrLayoutBr.readLine()) != null) {
            String t = inLine.trim();
            if (t.isEmpty()) {
                continue;
            }
            // A display line renames, by position, the chromosomes of the genome line just above
            // it; one that comes before any genome line is dropped.
            if (t.startsWith("#DISPLAY_ORIG_CHR:")) {
                String rest = t.substring("#DISPLAY_ORIG_CHR:".length()).trim();
                String[] displayChrArr = rest.split("\\s+");
                if (lastGenomeLayoutKey != null) {
                    chrDisplayByGenome.put(lastGenomeLayoutKey, displayChrArr);
                }
                continue;
            }
            // Genome lines are "key: chr chr ..." (two fields) or "key:R,G,B:chr chr ..." (three
            // fields, the middle one being the genome color); other field counts are ignored.
            // Example: "B:200,0,0:c1 -c2" gives key B, color (200,0,0) and chromosomes [c1, c2]
            // with c2 marked reversed.
            String[] chrInfo = inLine.split(":\\s*");
            if (chrInfo.length == 2) {
                lastGenomeLayoutKey = chrInfo[0];
                String[] curChrArr = chrInfo[1].split("\\s+");
                String[] modChrArr = new String[curChrArr.length];
                for (int i = 0; i < curChrArr.length; i++) {
                    if (curChrArr[i].startsWith("-")) {
                        modChrArr[i] = curChrArr[i].substring(1);
                        revChr.add(modChrArr[i]);
                    } else {
                        modChrArr[i] = curChrArr[i];
                    }
                }
                chrLayoutArr.put(chrInfo[0], modChrArr);
            } else if (chrInfo.length == 3) {
                lastGenomeLayoutKey = chrInfo[0];
                String[] colotRGB = chrInfo[1].split(",");
                genome2Color.put(chrInfo[0], new Color(Integer.parseInt(colotRGB[0]), Integer.parseInt(colotRGB[1]), Integer.parseInt(colotRGB[2])));
                String[] curChrArr = chrInfo[2].split("\\s+");
                String[] modChrArr = new String[curChrArr.length];
                for (int i = 0; i < curChrArr.length; i++) {
                    if (curChrArr[i].startsWith("-")) {
                        modChrArr[i] = curChrArr[i].substring(1);
                        revChr.add(modChrArr[i]);
                    } else {
                        modChrArr[i] = curChrArr[i];
                    }
                }
                chrLayoutArr.put(chrInfo[0], modChrArr);
            }
        }
        }
        HashMap<String, ArrayList<String>> chr2GenesMap = new HashMap<>();
        HashMap<String, geneInfo> gene2Info = new HashMap<>();
        HashMap<String, Long> chr2LenMap = new HashMap<>();
        try (BufferedReader simplifiedGffBr = new BufferedReader(new FileReader(inSimplifiedGff))) {
        while ((inLine = simplifiedGffBr.readLine()) != null) {
            String curChrArr[] = inLine.split("\\s+");
            // A gene row needs chromosome, name, start and end; shorter rows are skipped, and
            // columns 5 and 6, when both present, give the display chromosome and name.
            if (curChrArr.length < 4) {
                continue;
            }
            geneInfo curGeneInfo = new geneInfo();
            String chr = curChrArr[0];
            String name = curChrArr[1];
            long curStart = Long.parseLong(curChrArr[2]);
            long curEnd = Long.parseLong(curChrArr[3]);
            curGeneInfo.chr = chr;
            curGeneInfo.name = name;
            curGeneInfo.startPos = curStart;
            curGeneInfo.endPos = curEnd;
            if (curChrArr.length >= 6) {
                curGeneInfo.displayChr = curChrArr[4];
                curGeneInfo.displayName = curChrArr[5];
            }
            // A repeated gene name keeps only its last record here, while chr2GenesMap lists the
            // name once for every row it appears on.
            gene2Info.put(name, curGeneInfo);
            if (chr2GenesMap.containsKey(chr)) {
                chr2GenesMap.get(chr).add(name);
            } else {
                ArrayList<String> geneArr = new ArrayList<>();
                geneArr.add(name);
                chr2GenesMap.put(chr, geneArr);
            }

            // Chromosome length is the largest coordinate of any gene on it, whichever of start or
            // end is greater, so it can stop short of the real chromosome end. Example: genes
            // 100-900 and 5000-1200 give a length of 5000.
            if (chr2LenMap.containsKey(chr)) {
                long curLens = chr2LenMap.get(chr);
                if (curStart > curEnd) {
                    if (curLens < curStart) {
                        chr2LenMap.put(chr, curStart);
                    }
                } else {
                    if (curLens < curEnd) {
                        chr2LenMap.put(chr, curEnd);
                    }
                }
            } else {
                if (curStart > curEnd) {
                    chr2LenMap.put(chr, curStart);
                } else {
                    chr2LenMap.put(chr, curEnd);
                }
            }
        }
        }
        // Maps display chromosome names back to layout names, but only for genomes whose display
        // line has exactly as many entries as the genome line; if two genomes share a display
        // name, the later genome in layout order wins.
        HashMap<String, String> chrDisplayToInternal = new HashMap<>();
        for (Map.Entry<String, String[]> e : chrLayoutArr.entrySet()) {
            String[] inter = e.getValue();
            String[] dis = chrDisplayByGenome.get(e.getKey());
            if (dis != null && dis.length == inter.length) {
                for (int i = 0; i < inter.length; i++) {
                    chrDisplayToInternal.put(dis[i], inter[i]);
                }
            }
        }
        if (highlightRegionFile != null) {
            try (BufferedReader br = new BufferedReader(new FileReader(highlightRegionFile))) {
            while ((inLine = br.readLine()) != null) {
                String curInfo[] = inLine.split("\\s+");
                if (curInfo.length >= 3) {
                    region newRegion = new region();
                    String chrKey = curInfo[0];
                    // A region's chromosome is translated from a display name only when it is not
                    // already a chromosome name in the gene table.
                    if (!chr2LenMap.containsKey(chrKey) && chrDisplayToInternal.containsKey(chrKey)) {
                        chrKey = chrDisplayToInternal.get(chrKey);
                    }
                    newRegion.chr = chrKey;
                    // Region bounds are parsed as int, unlike gene positions, which are long.
                    newRegion.startPos = Integer.parseInt(curInfo[1]);
                    newRegion.endPos = Integer.parseInt(curInfo[2]);
                    if (curInfo.length >= 4) {
                        String colorRGB[] = curInfo[3].split(",");
                        Color curColor = new Color(Integer.parseInt(colorRGB[0]), Integer.parseInt(colorRGB[1]), Integer.parseInt(colorRGB[2]));
                        newRegion.color = curColor;
                    }

                    if (chr2HighLightRegionMap.containsKey(chrKey)) {
                        chr2HighLightRegionMap.get(chrKey).add(newRegion);
                    } else {
                        ArrayList<region> regionArr = new ArrayList<>();
                        regionArr.add(newRegion);
                        chr2HighLightRegionMap.put(chrKey, regionArr);
                    }
                } else {
                    System.err.println("Invalid highlight region:" + inLine);
                }
            }
            }
        }
        HashMap<String, ArrayList<String>> genePairMap = new HashMap<>();
        HashMap<Pair<String>, Color> pairLinkColorMap = new HashMap<>();
        try (BufferedReader genePairInfoBr = new BufferedReader(new FileReader(genePairInfoFile))) {
        while ((inLine = genePairInfoBr.readLine()) != null) {
            // Blank lines are skipped; every other line needs at least two columns, the from gene
            // and the to gene. One from gene may link to many to genes, kept in file order.
            if (inLine.matches("\\s*")) {
                continue;
            }
            String curMaps[] = inLine.split("\\s+");
            String g1 = curMaps[0];
            String g2 = curMaps[1];
            if (genePairMap.containsKey(g1)) {
                genePairMap.get(g1).add(g2);
            } else {
                ArrayList<String> curToGenes = new ArrayList<>();
                curToGenes.add(g2);
                genePairMap.put(g1, curToGenes);
            }
            // A link color is read from the third column when there are exactly three columns and
            // that column contains a comma, or unconditionally when there are five; with four
            // columns, or three without a comma, the link gets no explicit color.
            if (curMaps.length == 3) {
                if (curMaps[2].contains(",")) {
                    pairLinkColorMap.put(new Pair<>(g1, g2), ColorPalette.parseRGBString(curMaps[2]));
                }
            } else if (curMaps.length == 5) {
                pairLinkColorMap.put(new Pair<>(g1, g2), ColorPalette.parseRGBString(curMaps[2]));
            }
        }
        }
        JIGSubPanel curSubPanel = new JIGSubPanel();
        curSubPanel.setPoints(new Point2D[]{new Point2D.Double(0, 0), new Point2D.Double(totalWidth, totalHeight)});
        Scalar panelScalarX = new Scalar(0d, (double) totalWidth, 0d, (double) totalWidth);
        // The Y Scalar maps row units 0 to (genomes + 2) onto totalHeight down to 0. Example:
        // three genomes give a range of 0 to 5, so each row unit is 600 / 5 = 120 px and a bar of
        // 0.1 unit is 12 px tall.
        Scalar panelScalarY = new Scalar(0d, (double) chrLayoutArr.size() + 2, (double) totalHeight, 0d);
        curSubPanel.setPanelScalarX(panelScalarX);
        curSubPanel.setPanelScalarY(panelScalarY);
        HashMap<String, Scalar> chr2XScalarMap = new HashMap<>();
        HashMap<String, Scalar> chr2YScalarMap = new HashMap<>();
        // curYPos is the current genome's row, starting at 1; every chromosome of a genome shares
        // a Y Scalar from curYPos to curYPos + 1, so a bar drawn up to input 0.1 covers a tenth of
        // the row.
        double curYPos = 1;
        // Bars start at X = 200, leaving the left 200 units for the genome label.
        int genomeLabelSpace = 200;
        for (String curChrLabel : chrLayoutArr.keySet()) {
            String[] curGenomeOfChrs = chrLayoutArr.get(curChrLabel);
            double totalGenomeLen = 0;
            for (String curChr : curGenomeOfChrs) {
                if (chr2LenMap.containsKey(curChr)) {
                    totalGenomeLen += chr2LenMap.get(curChr);
                } else {
                    System.err.println("gff file do not contain chr:" + curChr);
                }

            }
            // Gaps are one fiftieth of the genome's summed length, one per listed name, including
            // names absent from the gene table and the last chromosome. Example: 60,000 and 40,000
            // give gaps of 2,000 and a range of 0 to 104,000 mapped onto 200 to 1200, so the first
            // bar spans about 200 to 777 and the second about 796 to 1181.
            double stepWidth = totalGenomeLen / 50;
            double totalStepWidth = curGenomeOfChrs.length * stepWidth;
            Scalar chr2Xscalar = new Scalar(0d, totalGenomeLen + totalStepWidth, genomeLabelSpace, totalWidth);
            double curXPos = 0;
            for (String curChr : curGenomeOfChrs) {
                if (chr2LenMap.containsKey(curChr)) {
                    long curLen = chr2LenMap.get(curChr);
                    Scalar curChrScalarX;
                    // A reversed chromosome gets the input range curLen down to 0, so position 0
                    // lands on the right end of its bar and positions run leftwards.
                    if (revChr.contains(curChr)) {
                        curChrScalarX = new Scalar((double) curLen, 0d, chr2Xscalar.getScale(curXPos), chr2Xscalar.getScale(curXPos + curLen));
                    } else {
                        curChrScalarX = new Scalar(0d, (double) curLen, chr2Xscalar.getScale(curXPos), chr2Xscalar.getScale(curXPos + curLen));
                    }
                    chr2XScalarMap.put(curChr, curChrScalarX);
                    curXPos = curXPos + curLen + stepWidth;
                    Scalar curChrScalarY = new Scalar(0d, 1d, curYPos, curYPos + 1);
                    chr2YScalarMap.put(curChr, curChrScalarY);
                } else {
                    System.err.println("gff file do not contain chr:" + curChr);
                }

            }
            curYPos += 1;
        }

        // The first genome gets group id 2, and each later genome one more, so all bars, labels
        // and markers of one genome share an id.
        int curBarGroupId = 1;
        // curRowYPos repeats the row values 1, 2, ... from the first pass, so the label lines up
        // with that genome's bars.
        double curRowYPos = 0;
        for (String curChrLabel : chrLayoutArr.keySet()) {
            curBarGroupId += 1;
            curRowYPos += 1;
            String[] curGenomeOfChrs = chrLayoutArr.get(curChrLabel);
            JIGElement curGenomeLabelText = new JIGElement();
            curGenomeLabelText.setElementType(ElementType.Text);
            curGenomeLabelText.setText(curChrLabel);
            curGenomeLabelText.setFont(new Font("Arial", Font.BOLD, 24));
            if (genome2Color.containsKey(curChrLabel)) {
                curGenomeLabelText.setDrawColor(genome2Color.get(curChrLabel));
            } else {
                curGenomeLabelText.setDrawColor(Color.BLACK);
            }
            curGenomeLabelText.setFillColor(Color.WHITE);
            curGenomeLabelText.setFillAlpha(0.6f);
            // Anchored 10 units left of where bars begin; since the panel X Scalar maps
            // 0..totalWidth onto itself, that is 190 px.
            curGenomeLabelText.setPoints(new Point2D[]{new Point2D.Double(genomeLabelSpace - 10, curRowYPos)});
            curGenomeLabelText.setRelativePosArr(new Float[]{-1f, 0.66f});
            curSubPanel.addElement(curGenomeLabelText);

            for (String curChr : curGenomeOfChrs) {
                Scalar curChrScalarX = chr2XScalarMap.get(curChr);
                Scalar curChrScalarY = chr2YScalarMap.get(curChr);
                // Chromosomes missing from the gene table got no Scalars in the first pass, where
                // they were already reported, and are skipped here.
                if (curChrScalarX == null || curChrScalarY == null) {
                    continue;
                }
                JIGElement curChrBar = new JIGElement();
                curChrBar.setElementType(ElementType.RoundRectangle);
                // The outer bar runs from the chromosome's first to last input position and from 0
                // to 0.1 of the row, in logical units.
                curChrBar.setPoints(new Point2D[]{new Point2D.Double(curChrScalarX.getScale(curChrScalarX.getInMin()), curChrScalarY.getScale(curChrScalarY.getInMin())),
                    new Point2D.Double(curChrScalarX.getScale(curChrScalarX.getInMax()), curChrScalarY.getScale(curChrScalarY.getInMax() * 0.1))});
                curSubPanel.addElement(curChrBar);
                curChrBar.setFillColor(Color.WHITE);
                if (genome2Color.containsKey(curChrLabel)) {
                    curChrBar.setDrawColor(genome2Color.get(curChrLabel));
                } else {
                    curChrBar.setDrawColor(Color.BLACK);
                }
                curChrBar.setGroupId(curBarGroupId);

                JIGElement curChrInnerBar = new JIGElement();
                curChrInnerBar.setElementType(ElementType.RoundRectangle);
                // Unlike the other elements, these points are pixel values from
                // chrInnerBarPixelPoints, and the element goes in through the two-argument
                // addElement with false; a null result means the bar is too small and no inner
                // fill is drawn.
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

                // The label is the display name at the same index in this genome's display line
                // when one exists, otherwise the layout name.
                String labelChr = curChr;
                String[] disArr = chrDisplayByGenome.get(curChrLabel);
                if (disArr != null) {
                    for (int i = 0; i < curGenomeOfChrs.length; i++) {
                        if (curGenomeOfChrs[i].equals(curChr) && i < disArr.length) {
                            labelChr = disArr[i];
                            break;
                        }
                    }
                }
                JIGElement curChrText = new JIGElement();
                curChrText.setElementType(ElementType.Text);
                curChrText.setText(labelChr);
                curChrText.setRelativePosArr(new Float[]{-0.5f, -0.2f});
                // The label sits at the bar's horizontal midpoint, on the bar's input-0 edge.
                curChrText.setPoints(new Point2D[]{new Point2D.Double((curChrScalarX.getScale(curChrScalarX.getInMin()) + curChrScalarX.getScale(curChrScalarX.getInMax())) / 2, curChrScalarY.getScale(curChrScalarY.getInMin()))});
                curSubPanel.addElement(curChrText);
                curChrText.setFillColor(Color.WHITE);
                curChrText.setFillAlpha(0.6f);
                if (genome2Color.containsKey(curChrLabel)) {
                    curChrText.setDrawColor(genome2Color.get(curChrLabel));
                } else {
                    curChrText.setDrawColor(Color.BLACK);
                }
                curChrText.setGroupId(curBarGroupId);
                if (chr2GenesMap.containsKey(curChr)) {
                    ArrayList<String> curGeneList = chr2GenesMap.get(curChr);
                    for (String curGene : curGeneList) {
                        // Markers are drawn only when showHighlightGenePos is on, and only for
                        // genes on this chromosome matching the highlight list by id or display
                        // name.
                        if (highlightHitsGene(highLightGeneMap, curGene, gene2Info.get(curGene)) && showHighlightGenePos) {
                            addGeneHighlightMarker(curSubPanel, curChrScalarX, curChrScalarY, curBarGroupId,
                                    highLightGeneMap, curGene, gene2Info.get(curGene));
                        }
                    }
                }
                if (chr2HighLightRegionMap.containsKey(curChr)) {
                    for (region curHighlightRegion : chr2HighLightRegionMap.get(curChr)) {
                        JIGElement curGeneHighlightRect = new JIGElement();
                        curGeneHighlightRect.setElementType(ElementType.Rectangle);
                        // The region box spans start to end through the chromosome's X Scalar, so
                        // on a reversed chromosome it is mirrored like the genes; a small up
                        // triangle from 0.04 to 0.1 of the row marks its start.
                        curGeneHighlightRect.setPoints(new Point2D[]{new Point2D.Double(curChrScalarX.getScale(curHighlightRegion.startPos), curChrScalarY.getScale(curChrScalarY.getInMin())),
                            new Point2D.Double(curChrScalarX.getScale(curHighlightRegion.endPos), curChrScalarY.getScale(curChrScalarY.getInMax() * 0.1))});
                        curSubPanel.addElement(curGeneHighlightRect);
                        curGeneHighlightRect.setDrawColor(curHighlightRegion.color);
                        curGeneHighlightRect.setSkipSelection(true);
                        curGeneHighlightRect.setGroupId(curBarGroupId);

                        JIGElement curGeneHighlightTriangle = new JIGElement();
                        curGeneHighlightTriangle.setElementType(ElementType.UpTriangle);
                        curGeneHighlightTriangle.setPoints(new Point2D[]{new Point2D.Double(curChrScalarX.getScale(curHighlightRegion.startPos), curChrScalarY.getScale(curChrScalarY.getInMax() * 0.04)),
                            new Point2D.Double(curChrScalarX.getScale(curHighlightRegion.startPos) + curSubPanel.getPanelScalarX().getUnZeroScale(10), curChrScalarY.getScale(curChrScalarY.getInMax() * 0.1))});
                        curSubPanel.addElement(curGeneHighlightTriangle);
                        curGeneHighlightTriangle.setDrawColor(curHighlightRegion.color);
                        curGeneHighlightTriangle.setSkipSelection(true);
                        curGeneHighlightTriangle.setGroupId(curBarGroupId);
                        curGeneHighlightTriangle.setRelativePosArr(new Float[]{-0.5f, 1f});
                    }
                }
            }
        }

        // Template link: a light grey Brezier that each pair copies with deepClone, so endpoints,
        // color and rank set later stay per link.
        JIGElement linkStyle = new JIGElement();
        Color lineColor = new java.awt.Color(240, 240, 240);
        linkStyle.setDrawColor(lineColor);
        linkStyle.setElementType(ElementType.Brezier);
        linkStyle.setPoints(new Point2D[]{});
        ArrayList<JIGElement> mergeLink = new ArrayList<>();
        for (String fromGene : genePairMap.keySet()) {
            ArrayList<String> toGeneArr = genePairMap.get(fromGene);
            for (String toGene : toGeneArr) {
                // A pair is skipped when either gene is absent from the gene table or sits on a
                // chromosome not placed in the layout.
                if (!gene2Info.containsKey(fromGene) || !gene2Info.containsKey(toGene)) {
                    continue;
                }
                if (!chr2XScalarMap.containsKey(gene2Info.get(fromGene).chr) || !chr2YScalarMap.containsKey(gene2Info.get(fromGene).chr)
                        || !chr2XScalarMap.containsKey(gene2Info.get(toGene).chr) || !chr2YScalarMap.containsKey(gene2Info.get(toGene).chr)) {
                    continue;
                }
                Scalar fromChrScalarX = chr2XScalarMap.get(gene2Info.get(fromGene).chr);
                Scalar fromChrScalarY = chr2YScalarMap.get(gene2Info.get(fromGene).chr);
                Scalar toChrScalarX = chr2XScalarMap.get(gene2Info.get(toGene).chr);
                Scalar toChrScalarY = chr2YScalarMap.get(gene2Info.get(toGene).chr);
                JIGElement linkBackgroundSegments = linkStyle.deepClone();
                // Rows are compared by each Y Scalar's output start, the genome row number. When
                // the from row is smaller, the link leaves the from bar at its 0.1 edge and enters
                // the to bar at its 0 edge; otherwise, including the same row, the edges swap.
                // Both ends use each gene's startPos.
                if (fromChrScalarY.getOutMin() < toChrScalarY.getOutMin()) {
                    linkBackgroundSegments.setPoints(new Point2D[]{new Point2D.Double(fromChrScalarX.getScale(gene2Info.get(fromGene).startPos), fromChrScalarY.getScale(fromChrScalarY.getInMax() * 0.1)),
                        new Point2D.Double(toChrScalarX.getScale(gene2Info.get(toGene).startPos), toChrScalarY.getScale(toChrScalarY.getInMin()))});
                } else {
                    linkBackgroundSegments.setPoints(new Point2D[]{new Point2D.Double(fromChrScalarX.getScale(gene2Info.get(fromGene).startPos), fromChrScalarY.getScale(fromChrScalarY.getInMin())),
                        new Point2D.Double(toChrScalarX.getScale(gene2Info.get(toGene).startPos), toChrScalarY.getScale(toChrScalarY.getInMax() * 0.1))});
                }
                curSubPanel.addElement(linkBackgroundSegments);
                // Color order: an explicit pair color, whose alpha is turned into a 0 to 1 draw
                // alpha (128 gives about 0.50); else a highlighted gene's color, from gene first,
                // at rank 0; else the grey template at rank -1000. Only the last kind is queued
                // for merging.
                if (pairLinkColorMap.containsKey(new Pair<String>(fromGene, toGene))) {
                    linkBackgroundSegments.setDrawColor(pairLinkColorMap.get(new Pair<String>(fromGene, toGene)));
                    linkBackgroundSegments.setDrawAlpha((float) pairLinkColorMap.get(new Pair<String>(fromGene, toGene)).getAlpha() / 255.0f);
                } else {
                    if (highlightHitsGene(highLightGeneMap, fromGene, gene2Info.get(fromGene))
                            || highlightHitsGene(highLightGeneMap, toGene, gene2Info.get(toGene))) {
                        linkBackgroundSegments.setRank(0);
                        Color hf = highlightColorForGene(highLightGeneMap, fromGene, gene2Info.get(fromGene));
                        Color ht = highlightColorForGene(highLightGeneMap, toGene, gene2Info.get(toGene));
                        if (hf != null) {
                            linkBackgroundSegments.setDrawColor(hf);
                        } else {
                            linkBackgroundSegments.setDrawColor(ht);
                        }
                        // Highlighted links leave the loop here, so they stay as separate elements
                        // and are never merged.
                        continue;
                    }
                    // Plain links go to the back and are merged below
                    linkBackgroundSegments.setRank(-1000);
                    mergeLink.add(linkBackgroundSegments);
                }
            }
        }
        try {
            System.err.println(mergeLink.size());
            System.err.println("Collaspe Links");
            // Only the plain grey links go to collaspeElements, with 100 as its third argument; a
            // CloneNotSupportedException there is logged and the panel is still returned.
            JIGUtils.collaspeElements(curSubPanel, mergeLink, 100);
            System.err.println("Finished...");
        } catch (CloneNotSupportedException ex) {
            Logger.getLogger(MultipleSpeciesSyteny.class.getName()).log(Level.SEVERE, null, ex);
        }
        return curSubPanel;
    }

    /**
     * True if {@code geneId} or the gene's display name matches the highlight list.
     */
    private static boolean highlightHitsGene(HashMap<String, Color> map, String geneId, geneInfo gi) {
        // The id is tried before the display name, the same order highlightColorForGene uses, so
        // the match and its color agree; a gene with no table entry can match by id only.
        if (map.containsKey(geneId)) {
            return true;
        }
        return gi != null && gi.displayName != null && map.containsKey(gi.displayName);
    }

    /**
     * Returns the color for the id, else for the display name, else null when neither is listed.
     */
    private static Color highlightColorForGene(HashMap<String, Color> map, String geneId, geneInfo gi) {
        if (map.containsKey(geneId)) {
            return map.get(geneId);
        }
        if (gi != null && gi.displayName != null && map.containsKey(gi.displayName)) {
            return map.get(gi.displayName);
        }
        return null;
    }

    private void addGeneHighlightMarker(JIGSubPanel curSubPanel, Scalar curChrScalarX, Scalar curChrScalarY,
            int curBarGroupId, HashMap<String, Color> highLightGeneMap, String curGene, geneInfo gi) throws Exception {
        // Red is a fallback only; plot() calls this method after highlightHitsGene has matched, so
        // a color is found there. gi must be non-null, since its startPos is read below.
        Color col = highlightColorForGene(highLightGeneMap, curGene, gi);
        if (col == null) {
            col = Color.RED;
        }
        // Every marker element of this gene gets this click action, which opens a message with the
        // gene's toString text.
        JIGAction act = new JIGAction() {
            @Override
            public void run(JIGElement curEle) {
                ShowMessage sm = new ShowMessage("Cur Gene", gi.toString());
                sm.setVisible(true);
            }
        };
        // Markers sit at the gene's startPos through the chromosome's X Scalar, so on a reversed
        // chromosome they follow the mirrored position.
        double gx = curChrScalarX.getScale(gi.startPos);
        // Classic style draws one down triangle from the bar's 0 edge to 0.06 of the row, 10 panel
        // X units wide, and returns before any bracket part is made.
        if (highlightGeneStyle == HighlightGeneStyle.CLASSIC) {
            JIGElement curGeneHighlightTriangle = new JIGElement();
            curGeneHighlightTriangle.setElementType(ElementType.DonwTriangle);
            curGeneHighlightTriangle.setPoints(new Point2D[]{
                new Point2D.Double(gx, curChrScalarY.getScale(curChrScalarY.getInMin())),
                new Point2D.Double(gx + curSubPanel.getPanelScalarX().getUnZeroScale(10), curChrScalarY.getScale(curChrScalarY.getInMax() * 0.06))});
            curSubPanel.addElement(curGeneHighlightTriangle);
            curGeneHighlightTriangle.setDrawColor(col);
            curGeneHighlightTriangle.setGroupId(curBarGroupId);
            curGeneHighlightTriangle.setRelativePosArr(new Float[]{-0.5f, -1f});
            curSubPanel.addAction(curGeneHighlightTriangle, act);
            return;
        }
        // Bracket style works in the bar's logical Y, 0 to 0.1 of the row; min and max make top
        // and bot independent of the Scalar's direction.
        double yLo = curChrScalarY.getScale(curChrScalarY.getInMin());
        double yHi = curChrScalarY.getScale(curChrScalarY.getInMax() * 0.1);
        double top = Math.min(yLo, yHi);
        double bot = Math.max(yLo, yHi);
        double hBar = bot - top;
        // Triangle height is 22% of the bar, raised to at least 0.008 but capped at 42% of the
        // bar, and the cap wins on thin bars. Example: a bar of 0.1 gives 0.022; a bar of 0.01
        // gives 0.0022, raised to 0.008, then capped to 0.0042.
        double hTri = Math.min(Math.max(hBar * 0.22, 0.008), hBar * 0.42);
        // Triangle width comes from 8 panel X units; a near-zero result is replaced by 0.02 so the
        // triangles stay visible.
        double xw = Math.abs(curSubPanel.getPanelScalarX().getUnZeroScale(8));
        if (xw < 1e-9) {
            xw = 0.02;
        }
        JIGElement line = new JIGElement();
        line.setElementType(ElementType.Line);
        // The mid line runs between the inner edges of the two triangles at the gene's X, so the
        // three parts form one bracket across the bar.
        line.setPoints(new Point2D[]{new Point2D.Double(gx, top + hTri), new Point2D.Double(gx, bot - hTri)});
        line.setDrawColor(col);
        line.setDrawStroke(1.0f);
        curSubPanel.addElement(line);
        line.setGroupId(curBarGroupId);
        curSubPanel.addAction(line, act);
        JIGElement topTri = new JIGElement();
        topTri.setElementType(ElementType.DonwTriangle);
        topTri.setPoints(new Point2D[]{
            new Point2D.Double(gx - xw / 2, top),
            new Point2D.Double(gx + xw / 2, top + hTri)
        });
        topTri.setDrawColor(col);
        // Triangles are outlined in the highlight color with no fill.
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
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException, FileNotFoundException, CloneNotSupportedException, Exception {
        // Sets the layout, gene table, link and highlight gene files and no region file, builds
        // the panel, sizes it with JIGUtils.quickArrange and shows it in a scrolling window that
        // exits the program when closed.
        File genePairInfoFile = new File("G:\\Download\\cowtransfer (1)\\Mutiple.links");
        File inSimplifiedGff = new File("G:\\Download\\cowtransfer (1)\\Sb_SsMutiplegene.pos");
        File chrLayoutFile = new File("G:\\Download\\cowtransfer (1)\\Chrlayout.txt");
        File highlightGeneListFile = new File("G:\\Download\\cowtransfer (1)\\idlist.txt");

        MultipleSpeciesSyteny mss = new MultipleSpeciesSyteny();
        mss.setChrLayoutFile(chrLayoutFile);
        mss.setInSimplifiedGff(inSimplifiedGff);
        mss.setGenePairInfoFile(genePairInfoFile);
        mss.setHighlightGeneListFile(highlightGeneListFile);
        mss.setShowHighlightGenePos(true);
        JIGSubPanel curSubPanel = mss.plot();
        Dimension arrangeDim = JIGUtils.quickArrange(new JIGSubPanel[]{curSubPanel});
        JIGBasePanel jbp = new JIGBasePanel((int) arrangeDim.getWidth(), (int) arrangeDim.getHeight());
        jbp.addSubPanel(curSubPanel);
        jbp.setPreferredSize(arrangeDim);
        jbp.setSize(arrangeDim);
        JFrame curJf = new JFrame();
        curJf.setLayout(new BorderLayout());
        curJf.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        JScrollPane curJsp = new JScrollPane(jbp);
        curJf.add(curJsp, BorderLayout.CENTER);
        curJf.pack();
        curJf.setVisible(true);
    }

}
