// Stand-in for CameraX's ViewPort: the shown share of the frame, as an aspect ratio in the
// display's orientation, filling the view from its centre.
package androidx.camera.core

import android.util.Rational

class ViewPort(val aspectRatio: Rational, val rotation: Int)
