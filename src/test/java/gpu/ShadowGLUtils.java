package gpu;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Hands the textures that GLUtils uploads to the GL stand-in, which has no GPU to receive them
 * and records their size.
 */
@Implements(GLUtils.class)
public class ShadowGLUtils {

  @Implementation
  protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
    if (RecordingGL10.getCurrent() != null) RecordingGL10.getCurrent().texImage(bitmap);
  }

  @Implementation
  protected static void texImage2D(int target, int level, int internalformat, Bitmap bitmap, int border) {
    // Drops internalformat and reuses the other overload, so only the bitmap's size is recorded.
    texImage2D(target, level, bitmap, border);
  }
}
