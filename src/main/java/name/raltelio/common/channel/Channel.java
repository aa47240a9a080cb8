/*
 * Wraps the licence check and Play Store links for the app's channel. checkLicense and disconnect
 * share one LicenseServer per Channel instance: each check closes any open server and starts a new
 * one. getStoreIntent and showPromoMessage build store "details" intents for a given or the
 * running package.
 */
package name.raltelio.common.channel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BaseChannel;
import name.raltelio.common.LicenseChecker;
import name.raltelio.common.LicenseServer;

public class Channel extends BaseChannel {

    private LicenseServer server;

    /**
     * Each call returns a fresh Channel, so a server opened through one instance cannot be closed
     * through another.
     */
    public static Channel getInstance() {
        return new Channel();
    }

    /** Asks the licence server; the answer comes to the callback on the main thread. */
    public void checkLicense(Context ctxt, LicenseChecker.Callback callback, String key) {
        // Closing the old server first keeps at most one open per instance.
        disconnect();
        server = new LicenseServer(ctxt, key);
        server.check(callback);
    }

    public void disconnect() {
        if (server != null) server.close();
        server = null;
    }

    /** The store page of a package; the referrer parts are joined with '&'. */
    public Intent getStoreIntent(String packageName, String... referrer) {
        // Example: packageName "a.b" with referrer {"x=1","y=2"} is joined to "x=1&y=2", and
        // Uri.encode makes it "x%3D1%26y%3D2", so it stays one query value; no referrer parts give
        // an empty "referrer=".
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName
                + "&referrer=" + Uri.encode(TextUtils.join("&", referrer))));
    }

	public static void showUpgradeDialog(Context ctxt, String upgradeMsg, String packageName) {
	}
	
    public static void showPromoMessage(Context ctxt) {
    	// Only platforms below version 11 get the promo; from 11 up the call does nothing.
    	if (BaseApp.PLATFORM_VERSION < 11) {
	    	Intent viewMarket = new Intent(android.content.Intent.ACTION_VIEW);
	    	// The intent may be started from a non-Activity context, which requires the new-task
	    	// flag.
	    	viewMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	viewMarket.setData(Uri.parse("market://details?id=" + ctxt.getPackageName()));
	    	showPromoMessage(ctxt, viewMarket);
    	}
    }
    
}
