/*
 * Builds a popup list with one tappable row per label, sized to fit between the top of the visible
 * display area and the anchor, and shows it just above the anchor, kept horizontally inside the
 * pane. All positions are read in window coordinates, and the system top is converted from screen
 * coordinates to match. A row click only passes its index to the listener, so the caller closes
 * the returned window, or the user touches outside it.
 */
package com.obnerex.player;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shows a selectable list anchored above the given view. */
final class ReferenceVideoMenu {
  interface OnSelected {
    void select(int index);
  }

  private ReferenceVideoMenu() {}

  static PopupWindow show(Activity activity, View anchor, View pane,
      String[] labels, int selected, OnSelected listener) {
    int[] anchorLocation = new int[2];
    int[] paneLocation = new int[2];
    int[] rootScreenLocation = new int[2];
    int[] rootWindowLocation = new int[2];
    anchor.getLocationInWindow(anchorLocation);
    pane.getLocationInWindow(paneLocation);
    View root = pane.getRootView();
    root.getLocationOnScreen(rootScreenLocation);
    root.getLocationInWindow(rootWindowLocation);

    Rect visibleFrame = new Rect();
    root.getWindowVisibleDisplayFrame(visibleFrame);
    // This converts the visible frame's top edge from screen to window coordinates; with the
    // visible top at 80, the root at screen y 0 and window y 0, systemTop is 80.
    int systemTop = visibleFrame.top - rootScreenLocation[1] + rootWindowLocation[1];

    int margin = Utils.dpToPx(8);
    // The width is at most 260dp and leaves one margin on each side of the pane; the floor of 1
    // keeps a narrow pane from giving zero or negative sizes.
    int width = Math.max(1, Math.min(Utils.dpToPx(260), pane.getWidth() - margin * 2));
    // The height limit is the space between systemTop and the anchor's top, minus one margin above
    // and one below, and never less than 1.
    int maximumHeight = Math.max(1, anchorLocation[1] - systemTop - margin * 2);

    LinearLayout list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(margin, margin, margin, margin);

    for (int i = 0; i < labels.length; i++) {
      // The lambda needs an effectively final copy of the loop index.
      int index = i;
      TextView item = new TextView(activity);
      item.setText(labels[i]);
      item.setTextSize(13f);
      item.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      item.setTextColor(activity.getColorStateList(R.color.studio_control_text));
      item.setBackgroundResource(R.drawable.studio_chip);
      item.setSelected(i == selected);
      item.setGravity(Gravity.CENTER_VERTICAL);
      item.setPadding(Utils.dpToPx(12), 0, Utils.dpToPx(12), 0);
      item.setFocusable(true);
      item.setOnClickListener(v -> listener.select(index));
      LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(48));
      itemParams.topMargin = itemParams.bottomMargin = Utils.dpToPx(2);
      list.addView(item, itemParams);
    }

    ScrollView scrollView = new ScrollView(activity);
    scrollView.setFillViewport(false);
    scrollView.addView(list);
    // Measuring with an exact width and an at-most height gives the list's natural height, capped
    // at the available space so longer lists scroll instead.
    scrollView.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(maximumHeight, View.MeasureSpec.AT_MOST));
    int height = scrollView.getMeasuredHeight();

    PopupWindow popup = new PopupWindow(scrollView, width, height, true);
    popup.setBackgroundDrawable(activity.getDrawable(R.drawable.studio_menu_background));
    popup.setElevation(Utils.dpToPx(12));
    popup.setOutsideTouchable(true);
    popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    popup.setAnimationStyle(R.style.StudioReferencePopupAnimation);

    // The popup starts at the anchor's left edge but is pulled left so that it ends a margin
    // inside the pane's right edge, and it never starts left of the pane's left edge plus the
    // margin; with the pane at 0, a pane width of 400, width 260, a margin of 8 and the anchor at
    // 300, x is 132.
    int x = Math.max(paneLocation[0] + margin,
        Math.min(anchorLocation[0], paneLocation[0] + pane.getWidth() - width - margin));
    // The y position puts the popup's bottom edge one margin above the anchor's top.
    popup.showAtLocation(root, Gravity.TOP | Gravity.LEFT, x, anchorLocation[1] - height - margin);
    return popup;
  }
}
