/*
 * Renders a gel image from fragment sizes typed one lane per line. Pressing Start parses the text
 * into one array of sizes per lane and works out the minimum size to show. It then runs a single
 * Marker over each lane to get one JIGSubPanel per lane, with lane labels applied by position. The
 * sub-panels are shifted side by side and passed to JIGUtils.quickShow. The work runs on a new
 * thread, and the Start button is disabled until that thread finishes.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import brasalor.GUIexcutors.TBtools;
import brasalor.bioDoer.GarteRoToolkit.GelImage.Marker;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import gartero.OtherTools.JIGUtils;
import gartero.engine.JIGSubPanel;

public class eGelImagePanel extends javax.swing.JPanel {

    public eGelImagePanel() {
        initComponents();

        // Size display is on by default; the checkbox state is read again on each run.
        shwoSizeCheckBox.setSelected(true);

        // Sample input of four lanes: a seven-value ladder from 2000 down to 100, then 798, then
        // 1233 and 228, then 1688 and 1598.
        jTextArea2.setText("2000,1500,1000,750,500,250,100\n798\n1233,228\n1688,1598\n");

        StartButton.setBackground(TBtools.blueColor);
        StartButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Parsing and rendering run on a separate thread, and the finally block re-enables
                // Start whether the run succeeds or throws.
                new Thread() {
                    @Override
                    public void run() {

                        try {

                            StartButton.setEnabled(false);

                            
                            ArrayList<double[]> fragRangeArrList = new ArrayList<>();
                            // Splitting on runs of CR/LF merges blank lines between lanes, and the
                            // default split limit drops the trailing empty string, so the sample
                            // gives four lanes. Every value must parse as a double; a non-numeric
                            // or empty entry throws NumberFormatException, which ends the run.
                            String[] lanes = jTextArea2.getText().split("[\r\n]+");
                            for (String fragArr : lanes) {
                                String[] rangeArr = fragArr.split(",");
                                double[] markerRanges = new double[rangeArr.length];
                                for (int curI = 0; curI < rangeArr.length; curI++) {
                                    markerRanges[curI] = Double.parseDouble(rangeArr[curI]);
                                }
                                fragRangeArrList.add(markerRanges);
                            }

                            String limitedRange = jTextField1.getText();
                            
                            // Starts at Integer.MAX_VALUE so the first value scanned in Auto mode
                            // replaces it.
                            double limitedSize = Integer.MAX_VALUE;
                            // Only the exact, case-sensitive text Auto triggers the scan over
                            // every lane, which gives 100 for the sample input; any other text is
                            // parsed as a number and used as given.
                            if (limitedRange.equals("Auto")) {
                                for (double[] curDArr : fragRangeArrList) {
                                    for (double curValue : curDArr) {
                                        if (limitedSize > curValue) {
                                            limitedSize = curValue;
                                        }
                                    }
                                }
                            } else {
                                limitedSize = Double.parseDouble(limitedRange);
                            }

                            ArrayList<JIGSubPanel> subPanelArr = new ArrayList<>();

                            // One Marker renders every lane; its show-size flag is set once, and
                            // its lane label is set before each run call.
                            Marker mk = new Marker();
                            mk.setShowSize (shwoSizeCheckBox.isSelected());
                            
                            ArrayList<String> laneLabel = null;
                            
                            // laneLabel stays null when the label box is empty, and then
                            // setLaneLabel is never called.
                            if(!laneLabelTextArea.getText().isEmpty())
                            {
                                 laneLabel = new ArrayList<>();
                                 // Labels are matched to lanes by position; lanes beyond the last
                                 // label get an empty label. With limit -1, a trailing
                                 // newline adds an empty label at the end.
                                 for(String curLabel : laneLabelTextArea.getText().split("[\r\n]+",-1 ))
                                 {
                                     laneLabel.add (curLabel);
                                 }
                            }
                            
                            // Position in laneLabel, kept in step with the lane loop.
                            int curLabelIndex = 0;
                            for (double[] curFragArr : fragRangeArrList) {
                                
                                
                                
                                if(laneLabel != null)
                                {
                                    // With labels A and B for four lanes, indexes 2 and 3 are not
                                    // below size 2, so the third and fourth lanes get an empty
                                    // string.
                                    mk.setLaneLabel( curLabelIndex < laneLabel.size() ? laneLabel.get(curLabelIndex) : "");
                                }
                                
                                subPanelArr.add(mk.run(curFragArr, limitedSize));
                                curLabelIndex ++;
                            }

                            // The array holds the same sub-panel objects as the list, so the
                            // position shifts below apply to what quickShow receives.
                            JIGSubPanel[] panelArr = new JIGSubPanel[subPanelArr.size()];
                            subPanelArr.toArray(panelArr);

                            // Each lane takes 149 units with no gap, so lane i moves right by 149
                            // times i: the third lane moves by 298.
                            int panelWidth = 149;
                            int panelInterval = 0;
                            int startPos = 0;
                            for(JIGSubPanel curSubPanel: subPanelArr)
                            {
                                // Only the x of the first two points returned by getPoints is
                                // shifted; y stays unchanged.
                                Point2D[] curPoints = curSubPanel.getPoints();
                                curPoints[0].setLocation(curPoints[0].getX() + startPos, curPoints[0].getY());
                                curPoints[1].setLocation(curPoints[1].getX() + startPos, curPoints[1].getY());
                                startPos = startPos + panelWidth + panelInterval;
                            }
                            
                            JIGUtils.quickShow(panelArr);
                        } finally {
                            StartButton.setEnabled(true);
                        }
                    }
                }.start();

            }
        });
    }

    /**
     * Generated form layout: a title label, the fragment area and the lane label area side by
     * side, and a bottom row with the min-size field, the Show Size checkbox and Start.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel1 = new JLabel();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTextArea2 = new JTextArea();
        StartButton = new JButton();
        jLabel2 = new JLabel();
        jTextField1 = new JTextField();
        shwoSizeCheckBox = new JCheckBox();
        jPanel2 = new JPanel();
        jScrollPane2 = new JScrollPane();
        laneLabelTextArea = new JTextArea();

        // The title is bold and 20 points larger than the default label font.
        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | Font.BOLD, jLabel1.getFont().getSize() + 20));
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("e-GelImage");

        jPanel1.setBorder(BorderFactory.createTitledBorder("Fragment Array, One Lane Each Line."));

        jTextArea2.setColumns(20);
        jTextArea2.setRows(5);
        jScrollPane1.setViewportView(jTextArea2);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 299, Short.MAX_VALUE)
                .addContainerGap())
        );

        StartButton.setText("Start");

        jLabel2.setText("Min Size:");

        // Auto makes each run use the smallest entered fragment as the minimum size.
        jTextField1.setText("Auto");

        shwoSizeCheckBox.setText("Show Size");

        jPanel2.setBorder(BorderFactory.createTitledBorder("Lane Labels"));

        laneLabelTextArea.setColumns(20);
        laneLabelTextArea.setRows(5);
        jScrollPane2.setViewportView(laneLabelTextArea);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The lane label area keeps a fixed preferred width of 156 and is aligned to the trailing
        // edge.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 156, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2)
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the title spans the full width and the fragment panel grows while the
        // label panel keeps its preferred width; the bottom row ends with Start at a fixed width
        // of 420.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(shwoSizeCheckBox)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(StartButton, GroupLayout.PREFERRED_SIZE, 420, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertically, both text panels share the stretchable middle row, and the bottom controls
        // align on their baseline with Start fixed at a height of 43.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(StartButton, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)
                    .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(shwoSizeCheckBox))
                .addContainerGap())
        );
    }

    /**
     * Assigned in initComponents; on each run, the Start thread reads jTextArea2, jTextField1,
     * laneLabelTextArea and shwoSizeCheckBox.
     */
    private JButton StartButton;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTextArea jTextArea2;
    private JTextField jTextField1;
    private JTextArea laneLabelTextArea;
    private JCheckBox shwoSizeCheckBox;
}
