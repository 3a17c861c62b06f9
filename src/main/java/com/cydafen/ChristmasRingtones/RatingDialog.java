/*
 * Shows an animated five-star rating prompt at growing intervals of app runs and sends the user
 * either to the store listing or to a feedback dialog. showIfDue decides from the RatingHelper
 * state and two shared-preference counters whether to build the dialog. The constructor shows the
 * dialog at once and hides the banner ad; unless the dialog was opened from settings, it also
 * locks portrait. dismiss undoes both. onCreate pops the stars in one after another, and only when
 * that animation ends do the stars respond to taps; each tap lights the stars up to the tapped one
 * and swaps title, message and emoji to match.
 */
package com.cydafen.ChristmasRingtones;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import rating.RatingHelper;

import java.util.Arrays;
import java.util.List;

public class RatingDialog extends Dialog {

    /**
     * Star view ids in display order; a star's position here is the index used into the three
     * parallel lists below.
     */
    private final static List imageIds = Arrays.asList(R.id.rate_dlg_image1, R.id.rate_dlg_image2, R.id.rate_dlg_image3, R.id.rate_dlg_image4, R.id.rate_dlg_image5);
    /**
     * Parallel to imageIds and indexed by the zero-based star index; the first three stars share
     * one title and one message.
     */
    private final static List titleTexts, messageTexts, emojiIcons;
    private static final List runCountThresholds;
    private boolean fromSettings = false, feedbackOpened = false;

    static {
        titleTexts = Arrays.asList(R.string.app_rating_dialog_rate_text_title1, R.string.app_rating_dialog_rate_text_title1, R.string.app_rating_dialog_rate_text_title1, R.string.app_rating_dialog_rate_text_title4, R.string.app_rating_dialog_rate_text_title5);
        messageTexts = Arrays.asList(R.string.app_rating_dialog_rate_message1, R.string.app_rating_dialog_rate_message1, R.string.app_rating_dialog_rate_message1, R.string.app_rating_dialog_rate_message5, R.string.app_rating_dialog_rate_message5);
        emojiIcons = Arrays.asList(R.drawable.rate_emoji_1, R.drawable.rate_emoji_2, R.drawable.rate_emoji_3, R.drawable.rate_emoji_4, R.drawable.rate_emoji_5);
        // Runs to wait before each successive showing, indexed by how many times the dialog has
        // already been shown; with four entries it can appear at most four times.
        runCountThresholds = Arrays.asList(2, 5, 10, 15);
    }

    BaseAdActivity activity;

    /**
     * Counts lit stars from the first one and stops at the first unselected star, so a star after
     * a gap is not counted; all five selected gives 5.
     */
    private int getSelectedCount() {
        int i = 0;
        for (; i < imageIds.size(); ++i) {
            View v = findViewById((int) imageIds.get(i));
            if (!v.isSelected())
                break;
        }
        return i;
    }

    /**
     * count is the zero-based index of the tapped star, so stars 0 through count are lit: tapping
     * the third star (count 2) selects three. The button reads as a rate request only for count 4,
     * the fifth star, and as submit feedback otherwise.
     */
    private void updateStars(int count) {
        for (int i = 0; i < imageIds.size(); ++i) {
            View v = findViewById((int) imageIds.get(i));
            v.setSelected(i <= count);
        }
        ((TextView) findViewById(R.id.rate_dlg_text_title)).setText((int) titleTexts.get(count));
        ((TextView) findViewById(R.id.rate_dlg_message)).setText((int) messageTexts.get(count));
        ((ImageView) findViewById(R.id.rateDlgEmojiIcon)).setImageDrawable(activity.getResources().getDrawable((int) emojiIcons.get(count)));
        ((Button) findViewById(R.id.rateDlgButton)).setText(count == imageIds.size() - 1 ? R.string.app_rating_dialog_rate_text : R.string.app_rating_dialog_submit_feedback_text);
    }

