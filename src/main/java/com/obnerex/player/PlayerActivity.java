/*
 * Builds a full-screen frame-stepping player whose views are made in code: a VideoView, a
 * top-right frame counter, and a bottom row with open, previous, next and label buttons. Videos
 * picked through the document picker are added to a list, and the first new one is selected. Each
 * selection starts a background thread that builds a FrameTimeline with FrameIndexLoader. The
 * result is applied on the UI thread only if no newer selection has happened since. Until then
 * step does nothing. Stepping turns the VideoView position into microseconds, finds the frame
 * being shown and seeks to its neighbour.
 */
package com.obnerex.player;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/** Opens reference videos and steps the selected one frame by frame. */
public final class PlayerActivity extends Activity {
  /**
   * Lets onActivityResult tell the picker's answer apart from any other result.
   */
  private static final int OPEN_REQUEST = 1;
  private static final int LABEL_WIDTH_DP = 120;

  /**
   * Every URI opened so far, in the order picked; the menu hands back an index into this list.
   */
  private final List<Uri> videos = new ArrayList<>();
  /**
   * -1 until the first selection; passed to the menu as the highlighted entry.
   */
  private int selected = -1;
  private FrameLayout root;
  private VideoView videoView;
  private TextView counter;
  private TextView labelButton;
  private PopupWindow menu;
  /**
   * Null while a scan runs or after it failed, which is what disables step.
   */
  private FrameTimeline timeline;
  /**
   * The latest scan thread, interrupted when a newer selection or onDestroy supersedes it.
   */
  private Thread scan;
  // Counts selections, so that a superseded scan's result is dropped.
  private int scanCount;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The child order (video, counter, then the button viewport) is what PlayerActivityTest reads
    // by index.
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    videoView = new VideoView(this);
    root.addView(videoView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    counter = new TextView(this);
    counter.setTextColor(Color.WHITE);
    counter.setPadding(Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8));
    root.addView(counter, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

    LinearLayout row = new LinearLayout(this);
    row.addView(iconButton(android.R.drawable.ic_input_add, R.string.open_video, v -> open()));
    row.addView(iconButton(android.R.drawable.ic_media_previous, R.string.previous_frame, v -> step(-1)));
    row.addView(iconButton(android.R.drawable.ic_media_next, R.string.next_frame, v -> step(1)));
    labelButton = new TextView(this);
    StudioUi.textButton(labelButton, LABEL_WIDTH_DP, 40);
    labelButton.setOnClickListener(v -> showMenu());
    row.addView(labelButton);
    FrameLayout viewport = new FrameLayout(this);
    viewport.addView(row, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    root.addView(viewport, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(56), Gravity.BOTTOM));
    // Given the label width so the row's margins and widths can be adjusted to the viewport, as
    // PlayerActivityTest's layout checks show.
    StudioUi.fitCompactRow(row, labelButton, LABEL_WIDTH_DP);
    setContentView(root);
    // The launch animation plays only on a fresh start, not when the activity is recreated from
    // saved state.
    if (savedInstanceState == null) {
      StudioUi.launchAnimation(this, root);
    }
  }

  private ImageButton iconButton(int icon, int description, View.OnClickListener listener) {
    ImageButton button = new ImageButton(this);
    StudioUi.iconButton(button, 40, 40);
    button.setImageResource(icon);
    button.setContentDescription(getString(description));
    button.setOnClickListener(listener);
    return button;
  }

  private void open() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("video/*")
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    startActivityForResult(intent, OPEN_REQUEST);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != OPEN_REQUEST || resultCode != RESULT_OK || data == null) {
      return;
    }
    // Index of the first URI this result adds. With two videos already open, picking three gives
    // first = 2, and the earliest of the new ones is selected.
    int first = videos.size();
    ClipData clip = data.getClipData();
    // A multiple pick arrives as ClipData, while a single pick may come only through getData.
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount(); i++) {
        videos.add(clip.getItemAt(i).getUri());
      }
    } else if (data.getData() != null) {
      videos.add(data.getData());
    }
    // If nothing was added, the current selection stays.
    if (videos.size() > first) {
      select(first);
    }
  }

  private void select(int index) {
    selected = index;
    Uri uri = videos.get(index);
    videoView.setVideoURI(uri);
    labelButton.setText(uri.getLastPathSegment());
    // Clearing both stops stepping and hides the old count until the new scan is applied.
    timeline = null;
    counter.setText("");
    if (scan != null) {
      scan.interrupt();
    }
    // The thread captures this number, and scanCount only changes here on the UI thread. A result
    // arriving after a newer select is therefore dropped even if the interrupt came too late to
    // stop the load.
    int generation = ++scanCount;
    scan = new Thread(() -> {
      try {
        FrameTimeline loaded = FrameIndexLoader.load(this, uri);
        runOnUiThread(() -> {
          if (generation == scanCount) {
            timeline = loaded;
            // frameAtOrBefore clamps times before the first frame, so 0 yields the first frame.
            long first = loaded.frameAtOrBefore(0);
            // toSeekPositionMs rounds up, so 41666 µs becomes 42 ms and the seek lands at or just
            // after the frame's start.
            videoView.seekTo((int) FrameTimeline.toSeekPositionMs(first));
            showFrame(first);
          }
        });
      } catch (InterruptedIOException e) {
        // Cancelled by a newer selection or by onDestroy.
      } catch (IOException e) {
        runOnUiThread(() -> {
          if (generation == scanCount) {
            // For an audio-only file this shows "No video track was found".
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
          }
        });
      }
    });
    scan.start();
  }

  private void step(int direction) {
    if (timeline == null) {
      return;
    }
    // The position is in ms and is scaled to µs before taking the floor. After the rounded-up seek
    // to 42 ms, 42000 µs floors back to the 41666 frame, so repeated steps keep moving instead of
    // sticking.
    long current = timeline.frameAtOrBefore(videoView.getCurrentPosition() * 1000L);
    long target = timeline.adjacent(current, direction);
    // NO_FRAME comes back past either end, and the click is then ignored.
    if (target != FrameTimeline.NO_FRAME) {
      videoView.seekTo((int) FrameTimeline.toSeekPositionMs(target));
      showFrame(target);
    }
  }

  private void showFrame(long frameUs) {
    // indexOf is zero-based, so the first frame reads "1 / 12".
    counter.setText((timeline.indexOf(frameUs) + 1) + " / " + timeline.size());
  }

  private void showMenu() {
    if (videos.isEmpty()) {
      return;
    }
    String[] labels = new String[videos.size()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = videos.get(i).getLastPathSegment();
    }
    // The callback reads the menu field only when an item is clicked, after show has returned and
    // the field has been assigned.
    menu = ReferenceVideoMenu.show(this, labelButton, root, labels, selected, index -> {
      menu.dismiss();
      select(index);
    });
  }

  @Override
  protected void onDestroy() {
    if (scan != null) {
      scan.interrupt();
    }
    super.onDestroy();
  }
}
