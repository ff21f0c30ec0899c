/*
 * Opens BAM files and shows their records and header in a Swing window. Each way of opening (the
 * File menu, drag and drop onto the window, or loadBAMFileFromAPI) ends in loadBAMFile, which
 * opens a BAMReader on a SwingWorker thread. When that work is done, loadBAMFile enables the
 * viewer and controls, hands the reader to the control panel and starts loadRecords. The bamReader
 * field is the state every handler shares: loadRecords, queryRegion and toggleHeaderDisplay do
 * nothing while it is null, and the status text is rebuilt from it. The constructor must build the
 * components before wiring any handler to them.
 */
package solvovia;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

/**
 * Main GUI window for the BAM Preview application.
 * Provides menu bar, controls, and display areas for BAM file visualization.
 */
public class MainFrame extends JFrame {
    /**
     * Records startup, the drag-and-drop setup, dropped files and each load, query or header
     * failure, with the exception attached where there is one.
     */
    private static final Logger logger = Logger.getLogger(MainFrame.class.getName());
    
    /**
     * The one open reader for this frame; null until the first load starts, set back to null when
     * a later load begins, and replaced by the new reader once it opens.
     */
    private BAMReader bamReader;
    private BAMViewer bamViewer;
    private ControlPanel controlPanel;
    private JLabel statusLabel;
    private JMenuBar menuBar;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JMenuItem openMenuItem;
    private JMenuItem exitMenuItem;
    private JMenuItem aboutMenuItem;
    
    /**
     * initializeGUI must run first because setupEventHandlers attaches listeners to the menu items
     * and control panel it creates; in the other order those fields are still null and the
     * constructor throws a NullPointerException.
     */
    public MainFrame() {
        initializeGUI();
        setupEventHandlers();
        setupDragAndDrop();
        logger.info("BAM Preview application started");
    }
    
    private void initializeGUI() {
        setTitle("BAM File Preview Tool");
        // Closing the window only disposes the frame. The Exit menu item also closes the reader.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // The size is set before setLocationRelativeTo(null), because centering on the screen uses
        // the frame's current size.
        setSize(1200, 800);
        setLocationRelativeTo(null);
        
        // Create menu bar
        createMenuBar();
        
        // Create components
        bamViewer = new BAMViewer();
        controlPanel = new ControlPanel();
        statusLabel = new JLabel("Ready - No BAM file loaded");
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        
        // Layout components
        setLayout(new BorderLayout());
        
        // Top panel for controls
        add(controlPanel, BorderLayout.NORTH);
        
        // Center panel for BAM viewer
        add(bamViewer, BorderLayout.CENTER);
        
        // Bottom panel for status
        add(statusLabel, BorderLayout.SOUTH);
        
        // Initially disable viewer and controls until file is loaded
        bamViewer.setEnabled(false);
        // Both stay disabled until a load succeeds; the done() step of loadBAMFile enables them,
        // and its error path disables them again.
        controlPanel.setEnabled(false);
    }
    
    private void createMenuBar() {
        menuBar = new JMenuBar();
        
        // File menu
        fileMenu = new JMenu("File");
        openMenuItem = new JMenuItem("Open BAM File...");
        // The string form of getKeyStroke takes lower-case modifier names followed by the key
        // name.
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl O"));
        exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl Q"));
        
        fileMenu.add(openMenuItem);
        fileMenu.addSeparator();
        fileMenu.add(exitMenuItem);
        
        // Help menu
        helpMenu = new JMenu("Help");
        aboutMenuItem = new JMenuItem("About");
        helpMenu.add(aboutMenuItem);
        
        menuBar.add(fileMenu);
        menuBar.add(helpMenu);
        
        setJMenuBar(menuBar);
    }
    
