/*
 * Pins down FrameTimeline's rules with a small hand-made set of microsecond times: building from
 * unsorted input, flooring a time to a frame, stepping to a neighbour and converting to a seek
 * position.
 */
package com.obnerex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameTimelineTest {
  /**
   * Negative -5 is dropped and the duplicate 33 is merged, leaving {0, 33, 66, 99}.
   */
  private final FrameTimeline timeline =
      FrameTimeline.fromUnsorted(new long[] {66, -5, 0, 33, 33, 99, 7}, 6);

  @Test
  public void fromUnsortedDropsNegativesSortsAndDeduplicates() {
    // Only the first six values count: 7 lies past the given size.
    assertEquals(4, timeline.size());
    assertArrayEquals(new int[] {0, 1, 2, 3}, new int[] {
        timeline.indexOf(0), timeline.indexOf(33), timeline.indexOf(66), timeline.indexOf(99)});
    assertTrue(timeline.indexOf(7) < 0);
    // Empty or all-negative input is refused, so a timeline always holds at least one frame.
    assertThrows(IllegalArgumentException.class, () -> FrameTimeline.fromUnsorted(new long[0], 0));
    assertThrows(IllegalArgumentException.class,
        () -> FrameTimeline.fromUnsorted(new long[] {-1, -2}, 2));
  }

  @Test
  public void frameAtOrBeforeTakesTheFloorAndClampsBeforeTheFirstFrame() {
    assertEquals(0, timeline.frameAtOrBefore(-10));
    assertEquals(33, timeline.frameAtOrBefore(50));
    assertEquals(99, timeline.frameAtOrBefore(1000));
  }

  @Test
  public void adjacentStopsAtBothEndsAndContinuesFromAnApproximateTime() {
    assertEquals(FrameTimeline.NO_FRAME, timeline.adjacent(0, -1));
    assertEquals(FrameTimeline.NO_FRAME, timeline.adjacent(99, 1));
    // 50 is not a frame: it floors to 33, so the next frame is 66 and the previous one is 0.
    assertEquals(66, timeline.adjacent(50, 1));
    assertEquals(0, timeline.adjacent(50, -1));
    assertThrows(IllegalArgumentException.class, () -> timeline.adjacent(33, 2));
  }

  @Test
  public void toSeekPositionMsRoundsUp() {
    // 33367 µs is 33.367 ms, which rounds up to 34; an exact 33000 stays 33, and negatives clamp
    // to 0.
    assertEquals(34, FrameTimeline.toSeekPositionMs(33_367));
    assertEquals(33, FrameTimeline.toSeekPositionMs(33_000));
    assertEquals(0, FrameTimeline.toSeekPositionMs(0));
    assertEquals(0, FrameTimeline.toSeekPositionMs(-5));
  }
}
