/*
 * Keeps pending dialogs on a stack and shows them one at a time. Each show method pushes a wrapper
 * and, if asked, displays it when it is the only entry. The queue registers itself as the dismiss
 * listener, so every dismissal removes the matching wrapper and shows whatever is now on top.
 * Because the top is the newest push, waiting dialogs come up last-in first-out.
 */
package com.pelronor;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;

import java.util.Stack;

public class DialogQueue implements DialogInterface.OnDismissListener{
    Stack<DialogWrapper> dialogStack;

    public DialogQueue() {
        this.dialogStack = new Stack<>();
    }

    public void showAlert(final UIAlertParam param, final Context activity, boolean showDirect) {
        DialogWrapper dialog = new AlertDialogWrapper(param, activity);
        dialogStack.push(dialog);
        if (showDirect) {
            showTopIfSingle();
        }
    }


    public void showAlertWithCallback(final UIAlertParam param, final Context activity, final DialogHelper.ButtonCallback cb, boolean showDirect) {
        DialogWrapper dialog = new UIAlertDialog(param, activity, cb);
        dialogStack.push(dialog);
        if (showDirect) {
            showTopIfSingle();
        }
    }

    public void showPrompt(final UIPromptParam param, final Context activity, final DialogHelper.ButtonCallback cb, final TextWatcher watcher, boolean showDirect) {
        DialogWrapper dialog = new PromptDialogWrapper(param, activity, cb, watcher);
        dialogStack.push(dialog);
        if (showDirect) {
            showTopIfSingle();
        }
    }



    /**
     * A size above one means an earlier entry is still pending or showing, so the new one waits
     * for that entry's dismissal.
     */
    public void showTopIfSingle() {
        if (dialogStack.size() == 1) {
            showTop();
        }
    }

    public void showTop() {
        if (dialogStack == null || dialogStack.empty()) {
            return;
        }
        DialogWrapper dialog = dialogStack.peek();
        if (dialog == null) {
            return;
        }
        // create() builds a new dialog each time the entry reaches the top, replacing any dialog
        // it held.
        dialog.create();
        dialog.show(this);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (dialogStack == null || dialogStack.empty()) {
            return;
        }
        // Matching is by identity against each wrapper's dialog, searching oldest first. With no
        // match, the top entry is dropped instead, so the queue still advances.
        boolean result = removeDialog(dialogInterface);
        if (!result) {
            dialogStack.pop();
        }
        showTop();
    }

    public boolean removeDialog(DialogInterface dialogInterface) {
        DialogWrapper dialogWrapper = null;
        for(DialogWrapper dw : dialogStack) {
            if (dw.getDialog() == dialogInterface) {
                dialogWrapper = dw;
                break;
            }
        }
        if (dialogWrapper != null) {
            dialogStack.remove(dialogWrapper);
            return true;
        }
        return false;
    }

    /**
     * Only drops queued entries. A dialog already on screen stays up, no longer reporting its
     * dismissal here, where it would take the entry of a dialog shown after the clear.
     */
    public void clearDialogs() {
        for (DialogWrapper dw : dialogStack) {
            if (dw.getDialog() != null) {
                dw.getDialog().setOnDismissListener(null);
            }
        }
        dialogStack.clear();
    }
}
