/*
 * Shows a help page in a WebView, loading the intent's "url" extra or a bundled help asset, and
 * optionally setting the title from a "title" string resource ID. It also keeps the "flurry_key"
 * extra. After each resume, a handler message sent 10 ms later appends the app's version name to
 * the title once per activity instance.
 */
package name.raltelio.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

public class Help extends Activity {
	static String TAG ;
	
    private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG ;

    boolean versionSet = false ;
    String flurryKey = null ;

    public Help() {
        // The field is static but is assigned from the runtime class, so a subclass logs under its
        // own simple name.
        TAG = getClass().getSimpleName() ;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        WebView view = (WebView) findViewById(R.id.help_content);
        view.getSettings().setBuiltInZoomControls(false);
        view.setBackgroundColor(Color.rgb(24,24,24));
        String url = null ;
        int titleID = 0 ;
        Intent intent = getIntent();
        if (intent != null) {
        	url = intent.getStringExtra("url") ;
        	// A title ID of 0 leaves the default activity title unchanged.
        	titleID = intent.getIntExtra("title", 0) ;
        	flurryKey = intent.getStringExtra("flurry_key") ;
        }
        if (titleID != 0)
        	setTitle(titleID) ;
        if (url == null)
        	url = "file:///android_asset/help.html" ;
        view.loadUrl(url);
    }
    
    @Override
    protected void onStart() {
        if (DOLOG.value)
            Log.d(TAG, "onStart");
    	super.onStart();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Finish resume work from a handler after a short delay
		new AfterResumeHandler(this).sendEmptyMessageDelayed(0, 10L);
	}

    @Override
    public void onStop() {
        if (DOLOG.value)
            Log.d(TAG, "onStop");
        super.onStop();
    }

    private static class AfterResumeHandler extends Utility.ContextualHandler<Help> {

		public AfterResumeHandler(Help context) {
			super(context);
		}

		@Override
		protected void handle(Help context, Message msg) {
			// The flag stops the version from being appended again on later resumes, which would
			// otherwise produce titles like "Help (1.2) (1.2)".
			if (!context.versionSet) {
		        PackageManager pm = context.getPackageManager() ;
		        try {
		        	PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0) ;
		        	context.setTitle(context.getTitle() + " (" + pi.versionName + ")") ;
		        } catch (PackageManager.NameNotFoundException e) {
		        }
		        // This is set even when the package lookup fails, so the lookup is not retried.
		        context.versionSet = true ;
			}
		}
    }
}
