/*
 * Stand-in for the device's media extractor: under Robolectric no platform demuxer exists, so this
 * shadow of android.media.MediaExtractor reads MP4 sample tables with isoparser (org.mp4parser).
 */
package com.obnerex.player.stubs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part12.EditListBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.tools.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
  private final List<TrackBox> tracks = new ArrayList<>();
  private long[] sampleTimesUs = new long[0];
  private int track = -1;
  private int sample;

  /**
   * The headers argument is ignored here, while the platform extractor uses it for HTTP requests.
   */
  @Implementation
  protected void setDataSource(Context context, Uri uri, Map<String, String> headers)
      throws IOException {
    // isoparser reads through interruptible channels, which fail on an interrupted thread; the
    // device's extractor ignores interrupts, so the flag is set aside while parsing.
    boolean interrupted = Thread.interrupted();
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      MovieBox movie = new IsoFile(Channels.newChannel(in)).getMovieBox();
      if (movie == null) {
        throw new IOException("Not an MP4 file: " + uri);
      }
      tracks.addAll(movie.getBoxes(TrackBox.class));
    } catch (RuntimeException e) {
      throw new IOException("Cannot parse " + uri, e);
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Implementation
  protected int getTrackCount() {
    return tracks.size();
  }

  @Implementation
  protected MediaFormat getTrackFormat(int index) {
    TrackBox trak = tracks.get(index);
    String type = trak.getSampleTableBox().getSampleDescriptionBox().getSampleEntry().getType();
    String handler = trak.getMediaBox().getHandlerBox().getHandlerType();
    String mime;
    switch (type) {
      case "avc1": mime = "video/avc"; break;
      case "hvc1": case "hev1": mime = "video/hevc"; break;
      case "mp4v": mime = "video/mp4v-es"; break;
      case "mp4a": mime = "audio/mp4a-latm"; break;
      default: mime = "vide".equals(handler) ? "video/" + type : null;
    }
    // Only KEY_MIME is set, and it is null for an unknown non-video sample entry. The platform's
    // format also carries keys such as duration and, for video, width and height.
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, mime);
    return format;
  }

  /** Presentation time: decode time plus the ctts offset, less the first edit's media time. */
  @Implementation
  protected void selectTrack(int index) {
    TrackBox trak = tracks.get(index);
    long timescale = trak.getMediaBox().getMediaHeaderBox().getTimescale();
    TimeToSampleBox stts = Path.getPath(trak, "mdia/minf/stbl/stts");
    CompositionTimeToSample ctts = Path.getPath(trak, "mdia/minf/stbl/ctts");
    EditListBox elst = Path.getPath(trak, "edts/elst");
    long[] durations = TimeToSampleBox.blowupTimeToSamples(stts.getEntries());
    int[] offsets = ctts == null
        ? new int[durations.length] : CompositionTimeToSample.blowupCompositionTimes(ctts.getEntries());
    long start = elst == null || elst.getEntries().isEmpty() ? 0 : elst.getEntries().get(0).getMediaTime();
    sampleTimesUs = new long[durations.length];
    long decodeTime = 0;
    for (int i = 0; i < durations.length; i++) {
      sampleTimesUs[i] = (decodeTime + offsets[i] - start) * 1_000_000 / timescale;
      decodeTime += durations[i];
    }
    // Selecting a track replaces the previous one here. The platform extractor can select several
    // tracks and interleaves their samples.
    track = index;
    sample = 0;
  }

  @Implementation
  protected long getSampleTime() {
    return sample < sampleTimesUs.length ? sampleTimesUs[sample] : -1;
  }

  @Implementation
  protected int getSampleTrackIndex() {
    return sample < sampleTimesUs.length ? track : -1;
  }

  @Implementation
  protected boolean advance() {
    if (sample < sampleTimesUs.length) {
      sample++;
    }
    return sample < sampleTimesUs.length;
  }

  @Implementation
  protected void release() {
    tracks.clear();
    sampleTimesUs = new long[0];
  }
}
