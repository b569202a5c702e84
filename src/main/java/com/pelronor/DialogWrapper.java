package com.pelronor;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * A dialog that DialogQueue builds and shows in turn.
 */
public interface DialogWrapper {
    /** Builds the dialog; each call builds a new one. */
    Dialog create();

    /** Shows the dialog built; the listener hears when it goes away. */
    void show(DialogInterface.OnDismissListener dismiss);

    /** The dialog built last, null before create. */
    Dialog getDialog();
}
