package com.velmenex.mobile.ui;

import android.content.Context;
import android.content.DialogInterface;

public class ProgressUtil {

    /**
     * Shows a cancelable progress dialog with the message; cancelling it runs the listener.
     */
    public static ProgressHUD show(Context context, int messageId, boolean indeterminate,
                                   DialogInterface.OnCancelListener cancelListener) {
        ProgressHUD hud = new ProgressHUD(context);
        hud.setMessage(context.getText(messageId));
        hud.setIndeterminate(indeterminate);
        hud.setCancelable(true);
        hud.setOnCancelListener(cancelListener);
        hud.show();
        return hud;
    }
}
