// Stand-in for the GL wallpaper base class (outside code that no registry serves: a wallpaper
// service whose engine runs a GLSurfaceView-style renderer). This machine has no GPU or EGL, so
// the engine keeps the renderer and render mode and runs the renderer on the GL stand-in
// gpu.RecordingGL10 when the surface is created or changed and on each requestRender.
package gl;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import gpu.RecordingGL10;

public abstract class GLWallpaperBase extends WallpaperService {

    @Override
    public abstract GLEngine onCreateEngine();

    public class GLEngine extends Engine {
        public static final int RENDERMODE_WHEN_DIRTY = 0;
        public static final int RENDERMODE_CONTINUOUSLY = 1;

        private GLSurfaceView.Renderer renderer;
        private int renderMode = RENDERMODE_CONTINUOUSLY;
        /** The GL stand-in while a surface exists, else null. */
        public RecordingGL10 gl;
        /** The preview flag for an engine that no wallpaper host attached. */
        public boolean preview;

        public GLEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public boolean isPreview() {
            try {
                return super.isPreview();
            } catch (NullPointerException notAttached) {
                return preview;
            }
        }

        public void setRenderer(GLSurfaceView.Renderer renderer) {
            this.renderer = renderer;
        }

        /**
         * Ignored here, where a real engine hands these sizes to its EGL config chooser.
         */
        public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        }

        public void setRenderMode(int renderMode) {
            this.renderMode = renderMode;
        }

        public int getRenderMode() {
            return renderMode;
        }

        /**
         * Draws at once on the caller's thread, where a GLSurfaceView-style engine queues the
         * frame for its GL thread; nothing here redraws in RENDERMODE_CONTINUOUSLY.
         */
        public synchronized void requestRender() {
            if (gl != null) renderer.onDrawFrame(gl);
        }

        /**
         * Empty here; a GLSurfaceView-style engine pauses and resumes its GL thread.
         */
        public void onPause() {
        }

        public void onResume() {
        }

        @Override
        public synchronized void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            gl = new RecordingGL10();
            renderer.onSurfaceCreated(gl, null);
        }

        @Override
        public synchronized void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            renderer.onSurfaceChanged(gl, width, height);
            renderer.onDrawFrame(gl);
        }

        @Override
        public synchronized void onSurfaceDestroyed(SurfaceHolder holder) {
            gl = null;
            super.onSurfaceDestroyed(holder);
        }
    }
}
