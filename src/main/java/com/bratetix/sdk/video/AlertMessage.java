package com.bratetix.sdk.video;

import android.content.Context;

/**
 * A message alert kept by its screen and shown again for each new message; isShowing() tells
 * whether the last one is still up.
 */
public class AlertMessage extends BratetixAlertDialog {

    public AlertMessage(Context context) {
        super(context);
    }
}
