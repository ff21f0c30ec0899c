/*
 * Draws pictures of BLAST alignments for one Iteration, one window per hit for the first
 * showHitNum hits. buildOneHitSubPanel lays out a query bar on top and a subject bar below, each
 * with ticks and a name label. It then draws each shown HSP as a box on each bar, shaded by bit
 * score, with a trapezium joining the two boxes; clicking a trapezium opens a text dialog with the
 * aligned sequences. showOneAlignment wraps each sub panel in a dialog whose spinner and Refresh
 * button rebuild it with another HSP cap. showOneAlignment0 draws a comparable view of all HSPs
 * with the JJplot2 toolkit and LenStringFormater tick labels. Both read the ita field, so setIta
 * must be called first.
 */
package brasalor.bioIO.BlastXml.ShowAlignment;

import JJpolt2.Advance.JJAction;
import JJpolt2.Advance.JJMouseAdapter;
import JJpolt2.Element.ElementPolygon;
import JJpolt2.Element.ElementSegment;
import JJpolt2.Element.ElementText;
import JJpolt2.Element.GeomElement;
import JJpolt2.Tools.GeomColor;
import JJpolt2.dataframe.OtherTools.Scalar;

import brasalor.bioIO.BlastXml.BlastXmlReader;
import brasalor.bioIO.BlastXml.Hit;
import brasalor.bioIO.BlastXml.Hsp;
import brasalor.bioIO.BlastXml.Iteration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import gartero.OtherTools.AxisUtils;
import gartero.OtherTools.ColorMapperContinous;
import gartero.OtherTools.JIGUtils;
import gartero.engine.JIGAction;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

import jjplot2.JJplot2GUI;

import sybeLia.GUItools.ShowMessage;
import sybeLia.Pair;

public class BlastAlignmentShowerGUI {

    /**
     * @return the ita
     */
    public Iteration getIta() {
        return ita;
    }

    /**
     * @param ita the ita to set
     */
    public void setIta(Iteration ita) {
        this.ita = ita;
    }

    /**
     * @return the showHitNum
     */
    public int getShowHitNum() {
        return showHitNum;
    }

    /**
     * @param showHitNum the showHitNum to set
     */
    public void setShowHitNum(int showHitNum) {
        this.showHitNum = showHitNum;
    }

    /**
     * @return the showHspNumPerHit
     */
    public int getShowHspNumPerHit() {
        return showHspNumPerHit;
    }

    /**
     * @param showHspNumPerHit the showHspNumPerHit to set
     */
    public void setShowHspNumPerHit(int showHspNumPerHit) {
        this.showHspNumPerHit = showHspNumPerHit;
    }

    /**
     * Shared input for every builder below; it supplies the query name and length and the list of
     * hits, and is read on each call, including later rebuilds from the dialog controls.
     */
    private Iteration ita;
    /**
     * Hits are taken from the start of ita.getHitArr() up to this count, and each one gets its own
     * dialog; zero or a negative value shows nothing.
     */
    private int showHitNum = 1;
    /**
     * In showOneAlignment a positive value is capped at the hit's HSP count, so 5 with 3 HSPs
     * gives 3; the result also becomes the spinner's starting value.
     */
    private int showHspNumPerHit = 0; //<0 or 0 mean auto

