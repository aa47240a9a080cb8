package name.raltelio.common.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import name.raltelio.common.AppConfig;
import name.raltelio.common.ui.R;

/* A CheckBoxPreference that behaves like a radio button: checking it unchecks
 * every other RadioPreference in the same group.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class RadioPreference extends CheckBoxPreference {
	
	/**
	 * Peer links go both ways, and checking any member unchecks every peer.
	 */
	private Set<RadioPreference> peers=new HashSet<RadioPreference>();
	
	public RadioPreference(Context context) {
		super(context);
	}

	public RadioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadioPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onParentChanged(Preference parent, boolean disableChild) {
		super.onParentChanged(parent, disableChild);
		// This only links RadioPreferences already in the group when this one is attached, in both
		// directions. Radios added after that need linkGroup.
		if (parent instanceof PreferenceGroup) {
			PreferenceGroup group=(PreferenceGroup) parent;
			for (int i=group.getPreferenceCount()-1; i>=0; i--) {
				Preference pref = group.getPreference(i);
				if (!(pref instanceof RadioPreference) || pref==this) continue;
				this.peers.add((RadioPreference) pref);
				((RadioPreference) pref).peers.add(this);
			}
		}
	}

	/* Must be invoked if RadioPreference children are added to a group after its parent is set
	 */
	public void linkGroup(PreferenceGroup group) {
		ArrayList<RadioPreference> members=new ArrayList<RadioPreference>(group.getPreferenceCount());
		for (int i=group.getPreferenceCount()-1; i>=0; i--) {
			Preference pref=group.getPreference(i);
			if (pref instanceof RadioPreference) members.add((RadioPreference) pref);
		}
		// Does nothing unless this preference is a member of the group.
		if (!members.contains(this)) return;
		for (RadioPreference member: members) {
			// Every member gets every other member, so the whole group is linked whatever order
			// its members were added in. The sets drop duplicates.
			member.addPeers(members);
		}
	}
	
	// Adds every other member of the list as a peer.
	private void addPeers(List<RadioPreference> peers) {
		for (RadioPreference peer: peers) {
			if (peer!=this) this.peers.add(peer);
		}
	}
	
	// Swaps the checkbox drawable for a radio button drawable
	@Override
	protected void onBindView(View view) {
		View checkboxView=view.findViewById(android.R.id.checkbox);
		if (checkboxView!=null && checkboxView instanceof CompoundButton) {
			if (AppConfig.apiLevel>=Build.VERSION_CODES.LOLLIPOP)
				((CompoundButton) checkboxView).setButtonDrawable(R.drawable.btn_radio_material_anim);
			else if (AppConfig.apiLevel>=Build.VERSION_CODES.HONEYCOMB)
				((CompoundButton) checkboxView).setButtonDrawable(R.drawable.btn_radio_holo_dark);
			else 
				((CompoundButton) checkboxView).setButtonDrawable(android.R.drawable.btn_radio);
		}
		// The drawable is set before the base class binds the checked state to the view.
		super.onBindView(view);
	}

	@Override
	protected void onClick() {
		super.onClick();
		// super.onClick toggles, so clicking a checked radio briefly unchecks it. Forcing true
		// here means a click never leaves it unchecked.
		setChecked(true);
	}

	// When this radio gets checked, all related radios "turn off".
	@Override
	public void setChecked(boolean enabled) {
		super.setChecked(enabled);
		// Unchecking never touches peers, so the peers' setChecked(false) calls below do not
		// recurse.
		if (!enabled) return;
		for (RadioPreference peer: peers) {
			peer.setChecked(false);
		}
	}
}
