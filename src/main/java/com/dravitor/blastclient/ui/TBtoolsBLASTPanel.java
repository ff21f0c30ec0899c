package com.dravitor.blastclient.ui;

import com.dravitor.blastclient.config.BlastPanelConfiguration;
import com.dravitor.blastclient.core.ApiConfiguration;
import com.dravitor.blastclient.ui.factory.DraviTorBLASTPanelFactory;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The remote BLAST client as a tab of the main window ("BLASTall (Remote Version)"): the
 * DraviTorBLASTPanel in its TBtools layout, talking to the server named by the
 * dravitor.blast.baseUrl setting with the standalone client's SSL handling.
 */
public class TBtoolsBLASTPanel extends JPanel {

    public TBtoolsBLASTPanel() {
        super(new BorderLayout());
        BlastPanelConfiguration config = BlastPanelConfiguration.createTBtoolsConfiguration();
        // Like the standalone client (BlastApiClient.createWithSelfSignedSupport): the server may
        // use a self-signed certificate.
        ApiConfiguration apiConfig = new ApiConfiguration();
        apiConfig.setTrustSelfSignedCertificates(true);
        apiConfig.setValidateSSLCertificates(true);
        apiConfig.setDisableHostnameVerification(true);
        config.setApiConfiguration(apiConfig);
        add(DraviTorBLASTPanelFactory.createPanel(config), BorderLayout.CENTER);
    }
}
