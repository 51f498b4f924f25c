// Replacement for the part of Android's media framework that Robolectric lacks: a shadow of
// MediaExtractor that reads a real MP4 file's tracks with jcodec, giving each track's MediaFormat
// (MIME type; for video, width, height, rotation and frame rate) and the selected track's sample
// presentation times in decode order, as a device does. Registered in robolectric.properties.
package shadows.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.TrackType;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowClipExtractor {
  private final List<MediaFormat> formats = new ArrayList<>();
  private final List<long[]> sampleTimes = new ArrayList<>();
  private long[] selected;
  private int sample;

  @Implementation
  protected void setDataSource(String path) throws IOException {
    // Only a local MP4 file is read here, while the platform's setDataSource also takes other
    // containers and network paths.
    try (SeekableByteChannel channel = NIOUtils.readableChannel(new File(path))) {
      for (AbstractMP4DemuxerTrack track : MP4Demuxer.createMP4Demuxer(channel).getTracks()) {
        DemuxerTrackMeta meta = track.getMeta();
        MediaFormat format = new MediaFormat();
        boolean video = meta.getType() == TrackType.VIDEO;
        format.setString(MediaFormat.KEY_MIME, (video ? "video/" : "audio/") + mime(meta.getCodec()));
        if (video && meta.getVideoCodecMeta() != null) {
          Size size = meta.getVideoCodecMeta().getSize();
          format.setInteger(MediaFormat.KEY_WIDTH, size.getWidth());
          format.setInteger(MediaFormat.KEY_HEIGHT, size.getHeight());
          format.setInteger(MediaFormat.KEY_ROTATION, rotation(meta.getOrientation()));
          if (meta.getTotalDuration() > 0) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round(meta.getTotalFrames() / meta.getTotalDuration()));
          }
        }
        formats.add(format);
        List<Long> times = new ArrayList<>();
        for (Packet packet = track.nextFrame(); packet != null; packet = track.nextFrame()) {
          times.add(packet.getPts() * 1_000_000L / packet.getTimescale());
        }
        sampleTimes.add(times.stream().mapToLong(Long::longValue).toArray());
      }
    }
  }

  private static String mime(Codec codec) {
    if (codec == Codec.H264) return "avc";
    if (codec == Codec.AAC) return "mp4a-latm";
    return String.valueOf(codec).toLowerCase();
  }

  static int rotation(DemuxerTrackMeta.Orientation orientation) {
    if (orientation == null) return 0;
    switch (orientation) {
      case D_90: return 90;
      case D_180: return 180;
      case D_270: return 270;
      default: return 0;
    }
  }

  @Implementation
  protected int getTrackCount() {
    return formats.size();
  }

  @Implementation
  protected MediaFormat getTrackFormat(int index) {
    return formats.get(index);
  }

  @Implementation
  protected void selectTrack(int index) {
    // Selecting a track replaces any earlier choice, so only one track's samples are read, while
    // the platform extractor keeps every selected track and interleaves their samples.
    selected = sampleTimes.get(index);
    sample = 0;
  }

  @Implementation
  protected long getSampleTime() {
    return selected == null || sample >= selected.length ? -1 : selected[sample];
  }

  @Implementation
  protected boolean advance() {
    if (selected == null || sample >= selected.length) return false;
    return ++sample < selected.length;
  }

  @Implementation
  protected void release() {
    selected = null;
  }
}
