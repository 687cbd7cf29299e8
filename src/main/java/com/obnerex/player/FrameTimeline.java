package com.obnerex.player;

import java.util.Arrays;

/**
 * Immutable list of real video sample presentation times.
 *
 * <p>Negative timestamps are dropped. All values are sorted and deduplicated once
 * during construction; lookup operations then use O(log N) binary search.</p>
 */
final class FrameTimeline {
  /**
   * Cannot clash with a real frame time because negative timestamps are never stored.
   */
  static final long NO_FRAME = Long.MIN_VALUE;

  private final long[] presentationTimesUs;

  private FrameTimeline(long[] presentationTimesUs) {
    this.presentationTimesUs = presentationTimesUs;
  }

  static FrameTimeline fromUnsorted(long[] source, int size) {
    if (source == null || size <= 0 || size > source.length) {
      throw new IllegalArgumentException("A video timeline needs at least one timestamp");
    }

    long[] copy = Arrays.copyOf(source, size);
    // Sorting first puts negative values at the front and makes duplicates adjacent, so each value
    // is compared only with the last one kept. Writing into the same array is possible because the
    // write index never passes the read position.
    Arrays.sort(copy);

    int outputSize = 0;
    for (long value : copy) {
      if (value < 0) {
        continue;
      }
      if (outputSize == 0 || copy[outputSize - 1] != value) {
        copy[outputSize++] = value;
      }
    }

    if (outputSize == 0) {
      throw new IllegalArgumentException("The video track has no usable timestamps");
    }
    // Trimmed so that the array length is the number of distinct frames.
    return new FrameTimeline(Arrays.copyOf(copy, outputSize));
  }

  int size() {
    return presentationTimesUs.length;
  }

  long frameAtOrBefore(long positionUs) {
    int index = floorIndex(positionUs);
    // A position before the first frame gives index -1, which is clamped to the first frame, so
    // this never returns NO_FRAME.
    return presentationTimesUs[Math.max(0, index)];
  }

  /**
   * @param currentFrameUs the exact time returned by {@link #frameAtOrBefore(long)}
   * @param direction {@code -1} for previous, {@code +1} for next
   * @return the adjacent frame timestamp or {@link #NO_FRAME} at a boundary
   */
  long adjacent(long currentFrameUs, int direction) {
    if (direction != -1 && direction != 1) {
      throw new IllegalArgumentException("Direction must be -1 or 1");
    }

    int currentIndex = Arrays.binarySearch(presentationTimesUs, currentFrameUs);
    if (currentIndex < 0) {
      // If the caller supplied an approximation, continue from the first frame
      // at or before the requested position.
      currentIndex = floorIndex(currentFrameUs);
      if (currentIndex < 0) {
        currentIndex = 0;
      }
    }

    int adjacentIndex = currentIndex + direction;
    if (adjacentIndex < 0 || adjacentIndex >= presentationTimesUs.length) {
      return NO_FRAME;
    }
    return presentationTimesUs[adjacentIndex];
  }

  int indexOf(long timestampUs) {
    return Arrays.binarySearch(presentationTimesUs, timestampUs);
  }

  /**
   * Converts a microsecond frame time to milliseconds, rounding up so the seek
   * does not land before the frame.
   */
  static long toSeekPositionMs(long timestampUs) {
    if (timestampUs <= 0) {
      return 0;
    }
    // Ceiling division: 33,367 us becomes 34 ms, not 33.
    return (timestampUs + 999) / 1000;
  }

  private int floorIndex(long value) {
    int result = Arrays.binarySearch(presentationTimesUs, value);
    // A missing value returns -(insertion point) - 1, and this gives the index just below that
    // point. For {0, 33, 66}, searching 50 returns -3, which gives index 1 (33).
    return result >= 0 ? result : (-result - 2);
  }
}
