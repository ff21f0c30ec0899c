/*
 * Starts a local BLAST REST server over two generated protein FASTA files and points the client at
 * it through the dravitor.blast.baseUrl and dravitor.blast.apiKey properties. The tests then drive
 * the client through its service classes and through several Swing front ends. All tests share the
 * static server, the data folder and the target sequence set up once in startServer, and query()
 * derives the search sequence from that target, so Oryza_sativa searches find Or_g2. Swing tests
 * touch components only on the event dispatch thread through onEdt and poll asynchronous results
 * with waitFor. Some tests need no server and check tabular conversion, trust store checks, FASTA
 * typing and tree node removal.
 */
package com.dravitor.blastclient;

import static brasalor.GUIexcutors.PanelTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravitor.blastclient.core.BlastApiClient;
import com.dravitor.blastclient.model.BlastRequest;
import com.dravitor.blastclient.service.BlastService;
import com.dravitor.blastclient.service.SequenceFetchService;
import com.dravitor.blastclient.service.TreeService;
import com.dravitor.blastclient.ui.MainFrame;
import com.dravitor.blastclient.ui.PhylogeneticTreePanel;
import com.dravitor.blastclient.ui.SimplePhylogeneticTreePanel;
import com.dravitor.blastclient.ui.TBtoolsBLASTPanel;
import com.dravitor.blastclient.ui.panel.ResultsPanel;
import com.dravitor.blastclient.ui.panel.SequenceInputPanel;
import com.dravitor.blastclient.ui.panel.StatusPanel;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.blastserver.BlastRestServer;

/** The remote BLAST client against the BLAST server stand-in on 127.0.0.1, with real BLAST+ runs. */
class RemoteBlastTest {

    @TempDir
    static Path data;
    static BlastRestServer server;
    /**
     * The generated sequence Or_g2, set while the files are written and read by query() and the
     * fetch check.
     */
    static String target;

