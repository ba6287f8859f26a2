package com.pallycon.widevine.model;

import java.util.Map;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry): an app-side licence request.
 */
public interface PallyConCallback {
    byte[] executeKeyRequest(String url, byte[] request, Map<String, String> customHttpHeader);
}
