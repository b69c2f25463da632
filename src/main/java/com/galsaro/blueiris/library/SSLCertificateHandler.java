package com.galsaro.blueiris.library;

import javax.net.ssl.HttpsURLConnection;

/**
 * Makes every HttpsURLConnection of the app accept any certificate and any host name, as
 * BlueIris.runConnectCode already does for each of its own connections.
 */
public class SSLCertificateHandler {

    public static void nuke() {
        BlueIris.trustAllHosts();
        HttpsURLConnection.setDefaultHostnameVerifier(BlueIris.DO_NOT_VERIFY);
    }
}
