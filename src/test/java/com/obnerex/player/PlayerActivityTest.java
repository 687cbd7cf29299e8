/*
 * Drives the launcher activity under Robolectric by finding views by child index and clicking
 * them. The root's children are the video (0), the counter (1) and a viewport whose first child is
 * the button row: open, previous, next, then the label. openBoth answers the picker with a video
 * and an audio file, then waits for the background scan to fill the counter. The tests cover the
 * splash, counter and seek positions while stepping, the menu switch and its error toast, and the
 * row sizing at several widths.
 */
package com.obnerex.player;

import static com.obnerex.player.FrameIndexLoaderTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
  private Activity activity;
  private ViewGroup root;
  private LinearLayout row;

  /** Starts the manifest's launcher activity, as a launcher would. */
  private void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Taking the class from the launcher intent means the test follows whatever activity the
    // manifest launches.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> type =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    activity = Robolectric.buildActivity(type, launch).setup().get();
    // The content view's first child is the FrameLayout passed to setContentView.
    root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    row = (LinearLayout) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
  }

  private void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 500 times at 10 ms, about 5 s. Each pass idles the main looper so the scan
    // thread's runOnUiThread posts can run. If the condition never holds, the final assert fails.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  private VideoView video() {
    return (VideoView) root.getChildAt(0);
  }

  private String counter() {
    return ((TextView) root.getChildAt(1)).getText().toString();
  }

  private TextView label() {
    return (TextView) row.getChildAt(3);
  }

  /** Opens sample.mp4 and audio.m4a through the open button's document request. */
  private void openBoth() throws Exception {
    start();
    row.getChildAt(0).performClick();
    // The click must have started the picker. Its intent is captured here and answered through
    // receiveResult, which calls onActivityResult.
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    assertTrue(request.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("video/*", request.getType());
    assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // Two items force the ClipData branch, and sample.mp4 comes first, so it is the one selected.
    ClipData clip = ClipData.newRawUri("videos", media("sample.mp4"));
    clip.addItem(new ClipData.Item(media("audio.m4a")));
    Intent result = new Intent();
    result.setClipData(clip);
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    assertEquals("sample.mp4", label().getText().toString());
    // The counter stays empty until the scan's timeline is applied on the UI thread.
    waitFor(() -> !counter().isEmpty());
  }

  @Test
  public void splashLeavesAfterItsAnimationOrAtOnceWithoutAnimations() throws Exception {
    start();
    assertNotNull(activity.findViewById(R.id.studio_splash_logo));
    // Robolectric runs the entrance animation within start(); the exit comes 1350ms after launch.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNull(activity.findViewById(R.id.studio_splash_logo));

    // A duration scale of 0 turns animations off, so the splash must be gone after a single idle.
    ValueAnimator.setDurationScale(0);
    try {
      start();
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(activity.findViewById(R.id.studio_splash_logo));
    } finally {
      ValueAnimator.setDurationScale(1);
    }
  }

  @Test
  public void openedVideosFillTheLabelAndTheCounter() throws Exception {
    openBoth();
    assertEquals("1 / 12", counter());
    // The first frame is at 0 µs, which converts to a 0 ms seek.
    assertEquals(0, video().getCurrentPosition());
  }

  @Test
  public void stepsMoveToTheAdjacentFrameAndStopAtTheEnds() throws Exception {
    start();
    // Before any video is opened the timeline is null, so next leaves the position at 0.
    row.getChildAt(2).performClick();
    assertEquals(0, video().getCurrentPosition());

    openBoth();
    View previous = row.getChildAt(1);
    View next = row.getChildAt(2);
    next.performClick();
    // The second frame is at 41666 µs, and rounding up gives 42 ms.
    assertEquals(42, video().getCurrentPosition());
    assertEquals("2 / 12", counter());
    previous.performClick();
    // The second click finds NO_FRAME at the first frame and changes nothing.
    previous.performClick();
    assertEquals(0, video().getCurrentPosition());
    assertEquals("1 / 12", counter());
    // Starting from frame 1, eleven clicks reach frame 12 and the twelfth is ignored. 458333 µs
    // rounds up to 459 ms.
    for (int i = 0; i < 12; i++) {
      next.performClick();
    }
    assertEquals(459, video().getCurrentPosition());
    assertEquals("12 / 12", counter());
  }

  @Test
  public void menuSwitchesToTheChosenVideoAndReportsItsError() throws Exception {
    openBoth();
    label().performClick();
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    ViewGroup items = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
    assertEquals(2, items.getChildCount());
    assertEquals("sample.mp4", ((TextView) items.getChildAt(0)).getText().toString());
    assertTrue(items.getChildAt(0).isSelected());
    int[] labelLocation = new int[2];
    label().getLocationInWindow(labelLocation);
    WindowManager.LayoutParams params =
        (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
    // The popup must sit entirely above the label: its top plus its height ends above the label's
    // top.
    assertTrue(params.y + popup.getHeight() < labelLocation[1]);

    items.getChildAt(1).performClick();
    assertFalse(popup.isShowing());
    assertEquals("audio.m4a", label().getText().toString());
    assertTrue(shadowOf(video()).getVideoURIString().endsWith("audio.m4a"));
    // select cleared the counter, and it stays empty because the audio file's scan fails.
    assertEquals("", counter());
    waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("No video track was found", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void fitCompactRowSpreadsMarginsOrShrinksToFit() throws Exception {
    start();
    View viewport = (View) row.getParent();
    // Laying out the viewport at a given width is what triggers the row fitting checked below.
    viewport.layout(0, 0, 300, 56);
    // (300 - 3 * 40 - 120) / 8 = 7.
    assertEquals(7, ((LinearLayout.LayoutParams) row.getChildAt(0).getLayoutParams()).leftMargin);
    viewport.layout(0, 0, 400, 56);
    assertEquals(18, ((LinearLayout.LayoutParams) row.getChildAt(0).getLayoutParams()).leftMargin);
    assertEquals(120, label().getLayoutParams().width);

    viewport.layout(0, 0, 180, 56);
    LinearLayout.LayoutParams icon = (LinearLayout.LayoutParams) row.getChildAt(1).getLayoutParams();
    assertEquals(2, icon.leftMargin);
    assertEquals(2, icon.rightMargin);
    // The label takes a third of 180; icons share (180 - 60 - 16) / 3.
    assertEquals(60, label().getLayoutParams().width);
    assertEquals(34, icon.width);
    viewport.layout(0, 0, 100, 56);
    assertEquals(50, label().getLayoutParams().width);
    assertEquals(24, row.getChildAt(1).getLayoutParams().width);
  }
}
