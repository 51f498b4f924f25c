// Replacement for the part of Android's media framework that Robolectric lacks: a shadow of
// MediaMetadataRetriever whose frames are the clip's own, decoded by jcodec at the asked time,
// turned upright by the clip's rotation, and scaled down to fit the asked size for
// getScaledFrameAtTime. Registered in robolectric.properties.
package shadows.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import java.io.File;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowClipRetriever {
  private File file;

  @Implementation
  protected void setDataSource(String path) {
    file = new File(path);
    if (!file.isFile()) throw new IllegalArgumentException("No file at " + path);
  }

  @Implementation
  protected Bitmap getFrameAtTime(long timeUs, int option) {
    // The option is ignored, and the frame is decoded at exactly the asked time, while the
    // platform uses the option to choose a sync frame or the closest frame.
    return frame(timeUs, Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Implementation
  protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
    return frame(timeUs, dstWidth, dstHeight);
  }

  /**
   * Does nothing here, while the platform's release frees the retriever's native resources.
   */
  @Implementation
  protected void release() {}

  private Bitmap frame(long timeUs, int maxWidth, int maxHeight) {
    Picture picture;
    int rotation;
    try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
      FrameGrab grab = FrameGrab.createFrameGrab(channel);
      rotation = ShadowClipExtractor.rotation(grab.getVideoTrack().getMeta().getOrientation());
      picture = grab.seekToSecondPrecise(timeUs / 1e6).getNativeFrame();
    } catch (Exception error) {
      return null;
    }
    if (picture == null) return null;
    Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
    ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
    int width = picture.getCroppedWidth();
    int height = picture.getCroppedHeight();
    byte[] data = rgb.getPlaneData(0);
    boolean turned = rotation == 90 || rotation == 270;
    int outWidth = turned ? height : width;
    int outHeight = turned ? width : height;
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int at = (y * rgb.getWidth() + x) * 3;
        int color = 0xff000000 | (data[at] + 128) << 16 | (data[at + 1] + 128) << 8 | (data[at + 2] + 128);
        int outX = rotation == 90 ? height - 1 - y : rotation == 180 ? width - 1 - x : rotation == 270 ? y : x;
        int outY = rotation == 90 ? x : rotation == 180 ? height - 1 - y : rotation == 270 ? width - 1 - x : y;
        pixels[outY * outWidth + outX] = color;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    double scale = Math.min(1.0, Math.min((double) maxWidth / outWidth, (double) maxHeight / outHeight));
    if (scale >= 1.0) return bitmap;
    return Bitmap.createScaledBitmap(bitmap, (int) Math.round(outWidth * scale), (int) Math.round(outHeight * scale), true);
  }
}
