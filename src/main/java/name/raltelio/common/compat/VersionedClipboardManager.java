/*
 * Gives one text get/set interface over the clipboard service. getInstance picks the
 * android.content manager from Honeycomb on and the older android.text one below it. Each instance
 * holds the system service fetched from the context it was built with.
 */
package name.raltelio.common.compat;

import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

import name.raltelio.common.BaseApp;

@SuppressWarnings("deprecation")
abstract public class VersionedClipboardManager {
	
	private static class CupcakeClipboardManager extends VersionedClipboardManager {
		private ClipboardManager myClipMgr;
		
		private CupcakeClipboardManager(Context ctxt) {
			// The android.text type is the one that exists on every version, so this cast works on
			// old platforms.
			myClipMgr = (ClipboardManager) ctxt.getSystemService(Context.CLIPBOARD_SERVICE);
		}

		public CharSequence getText() { return myClipMgr.getText(); }
		
		public void setText(CharSequence text) {
			myClipMgr.setText(text);
		}
	}
	
	/**
	 * From Honeycomb the service is the android.content type, whose text methods are the
	 * deprecated ones inherited from the android.text type, hence the class-level warning
	 * suppression.
	 */
	private static class HoneycombClipboardManager extends VersionedClipboardManager {
		private android.content.ClipboardManager myClipMgr;

		private HoneycombClipboardManager(Context ctxt) {
			myClipMgr = (android.content.ClipboardManager) ctxt.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		
		public CharSequence getText() {
			return myClipMgr.getText();
		}
		
		public void setText(CharSequence text) {
			myClipMgr.setText(text);
		}
	}
	
	public static VersionedClipboardManager getInstance(Context ctxt) {
    	return BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.HONEYCOMB 
    	    	? new HoneycombClipboardManager(ctxt)
    			: new CupcakeClipboardManager(ctxt);
	}

	abstract public CharSequence getText();
	
	abstract public void setText(CharSequence text);

}
