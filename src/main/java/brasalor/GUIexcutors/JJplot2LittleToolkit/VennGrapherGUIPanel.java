package brasalor.GUIexcutors.JJplot2LittleToolkit;

import GUIbeans.FileOutputPanel;

import brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn5.Venn5;
import brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn6.Venn6;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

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

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 8, 4, 8);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        form.add(new JLabel("Graph file (optional; .svg, .pdf, .png; a window if empty):"), c);
        c.gridy = 1;
        form.add(new JLabel("Save ID lists to (optional; a folder, or a path used as prefix):"), c);
        c.gridy = 2;
        form.add(regionModeBox, c);
        c.gridy = 3;
        form.add(startButton, c);
        c.gridy = 4;
        c.gridwidth = 2;
        form.add(statusLabel, c);
        c.gridwidth = 1;
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 0;
        form.add(graphPanel, c);
        c.gridy = 1;
        form.add(listsPanel, c);
        add(form, BorderLayout.SOUTH);
        startButton.addActionListener(e -> start());
    }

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
        boolean six = !idsOf(5).isEmpty();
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
                venn.setInArrA(idsOf(0));
                venn.setInArrB(idsOf(1));
                venn.setInArrC(idsOf(2));
                venn.setInArrD(idsOf(3));
                venn.setInArrE(idsOf(4));
                venn.setInArrF(idsOf(5));
                venn.setOutGraph(graph);
                venn.setOutPutFile(idLists);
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
                venn.setRegionMode(regionModeBox.isSelected());
                venn.setOutGraph(graph);
                venn.setOutPutFile(idLists);
                venn.getOverlap();
                venn.getVennGraph();
            }
            statusLabel.setText(graph == null ? "Finished." : "Finished: " + graph.getAbsolutePath());
        } catch (Exception ex) {
            Logger.getLogger(VennGrapherGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage());
        }
    }
}
