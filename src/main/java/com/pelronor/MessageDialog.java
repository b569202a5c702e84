/*
 * Collects title, message, button texts and listeners through chainable setters, then builds the
 * views in onCreate when the dialog is first shown. Setters therefore only take effect if called
 * before that first show. Either listener kind may be null, and both are told about a two-button
 * click. Cancelling by back or outside touch reaches only MessageDialogListener.onClose. No button
 * dismisses the dialog itself, so it stays open until a listener or the caller dismisses it.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A message with a title and either two buttons (left negative, right positive) or a single one.
 * The splash's privacy text uses the two-button form with MessageDialogListener, permissionAlert
 * the single-button form with OnButtonListener. Views are built when the dialog is first shown.
 */
public class MessageDialog extends Dialog {

    /** Agree is the right button, refuse the left; close is a cancel by back or outside touch. */
    public interface MessageDialogListener {
        void onAgree();

        void onRefuse();

        void onClose();
    }

    public interface OnButtonListener {
        void onLeftClick();

        void onRightClick();

        void onSingleClick();
    }

    /**
     * These fields are read only in onCreate; changing one after the first show does not update
     * the views.
     */
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private String buttonText;
    /**
     * Picks the layout. True shows one button wired to OnButtonListener.onSingleClick; false shows
     * the negative button, then the positive one.
     */
    private boolean singleButton;
    private MessageDialogListener messageListener;
    private OnButtonListener buttonListener;

    public MessageDialog(Context context) {
        super(context);
        // A cancel calls onClose, never onRefuse, so the caller can tell a back press or outside
        // touch from a refusal.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (messageListener != null) {
                    messageListener.onClose();
                }
            }
        });
    }

    /**
     * The with* variants delegate here and to setMessage, so both names change the same state.
     */
    public MessageDialog cancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    public MessageDialog cancelOnTouchOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
        return this;
    }

    public MessageDialog setPositiveText(String text) {
        positiveText = text;
        return this;
    }

    public MessageDialog setNegativeText(String text) {
        negativeText = text;
        return this;
    }

    public MessageDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public MessageDialog setListener(MessageDialogListener listener) {
        messageListener = listener;
        return this;
    }

    public MessageDialog withTitle(String title) {
        this.title = title;
        return this;
    }

    public MessageDialog withSingleButton(boolean single) {
        singleButton = single;
        return this;
    }

    public MessageDialog withCancelable(boolean cancelable) {
        return cancelable(cancelable);
    }

    /** The single button's text; empty gives "确定". */
    public MessageDialog withButtonText(String text) {
        buttonText = text;
        return this;
    }

    public MessageDialog withMessage(String message) {
        return setMessage(message);
    }

    public MessageDialog withListener(OnButtonListener listener) {
        buttonListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so it comes before any view is
        // built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        // This is 16dp in pixels. At density 2.0 the sides and top get 32 px of padding, and the
        // bottom gets half that, 16 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        // A null or empty title leaves the title view out entirely.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(0, 0, 0, pad / 2);
            root.addView(titleView);
        }
        // A long message scrolls; its weight keeps the buttons on screen.
        ScrollView scroll = new ScrollView(context);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        scroll.addView(messageView);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout buttons = new LinearLayout(context);
        if (singleButton) {
            // A null or empty buttonText falls back to the default label.
            addButton(buttons, TextUtils.isEmpty(buttonText) ? "确定" : buttonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonListener != null) {
                        buttonListener.onSingleClick();
                    }
                }
            });
        } else {
            // Left, refuse: MessageDialogListener.onRefuse is called first, then
            // OnButtonListener.onLeftClick. A null negativeText shows a blank button.
            addButton(buttons, negativeText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageListener != null) {
                        messageListener.onRefuse();
                    }
                    if (buttonListener != null) {
                        buttonListener.onLeftClick();
                    }
                }
            });
            // Right, agree: the calls go in the same order, onAgree and then onRightClick.
            addButton(buttons, positiveText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageListener != null) {
                        messageListener.onAgree();
                    }
                    if (buttonListener != null) {
                        buttonListener.onRightClick();
                    }
                }
            });
        }
        root.addView(buttons);
        setContentView(root);
    }

    private void addButton(LinearLayout row, String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        // Zero width with weight 1 splits the row evenly, so two buttons take half each and a
        // single button takes the whole row.
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
}
