/*
 * Static helpers that size and style the studio's control buttons and play a launch splash.
 * fitCompactRow hooks the row's parent and recomputes child widths and margins whenever that
 * parent's layout changes, so a row of icon buttons plus one wider label fits the available width.
 * textButton and iconButton give buttons a shared background, text tint and fixed size.
 * launchAnimation overlays an inflated splash on a parent, staggers its parts into view, then
 * fades it out and removes it, or removes it right away when system animations are off.
 */
package com.obnerex.player;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class StudioUi {
    private StudioUi() {}

    /**
     * Measures the parent rather than the row, so the row's children must carry
     * LinearLayout.LayoutParams; labelButton receives labelWidthDp and every other child gets the
     * icon width.
     */
    static void fitCompactRow(LinearLayout row, View labelButton, int labelWidthDp) {
        View viewport = (View) row.getParent();
        viewport.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            final int width = r - l;
            final int childCount = row.getChildCount();
            if (width <= 0 || childCount == 0) return;

            final int defaultIcon = Utils.dpToPx(40);
            final int labelWidth = Utils.dpToPx(labelWidthDp);
            final int maxMargin = Utils.dpToPx(18);
            final int minMargin = Utils.dpToPx(2);
            // Margin splits the free space across both sides of each child, clamped to 2..18 dp.
            // Example at density 1: width 400, 5 children, label 80 gives (400 - 160 - 80) / 10 =
            // 16.
            int margin = Math.min(maxMargin, Math.max(minMargin,
                    (width - (childCount - 1) * defaultIcon - labelWidth) / (childCount * 2)));
            int iconWidth = defaultIcon;
            int finalLabelWidth = labelWidth;
            final int requiredWidth = (childCount - 1) * iconWidth + finalLabelWidth
                    + margin * 2 * childCount;
            // Not enough room: shrink margins, label and icons to fit
            if (requiredWidth > width) {
                margin = minMargin;
                finalLabelWidth = Math.min(labelWidth, Math.max(Utils.dpToPx(50), width / 3));
                iconWidth = Math.max(Utils.dpToPx(24), Math.min(defaultIcon,
                        (width - finalLabelWidth - margin * 2 * childCount) / (childCount - 1)));
            }

            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                int childWidth = child == labelButton ? finalLabelWidth : iconWidth;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                // Comparing first skips setLayoutParams when nothing changed, since that call
                // requests another layout, which would fire this listener again.
                if (params.width != childWidth || params.leftMargin != margin) {
                    params.width = childWidth;
                    params.leftMargin = margin;
                    params.rightMargin = margin;
                    child.setLayoutParams(params);
                    if (child instanceof ImageButton) {
                        // Centres an icon about 20 dp wide: a 40 dp button gets 10 dp, matching
                        // iconButton, and a 28 dp one gets the 4 dp floor.
                        int padding = Math.max(Utils.dpToPx(4), (childWidth - Utils.dpToPx(20)) / 2);
                        child.setPadding(padding, Utils.dpToPx(10), padding, Utils.dpToPx(10));
                    }
                }
            }
        });
    }

    /**
     * Replaces any existing layout params, so the button is expected to sit in a LinearLayout.
     */
    static void textButton(TextView button, int widthDp, int heightDp) {
        button.setTextColor(button.getContext().getColorStateList(R.color.studio_control_text));
        button.setTextSize(12);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setIncludeFontPadding(false);
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.studio_button);
        button.setClickable(true);
        button.setFocusable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dpToPx(widthDp), Utils.dpToPx(heightDp));
        params.setMargins(Utils.dpToPx(3), 0, Utils.dpToPx(3), 0);
        button.setLayoutParams(params);
    }

    static void iconButton(ImageButton button, int widthDp, int heightDp) {
        button.setBackgroundResource(R.drawable.studio_button);
        button.setImageTintList(button.getContext().getColorStateList(R.color.studio_control_text));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = Utils.dpToPx(10);
        button.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dpToPx(widthDp), Utils.dpToPx(heightDp));
        params.setMargins(Utils.dpToPx(3), 0, Utils.dpToPx(3), 0);
        button.setLayoutParams(params);
    }

    /**
     * The splash is inflated unattached and added last, and its 40 dp elevation keeps it drawn
     * above lower-elevation siblings.
     */
    static void launchAnimation(Activity activity, ViewGroup parent) {
        View splash = activity.getLayoutInflater().inflate(R.layout.studio_splash, parent, false);
        parent.addView(splash);
        splash.setElevation(Utils.dpToPx(40));

        View content = splash.findViewById(R.id.studio_splash_content);
        View logo = splash.findViewById(R.id.studio_splash_logo);
        View brand = splash.findViewById(R.id.studio_splash_brand);
        View credit = splash.findViewById(R.id.studio_splash_credit);
        View line = splash.findViewById(R.id.studio_splash_line);

        boolean animationsEnabled;
        // Before API 26, a zero animator duration scale in global settings counts as animations
        // being disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            animationsEnabled = ValueAnimator.areAnimatorsEnabled();
        } else {
            float scale = Settings.Global.getFloat(activity.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
            animationsEnabled = scale > 0.0f;
        }

        if (!animationsEnabled) {
            // Removal is posted to the view's queue instead of being done during this call.
            splash.post(() -> parent.removeView(splash));
            return;
        }

        logo.setAlpha(0.0f);
        logo.setScaleX(0.88f);
        logo.setScaleY(0.88f);
        logo.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f)
                .setDuration(620).setInterpolator(new DecelerateInterpolator()).start();

        brand.setAlpha(0.0f);
        brand.setTranslationY(Utils.dpToPx(8));
        brand.animate().alpha(1.0f).translationY(0.0f).setDuration(440).setStartDelay(180).start();

        credit.setAlpha(0.0f);
        credit.animate().alpha(1.0f).setDuration(440).setStartDelay(360).start();

        line.setScaleX(0.0f);
        line.animate().scaleX(1.0f).setDuration(500).setStartDelay(300).start();

        splash.postDelayed(() -> {
            // If the activity is going away, the splash is dropped without playing the exit.
            if (activity.isFinishing() || activity.isDestroyed()) {
                parent.removeView(splash);
                return;
            }
            content.animate().translationY(-Utils.dpToPx(6)).setDuration(260).start();
            // Removal waits for the 300 ms fade's end action, so the splash is gone about 1650 ms
            // after launch.
            splash.animate().alpha(0.0f).setDuration(300).withEndAction(() -> parent.removeView(splash)).start();
        }, 1350);
    }
}
