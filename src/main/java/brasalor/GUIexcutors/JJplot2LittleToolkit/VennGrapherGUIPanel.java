/*
 * Six title fields and six text areas each supply one set of trimmed, non-blank lines. A non-empty
 * sixth set selects Venn6; otherwise Venn5 uses sets A to E. The chosen object receives the
 * titles, the sets, the optional graph file and the optional ID-list output. getOverlap and then
 * getVennGraph run on the event thread. Region mode reaches only Venn5 and is refused when a sixth
 * set exists. A status line or an error dialog reports the result.
 */
package brasalor.GUIexcutors.JJplot2LittleToolkit;

import GUIbeans.BackgroundTask;
import GUIbeans.FileOutputPanel;
import GUIbeans.FormPanel;

import brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn5.Venn5;
import brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn6.Venn6;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import sybeLia.GUItools.MyPopupMenu;

/**
 * Venn diagram of five or six ID lists (one ID per line, each with a title): {@link Venn5} when
 * the sixth list is empty, else {@link Venn6}. Without a graph file the diagram opens in a window
 * whose region counts list their IDs on click.
 */
public class VennGrapherGUIPanel extends JPanel {

    /**
     * Slot i pairs title i with list i, from 0 for A to 5 for F.
     */
    final JTextField[] titleFields = new JTextField[6];
    final JTextArea[] listAreas = new JTextArea[6];
    final JCheckBox regionModeBox = new JCheckBox("Lists hold regions (chr:start-end; five lists only)");
    final FileOutputPanel graphPanel = new FileOutputPanel();
    final FileOutputPanel listsPanel = new FileOutputPanel();
    final JButton startButton = new JButton("Start");
    final JLabel statusLabel = new JLabel(" ");

    public VennGrapherGUIPanel() {
        super(new BorderLayout());
        JPanel lists = new JPanel(new GridLayout(1, 6, 4, 4));
        for (int i = 0; i < 6; i++) {
            // Default titles come from character arithmetic: 'A' + 2 gives "C".
            titleFields[i] = new JTextField(String.valueOf((char) ('A' + i)));
            listAreas[i] = new JTextArea(15, 10);
            MyPopupMenu.installToTextComponent(listAreas[i]);
            JPanel one = new JPanel(new BorderLayout());
            one.add(titleFields[i], BorderLayout.NORTH);
            one.add(new JScrollPane(listAreas[i]), BorderLayout.CENTER);
            lists.add(one);
        }
        add(new JLabel("Titles and ID lists (one ID per line; leave the sixth empty for five sets):"), BorderLayout.NORTH);
        add(lists, BorderLayout.CENTER);

        FormPanel form = new FormPanel();
        form.addRow("Graph file (optional; .svg, .pdf, .png; a window if empty):", graphPanel);
        form.addRow("Save ID lists to (optional; a folder, or a path used as prefix):", listsPanel);
        form.addRow("", regionModeBox);
        form.addRow("", startButton);
        form.addRow("", statusLabel);
        add(form, BorderLayout.SOUTH);
        startButton.addActionListener(e -> start());
    }

    /**
     * Splits on any line break (\R matches \n, \r\n and \r), trims each line and skips blank ones.
     * Duplicates collapse in the set, so "g1\n g1 \n\n" gives the single ID g1.
     */
    private HashSet<String> idsOf(int i) {
        HashSet<String> ids = new HashSet<>();
        for (String line : listAreas[i].getText().split("\\R")) {
            if (!line.trim().isEmpty()) {
                ids.add(line.trim());
            }
        }
        return ids;
    }

    private void start() {
        String[] t = new String[6];
        for (int i = 0; i < 6; i++) {
            t[i] = titleFields[i].getText().trim();
        }
        // A sixth list holding only blank lines counts as empty, so five sets are drawn.
        boolean six = !idsOf(5).isEmpty();
        // The region conflict is checked before any output file is fetched or any object is built.
        if (six && regionModeBox.isSelected()) {
            JOptionPane.showMessageDialog(this, "Region lists are drawn for five sets only.");
            return;
        }
        File graph = graphPanel.fetchOutputFile();
        File idLists = listsPanel.fetchOutputFile();
        try {
            if (six) {
                Venn6 venn = new Venn6();
                venn.setTitleA(t[0]);
                venn.setTitleB(t[1]);
                venn.setTitleC(t[2]);
                venn.setTitleD(t[3]);
                venn.setTitleE(t[4]);
                venn.setTitleF(t[5]);
                // Each list is parsed again from its current text rather than reusing an earlier
                // result.
                venn.setInArrA(idsOf(0));
                venn.setInArrB(idsOf(1));
                venn.setInArrC(idsOf(2));
                venn.setInArrD(idsOf(3));
                venn.setInArrE(idsOf(4));
                venn.setInArrF(idsOf(5));
                venn.setOutGraph(graph);
                venn.setOutPutFile(idLists);
                // In both branches the overlap call comes before the graph call.
                venn.getOverlap();
                venn.getVennGraph();
            } else {
                Venn5 venn = new Venn5();
                venn.setTitleA(t[0]);
                venn.setTitleB(t[1]);
                venn.setTitleC(t[2]);
                venn.setTitleD(t[3]);
                venn.setTitleE(t[4]);
                venn.setInArrA(idsOf(0));
                venn.setInArrB(idsOf(1));
                venn.setInArrC(idsOf(2));
                venn.setInArrD(idsOf(3));
                venn.setInArrE(idsOf(4));
                // Only Venn5 gets the region flag, which is why start refuses region mode when a
                // sixth set is present.
                venn.setRegionMode(regionModeBox.isSelected());
                venn.setOutGraph(graph);
                venn.setOutPutFile(idLists);
                venn.getOverlap();
                venn.getVennGraph();
            }
            // graph is null when no graph file is set; the message then has no path.
            statusLabel.setText(graph == null ? "Finished." : "Finished: " + graph.getAbsolutePath());
        } catch (Exception ex) {
            BackgroundTask.showError(this, ex);
        }
    }
}
