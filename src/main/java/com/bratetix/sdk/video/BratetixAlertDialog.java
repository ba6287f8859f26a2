/*
 * Wraps the platform AlertDialog builder so that each setter forwards to one builder and returns
 * this for chaining. The last dialog built is kept in a field. create() and show() both build from
 * the same builder, so the dialog gets whatever settings were made before that call. isShowing,
 * cancel and dismiss act on the kept dialog and do nothing before one exists.
 */
package com.bratetix.sdk.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The player's alert: a builder whose setters chain and whose create()/show() hand back the same
 * object, so the dialog it made can later be cancelled, dismissed or asked whether it shows.
 */
public class BratetixAlertDialog {

    private final AlertDialog.Builder mBuilder;
    /**
     * Null until create() or show() runs. Each create() replaces it, and show() replaces it
     * whenever the current dialog is not on screen.
     */
    private AlertDialog mDialog;

    public BratetixAlertDialog(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    public BratetixAlertDialog setTitle(int titleId) {
        mBuilder.setTitle(titleId);
        return this;
    }

    public BratetixAlertDialog setTitle(String title) {
        mBuilder.setTitle(title);
        return this;
    }

    public BratetixAlertDialog setMessage(int messageId) {
        mBuilder.setMessage(messageId);
        return this;
    }

    public BratetixAlertDialog setMessage(String message) {
        mBuilder.setMessage(message);
        return this;
    }

    public BratetixAlertDialog setView(View view) {
        mBuilder.setView(view);
        return this;
    }

    public BratetixAlertDialog setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(textId, listener);
        return this;
    }

    public BratetixAlertDialog setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(textId, listener);
        return this;
    }

    public BratetixAlertDialog setCancelable(boolean cancelable) {
        mBuilder.setCancelable(cancelable);
        return this;
    }

    public BratetixAlertDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mBuilder.setOnCancelListener(listener);
        return this;
    }

    public BratetixAlertDialog setOnKeyListener(DialogInterface.OnKeyListener listener) {
        mBuilder.setOnKeyListener(listener);
        return this;
    }

    public BratetixAlertDialog create() {
        mDialog = mBuilder.create();
        return this;
    }

    public BratetixAlertDialog show() {
        // A dialog that is already showing is reused, so a second show() while it is visible does
        // not add another window. Otherwise a fresh dialog is built, which picks up any setter
        // calls made since the last build.
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = mBuilder.create();
        }
        mDialog.show();
        return this;
    }

    public boolean isShowing() {
        // False before any dialog is built, so callers need no null check.
        return mDialog != null && mDialog.isShowing();
    }

    public void cancel() {
        if (mDialog != null) {
            mDialog.cancel();
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
