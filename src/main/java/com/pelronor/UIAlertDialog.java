/*
 * Queue entry for an alert with a button callback. create() builds the dialog through
 * DialogHelper.createAlertWithCallback and keeps it, show() sets the queue's dismiss listener and
 * displays it, and getDialog() gives the queue the instance to compare against when a dialog is
 * dismissed.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;

public class UIAlertDialog implements DialogWrapper {
    Dialog dialog;
    UIAlertParam param;
    Context context;
    DialogHelper.ButtonCallback callback;

    public UIAlertDialog(UIAlertParam param, Context context, DialogHelper.ButtonCallback callback) {
        this.param = param;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public Dialog create() {
        dialog = DialogHelper.createAlertWithCallback(param, context, callback);
        return dialog;
    }

    @Override
    public void show(DialogInterface.OnDismissListener dismiss) {
        if (dialog != null) {
            dialog.setOnDismissListener(dismiss);
            dialog.show();
        } else {
            // Without a dialog, the listener gets null at once, so the queue still advances.
            dismiss.onDismiss(dialog);
        }
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }
}
