/*
 * Shows a help page in a WebView and shows the app's version name in the title. The page URL comes
 * from the intent's "url" extra, or a bundled help.html asset when it is absent. The title comes
 * from the "title" extra as a string resource id. Each onResume posts a delayed message, and
 * VersionTitleHandler appends the version name to the title when it runs.
 */
package name.raltelio.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import name.raltelio.common.AppConfig;
import name.raltelio.common.Utility;

public class HelpActivity extends Activity {
	
	/**
	 * Set once the version has been handled, so later resumes do not append it a second time.
	 */
	boolean titleSet=false;
	
	private static final AppConfig.LogSettings log=AppConfig.defaultLog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		
		WebView contentView=(WebView) findViewById(R.id.help_content);
		WebSettings settings=contentView.getSettings();
		settings.setBuiltInZoomControls(false);
		contentView.setBackgroundColor(Color.rgb(24, 24, 24));
		
		// get the intent parameters and use them
        Intent intent = getIntent();
        String resource=null;
        int title=0;
        if (intent != null) {
            resource=intent.getStringExtra("url");
        	title=intent.getIntExtra("title", 0);
        }
        // A missing "title" extra reads as 0, which leaves the activity's default title in place.
        if (title!=0) setTitle(title);
		
		if (resource==null) resource="file:///android_asset/help.html";
		contentView.loadUrl(resource);
	}
		
	@Override
	protected void onStart() {
		if (log.enabled) Log.d("HelpActivity", "onStart");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// append the version name to the title shortly after resuming
		(new VersionTitleHandler(this)).sendEmptyMessageDelayed(0, 10);
	}
	
	private static class VersionTitleHandler extends Utility.ContextualHandler<HelpActivity> {
		VersionTitleHandler(HelpActivity act) { super(act); }
			
		@Override
		protected void handle(HelpActivity act, Message msg) {
			if (!act.titleSet) {
				PackageManager pm=act.getPackageManager();
				try {
					PackageInfo app=pm.getPackageInfo(act.getPackageName(), 0);
					act.setTitle(act.getTitle()+" ("+app.versionName+")");
				} catch (PackageManager.NameNotFoundException e) {
				}
				// Set even when NameNotFoundException left the title unchanged, so the lookup is
				// not retried on later resumes.
				act.titleSet=true;
			}
		}
	};
}
