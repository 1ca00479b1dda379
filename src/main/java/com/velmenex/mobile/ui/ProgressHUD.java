package com.velmenex.mobile.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while the game waits on a server.
 */
public class ProgressHUD extends ProgressDialog {

    public ProgressHUD(Context context) {
        super(context);
    }
}
