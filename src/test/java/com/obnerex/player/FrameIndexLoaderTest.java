/*
 * Checks FrameIndexLoader against media files on the test classpath. It covers the frame times it
 * finds in a video, the error for files with no video track or no media at all, and cancellation
 * through the thread's interrupt flag.
 */
package com.obnerex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameIndexLoaderTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Resolves a test resource name to a file URI; PlayerActivityTest imports this too.
   */
  static Uri media(String name) {
    return Uri.fromFile(new File(FrameIndexLoaderTest.class.getResource("/" + name).getPath()));
  }

  @Test
  public void indexesTheVideoTrackInPresentationOrder() throws IOException {
    FrameTimeline timeline = FrameIndexLoader.load(context, media("sample.mp4"));
    // ffprobe's packet pts of the video track (time base 1/12288), sorted, in microseconds.
    long[] expected = {0, 41666, 83333, 125000, 166666, 208333,
        250000, 291666, 333333, 375000, 416666, 458333};
    long[] frames = new long[timeline.size()];
    for (int i = 0; i < frames.length; i++) {
      // An exact frame time floors to itself. Matching indexOf against the loop position shows the
      // times are stored sorted and without gaps.
      frames[i] = timeline.frameAtOrBefore(expected[i]);
      assertEquals(i, timeline.indexOf(frames[i]));
    }
    assertArrayEquals(expected, frames);
  }

  @Test
  public void refusesFilesWithoutAVideoTrack() throws IOException {
    IOException audioOnly = assertThrows(IOException.class,
        () -> FrameIndexLoader.load(context, media("audio.m4a")));
    assertEquals("No video track was found", audioOnly.getMessage());

    File text = File.createTempFile("not-media", ".mp4");
    Files.write(text.toPath(), "this is not a video".getBytes());
    // For a file that is not media, only the exception type is checked, not its message.
    assertThrows(IOException.class, () -> FrameIndexLoader.load(context, Uri.fromFile(text)));
  }

  @Test
  public void anInterruptedScanIsCancelled() {
    // The interrupt flag is set before the call, so the load must notice it and throw instead of
    // finishing.
    Thread.currentThread().interrupt();
    try {
      InterruptedIOException e = assertThrows(InterruptedIOException.class,
          () -> FrameIndexLoader.load(context, media("sample.mp4")));
      assertEquals("Frame indexing was cancelled", e.getMessage());
    } finally {
      // Clears the flag so it cannot leak into later tests on the same thread.
      Thread.interrupted();
    }
  }
}