    // Shows the dialog once enough app runs have passed since the last time it was shown.
    public static boolean showIfDue(BaseAdActivity a, boolean fromSettings, boolean forced) {
        RatingHelper.RatingState rs = RatingHelper.getState(a);
        // Never shown again once the user has rated.
        if (rs.rated)
            return false;
        SharedPreferences prefs = a.getSharedPreferences("ARpreferences", Context.MODE_PRIVATE);
        int runCnt = prefs.getInt("ratingDlgRunCnt", 0);
        // ratingDlgRunCnt holds how many times the dialog was already shown; after four showings
        // the thresholds run out.
        if (runCnt >= runCountThresholds.size())
            return false;
        // Outside portrait nothing is recorded, so a later call can still show the dialog.
        if (a.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            return false;
        int lastRunCnt = prefs.getInt("ratingDlgAppRunCnt", 0);
        // Due once the app has run at least the current threshold more times than at the last
        // showing. Starting from zero it appears at run 2, then 7 (2+5), 17 (7+10) and 32 (17+15).
        // forced skips the wait only for the very first showing.
        if (rs.appRunCount >= lastRunCnt + (int) runCountThresholds.get(runCnt) || forced && runCnt == 0) {
            // The counters are saved before the dialog is built, so a showing counts even if the
            // user dismisses it at once.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("ratingDlgRunCnt", runCnt + 1);
            editor.putInt("ratingDlgAppRunCnt", rs.appRunCount);
            editor.apply();
            // The constructor shows the dialog itself, so the new instance needs no further call.
            new RatingDialog(a, fromSettings);
            return true;
        }
        return false;
    }

    public RatingDialog(BaseAdActivity a, boolean fromSettings) {
        super(a, R.style.quitDialogTheme);
        activity = a;
        this.fromSettings = fromSettings;
        // Portrait is locked only outside settings; dismiss releases it under the same condition.
        if (!fromSettings)
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.hideBannerAd();
        setCanceledOnTouchOutside(true);
        show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (!fromSettings)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // feedbackOpened is set by the button just before it calls dismiss, so going to feedback
        // keeps the banner hidden.
        if (!feedbackOpened)
            activity.resumeBanner();
    }

    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < imageIds.size(); ++i)
                if (v.getId() == (int) imageIds.get(i)) {
                    updateStars(i);
                    break;
                }
            // Enables the action button on a star tap; this listener is attached only after the
            // intro animation ends.
            findViewById(R.id.rateDlgButton).setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(activity.getLayoutInflater().inflate(R.layout.my_rating_dlg, null));
        for (int i = 0; i < imageIds.size(); ++i) {
            // Stars start selected and shrunk to zero so they pop in fully lit during the intro.
            findViewById((int) imageIds.get(i)).setSelected(true);
            findViewById((int) imageIds.get(i)).setScaleX(0f);
            findViewById((int) imageIds.get(i)).setScaleY(0f);
        }
        findViewById(R.id.rateDlgButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More than four selected means all five stars: mark as rated and open the store;
                // any lower rating goes to in-app feedback.
                if (getSelectedCount() > imageIds.size() - 1) {
                    RatingHelper.setRated(activity);
                    ImagesActivity.openStoreListing(activity, activity.getPackageName());
                } else {
                    feedbackOpened = true;
                    new FeedbackDialog(activity);
                }
                dismiss();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        // Each star scales from 0 to 1 over 150 ms with an overshoot, and playSequentially chains
        // the five, so the intro lasts about 750 ms.
        ObjectAnimator bounceAnim = ObjectAnimator.ofPropertyValuesHolder(this.findViewById(R.id.rate_dlg_image1), PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f));
        bounceAnim.setInterpolator(new OvershootInterpolator());
        bounceAnim.setDuration(150);
        ObjectAnimator bounceAnim2 = ObjectAnimator.ofPropertyValuesHolder(this.findViewById(R.id.rate_dlg_image2), PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f));
        bounceAnim2.setInterpolator(new OvershootInterpolator());
        bounceAnim2.setDuration(150);
        ObjectAnimator bounceAnim3 = ObjectAnimator.ofPropertyValuesHolder(this.findViewById(R.id.rate_dlg_image3), PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f));
        bounceAnim3.setInterpolator(new OvershootInterpolator());
        bounceAnim3.setDuration(150);
        ObjectAnimator bounceAnim4 = ObjectAnimator.ofPropertyValuesHolder(this.findViewById(R.id.rate_dlg_image4), PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f));
        bounceAnim4.setInterpolator(new OvershootInterpolator());
        bounceAnim4.setDuration(150);
        final ObjectAnimator bounceAnim5 = ObjectAnimator.ofPropertyValuesHolder(this.findViewById(R.id.rate_dlg_image5), PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f));
        bounceAnim5.setInterpolator(new OvershootInterpolator());
        bounceAnim5.setDuration(150);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only after the last star has popped in does the dialog reveal the second text,
                // make the stars tappable and clear them for the user's choice.
                findViewById(R.id.rate_dlg_text2).setVisibility(View.VISIBLE);
                for (int i = 0; i < imageIds.size(); ++i) {
                    findViewById((int) imageIds.get(i)).setOnClickListener(imageClickListener);
                    findViewById((int) imageIds.get(i)).setSelected(false);
                }
            }
        });
        animatorSet.playSequentially(bounceAnim, bounceAnim2, bounceAnim3, bounceAnim4, bounceAnim5);
        animatorSet.start();
    }
}
