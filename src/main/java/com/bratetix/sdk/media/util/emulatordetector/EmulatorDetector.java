/*
 * Guesses whether the app runs on an emulator by comparing the Build fields against values that
 * emulator images report. No state is kept, so every call reads the fields again.
 */
package com.bratetix.sdk.media.util.emulatordetector;

import android.os.Build;

/**
 * Tells an emulator from a device by the build properties emulators report.
 */
public class EmulatorDetector {
    public static boolean isEmulator() {
        // A single match on any field is enough. The only combined test needs both BRAND and
        // DEVICE to start with "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.HARDWARE.contains("vbox86")
                || Build.PRODUCT.contains("sdk_gphone")
                || Build.PRODUCT.contains("vbox86p")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator");
    }
}
