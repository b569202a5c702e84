/*
 * Holds the alert parameters and context until the queue asks for a dialog. create() builds the
 * dialog through DialogHelper.createAlert and keeps it, show() attaches the dismiss listener and
 * displays it, and getDialog() lets the queue match a dismissal to this entry.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;

public class AlertDialogWrapper implements DialogWrapper {
    Dialog dialog;
    UIAlertParam param;
    Context context;

    public AlertDialogWrapper(UIAlertParam param, Context context) {
        this.param = param;
        this.context = context;
    }

    @Override
    public Dialog create() {
        dialog = DialogHelper.createAlert(param, context);
        return dialog;
    }

    @Override
    public void show(DialogInterface.OnDismissListener dismiss) {
        if (dialog != null) {
            dialog.setOnDismissListener(dismiss);
            dialog.show();
        } else {
            // If no dialog has been built, the listener is told at once with null, so the caller
            // still moves on.
            dismiss.onDismiss(dialog);
        }
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }
}
