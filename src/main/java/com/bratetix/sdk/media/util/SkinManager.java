package com.bratetix.sdk.media.util;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player skin of a content (BratetixContent.getSkinString()): a JSON object with "ci_uri"
 * (logo, http URL or file path), "controlbar_enable", "screenshot_enable" and the colours
 * "title_bar_bg_color", "progress_bar_color", "progress_bar_bg_color", "screenshot_bg_color" as
 * "#RRGGBB" or "#AARRGGBB". No JSON, or JSON that does not parse, means no skin.
 */
public class SkinManager {
    private JSONObject mSkin;

    public SkinManager(String skinJson) {
        if (skinJson != null) {
            try {
                mSkin = new JSONObject(skinJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean hasSkin() {
        return mSkin != null;
    }

    public String getCiUri() {
        return mSkin == null || mSkin.isNull("ci_uri") ? null : mSkin.optString("ci_uri");
    }

    public boolean getControlbarEnable() {
        return mSkin == null || mSkin.optBoolean("controlbar_enable", true);
    }

    public boolean getScreenShotEnable() {
        return mSkin == null || mSkin.optBoolean("screenshot_enable", true);
    }

    private int color(String name, int defaultColor) {
        if (mSkin == null || !mSkin.has(name)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(mSkin.optString(name));
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    public int getTitleBarBgColor() {
        return color("title_bar_bg_color", 0x99000000);
    }

    public int getProgressBarColor() {
        return color("progress_bar_color", 0xFFFFFFFF);
    }

    public int getProgressBarBgColor() {
        return color("progress_bar_bg_color", 0x33FFFFFF);
    }

    public int getScreenShotBgColor() {
        return color("screenshot_bg_color", 0xFF000000);
    }
}
