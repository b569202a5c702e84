/*
 * Wraps a prompt dialog for the dialog queue. It keeps the prompt parameters, button callback and
 * text watcher until create() asks DialogHelper.createPromptDialog to build the dialog. show()
 * then registers the queue's dismiss listener and displays the dialog, and getDialog() lets the
 * queue find this entry when a dialog is dismissed.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;

import com.pelronor.hybird.md.engine.entity.UIPromptParam;

public class PromptDialogWrapper implements DialogWrapper {
    Dialog dialog;
    UIPromptParam param;
    Context context;
    DialogHelper.ButtonCallback callback;
    TextWatcher textWatcher;

    public PromptDialogWrapper(UIPromptParam param, Context context, DialogHelper.ButtonCallback callback, TextWatcher textWatcher) {
        this.param = param;
        this.context = context;
        this.callback = callback;
        this.textWatcher = textWatcher;
    }

    @Override
    public Dialog create() {
        dialog = DialogHelper.createPromptDialog(param, context, callback, textWatcher);
        return dialog;
    }

    @Override
    public void show(DialogInterface.OnDismissListener dismiss) {
        if (dialog != null) {
            dialog.setOnDismissListener(dismiss);
            dialog.show();
        } else {
            // If no dialog was built, a dismissal with null is reported right away, so the queue
            // moves on.
            dismiss.onDismiss(dialog);
        }
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }
}
