/*
 * Pages through a large delimited text file without loading it whole. open scans the file once,
 * keeping the header and the byte offset where each page of PAGE_ROWS data rows begins. showPage
 * seeks to one of those offsets and reads at most PAGE_ROWS lines into the shared model. start
 * asks for the file, calls open, then builds the dialog and a page spinner that calls showPage.
 */
package brasalor.GUIexcutors.TableManipulatorGUI;

import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

/**
 * Shows a large table file (tab-separated; comma-separated for .csv) one page of rows at a time.
 * The first line gives the column names; only the shown page is read.
 */
public class BigTableViewer extends JDialog {

    static final int PAGE_ROWS = 1000;

    private File inFile;
    private String separator;
    /** Byte offset of the first row of each page. */
    private final List<Long> pageStarts = new ArrayList<>();
    private final DefaultTableModel model = new DefaultTableModel();

    /** Asks for a table file and shows its first page. */
    public void start() throws IOException {
        JFileChooser jfc = new JFileChooser();
        // Cancelling returns before any state is set, so no dialog appears.
        if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        open(jfc.getSelectedFile());
        JTable table = new JTable(model);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Math.max keeps a valid spinner range when pageStarts is empty, as it is for a
        // header-only file.
        JSpinner pageSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Math.max(1, pageStarts.size()), 1));
        pageSpinner.addChangeListener(e -> {
            try {
                // Spinner values are 1-based and pageStarts is 0-based, so page 3 reads from
                // pageStarts.get(2).
                showPage((Integer) pageSpinner.getValue() - 1);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage());
            }
        });
        JPanel north = new JPanel();
        north.add(new JLabel("Page (" + PAGE_ROWS + " rows each, " + pageStarts.size() + " pages):"));
        north.add(pageSpinner);
        setTitle(inFile.getName());
        add(north, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(1000, 650);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /** Reads the header and the page offsets, then shows page 1. */
    private void open(File file) throws IOException {
        inFile = file;
        separator = file.getName().toLowerCase().endsWith(".csv") ? "," : "\t";
        pageStarts.clear();
        String[] columns;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            long pos = 0;
            // rows starts at -1, so the header's newline makes it 0 and records the offset after
            // the header as page 1; each further 1000 newlines adds a page. Counting raw '\n'
            // bytes works for UTF-8, whose multibyte sequences never contain that byte.
            long rows = -1;
            int b;
            ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
            while ((b = in.read()) != -1) {
                pos++;
                if (rows < 0 && b != '\n') {
                    headerBytes.write(b);
                }
                if (b == '\n') {
                    rows++;
                    if (rows % PAGE_ROWS == 0) {
                        pageStarts.add(pos);
                    }
                }
            }
            // Carriage returns are dropped for CRLF files, and the -1 limit keeps trailing empty
            // column names.
            columns = new String(headerBytes.toByteArray(), StandardCharsets.UTF_8).replace("\r", "").split(separator, -1);
            // A final newline exactly at a page boundary leaves an offset equal to the file
            // length, which would be an empty page, so that offset is dropped.
            if (!pageStarts.isEmpty() && pageStarts.get(pageStarts.size() - 1) >= pos) {
                pageStarts.remove(pageStarts.size() - 1);
            }
        }
        model.setColumnIdentifiers(columns);
        showPage(0);
    }

    private void showPage(int page) throws IOException {
        // Clearing first means a page past the end shows an empty table rather than stale rows.
        model.setRowCount(0);
        if (page >= pageStarts.size()) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(inFile, "r")) {
            raf.seek(pageStarts.get(page));
            // Decoding starts at the seeked byte where the row begins; readLine also drops the \r
            // of CRLF lines.
            BufferedReader br = new BufferedReader(new InputStreamReader(Channels.newInputStream(raf.getChannel()), StandardCharsets.UTF_8));
            String line;
            for (int i = 0; i < PAGE_ROWS && (line = br.readLine()) != null; i++) {
                model.addRow((Object[]) line.split(separator, -1));
            }
        }
    }
}