    /**
     * 外部输入一个 Hit 和它的 HSP 最大显示数，吐出一个 JIGSubPanel，后期一般是直接加入到
   JIGPanel 里
     */
    public JIGSubPanel buildOneHitSubPanel(Hit ahit, int maxHspPerHit) throws Exception {

        //Basic Info
        String queryName = ita.getQueryDef();
        // Lengths and, below, HSP coordinates arrive as strings, so a non-numeric value throws
        // NumberFormatException; showOneAlignment logs it and skips that hit.
        long queryLen = Long.parseLong(ita.getQueryLen());
        String subjectName = ahit.getHitDef();
        long subjectLen = Long.parseLong(ahit.getHitLen());

        JIGSubPanel curSubPanel = new JIGSubPanel();
        // Bounding points of the sub panel; the drawing below keeps the query bar at y 50 to 100
        // and the subject bar at y 500 to 550, with labels just outside those bands.
        curSubPanel.setPoints(new Point2D[]{new Point2D.Double(0, 0), new Point2D.Double(600, 800)});

        // Each query element is tagged with queryGrpId and each subject element with subjectGrpId;
        // the link trapezia get neither group.
        int subjectGrpId = curSubPanel.getNewGroupID();
        int queryGrpId = curSubPanel.getNewGroupID();

        //query tab
        Scalar queryScalar = new Scalar(1, queryLen, 0, 800);
        JIGElement querySeqBar = new JIGElement();
        querySeqBar.setElementType(JIGConstants.ElementType.Rectangle);
        querySeqBar.setDrawColor(Color.BLACK);
        // The bar runs from the scaled position 0 to the scaled full length; the HSP rectangles
        // later reuse the same y values 50 and 100, so they sit on top of this bar.
        querySeqBar.setPoints(new Point2D[]{new Point2D.Double(queryScalar.getScale(0), 50), new Point2D.Double(queryScalar.getScale(queryLen), 100)});
        curSubPanel.addElement(querySeqBar);

        // Ticks start at 0 and advance by the returned step. Because i is an int, the compound +=
        // truncates each sum back to an int. The loop stops at the first value past queryLen: with
        // a step of 100 and length 350, ticks fall at 0, 100, 200 and 300, and 400 ends the loop.
        double bestQueryBreaks = AxisUtils.predictBestInteveral(queryLen, 5, 10, true);
        for (int i = 0;; i+=bestQueryBreaks) {
            if (i > queryLen) {
                break;
            }
            JIGElement curTickSeg = new JIGElement();
            curTickSeg.setElementType(JIGConstants.ElementType.Line);
            curTickSeg.setDrawColor(Color.black);
            // Query ticks rise from the bar's top edge at y 50 to y 45, and their labels sit at y
            // 40, above the bar.
            curTickSeg.setPoints(new Point2D[]{new Point2D.Double(queryScalar.getScale(i), 50), new Point2D.Double(queryScalar.getScale(i), 45)});
            curSubPanel.addElement(curTickSeg);
            JIGElement curTickText = new JIGElement();
            curTickText.setElementType(JIGConstants.ElementType.Text);
            curTickText.setText(Integer.toString(i));
            curTickText.setRelativePosArr(new Float[]{-0.5f, 0f});
            curTickText.setDrawColor(Color.black);
            curTickText.setPoints(new Point2D[]{new Point2D.Double(queryScalar.getScale(i), 40)});
            curSubPanel.addElement(curTickText);
            curTickSeg.setGroupId(queryGrpId);
            curTickText.setGroupId(queryGrpId);
        }

        JIGElement queryInfoText = new JIGElement();
        queryInfoText.setDrawColor(Color.BLACK);
        queryInfoText.setElementType(JIGConstants.ElementType.Text);
        queryInfoText.setText(queryName + " (" + queryLen + ")");
        // queryLen / 2 is integer division on a long, so a length of 351 centres the label at
        // position 175.
        queryInfoText.setPoints(new Point2D[]{new Point2D.Double(queryScalar.getScale(queryLen / 2), 10)});
        queryInfoText.setRelativePosArr(new Float[]{-0.5f, 0f});
        curSubPanel.addElement(queryInfoText);

        querySeqBar.setGroupId(queryGrpId);
        queryInfoText.setGroupId(queryGrpId);

        //subject tab
        Scalar subjectScalar = new Scalar(1, subjectLen, 0, 800);
        JIGElement subjectSeqBar = new JIGElement();
        subjectSeqBar.setElementType(JIGConstants.ElementType.Rectangle);
        subjectSeqBar.setDrawColor(Color.BLACK);
        subjectSeqBar.setPoints(new Point2D[]{new Point2D.Double(subjectScalar.getScale(0), 500), new Point2D.Double(subjectScalar.getScale(subjectLen), 550)});
        curSubPanel.addElement(subjectSeqBar);

        double bestSubjectBreaks = AxisUtils.predictBestInteveral(subjectLen, 5, 10, true);
        for (int i = 0;; i+=bestSubjectBreaks) {
            if (i > subjectLen) {
                break;
            }
            JIGElement curTickSeg = new JIGElement();
            curTickSeg.setElementType(JIGConstants.ElementType.Line);
            curTickSeg.setDrawColor(Color.black);
            curTickSeg.setPoints(new Point2D[]{new Point2D.Double(subjectScalar.getScale(i), 550), new Point2D.Double(subjectScalar.getScale(i), 555)});
            curSubPanel.addElement(curTickSeg);
            JIGElement curTickText = new JIGElement();
            curTickText.setElementType(JIGConstants.ElementType.Text);
            curTickText.setText(Integer.toString(i));
            curTickText.setRelativePosArr(new Float[]{-0.5f, 1f});
            curTickText.setDrawColor(Color.black);
            curTickText.setPoints(new Point2D[]{new Point2D.Double(subjectScalar.getScale(i), 560)});
            curSubPanel.addElement(curTickText);
            curTickSeg.setGroupId(subjectGrpId);
            curTickText.setGroupId(subjectGrpId);
        }
        JIGElement subjectInfoText = new JIGElement();
        subjectInfoText.setDrawColor(Color.BLACK);
        subjectInfoText.setElementType(JIGConstants.ElementType.Text);
        subjectInfoText.setText(subjectName + " (" + subjectLen + ")");
        subjectInfoText.setPoints(new Point2D[]{new Point2D.Double(subjectScalar.getScale(subjectLen / 2), 590)});
        subjectInfoText.setRelativePosArr(new Float[]{-0.5f, 1f});
        curSubPanel.addElement(subjectInfoText);

        subjectSeqBar.setGroupId(subjectGrpId);
        subjectInfoText.setGroupId(subjectGrpId);

        //Align region tab
        ArrayList<Hsp> HspArr = ahit.getHitHspArr();
        // A non-positive cap means all HSPs; otherwise the first ones in list order are kept, so a
        // cap of 2 with 5 HSPs draws HSPs 0 and 1.
        int take = ((maxHspPerHit <= 0) ? HspArr.size() : Math.min(maxHspPerHit, HspArr.size()));
        // Each entry pairs (queryFrom, queryTo) with (hitFrom, hitTo). The inner Pair is raw, so
        // the later reads into Pair<Long> are unchecked.
        ArrayList<Pair<Pair>> hspPairs = new ArrayList<>();

        ArrayList<Double> scoreArr = new ArrayList<>();

        for (int i = 0; i < take; i++) {
            Hsp ahsp = HspArr.get(i);
            long queryStart = Long.parseLong(ahsp.getHspQueryFrom());
            long queryEnd = Long.parseLong(ahsp.getHspQueryTo());

            long subjectStart = Long.parseLong(ahsp.getHspHitFrom());
            long subjectEnd = Long.parseLong(ahsp.getHspHitTo());

            Pair<Long> quertPosPair = new Pair<>(queryStart, queryEnd);
            Pair<Long> subjectPosPair = new Pair<>(subjectStart, subjectEnd);
            Pair<Pair> hspPair = new Pair<>(quertPosPair, subjectPosPair);

            hspPairs.add(hspPair);
            // Index i in scoreArr, hspPairs and HspArr refers to the same HSP; the drawing loop
            // below depends on that alignment.
            scoreArr.add(Double.parseDouble(ahsp.getHspBitScore()));
        }
        // A lone score is padded with score - 1 and score + 1 so the colour mapper sees a spread
        // of values; 50.0 becomes [50.0, 49.0, 51.0]. The drawing loop runs over hspPairs only, so
        // the padding is never drawn. With no HSPs the list stays empty.
        if (scoreArr.size() == 1) {//Add pseudo value
            scoreArr.add(scoreArr.get(0) - 1);
            scoreArr.add(scoreArr.get(0) + 1);
        }

        // The mapper is anchored from light gray to dark gray and initialised from this hit's
        // scores; each fill below is looked up with getColorOf, so the colours are relative to
        // this hit only.
        ColorMapperContinous cmc = new ColorMapperContinous();
        ArrayList<Color> gray2dark = new ArrayList<>();
        gray2dark.add(Color.lightGray);
        gray2dark.add(Color.DARK_GRAY);
        cmc.setDefinedColorAnchor(gray2dark);
        cmc.setInArr(scoreArr);
        cmc.Init();

        // Shared index into scoreArr and HspArr, advanced at the end of each pass.
        int i = 0;
        for (Pair<Pair> curPP : hspPairs) {
            double curScore = scoreArr.get(i);
            Pair<Long> queryPair = curPP.getFirstElement();
            Pair<Long> subjectPair = curPP.getSecondElement();

            JIGElement querySeqRect = new JIGElement();
            querySeqRect.setElementType(JIGConstants.ElementType.Rectangle);
            querySeqRect.setFillColor(cmc.getColorOf(curScore));
            querySeqRect.setFillAlpha(0.6f);
            querySeqRect.setDrawColor(Color.DARK_GRAY);
            querySeqRect.setDrawStroke(1f);
            querySeqRect.setDashPattern(new float[]{1, 3, 1});
            // The corners come straight from the from and to coordinates, so when from is greater
            // than to the first corner lies to the right of the second.
            querySeqRect.setPoints(new Point2D[]{
                new Point2D.Double(queryScalar.getScale(queryPair.getFirstElement()), 50),
                new Point2D.Double(queryScalar.getScale(queryPair.getSecondElement()), 100)
            });
            querySeqRect.setGroupId(queryGrpId);
            curSubPanel.addElement(querySeqRect);

            JIGElement subjectSeqRect = new JIGElement();
            subjectSeqRect.setElementType(JIGConstants.ElementType.Rectangle);
            subjectSeqRect.setFillColor(cmc.getColorOf(curScore));
            subjectSeqRect.setFillAlpha(0.6f);
            subjectSeqRect.setDrawColor(Color.DARK_GRAY);
            subjectSeqRect.setDrawStroke(1f);
            subjectSeqRect.setDashPattern(new float[]{1, 3, 1});
            subjectSeqRect.setPoints(new Point2D[]{
                new Point2D.Double(subjectScalar.getScale(subjectPair.getFirstElement()), 500),
                new Point2D.Double(subjectScalar.getScale(subjectPair.getSecondElement()), 550)
            });
            subjectSeqRect.setGroupId(subjectGrpId);
            curSubPanel.addElement(subjectSeqRect);

            JIGElement linkRegion = new JIGElement();
            linkRegion.setFillColor(cmc.getColorOf(curScore));
            linkRegion.setDrawColor(Color.DARK_GRAY);
            linkRegion.setDrawStroke(1f);
            linkRegion.setDashPattern(new float[]{1, 3, 1});
            linkRegion.setFillAlpha(0.6f);
            linkRegion.setElementType(JIGConstants.ElementType.HorizonalTrapezium);
            // The corners go query from, query to along the query bar's bottom edge (y 100), then
            // subject to, subject from along the subject bar's top edge (y 500). This order walks
            // around the shape, so two ranges that run the same way give an uncrossed band.
            linkRegion.setPoints(new Point2D[]{
                new Point2D.Double(queryScalar.getScale(queryPair.getFirstElement()), 100),
                new Point2D.Double(queryScalar.getScale(queryPair.getSecondElement()), 100),
                new Point2D.Double(subjectScalar.getScale(subjectPair.getSecondElement()), 500),
                new Point2D.Double(subjectScalar.getScale(subjectPair.getFirstElement()), 500)
            });
            curSubPanel.addElement(linkRegion);
            // A final copy is needed because the action runs later, after the loop, and the
            // changing counter i cannot be captured by the anonymous class.
            final Hsp curHsp = HspArr.get(i);
            curSubPanel.addAction(linkRegion, new JIGAction() {
                @Override
                public void run(JIGElement curEle) {
                    // The shorter start coordinate is left-padded with spaces until both have the
                    // same width; query "5" and hit "1200" become "   5" and "1200", so both
                    // sequence rows begin in the same column.
                    String queryStart = curHsp.getHspQueryFrom();
                    String hitStart = curHsp.getHspHitFrom();
                    int curI;
                    for (curI = queryStart.length() - hitStart.length(); curI > 0; curI--) {
                        hitStart = " " + hitStart;
                    }
                    for (curI = hitStart.length() - queryStart.length(); curI > 0; curI--) {
                        queryStart = " " + queryStart;
                    }
                    String midInterval = "";
                    // The midline prefix is 10 + 5 spaces plus one space per padded start digit.
                    // Each sequence row's prefix is the 10-character label, the strand sign, "(",
                    // the start and "): ", which is also 15 plus the start width, so the midline
                    // stays under the sequences.
                    for (int curSpaceLen = hitStart.length(); curSpaceLen > 0; curSpaceLen--) {
                        midInterval += " ";
                    }

                    String queryEnd = curHsp.getHspQueryTo();
                    String hitEnd = curHsp.getHspHitTo();

                    StringBuilder curInfo = new StringBuilder();
                    curInfo.append("  QueryDef: ").append(queryName).append("\n")
                            .append("SubjectDef: ").append(subjectName).append("\n")
                            .append("   E-value: ").append(curHsp.getHspEvalue()).append("\n")
                            .append(" Bit-score: ").append(curHsp.getHspBitScore()).append("\n")
                            .append("  Identity: ").append(curHsp.getHspIdentity()).append("\n")
                            .append("=======================================================").append("\n")
                            .append("     Query").append((Double.parseDouble(curHsp.getHspQueryFrom()) > Double.parseDouble(curHsp.getHspQueryTo())) ? "-" : "+").append("(").append(queryStart).append("): ").append(curHsp.getHspQqueyseq()).append(" ").append("(").append(queryEnd).append(")").append("\n")
                            .append("          ").append("     ").append(midInterval).append(curHsp.getHspMidLine()).append("\n")
                            .append("   Subject").append((Double.parseDouble(curHsp.getHspHitFrom()) > Double.parseDouble(curHsp.getHspHitTo())) ? "-" : "+").append("(").append(hitStart).append("): ").append(curHsp.getHspHitseq()).append(" ").append("(").append(hitEnd).append(")").append("\n");

                    // Every click opens a separate modeless dialog with no owner; the monospaced
                    // font keeps the three alignment rows column-aligned.
                    JDialog curDialog = new JDialog();
                    curDialog.setTitle("Curr Align Info");
                    curDialog.setLayout(new BorderLayout());
                    JTextArea curJta = new JTextArea();
                    curDialog.add(new JScrollPane(curJta));
                    curJta.setText(curInfo.toString());
                    curJta.setFont(new Font("Monospaced", Font.PLAIN, 12));
                    curDialog.setPreferredSize(new Dimension(600, 250));
                    curDialog.pack();
                    curDialog.setLocationByPlatform(true);
                    curDialog.setVisible(true);
                }
            }
            );

            i++;
        }

        return curSubPanel;
    }