    @BeforeAll
    static void startServer() throws Exception {
        // A fixed seed makes the sequences, and so the alignment figures checked later, the same
        // on every run.
        Random random = new Random(7);
        for (String species : new String[] {"Oryza_sativa", "Zea_mays"}) {
            StringBuilder fasta = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                StringBuilder seq = new StringBuilder();
                for (int j = 0; j < 150; j++) {
                    // Draws from the 20 one-letter amino acid codes, 150 residues per sequence.
                    seq.append("ACDEFGHIKLMNPQRSTVWY".charAt(random.nextInt(20)));
                }
                if (species.startsWith("Oryza") && i == 2) {
                    target = seq.toString();
                }
                // Headers are the species' first two letters, _g and the index, e.g. Or_g2, then
                // the word protein.
                fasta.append('>').append(species, 0, 2).append("_g").append(i).append(" protein\n").append(seq).append('\n');
            }
            Files.createDirectories(data.resolve(species));
            Files.writeString(data.resolve(species).resolve("Protein.fa"), fasta);
        }
        server = new BlastRestServer(data, "test-key");
        // Port 0 asks for any free port; start returns the one bound, which goes into the base
        // URL.
        int port = server.start("127.0.0.1", 0);
        System.setProperty("dravitor.blast.baseUrl", "http://127.0.0.1:" + port + "/api");
        System.setProperty("dravitor.blast.apiKey", "test-key");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
        System.clearProperty("dravitor.blast.baseUrl");
        System.clearProperty("dravitor.blast.apiKey");
    }

    /** A query cut from Or_g2 with two changed residues. */
    static String query() {
        // Keeps 0-based residues 20-49, puts WW in place of residues 50-51 and keeps 52-109,
        // giving 90 residues that align to target positions 21-110. The standalone test expects
        // this as 2 mismatches over 90, 88/90 = 97.778%.
        return ">q\n" + target.substring(20, 50) + "WW" + target.substring(52, 110);
    }

    @Test
    void clientSubmitsPollsAndFetchesHitsAndSequence() throws Exception {
        BlastApiClient client = BlastApiClient.createWithSelfSignedSupport();
        BlastService service = new BlastService(client);
        assertTrue(service.isApiHealthy());
        assertTrue(new TreeService(client).getTreeSpeciesList().contains("Oryza_sativa"));

        BlastRequest request = new BlastRequest("Oryza_sativa", "Protein", query(), "1e-3", 10, "auto");
        String jobId = service.submitBlastJob(request);
        // The job runs BLAST+ on the server, so the client polls until it reports completion.
        assertTrue(service.waitForJobCompletion(jobId, 60000L, 200L).isCompleted());

        assertTrue(service.getBlastResults(jobId, "xml").contains("<Hit_id>Or_g2</Hit_id>"));
        // The same finished job is read in three formats; the tabular one must begin with the row
        // for Or_g2.
        String tabular = service.getBlastResults(jobId, "tabular");
        assertTrue(tabular.startsWith("query\tOr_g2\t"), tabular);
        assertTrue(service.getBlastResults(jobId, "pairwise").contains("Query  1 "));

        // Fetching Or_g2 back must return exactly the generated target sequence.
        SequenceFetchService.SequenceFetchResponse fetched = new SequenceFetchService(client)
                .fetchSequence(null, "Oryza_sativa", "Or_g2", "protein", false, 0, false, 0, true);
        assertEquals(target, fetched.getSequence());
    }

    @Test
    void menuPanelChecksInputThenSubmitsAndShowsHits() throws Exception {
        AtomicReference<TBtoolsBLASTPanel> ref = new AtomicReference<>();
        // The panel is built on the event dispatch thread, and its species tree loads
        // asynchronously, so the test waits until it has more than one row.
        SwingUtilities.invokeAndWait(() -> ref.set(new TBtoolsBLASTPanel()));
        TBtoolsBLASTPanel panel = ref.get();
        JTree tree = find(panel, JTree.class);
        waitFor(() -> tree.getRowCount() > 1);
        StatusPanel status = find(panel, StatusPanel.class);
        JTextArea sequence = find(find(panel, SequenceInputPanel.class), JTextArea.class);
        ResultsPanel results = find(panel, ResultsPanel.class);

        // Typing the species into the tree's search field and firing its action selects it before
        // anything is submitted.
        onEdt(() -> {
            JTextField search = find(find(panel, PhylogeneticTreePanel.class), JTextField.class);
            search.setText("Oryza_sativa");
            search.postActionEvent();
            return null;
        });
        // An empty sequence and a three-residue one are refused with a status message.
        assertEquals("Error: Please enter a sequence to BLAST", submit(panel, status, sequence, ""));
        assertTrue(submit(panel, status, sequence, ">q\nMKV").contains("Sequence is too short"));

        submit(panel, status, sequence, query());
        // The click only starts the job, so the results area is polled until the hit appears.
        waitFor(() -> results.getResultsContent().contains("Or_g2"));
        assertTrue(results.getResultsContent().startsWith("query\tOr_g2\t"));
    }

    @Test
    void minimalPanelWithoutTreeTakesTheSpeciesOnSubmitAndShowsHits() throws Exception {
        // This panel has no tree, so submitBlast asks for the species in a dialog.
        com.dravitor.blastclient.ui.DraviTorBLASTPanel panel =
                onEdt(com.dravitor.blastclient.ui.factory.DraviTorBLASTPanelFactory::createMinimalPanel);
        ResultsPanel results = find(panel, ResultsPanel.class);
        // submitBlast opens a dialog that the test must answer, so the call is queued rather than
        // waited on.
        SwingUtilities.invokeLater(() -> {
            find(find(panel, SequenceInputPanel.class), JTextArea.class).setText(query());
            panel.submitBlast();
        });
        // The species dialog is recognised as a JDialog holding exactly one combo box.
        JDialog ask = waitForWindow(w -> w instanceof JDialog && all((JDialog) w, javax.swing.JComboBox.class).size() == 1);
        onEdt(() -> {
            find(ask, javax.swing.JComboBox.class).setSelectedItem("Oryza_sativa");
            // Clicks the first button in the dialog that has text.
            all(ask, javax.swing.JButton.class).stream().filter(b -> !b.getText().isEmpty()).findFirst().get().doClick();
            return null;
        });
        waitFor(() -> results.getResultsContent().contains("Or_g2"));
        assertEquals("Oryza_sativa", panel.getSelectedSpecies());
    }

    @Test
    void standaloneClientSubmitsShowsHitsAndPassesTheConnectionTest() throws Exception {
        MainFrame frame = onEdt(() -> {
            MainFrame f = new MainFrame();
            f.setVisible(true);
            return f;
        });
        try {
            SimplePhylogeneticTreePanel treePanel = find(frame, SimplePhylogeneticTreePanel.class);
            JTree tree = find(treePanel, JTree.class);
            waitFor(() -> tree.getRowCount() > 1);
            // In component order, the first text area takes the sequence and the second shows the
            // results.
            java.util.List<JTextArea> areas = all(frame.getContentPane(), JTextArea.class);
            onEdt(() -> {
                JTextField search = find(treePanel, JTextField.class);
                search.setText("Oryza_sativa");
                search.postActionEvent();
                areas.get(0).setText(query());
                click("Submit BLAST");
                return null;
            });
            waitFor(() -> areas.get(1).getText().contains("Or_g2"));
            // The client's own conversion of the XML: query 1-90 on Or_g2 21-110 with the two changed residues.
            assertTrue(areas.get(1).getText().contains("\nQuery_1\tOr_g2\t97.778\t90\t2\t0\t1\t90\t21\t110\t"), areas.get(1).getText());

            onEdt(() -> click("Others"));
            // The Test Connection button may not be showing right after the Others click, so the
            // click is retried until it finds it.
            waitFor(() -> click("Test Connection"));
            JDialog success = waitForWindow(w -> w instanceof JDialog && "Connection Test - SUCCESS".equals(((JDialog) w).getTitle()));
            SwingUtilities.invokeAndWait(success::dispose);
        } finally {
            // Disposed even when a check fails, so later tests do not find this frame among the
            // open windows.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /** Clicks the button or menu item with this text in any showing window but the main window; false if none is there. */
    static boolean click(String text) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && !(w instanceof brasalor.GUIexcutors.TBtools)) {
                for (AbstractButton button : all(w, AbstractButton.class)) {
                    // Buttons that are not showing, such as items in a closed menu, are skipped
                    // even when their text matches.
                    if (text.equals(button.getText()) && button.isShowing()) {
                        button.doClick();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Puts the text in the sequence box, clicks Submit BLAST and returns the status line. */
    static String submit(Container panel, StatusPanel status, JTextArea sequence, String text) throws Exception {
        return onEdt(() -> {
            sequence.setText(text);
            // Every button labelled Submit BLAST is clicked; the status label is read in the same
            // event-thread task, so it shows what the click set synchronously.
            for (AbstractButton button : all(panel, AbstractButton.class)) {
                if ("Submit BLAST".equals(button.getText())) {
                    button.doClick();
                }
            }
            return find(status, JLabel.class).getText();
        });
    }

    /**
     * A Callable's exception cannot leave the Runnable given to invokeAndWait, so it is caught
     * there and rethrown here on the calling thread, and the result comes back the same way.
     */
    static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Checks the condition on the event thread every 100 ms and fails with "timed out" after 60 s.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!onEdt(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /**
     * First match in depth-first order; throws IndexOutOfBoundsException when there is none.
     */
    static <T> T find(Container root, Class<T> type) {
        return all(root, type).get(0);
    }

    /**
     * Depth-first, each component before its descendants; the root itself is not tested.
     */
    static <T> java.util.List<T> all(Container root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    /** The client's own tabular conversion reports each HSP's bit score as BLAST gives it. */
    @Test
    void tabularConversionKeepsTheBitScore() throws Exception {
        BlastService service = new BlastService(BlastApiClient.createWithSelfSignedSupport());
        String jobId = service.submitBlastJob(new BlastRequest("Oryza_sativa", "Protein", query(), "1e-3", 10, "auto"));
        assertTrue(service.waitForJobCompletion(jobId, 60000L, 200L).isCompleted());
        String xml = service.getBlastResults(jobId, "xml");
        // The first HSP bit score in the XML is the reference value.
        java.util.regex.Matcher bits = java.util.regex.Pattern.compile("<Hsp_bit-score>([^<]+)<").matcher(xml);
        assertTrue(bits.find(), xml);

        String[] row = com.dravitor.blastclient.util.ImprovedBlastXmlConverter.convertXmlToTabular(xml).split("\n")[1].split("\t");
        // DecimalFormat("#") rounds to a whole number, half-even by default, e.g. 123.5 gives 124
        // and 122.5 gives 122.
        assertEquals(new java.text.DecimalFormat("#").format(Double.parseDouble(bits.group(1))), row[11]);
    }

    /** A trust store saved with its own password, not the JDK default, is reported valid. */
    @Test
    void trustStoreWithItsOwnPasswordIsValid() throws Exception {
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(
                javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the JDK's default trusted certificates; the first
        // of them is copied into the new store.
        tmf.init((java.security.KeyStore) null);
        java.security.KeyStore store = java.security.KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setCertificateEntry("ca", ((javax.net.ssl.X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()[0]);
        Path file = data.resolve("trust.jks");
        try (java.io.OutputStream out = Files.newOutputStream(file)) {
            store.store(out, "s3cret-pass".toCharArray());
        }
        assertTrue(com.dravitor.blastclient.util.TrustStoreManager.isTrustStoreValid(file.toString()));
    }

    @Test
    void unlimitedWaitPollsUntilTheJobIsDone() throws Exception {
        BlastService service = new BlastService(BlastApiClient.createWithSelfSignedSupport());
        String jobId = service.submitBlastJob(new BlastRequest("Zea_mays", "Protein", query(), "1e-3", 10, "auto"));
        // Long.MAX_VALUE as the wait limit must still end with the completed job.
        assertTrue(service.waitForJobCompletion(jobId, Long.MAX_VALUE, 200L).isCompleted());
    }

    @Test
    void dnaIsTypedAsDnaAndRemovingAChildKeepsItsEqualSibling() throws Exception {
        java.util.List<com.dravitor.blastclient.sequence.FastaSequence> parsed =
                new com.dravitor.blastclient.sequence.FastaParser().parse(">a\nACGTTGCA\n>b\nACGTTGCAACGTNACGTTGCA");
        assertEquals("DNA", parsed.get(0).getType());
        assertEquals("DNA", parsed.get(1).getType());

        com.dravitor.blastclient.model.PhylogeneticTreeNode clade = new com.dravitor.blastclient.model.PhylogeneticTreeNode("c", null, false);
        com.dravitor.blastclient.model.PhylogeneticTreeNode first = new com.dravitor.blastclient.model.PhylogeneticTreeNode("Os", 0.1, true);
        // The two children are alike in name, length and leaf flag, so removal must detach this
        // very node, not the first equal one.
        com.dravitor.blastclient.model.PhylogeneticTreeNode second = new com.dravitor.blastclient.model.PhylogeneticTreeNode("Os", 0.1, true);
        clade.addChild(first);
        clade.addChild(second);
        clade.removeChild(second);
        assertTrue(clade.getChildAt(0) == first && first.getParent() == clade && second.getParent() == null);
    }

    @Test
    void panelWithoutTreeResetsAndTheSslFrameShowsTheEValue() throws Exception {
        String shown = onEdt(() -> {
            // reset must work on a panel without a tree; the SSL frame is disposed before its
            // spinner is read, which needs only its built components.
            com.dravitor.blastclient.ui.factory.DraviTorBLASTPanelFactory.createMinimalPanel().reset();
            com.dravitor.blastclient.ui.MainFrameWithSSL frame = new com.dravitor.blastclient.ui.MainFrameWithSSL();
            frame.dispose();
            javax.swing.JSpinner eValue = find(frame.getContentPane(), javax.swing.JSpinner.class);
            return ((javax.swing.JSpinner.DefaultEditor) eValue.getEditor()).getTextField().getText();
        });
        assertEquals("1E-5", shown);
    }
}
