/*
 * Modal feedback form over a BaseAdActivity. The constructor hides the host's banner ad and shows
 * itself, onCreate builds the text box and send button, and dismiss brings the banner back.
 * Sending records the feedback with RatingHelper, mails the typed text through
 * ImagesActivity.sendErrorEmail and closes the dialog.
 */
package com.cydafen.ChristmasRingtones;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import rating.RatingHelper;

public class FeedbackDialog extends Dialog
{
    BaseAdActivity host;

    /**
     * Dialog.cancel, used when the user touches outside, also ends here, so the banner resumes
     * however the dialog closes.
     */
    @Override
    public void dismiss()
    {
        super.dismiss();
        this.host.resumeBanner();
    }

    @Override
    protected void onCreate(final Bundle saved) {
        super.onCreate(saved);
        setContentView(host.getLayoutInflater().inflate(R.layout.my_feedback_dlg, null));
        EditText input = findViewById(R.id.feedback_dlg_review);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // Any edit enables the send button, and nothing here disables it again, so clearing the
        // text leaves it enabled.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

            @Override
            public void afterTextChanged(final Editable s) {}

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                findViewById(R.id.feedbackDlgButton).setEnabled(true);     // enable send button
            }
        });
        findViewById(R.id.feedbackDlgButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                RatingHelper.onFeedbackSent(host);
                final String text = String.valueOf(((EditText) FeedbackDialog.this.findViewById(R.id.feedback_dlg_review)).getText());
                ImagesActivity.sendErrorEmail(host, text);
                dismiss();
            }
        });
    }

    public FeedbackDialog(BaseAdActivity context)
    {
        super(context, R.style.quitDialogTheme);
        // host must be set before show(), because show() runs onCreate, which inflates the layout
        // with host's LayoutInflater.
        this.host = context;
        this.host.hideBannerAd();
        setCanceledOnTouchOutside(true);
        show();
    }
}
