/*
 * One static call that installs the platform trust managers through BlueIris and makes the
 * platform host name verifier the HttpsURLConnection default.
 */
package com.galsaro.blueiris.library;

import javax.net.ssl.HttpsURLConnection;

/**
 * Gives every HttpsURLConnection of the app the platform's certificate and host name checks, as
 * BlueIris.runConnectCode does for each of its own connections.
 */
public class SSLCertificateHandler {

    public static void usePlatformChecks() {
        BlueIris.usePlatformTrustManagers();
        // The default applies to HttpsURLConnection objects created after this call.
        HttpsURLConnection.setDefaultHostnameVerifier(BlueIris.PLATFORM_HOSTNAME_VERIFIER);
    }
}
