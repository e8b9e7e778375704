/*
 * Shows an update prompt at the bottom of the screen, using a custom layout with a title, a
 * message and two buttons. The setters keep text and listeners in fields, because the views exist
 * only after onCreate inflates the layout. A setter called after that also writes the value
 * straight into the view. The nested Builder gathers strings, button text resource ids and
 * listeners, then show sets up the window and displays the dialog, which runs onCreate. Each
 * button click runs its stored listener, if there is one, and then dismisses the dialog.
 */
package com.xiaomi.market.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class UpdateAlertDialog extends AlertDialog {
    /**
     * These views are found in onCreate and stay null until then; the setters use that null to
     * decide whether to update a view directly.
     */
    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    /**
     * Cached values that onCreate copies into the views.
     */
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveButtonText;
    private CharSequence negativeButtonText;
    private View.OnClickListener positiveButtonListener;
    private View.OnClickListener negativeButtonListener;

    public UpdateAlertDialog(Context context) {
        super(context);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        super.setMessage(message);
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /**
     * Only BUTTON_POSITIVE and BUTTON_NEGATIVE are handled, and any other whichButton value is
     * ignored. The listener is stored so the click wrappers that onCreate installs can call it.
     */
    public void setButton(int whichButton, CharSequence text, final View.OnClickListener listener) {
        switch (whichButton) {
            case BUTTON_POSITIVE:
                this.positiveButtonText = text;
                this.positiveButtonListener = listener;
                if (positiveButton != null) {
                    positiveButton.setText(text);
                    positiveButton.setOnClickListener(listener);
                }
                break;
            case BUTTON_NEGATIVE:
                this.negativeButtonText = text;
                this.negativeButtonListener = listener;
                if (negativeButton != null) {
                    negativeButton.setText(text);
                    negativeButton.setOnClickListener(listener);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is inflated with no parent and set as the dialog's whole content, in place of
        // the standard AlertDialog layout.
        View contentView = inflater.inflate(R.layout.update_dialog_layout, null);
        setContentView(contentView);

        titleView = contentView.findViewById(R.id.title_text);
        messageView = contentView.findViewById(R.id.message_text);
        positiveButton = contentView.findViewById(R.id.positive_button);
        negativeButton = contentView.findViewById(R.id.negative_button);

        titleView.setText(title);
        titleView.setTextSize(18);
        messageView.setText(message);
        messageView.setTextSize(16);
        positiveButton.setText(positiveButtonText);
        // A click runs the stored listener first and then dismisses; when no listener is stored,
        // the click only dismisses.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveButtonListener != null) {
                    positiveButtonListener.onClick(v);
                }
                dismiss();
            }
        });

        negativeButton.setText(negativeButtonText);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeButtonListener != null) {
                    negativeButtonListener.onClick(v);
                }
                dismiss();
            }
        });
    }

    /**
     * Collects the dialog's content; nothing is built until show. Button texts are resource ids
     * that show resolves through context.getText, so both buttons need to be set to real string
     * resources before show.
     */
    public static class Builder {
        private String title;
        private String message;
        private int negativeButtonTextId;
        private View.OnClickListener negativeListener;
        private int positiveButtonTextId;
        private View.OnClickListener positiveListener;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(
                int resId, View.OnClickListener listener) {
            this.negativeButtonTextId = resId;
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(int resId, View.OnClickListener listener) {
            this.positiveButtonTextId = resId;
            this.positiveListener = listener;
            return this;
        }

        public UpdateAlertDialog show() {
            UpdateAlertDialog dlg = new UpdateAlertDialog(context);
            // These are set before dlg.show(), so the values are already in the fields when
            // onCreate runs.
            dlg.setTitle(title);
            dlg.setMessage(message);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(negativeButtonTextId),
                    negativeListener);
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(positiveButtonTextId),
                    positiveListener);

            Window window = dlg.getWindow();
            if (window != null) {
                // With bottom gravity, layoutParams.y is the distance from the bottom edge; the
                // transparent color replaces the default window background behind the custom
                // layout.
                window.setGravity(Gravity.BOTTOM);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // The bottom margin dimension is chosen by whether the gesture line is shown.
                if (isGestureLineShow(context)) {
                    layoutParams.y = context.getResources().getDimensionPixelSize(R.dimen.update_dialog_margin_bottom_with_gesture);
                } else {
                    layoutParams.y = context.getResources().getDimensionPixelSize(R.dimen.update_dialog_margin_bottom_without_gesture);
                }
                dlg.getWindow().setAttributes(layoutParams);
            }

            dlg.show();
            return dlg;
        }

        private boolean isGestureLineShow(Context context) {
            // Reads the global hide_gesture_line setting, where 0 means the line is shown and any
            // other value means hidden. A missing key reads as the default 1, which counts as
            // hidden. If reading throws, the error is logged and the answer is false.
            boolean gestureShow = false;
            try {
                gestureShow = Settings.Global.getInt(
                        context.getContentResolver(),
                        "hide_gesture_line",
                        1) == 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return gestureShow;
        }
    }
}
