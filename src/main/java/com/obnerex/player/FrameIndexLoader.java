/*
 * Builds a frame index by opening the video with MediaExtractor, selecting the first track whose
 * MIME type starts with "video/", and walking the samples to collect each sample time from that
 * track into a growable long array. The collected times go to FrameTimeline.fromUnsorted, which
 * sorts them, drops negatives and removes duplicates. The extractor is released on every exit
 * path. Argument or state exceptions from the extractor or the timeline are rethrown as
 * IOException.
 */
package com.obnerex.player;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;

/**
 * Indexes actual sample timestamps at the MediaExtractor layer.
 */
final class FrameIndexLoader {
  private static final int INITIAL_CAPACITY = 4096;
  private static final int MAX_FRAME_COUNT = 2_000_000;

  private FrameIndexLoader() {}

  static FrameTimeline load(Context context, Uri videoUri) throws IOException {
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(context, videoUri, Collections.emptyMap());
      int videoTrack = findVideoTrack(extractor);
      if (videoTrack < 0) {
        throw new IOException("No video track was found");
      }

      extractor.selectTrack(videoTrack);
      LongArrayBuilder timestamps = new LongArrayBuilder(INITIAL_CAPACITY);
      // getSampleTime turns negative once no sample remains, and a false result from advance also
      // ends the scan, so either end condition stops the loop.
      while (extractor.getSampleTime() >= 0) {
        // Checking the interrupt flag once per sample lets a caller cancel a long scan by
        // interrupting this thread.
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException("Frame indexing was cancelled");
        }
        if (extractor.getSampleTrackIndex() == videoTrack) {
          timestamps.add(extractor.getSampleTime());
        }
        if (!extractor.advance()) {
          break;
        }
      }

      // An empty or all-negative list makes fromUnsorted throw IllegalArgumentException, which the
      // catch below turns into an IOException.
      return FrameTimeline.fromUnsorted(timestamps.values, timestamps.size);
    } catch (IllegalArgumentException | IllegalStateException e) {
      throw new IOException("The system media extractor cannot index this video", e);
    } finally {
      extractor.release();
    }
  }

  private static int findVideoTrack(MediaExtractor extractor) {
    for (int i = 0; i < extractor.getTrackCount(); i++) {
      String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
      if (mime != null && mime.startsWith("video/")) {
        return i;
      }
    }
    return -1;
  }

  private static final class LongArrayBuilder {
    private long[] values;
    private int size;

    private LongArrayBuilder(int capacity) {
      values = new long[capacity];
    }

    private void add(long value) throws IOException {
      if (size >= MAX_FRAME_COUNT) {
        throw new IOException("Video contains too many frames to index safely");
      }
      if (size == values.length) {
        // Capacity doubles but is capped at MAX_FRAME_COUNT: 4096 doubles to 1,048,576, whose
        // double of 2,097,152 is capped to 2,000,000, and the size check above then rejects any
        // further frame.
        long[] expanded = new long[Math.min(MAX_FRAME_COUNT, values.length * 2)];
        System.arraycopy(values, 0, expanded, 0, values.length);
        values = expanded;
      }
      values[size++] = value;
    }
  }
}