    /*
    输出一个对应的alignment窗口，可刷新。
     */
    public void showOneAlignment() throws Exception {
        // count is tested before it is incremented, so hits at positions 0 to showHitNum - 1 are
        // considered. Hits with no HSPs are skipped but still counted toward the limit.
        int count = 0;
        for (Hit ahit : ita.getHitArr()) {
            if (count++ >= showHitNum) {
                break;
            }
            ArrayList<Hsp> hspArr = ahit.getHitHspArr();
            int totalHsp = hspArr.size();
            if (totalHsp == 0) {
                continue;
            }
            // initial lies between 1 and totalHsp here, because hits with no HSPs have already
            // been skipped; this keeps the spinner model below valid.
            int initial = ((showHspNumPerHit <= 0) ? totalHsp : Math.min(showHspNumPerHit, totalHsp));

            Dimension bestDim;
            JIGBasePanel jbp;

            // If building or arranging fails, the error is logged and this hit gets no dialog; the
            // loop moves on to the next hit.
            try {
                JIGSubPanel curSubPanel = buildOneHitSubPanel(ahit, initial);
                // The size returned from arranging fixes the base panel's size, and later the
                // dialog's size.
                bestDim = JIGUtils.quickArrange(new JIGSubPanel[]{curSubPanel});

                jbp = new JIGBasePanel(bestDim.width, bestDim.height);
                jbp.addSubPanel(curSubPanel);

            } catch (Exception ex) {
                Logger.getLogger(BlastAlignmentShowerGUI.class.getName()).log(Level.SEVERE, null, ex);
                continue;
            }

            JDialog dialog = new JDialog();
            dialog.setTitle(ita.getQueryDef() + " to " + ahit.getHitDef());
            dialog.setLayout(new BorderLayout());

            JPanel controlPanel = new JPanel();
            controlPanel.add(new JLabel("Max HSP per hit:"));
            // The spinner is limited to 1 through the hit's HSP count and starts at the current
            // cap.
            SpinnerNumberModel snm = new SpinnerNumberModel(initial, 1, totalHsp, 1);
            JSpinner spinner = new JSpinner(snm);
            controlPanel.add(spinner);
            JButton refreshButton = new JButton("Refresh");
            // Refresh and the spinner listener run the same steps: rebuild the sub panel from the
            // current spinner value, clear the base panel's sub panel map, add the new panel and
            // repaint.
            refreshButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    //refresh jbp
                    try {
                        int maxHsp = (Integer) spinner.getValue();
                        JIGSubPanel newSubPanel = buildOneHitSubPanel(ahit, maxHsp);
                        // The arranged size is discarded here, so the base panel keeps the size
                        // from the first build even when the new drawing differs.
                        JIGUtils.quickArrange(new JIGSubPanel[]{newSubPanel});
                        jbp.getSubPanelMap().clear();
                        jbp.addSubPanel(newSubPanel);
                        jbp.repaint();
                    } catch (Exception ex) {
                        Logger.getLogger(BlastAlignmentShowerGUI.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            });
            controlPanel.add(refreshButton);
            dialog.add(controlPanel, BorderLayout.NORTH);
            JScrollPane scrollPane = new JScrollPane(jbp);
            dialog.add(scrollPane, BorderLayout.CENTER);
            // The save button comes from the base panel, so it acts on whatever sub panel is
            // currently shown.
            dialog.add(jbp.getSaveGraphButton(), BorderLayout.SOUTH);

            spinner.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    try {
                        int maxHsp = (Integer) spinner.getValue();
                        JIGSubPanel newSubPanel = buildOneHitSubPanel(ahit, maxHsp);
                        JIGUtils.quickArrange(new JIGSubPanel[]{newSubPanel});
                        jbp.getSubPanelMap().clear();
                        jbp.addSubPanel(newSubPanel);
                        jbp.repaint();
                    } catch (Exception ex) {
                        Logger.getLogger(BlastAlignmentShowerGUI.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            // The preferred size is the arranged size plus 50 by 120, leaving space around the
            // panel for the north control row and the south button.
            dialog.setPreferredSize(new Dimension(bestDim.width + 50, bestDim.height + 120));
            dialog.pack();
            dialog.setLocationByPlatform(true);
            dialog.setVisible(true);

        }
    }

    /**
     * Shows each of the first showHitNum hits in a JJplot2 window. The query axis is at y 100 and
     * the subject axis at y 0, both on a 0 to 100 horizontal scale. Each HSP becomes a polygon
     * filled by bit score; clicking it lists that HSP's coordinates, frames and length. All HSPs
     * are drawn, and hits without HSPs are not skipped. A buttons row adds hit details and SVG
     * export.
     */
    public void showOneAlignment0() throws IOException, Exception {
        int count = 0;
        for (Hit ahit : ita.getHitArr()) {
            if (count++ >= showHitNum) {
                break;
            }
            String queryName = ita.getQueryDef();
            String queryLen = ita.getQueryLen();
            String subjectName = ahit.getHitDef();
            String subjectLen = ahit.getHitLen();

            ArrayList<String> queryStartArr = new ArrayList<>();
            ArrayList<String> queryEndArr = new ArrayList<>();
            ArrayList<String> subjectStartArr = new ArrayList<>();
            ArrayList<String> subjectEndArr = new ArrayList<>();
            ArrayList<String> scoreArr = new ArrayList<>();
            ArrayList<Hsp> HspArr = ahit.getHitHspArr();

            for (Hsp ahsp : HspArr) {
                String queryStart = ahsp.getHspQueryFrom();
                String queryEnd = ahsp.getHspQueryTo();
                String subjectStart = ahsp.getHspHitFrom();
                String subjectEnd = ahsp.getHspHitTo();

                queryStartArr.add(queryStart);
                queryEndArr.add(queryEnd);
                subjectStartArr.add(subjectStart);
                subjectEndArr.add(subjectEnd);
                scoreArr.add(ahsp.getHspBitScore());
            }

            // Both sequences are scaled onto the same 0 to 100 plot range, so the query and
            // subject axes have equal length whatever the sequence lengths.
            Scalar queryScalar = new Scalar(0, Double.parseDouble(queryLen), 0, 100);
            Scalar subjectScalar = new Scalar(0, Double.parseDouble(subjectLen), 0, 100);
            JJplot2GUI jp2 = JJplot2GUI.prepareBackgroundCoordinateWithoutAxis(100, 100, 800, 600);
            jp2.setLeftAxis(false).setDownAxis(false);
            jp2.AddElement(ElementText.getOneText(10, 100 + 30, "Query: " + queryName, jp2.getScalar()));
            jp2.AddElement(ElementSegment.getOneSegment(0, 100, 100, 100, jp2.getScalar()));
            // dodgeFlag alternates tick styles: with ticks at 0, 10, ..., 100, the ones at 0, 20,
            // ... get a short tick (to y 102, label at 103) and the ones at 10, 30, ... get a long
            // tick (to y 109, label at 111), so neighbouring labels are staggered.
            boolean dodgeFlag = false;

            // Add Query Scale
            for (int queryIndex = 0; queryIndex <= 100; queryIndex += 10) {
                if (dodgeFlag) {
                    jp2.AddElement(ElementSegment.getOneSegment(queryIndex, 100, queryIndex, 109, jp2.getScalar()));
                    jp2.AddElement(ElementText.getOneText(queryIndex - 4, 111, LenStringFormater(Double.toString(queryScalar.getUnScale(queryIndex)), queryLen), jp2.getScalar()).setValueFormat("0"));

                    dodgeFlag = false;
                } else {
                    jp2.AddElement(ElementSegment.getOneSegment(queryIndex, 100, queryIndex, 102, jp2.getScalar()));
                    jp2.AddElement(ElementText.getOneText(queryIndex - 4, 103, LenStringFormater(Double.toString(queryScalar.getUnScale(queryIndex)), queryLen), jp2.getScalar()).setValueFormat("0"));
                    dodgeFlag = true;
                }
            }

            // Polygon corners are listed query start, query end, subject end, subject start, with
            // the query edge at y 100 and the subject edge at y 0.
            Double queryStartY = 100d;
            Double queryEndY = 100d;
            Double subjectStartY = 0d;
            Double subjectEndY = 0d;

            // The gray scale is built from this hit's bit score strings, and each polygon's fill
            // is looked up with the same string, so shades are relative within one hit.
            GeomColor gc = new GeomColor(scoreArr, new Color(200, 200, 200), new Color(150, 150, 150), new Color(100, 100, 100));

            for (int index = 0; index < queryStartArr.size(); index++) {
                ArrayList<Double> inDouble = new ArrayList<>();
                inDouble.add(queryScalar.getScale(Double.parseDouble(queryStartArr.get(index))));
                inDouble.add(queryStartY);
                inDouble.add(queryScalar.getScale(Double.parseDouble(queryEndArr.get(index))));
                inDouble.add(queryEndY);
                inDouble.add(subjectScalar.getScale(Double.parseDouble(subjectEndArr.get(index))));
                inDouble.add(subjectEndY);
                inDouble.add(subjectScalar.getScale(Double.parseDouble(subjectStartArr.get(index))));
                inDouble.add(subjectStartY);
                // Declared inside the loop body, curHsp is effectively final and can be captured
                // by the click action.
                Hsp curHsp = HspArr.get(index);
                jp2.AddElement(ElementPolygon.getOnePloygon(inDouble, jp2.getScalar()).setFill(gc.getColorOf(curHsp.getHspBitScore())).setFillAlpha(0.5f)
                        .addMyAction(new JJAction() {
                            @Override
                            public void act(JJMouseAdapter jjma, GeomElement ge) {
                                ShowMessage sm = new ShowMessage("Alignment Info", "Bit Score: " + curHsp.getHspBitScore() + "\n" + "E value: " + curHsp.getHspEvalue()
                                        + "\n" + "Query Start: " + curHsp.getHspQueryFrom() + "\n" + "Query End: " + curHsp.getHspQueryTo() + "\n"
                                        + "Query Frame: " + curHsp.getHspQueryFrame() + "\n" + "Subject Start: " + curHsp.getHspHitFrom() + "\n"
                                        + "Subject End: " + curHsp.getHspHitTo() + "\n" + "Subject Frame: " + curHsp.getHspHitFrame() + "\n"
                                        + "Alignment Length: " + curHsp.getHspAlignLen() + "\n");
                                sm.setVisible(true);
                            }
                        }));
            }

            // The subject axis is the line at y 0. Its name label at y -38 lies below the lowest
            // tick label, at -14.
            jp2.AddElement(ElementSegment.getOneSegment(0, 0, 100, 0, jp2.getScalar()));
            jp2.AddElement(ElementText.getOneText(10, -38, "Subject: " + subjectName, jp2.getScalar()));

            // Add Subject Scale
            dodgeFlag = false;
            // Subject ticks point downward, to y -2 or y -7, and use the same alternation as the
            // query ticks, restarting with a short tick at 0.
            for (int subjectIndex = 0; subjectIndex <= 100; subjectIndex += 10) {

                if (dodgeFlag) {
                    jp2.AddElement(ElementSegment.getOneSegment(subjectIndex, 0, subjectIndex, -7, jp2.getScalar()));
                    jp2.AddElement(ElementText.getOneText(subjectIndex - 4, -14, LenStringFormater(Double.toString(subjectScalar.getUnScale(subjectIndex)), subjectLen), jp2.getScalar()).setValueFormat("0"));
                    dodgeFlag = false;
                } else {
                    jp2.AddElement(ElementSegment.getOneSegment(subjectIndex, 0, subjectIndex, -2, jp2.getScalar()));
                    jp2.AddElement(ElementText.getOneText(subjectIndex - 4, -8, LenStringFormater(Double.toString(subjectScalar.getUnScale(subjectIndex)), subjectLen), jp2.getScalar()).setValueFormat("0"));
                    dodgeFlag = true;
                }
            }

            JButton getInfoButton = new JButton("Get Cur Blast Hit Info");
            getInfoButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ShowMessage sm = new ShowMessage("Alignment Info",
                            "Query Name:" + queryName + "\n"
                            + "Query Len:" + queryLen + "\n"
                            + "Subject Def: " + ahit.getHitDef() + "\n"
                            + "Subject Len: " + ahit.getHitLen() + "\n"
                            + "Subject GI: " + ahit.getHitId() + "\n"
                            + "Subject Accession: " + ahit.getHitAccession() + "\n"
                    );
                    sm.setVisible(true);
                }
            });

            JButton saveSVGButton = new JButton("Export Image as .SVG File");
            saveSVGButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        JFileChooser jfc = new JFileChooser();
                        // Nothing is written if the chooser is cancelled or returns no file.
                        if (jfc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION || jfc.getSelectedFile() == null) {
                            return;
                        }
                        String outFilePath = jfc.getSelectedFile().getAbsolutePath();
                        // The suffix check is case-sensitive: "plot" becomes "plot.svg", and
                        // "plot.SVG" becomes "plot.SVG.svg".
                        if (!outFilePath.endsWith(".svg")) {
                            outFilePath = outFilePath + ".svg";
                        }
                        jp2.print(outFilePath);
                    } catch (IOException ex) {
                        Logger.getLogger(BlastAlignmentShowerGUI.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            // Both buttons are placed in the plot's lower panel before the window is shown.
            jp2.getDownPanel().add(getInfoButton);
            jp2.getDownPanel().add(saveSVGButton);
            jp2.JustShowIt(queryName + " to " + ahit.getHitDef());
        }
    }

