/*
 * Holds seven server strings that are filled through setters and read back through getters. It
 * does no parsing or checking of its own.
 */
package com.galsaro.blueiris.library.model;

/**
 * Server data read from a setup QR code (SetupWizardPageFragment), used to prefill the server
 * edit form (ServerLoginEditFragment.setQRCode).
 */
public class QRCode {
    /**
     * Every field stays null until its setter is called, and the setters accept any value,
     * including null.
     */
    private String serverType, serverName, serverKey, serverLANIP, serverWANIP, serverUser, serverPW;

    public void setServerType(String serverType) { this.serverType = serverType; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public void setServerKey(String serverKey) { this.serverKey = serverKey; }
    public void setServerLANIP(String serverLANIP) { this.serverLANIP = serverLANIP; }
    public void setServerWANIP(String serverWANIP) { this.serverWANIP = serverWANIP; }
    public void setServerUser(String serverUser) { this.serverUser = serverUser; }
    public void setServerPW(String serverPW) { this.serverPW = serverPW; }

    /**
     * Each getter returns exactly what was last set.
     */
    public String getServerName() { return serverName; }
    public String getServerKey() { return serverKey; }
    public String getServerLANIP() { return serverLANIP; }
    public String getServerWANIP() { return serverWANIP; }
    public String getServerUser() { return serverUser; }
    public String getServerPW() { return serverPW; }
}
