/*
 * Shows an action sheet through a fluent Builder. Builder.show creates the fragment, hands it the
 * builder and shows it under the builder's tag. onCreateDialog later reads the titles, buttons and
 * context from that builder to build the dialog through DialogHelper. Every button dismisses the
 * sheet before calling its listener, and a back press or an outside touch reaches onCancel, which
 * calls the cancel listener.
 */
package com.pelronor.hybird.md.engine.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.pelronor.DialogHelper;
import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;

import java.util.ArrayList;
import java.util.List;

/**
 * An action sheet (DialogHelper.createActionSheet) held by a fragment. Every choice closes it; a
 * back press or a touch outside counts as cancel.
 */
public class ActionSheetFragment extends DialogFragment {

    public interface OnCancelListener {
        void onCancelClick();
    }

    public interface OnDestructiveListener {
        void onDestructiveClick();
    }

    public interface OnItemClickListener {
        /** index is 0-based in the order of the other buttons. */
        void onItemClick(int index);
    }

    /**
     * Set only by Builder.show before the fragment is shown; onCreateDialog and every click
     * handler read it.
     */
    private Builder builder;

    public static Builder createBuilder(FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        UIActionSheetParam param = new UIActionSheetParam();
        param.title = builder.title;
        param.destructiveTitle = builder.destructiveTitle;
        param.cancelTitle = builder.cancelTitle;
        // A null button list becomes an empty one, so the sheet always gets a list.
        param.buttons = builder.otherButtons != null ? builder.otherButtons : new ArrayList<String>();
        return DialogHelper.createActionSheet(param, builder.context, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is passed as the index, so the item listener must be set whenever
                // other buttons are given.
                dismiss();
                builder.onItemClickListener.onItemClick(position);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no destructive title, equals is false and every press reaches the cancel
                // listener. dismiss does not trigger onCancel, so a cancel press is reported once.
                dismiss();
                // Both buttons carry their title as the tag.
                if (v.getTag().equals(builder.destructiveTitle)) {
                    builder.onDestructiveListener.onDestructiveClick();
                } else {
                    builder.onCancelListener.onCancelClick();
                }
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The cancel listener must be set, because a back press or an outside touch always calls
        // it.
        builder.onCancelListener.onCancelClick();
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        /**
         * Passed to DialogHelper to build the dialog.
         */
        private Context context;
        private String title;
        private String destructiveTitle;
        private String cancelTitle;
        /**
         * Fragment manager tag for the shown sheet; null is allowed.
         */
        private String tag;
        private List<String> otherButtons;
        private OnCancelListener onCancelListener;
        private OnDestructiveListener onDestructiveListener;
        private OnItemClickListener onItemClickListener;

        /**
         * Package-private, so builders come only from createBuilder.
         */
        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDestructiveTitle(String destructiveTitle) {
            this.destructiveTitle = destructiveTitle;
            return this;
        }

        public Builder setCancelTitle(String cancelTitle) {
            this.cancelTitle = cancelTitle;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setOtherButtons(List<String> otherButtons) {
            this.otherButtons = otherButtons;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }

        public Builder setOnDestructiveListener(OnDestructiveListener onDestructiveListener) {
            this.onDestructiveListener = onDestructiveListener;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
            return this;
        }

        /**
         * Each call creates and shows a new fragment. All of them share this builder, whose fields
         * onCreateDialog reads when the dialog is made.
         */
        public ActionSheetFragment show() {
            ActionSheetFragment fragment = new ActionSheetFragment();
            fragment.builder = this;
            fragment.show(fragmentManager, tag);
            return fragment;
        }
    }
}
