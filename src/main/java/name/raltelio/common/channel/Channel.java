package name.raltelio.common.channel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BaseChannel;

public class Channel extends BaseChannel {

	public static void showUpgradeDialog(Context ctxt, String upgradeMsg, String packageName) {
	}
	
    public static void showPromoMessage(Context ctxt) {
    	// From platform 11 on, nothing is shown. Below it, the promo carries an intent that opens
    	// this app's own store listing.
    	if (BaseApp.PLATFORM_VERSION < 11) {
	    	Intent viewMarket = new Intent(android.content.Intent.ACTION_VIEW);
	    	viewMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	viewMarket.setData(Uri.parse("market://details?id=" + ctxt.getPackageName()));
	    	showPromoMessage(ctxt, viewMarket);
    	}
    }
    
}
