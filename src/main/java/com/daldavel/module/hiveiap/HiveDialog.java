/*
 * Builds a modal dialog with no title bar and no cancel. It stacks a title, a message and two
 * equal-width buttons. The Builder holds the texts and listeners until create, which assembles the
 * views. Each button's click runs its listener and then dismisses, so a button is the only way to
 * close the dialog.
 */
package com.daldavel.module.hiveiap;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small two-button dialog: title, message, then the two buttons side by side. A button calls
 * its listener and then closes the dialog.
 */
public class HiveDialog extends Dialog {
    /**
     * Private, so a HiveDialog can only be made through Builder.create.
     */
    private HiveDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private CharSequence message;
        private String button1Text;
        private String button2Text;
        private View.OnClickListener button1Listener;
        private View.OnClickListener button2Listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** Takes styled text (e.g. Html.fromHtml) as it is. */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setButton1(String text, View.OnClickListener listener) {
            button1Text = text;
            button1Listener = listener;
            return this;
        }

        public Builder setButton2(String text, View.OnClickListener listener) {
            button2Text = text;
            button2Listener = listener;
            return this;
        }

        /**
         * Every call makes a new, unshown dialog from the current builder values, and the caller
         * must call show.
         */
        public HiveDialog create() {
            final HiveDialog dialog = new HiveDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so the back key and outside touches leave the dialog open.
            dialog.setCancelable(false);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Padding is in raw pixels, so it looks smaller on denser screens.
            layout.setPadding(32, 32, 32, 32);

            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            layout.addView(titleView);

            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setGravity(Gravity.CENTER);
            layout.addView(messageView);

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // Zero width with weight 1 on both buttons splits the row into two equal halves
            // whatever the lengths of the texts.
            buttons.addView(button(dialog, button1Text, button1Listener), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            buttons.addView(button(dialog, button2Text, button2Listener), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layout.addView(buttons);

            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Both buttons are always added, even when their text or listener was never set.
         */
        private Button button(final HiveDialog dialog, String text, final View.OnClickListener listener) {
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener runs while the dialog is still showing, and the dismiss comes
                    // after it returns.
                    listener.onClick(view);
                    dialog.dismiss();
                }
            });
            return button;
        }
    }
}
