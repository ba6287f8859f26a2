package com.pallycon.widevine.model;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry): site id and licence token.
 */
public class PallyConDrmConfigration {
    private final String siteId;
    private final String token;

    public PallyConDrmConfigration(String siteId, String token) {
        this.siteId = siteId;
        this.token = token;
    }

    @Override
    public String toString() {
        return "siteId=" + siteId + ", token " + (token == null ? "none" : "set");
    }
}