    /**
     * Formats a tick position using a unit chosen from the character count of maxLen. Under 5
     * characters, inLen is returned unchanged. From 5 to 7 characters, inLen is divided by 1000
     * and given "kb". From 8 to 10, it is divided by 1,000,000 and given "mb". The result is shown
     * with one decimal: maxLen "25000" and inLen "12500.0" give "12.5kb", and maxLen "1500"
     * returns "750.0" as is.
     */
    public String LenStringFormater(String inLen, String maxLen) {
        DecimalFormat labelTextFormater = new DecimalFormat("0.0");
        int numLen = maxLen.valueOf(maxLen).length();
        double substrNum = 0d;
        String suffixString = "";
        if (numLen < 5) {
            return inLen;
        }
        if (numLen < 8) {
            substrNum = Double.parseDouble("1000");
            suffixString = "kb";
        } else {
            if (numLen < 11) {
                substrNum = Double.parseDouble("1000000");
                suffixString = "mb";
            }
        }

        return labelTextFormater.format(Double.parseDouble(inLen) / substrNum) + suffixString;
    }

    //====main function =======================================
    public static void main(String[] args) throws IOException, Exception {

        // Reads only the first iteration from a fixed BLAST XML path and closes the reader before
        // drawing. The Iteration keeps what was read, and the shower then opens dialogs for up to
        // three hits.
        BlastXmlReader bxr = new BlastXmlReader();
        String inBlastXML = "C:\\Users\\sampleuser\\AppData\\Local\\Temp\\TBtools15531646794973919222.blastTmp";
        String NumOfHitPerQuery = "3";
        bxr.setTargetFile(new File(inBlastXML));
        Iteration ita = bxr.getNextIteration();
        bxr.close();

        BlastAlignmentShowerGUI bas = new BlastAlignmentShowerGUI();
        bas.setIta(ita);
        bas.setShowHitNum(Integer.parseInt(NumOfHitPerQuery));

        bas.showOneAlignment();

    }

}