    /**
     * Each listener only forwards to a private method, so the menu, the keyboard shortcuts and the
     * control-panel buttons share one code path per action.
     */
    private void setupEventHandlers() {
        // File menu handlers
        openMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openBAMFile();
            }
        });
        
        exitMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exitApplication();
            }
        });
        
        // Help menu handlers
        aboutMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showAboutDialog();
            }
        });
        
        // Control panel handlers
        controlPanel.setLoadButtonListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loadRecords();
            }
        });
        
        controlPanel.setQueryButtonListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                queryRegion();
            }
        });
        
        // Header display handler
        controlPanel.setShowHeaderListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleHeaderDisplay();
            }
        });
    }
    
    private void openBAMFile() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories pass so the user can move through folders. The extension test
                // ignores case, so "sample.BAM" is listed as well as "sample.bam".
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".bam");
            }
            
            @Override
            public String getDescription() {
                return "BAM Files (*.bam)";
            }
        });
        
        // The chooser opens in the process's working directory rather than the user's home
        // directory.
        fileChooser.setCurrentDirectory(new File("."));
        
        // Cancelling or closing the dialog returns without touching the current reader, so a file
        // that is already open stays loaded.
        if (fileChooser.showOpenDialog(MainFrame.this) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            String filePath = selectedFile.getAbsolutePath();
            loadBAMFile(filePath);
        }
    }
    
    /**
     * Opens a file in two phases. The background phase closes any old reader, opens the new one
     * and parses its header. The done phase runs on the event dispatch thread and applies the
     * result to the window. Each call starts its own worker, so two loads started quickly can run
     * at the same time.
     */
    private void loadBAMFile(String filePath) {
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                statusLabel.setText("Loading BAM file...");
                
                // Close existing reader if any
                if (bamReader != null) {
                    // Closes the previous reader before the field is replaced, so only one reader
                    // stays open per frame. The field is cleared so a failed open leaves no closed
                    // reader behind.
                    bamReader.close();
                    bamReader = null;
                }
                
                // Create new reader
                bamReader = new BAMReader(filePath);
                
                // Load header
                new BAMHeader(bamReader.getHeader());
                
                // Reaching this point means the reader opened and the BAMHeader constructor parsed
                // its header. That object is discarded, so header parsing serves only as a check:
                // an exception there ends the task and reaches done() like any failure to open.
                return null;
            }
            
            @Override
            protected void done() {
                try {
                    get(); // Check for exceptions
                    
                    // Enable controls
                    bamViewer.setEnabled(true);
                    controlPanel.setEnabled(true);
                    // The control panel receives the new reader only after a successful open, so
                    // its region and header features never see a reader that failed to open.
                    controlPanel.setBAMReader(bamReader);
                    
                    statusLabel.setText("BAM file loaded: " + bamReader.getFilePath() + 
                                     (bamReader.isIndexed() ? " (indexed)" : " (not indexed)"));
                    
                    // Load initial records
                    loadRecords();
                    
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to load BAM file", e);
                    // get() wraps a failure from the background phase in an ExecutionException,
                    // whose message is the cause's class name and message; that text is what the
                    // dialog shows.
                    JOptionPane.showMessageDialog(MainFrame.this, 
                        "Failed to load BAM file: " + e.getMessage(), 
                        "Error", 
                        JOptionPane.ERROR_MESSAGE);
                    statusLabel.setText("Error loading BAM file");
                    // The previous file is closed by now, so nothing stays open for loads or queries.
                    bamViewer.setEnabled(false);
                    controlPanel.setBAMReader(null);
                    controlPanel.setEnabled(false);
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * Used both after each successful open and by the Load button. The guard makes the button do
     * nothing when no file is open. The background phase passes the panel's max-records value to
     * readRecords and hands the result to the viewer.
     */
    private void loadRecords() {
        if (bamReader == null) return;
        
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                statusLabel.setText("Loading records...");
                
                int maxRecords = controlPanel.getMaxRecords();
                bamViewer.displayRecords(bamReader.readRecords(maxRecords));
                return null;
            }
            
            @Override
            protected void done() {
                try {
                    get(); // Check for exceptions
                    // On success only the status changes. Failures are logged and shown in the
                    // status line, without the dialog that a failed open brings up.
                    statusLabel.setText("Records loaded");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to load records", e);
                    statusLabel.setText("Error loading records: " + e.getMessage());
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * Validates on the event dispatch thread before any background work starts. An unindexed file
     * is rejected first with its own warning. The inputs are copied into effectively final locals,
     * which the anonymous worker reads.
     */
    private void queryRegion() {
        if (bamReader == null || !bamReader.isIndexed()) {
            JOptionPane.showMessageDialog(this, 
                "BAM file must be indexed for region queries", 
                "Warning", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        String chromosome = controlPanel.getChromosome();
        int start = controlPanel.getStartPosition();
        int end = controlPanel.getEndPosition();
        int maxRecords = controlPanel.getMaxRecords();
        
        // The end must be greater than the start, and the start must be positive. Example: start
        // 100 and end 100 is rejected, start 0 and end 50 is rejected, and start 1 and end 2 is
        // accepted.
        if (chromosome.isEmpty() || start <= 0 || end <= start) {
            JOptionPane.showMessageDialog(this, 
                "Please enter valid region coordinates", 
                "Invalid Input", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                statusLabel.setText("Querying region...");
                
                // The reader comes from the field at the time the worker runs, not from when the
                // button was pressed.
                bamViewer.displayRecords(bamReader.queryRegion(chromosome, start, end, maxRecords));
                return null;
            }
            
            @Override
            protected void done() {
                try {
                    get(); // Check for exceptions
                    statusLabel.setText("Region query completed");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to query region", e);
                    statusLabel.setText("Error querying region: " + e.getMessage());
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * Runs synchronously on the event dispatch thread and does nothing until a file is open. Each
     * time the header is shown, a fresh BAMHeader is built from the reader rather than reusing
     * one.
     */
    private void toggleHeaderDisplay() {
        if (bamReader == null) {
            return;
        }
        
        boolean showHeader = controlPanel.isShowHeaderSelected();
        bamViewer.setShowHeader(showHeader);
        
        if (showHeader) {
            try {
                BAMHeader header = new BAMHeader(bamReader.getHeader());
                bamViewer.displayHeader(header);
                statusLabel.setText("Header display enabled");
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error displaying header", e);
                // The viewer's header is cleared when parsing fails, so the old header is not left
                // on screen next to the error message.
                bamViewer.clearHeader();
                statusLabel.setText("Error displaying header: " + e.getMessage());
            }
        } else {
            bamViewer.clearHeader();
            // Turning the header off restores the same loaded-file status text that a successful
            // load sets.
            if (bamReader.isIndexed()) {
                statusLabel.setText("BAM file loaded: " + bamReader.getFilePath() + " (indexed)");
            } else {
                statusLabel.setText("BAM file loaded: " + bamReader.getFilePath() + " (not indexed)");
            }
        }
    }
    
    private void setupDragAndDrop() {
        // The DropTarget constructor registers itself with the content pane, so the object needs
        // no field to stay active. Drops over the menu bar do not reach it.
        new DropTarget(getContentPane(), new DropTargetListener() {
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                // During a drag, only the data flavor is checked. The .bam extension is tested at
                // drop time, so any file list is accepted while the user drags.
                if (isDragAcceptable(dtde)) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                    statusLabel.setText("Drop BAM file here to open...");
                } else {
                    dtde.rejectDrag();
                }
            }
            
            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                if (isDragAcceptable(dtde)) {
                    // Rewrites the status on each drag movement, so other code that changes the
                    // status during a drag is overwritten right away.
                    statusLabel.setText("Drop BAM file here to open...");
                }
            }
            
            @Override
            public void dropActionChanged(DropTargetDragEvent dtde) {
                // Not needed for this implementation
            }
            
            @Override
            public void dragExit(DropTargetEvent dte) {
                // Restore previous status
                if (bamReader != null) {
                    // Leaving the window puts back the status that matches the current reader, the
                    // same text that a finished load shows.
                    statusLabel.setText("BAM file loaded: " + bamReader.getFilePath() + 
                                      (bamReader.isIndexed() ? " (indexed)" : " (not indexed)"));
                } else {
                    statusLabel.setText("Ready - No BAM file loaded");
                }
            }
            
            @Override
            public void drop(DropTargetDropEvent dtde) {
                try {
                    Transferable transferable = dtde.getTransferable();
                    
                    if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        // The drop is accepted as a copy, matching the action offered in
                        // dragEnter, before the file list is read from the transferable.
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);
                        
                        @SuppressWarnings("unchecked")
                        List<File> droppedFiles = (List<File>) transferable.getTransferData(
                            DataFlavor.javaFileListFlavor);
                        
                        if (!droppedFiles.isEmpty()) {
                            // Only the first file is used. Dropping a.bam and b.bam together loads
                            // a.bam and ignores b.bam.
                            File file = droppedFiles.get(0);
                            
                            if (file.getName().toLowerCase().endsWith(".bam")) {
                                loadBAMFile(file.getAbsolutePath());
                                // loadBAMFile only starts the worker, so true here reports the
                                // drop itself. A file that then fails to open is reported later by
                                // the error dialog of loadBAMFile.
                                dtde.dropComplete(true);
                                logger.info("BAM file dropped and loaded: " + file.getAbsolutePath());
                            } else {
                                statusLabel.setText("Error: Only BAM files (.bam) are supported");
                                JOptionPane.showMessageDialog(MainFrame.this,
                                    "Please drop a BAM file (.bam extension)",
                                    "Invalid File Type",
                                    JOptionPane.WARNING_MESSAGE);
                                dtde.dropComplete(false);
                            }
                        } else {
                            dtde.dropComplete(false);
                        }
                    } else {
                        // Drops that carry no file list, such as plain text, are refused outright
                        // rather than accepted and then failed.
                        dtde.rejectDrop();
                    }
                } catch (Exception e) {
                    // Catches failures from reading the transferred data, such as an unsupported
                    // flavor or an I/O error, and ends the drop as failed.
                    logger.log(Level.WARNING, "Error handling dropped file", e);
                    statusLabel.setText("Error: Failed to load dropped file");
                    dtde.dropComplete(false);
                }
            }
            
            private boolean isDragAcceptable(DropTargetDragEvent dtde) {
                // Checks the flavor only. A dragged list that holds folders or non-BAM files is
                // still accepted until the drop.
                return dtde.getTransferable().isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }
        });
        
        logger.info("Drag-and-drop support initialized");
    }
    
    private void showAboutDialog() {
        String aboutText = "BAM File Preview Tool\n\n" +
                          "A fast visualization tool for BAM files\n" +
                          "Built with Java 11 and htsjdk library\n\n" +
                          "Features:\n" +
                          "- Browse BAM file contents\n" +
                          "- Query specific genomic regions\n" +
                          "- View alignment details\n" +
                          "- Drag-and-drop BAM files to open\n";
        
        JOptionPane.showMessageDialog(this, aboutText, "About BAM Preview", JOptionPane.INFORMATION_MESSAGE);
    }
    
    private void exitApplication() {
        if (bamReader != null) {
            // Closes the reader before the window goes away. The field keeps its value, but the
            // frame is not used after dispose().
            bamReader.close();
        }
        // Closes this window only; the program that opened it keeps running.
        dispose();
    }
    
    /**
     * Loads a BAM file programmatically on the event dispatch thread.
     */
    public void loadBAMFileFromAPI(String filePath) {
        // Returns at once without waiting for the load. The result appears later in the status
        // line, or in an error dialog if the open fails.
        SwingUtilities.invokeLater(() -> {
            loadBAMFile(filePath);
        });
    }
    
    public static void main(String[] args) {
        try {
            // The look and feel is set only when this is the first window of the program, so a
            // host window that opens the viewer keeps its own. If it fails, Swing keeps its default.
            if (java.awt.Frame.getFrames().length == 0) {
                // Runs before any frame is created, so the components built afterwards take this
                // look and feel.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                | UnsupportedLookAndFeelException e) {
            logger.log(Level.WARNING, "Could not set system look and feel", e);
        }
        
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The frame is built on the event dispatch thread, as Swing requires for creating
                // components.
                new MainFrame().setVisible(true);
            }
        });
    }
}
