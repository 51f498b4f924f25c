// Stand-in for CameraX's UseCase.
package androidx.camera.core

abstract class UseCase
