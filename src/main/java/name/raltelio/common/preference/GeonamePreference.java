/*
 * Geocodes a place name typed into an edit-text dialog stored under the key "placename". When the
 * dialog is confirmed with non-empty text, startLookup passes the text and the listeners array to
 * Geocoder.lookupPlace and keeps the returned callback in lookup. onAddressFound then either
 * reopens the dialog, when the result has no coordinates, or saves the formatted address as both
 * the preference value and the dialog text. lookup is cleared on every result.
 */
package name.raltelio.common.preference;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.Geo.GeoListener;
import name.raltelio.common.spacetime.res.R;
import name.raltelio.common.spacetime.Geocoder;

public class GeonamePreference extends EditTextPreference implements Geo.GeoListener {
	
	public Geocoder.GeocodeCallback lookup=null;
	/**
	 * Starts with this preference itself, so its own onAddressFound is among the listeners handed
	 * to every lookup.
	 */
	private GeoListener[] listeners={this};

	public GeonamePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GeonamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GeonamePreference(Context context) {
		super(context);
		init();
	}

	protected void init() {
		EditText edit=getEditText();
		edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		
		setKey("placename");
		setTitle(R.string.pref_placename_title);
		setDialogTitle(R.string.pref_placename_title);
		setDialogMessage(R.string.pref_placename_instructions);
	}
	
	@Override
	protected void onClick() {
		super.onClick();
		getEditText().selectAll();
	}
	
	// Invoked when the dialog closes.
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		String place=getEditText().getText().toString();
		
		if (positiveResult) {
			if (!TextUtils.isEmpty(place)) {
				startLookup(place);
			} else {
				// Confirming empty text starts no lookup and instead passes null to the pending
				// lookup's callback, if one exists.
				if (this.lookup!=null) lookup.deliverResult(null);
			}
		}
	}
	
	public void addListener(GeoListener listener) {
		ArrayList<GeoListener> alist=new ArrayList<GeoListener>(listeners.length+1);
		alist.addAll(Arrays.asList(listeners));
		// A listener that is already present leaves the array untouched, so each listener is
		// registered once.
		if (!alist.contains(listener)) { 
			alist.add(listener);
			listeners=new GeoListener[alist.size()];
			alist.toArray(listeners);
		}
	}
	
	protected void startLookup(String place) {
        // getContext() must be an Activity here, or the cast throws ClassCastException.
        this.lookup=Geocoder.lookupPlace((Activity) getContext(), place, listeners);
	}

	@Override
	public void onAddressFound(Address result) {
		if (result==null || !result.hasLatitude() || !result.hasLongitude())
			showDialog(null); // still not found? show the dialog again
		else {
			String text=Geo.formatAddress(result, false);
			setText(text);
			getEditText().setText(text);
		}
		// Runs after both branches, so a failed result and a found address each end the pending
		// lookup.
		this.lookup=null;
	}

	@Override
	public void onStatus(String text) {
		
	}
}
