package com.bratetix.sdk.video;

import android.content.Context;
import android.widget.RadioButton;

/**
 * An entry of the subtitle list: a radio button that keeps the language code of its subtitle.
 */
public class CaptionControlButton extends RadioButton {

    private String mLanguageCode;

    public CaptionControlButton(Context context) {
        super(context);
    }

    public void setLanguageCode(String languageCode) {
        mLanguageCode = languageCode;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }
}
