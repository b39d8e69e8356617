/*
 * Builds its whole layout in code, a horizontal row with an indeterminate spinner and a message
 * text, so it needs no layout resource. Callers create it through either factory, set the message,
 * and then show and dismiss it around their work. Sizes are given in dp and sp and converted for
 * the current screen.
 */
package com.bralevex.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal dialog with a spinning progress indicator and a message.
 */
public class LoadingDialog extends Dialog {

    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        // Must come before setContentView, because window features have to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only outside touches are blocked; cancelable keeps its default, so the back key can
        // still close it.
        setCanceledOnTouchOutside(false);

        // 24 dp of padding on every side, for example 48 px at density 2.0.
        int padding = dp(context, 24);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)));

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(context, 16);
        layout.addView(messageView, params);

        setContentView(layout);
    }

    public static LoadingDialog createLoadingDialog(Context context) {
        return new LoadingDialog(context);
    }

    /**
     * Same as createLoadingDialog; each call returns a new dialog.
     */
    public static LoadingDialog create(Context context) {
        return createLoadingDialog(context);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    private static int dp(Context context, float dp) {
        // Rounds to whole pixels, for example 40 dp at density 1.5 gives 60 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
