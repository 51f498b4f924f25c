// Robolectric's MediaPlayer shadow, the renderer's plain stand-in, with the playback parameters
// (speed) that it leaves to native code. Registered in robolectric.properties.
package shadows.media;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowPlaybackMediaPlayer extends ShadowMediaPlayer {
  private PlaybackParams playbackParams = new PlaybackParams().setSpeed(1f);

  @Implementation
  protected PlaybackParams getPlaybackParams() {
    return playbackParams;
  }

  @Implementation
  protected void setPlaybackParams(PlaybackParams params) {
    playbackParams = params;
  }
}
