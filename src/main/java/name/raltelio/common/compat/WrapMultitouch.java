/*
 * Reaches multitouch and pinch scaling through wrappers, so callers avoid APIs the platform may
 * lack. WrapMotionEvent looks up pointer methods once by reflection and falls back to one pointer
 * at 0,0 when they are missing or fail. WrapOnScaleGestureListener adapts a ScaleGestureDetector
 * listener to an overridable onScale(factor, focusX, focusY). WrapScaleGestureDetector feeds touch
 * events to a detector that uses that adapter, and its class initialisation fails when
 * ScaleGestureDetector is absent.
 */
package name.raltelio.common.compat;

import android.content.Context;
import android.view.MotionEvent;

import java.lang.reflect.Method;

import android.view.ScaleGestureDetector;

public class WrapMultitouch {

	public static class WrapMotionEvent {
		private MotionEvent event;

		public WrapMotionEvent(MotionEvent event) {
			this.event = event;
		}

		static {
			// Static initialisers run in text order, so this fills the Method fields declared
			// below before any instance exists.
			initCompatibility();
		};

		/**
		 * These fields have no initialisers; giving them "= null" would wipe the values the static
		 * block above has just set.
		 */
		private static Method baseGetPointerCount;
		private static Method baseGetX;
		private static Method baseGetY;

		private static void initCompatibility() {
			try {
				baseGetX = MotionEvent.class.getMethod("getX", new Class[] { int.class });
				baseGetY = MotionEvent.class.getMethod("getY", new Class[] { int.class });
				// Lookups run in order and the first failure skips the rest: if getX is missing,
				// all three fields stay null.
				baseGetPointerCount = MotionEvent.class.getMethod(  "getPointerCount", new Class[] {});
			} catch (NoSuchMethodException e) {
				// Running on an older platform.
			}
		}

		/**
		 * Reports a single pointer when the method is missing or the reflective call fails.
		 */
		public final int getPointerCount() {
			if (baseGetPointerCount == null) {
				return 1;
			} else {
				try {
					Object r = baseGetPointerCount.invoke(event , (Object[]) null);
					return ((Integer) r).intValue();
				} catch (Exception ee) {}
			}
			return 1;
		}

		/**
		 * Returns 0 when the method is missing or the call fails, for example with an out-of-range
		 * index.
		 */
		public final float getX(int pointerIndex) {
			if (baseGetX == null) {
				return 0;
			} else {
				try {
					Object r = baseGetX.invoke(event, pointerIndex);
					return ((Float) r).floatValue();
				} catch (Exception ee) {}
			}
			return 0;
		}

		public final float getY(int pointerIndex) {
			if (baseGetY == null) {
				return 0;
			} else {
				try {
					Object r = baseGetY.invoke(event, pointerIndex);
					return ((Float) r).floatValue();
				} catch (Exception ee) {}
			}
			return 0;
		}
	}

	/**
	 * Subclasses override onScale; returning true tells the detector the scale was used.
	 */
	public static class WrapOnScaleGestureListener {
		public boolean onScale(float scaleFactor, float focusX, float focusY) {
			return false;
		}

		class Wrapper implements ScaleGestureDetector.OnScaleGestureListener {

			@Override public boolean onScale(ScaleGestureDetector detector) {
				return WrapOnScaleGestureListener.this.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			};

			/**
			 * Returning true makes the detector go on with the gesture; false would make it ignore
			 * the gesture.
			 */
			@Override public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			};

			@Override public void onScaleEnd(ScaleGestureDetector detector) {

			};
		}

		/**
		 * One adapter per listener, handed to ScaleGestureDetector by WrapScaleGestureDetector.
		 */
		Wrapper instance = new Wrapper();
	};

	public static class WrapScaleGestureDetector {
		ScaleGestureDetector instance;

		// !!!-------- Check for ScaleGestureDetector availability -------------
		static {
			try {
				@SuppressWarnings("unused")
				Class< ? > c = Class.forName("android.view.ScaleGestureDetector");
			} catch (Exception ex) {
				// An exception thrown from a static initialiser reaches the first user of the
				// class as ExceptionInInitializerError.
				throw new RuntimeException(ex);
			}
		}

		// Calling this loads the class, which runs the availability check above
		public static void checkAvailable() {
		}

		public WrapScaleGestureDetector(Context cont, WrapOnScaleGestureListener o) {
			// The detector calls the listener's adapter, which forwards to its onScale.
			instance = new ScaleGestureDetector(cont, o.instance);
		}

		public boolean onTouchEvent(MotionEvent ev) {
			return instance.onTouchEvent(ev);
		}

		public float getScaleFactor() {
			return instance.getScaleFactor();
		}
	}

}
