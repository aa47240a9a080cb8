package name.raltelio.common.preference;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

/*
 * A ListPreference whose summary shows the selected entry and updates when the value changes.
 * 
 * While summaryEnabled is false, clicking the preference does not open its dialog.
 */
public class SummarizedListPreference extends ListPreference {

	public boolean summaryEnabled=true;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SummarizedListPreference(Context context, AttributeSet attrs, int defStyle,
                                    int defaultResId) {
		super(context, attrs, defStyle, defaultResId);
		readAttributes(context, attrs);
	}

	public SummarizedListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		
	}

	public SummarizedListPreference(Context context) {
		this(context, null);
	}
	
	@Override
	public void setValue(String value) {
		super.setValue(value);
		// Keeps the summary in step with every stored value.
		this.updateSummary(value);
	}
	
	public SummarizedListPreference updateSummary() {
		return updateSummary(this.getValue());
	}
	
	public SummarizedListPreference updateSummary(String value) {
		CharSequence[] values=this.getEntryValues();
		// The search runs from the end, so with duplicate entry values the last one wins. A value
		// with no match, including null, or no entry values at all, clears the summary.
		int at=values==null ? -1 : values.length-1;
		while (at>=0 && !values[at].equals(value)) at--;
		if (at==-1) 
			setSummary(null);
		else
			setSummary(getEntries()[at].toString().replace('\n', ' '));
		return this;
	}

	@Override
	public Dialog getDialog() {
		return super.getDialog();
	}

	@Override
	protected void onClick() { if (this.summaryEnabled) super.onClick(); }

}
