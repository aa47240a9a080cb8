/*
 * Checkbox preference drawn as a radio button that unchecks its sibling RadioPreferenceX entries
 * when checked. onParentChanged links siblings in the same PreferenceGroup in both directions, and
 * the setChecked override walks those links.
 */
package dev.raltelio.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;

import java.util.HashSet;
import java.util.Set;

import com.alrovik.moon.pro.android.R;

public class RadioPreferenceX extends CheckBoxPreference
{
    private final Set<RadioPreferenceX> peers = new HashSet<>();

    public RadioPreferenceX(Context context, AttributeSet attrs)          { super(context, attrs); }
    public RadioPreferenceX(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    public RadioPreferenceX(Context context)								  { super(context); }

    @Override
    public void setChecked(boolean state)
    {
        super.setChecked(state);

        // Peers receive false, which does not recurse further.
        if(state)
            for (RadioPreferenceX peer : peers)
                peer.setChecked(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        View checkboxView = holder.findViewById(android.R.id.checkbox);

        // Only a CompoundButton takes a button drawable; other checkbox views keep their look.
        if(checkboxView instanceof CompoundButton)
            ((CompoundButton) checkboxView).setButtonDrawable(R.drawable.radio_button);

        super.onBindViewHolder(holder);
    }


    /**
     * The base click toggles the state, so a checked entry would turn off; setting true afterwards
     * keeps it checked and clears the peers.
     */
    @Override
    protected void onClick()
    {
        super.onClick();
        setChecked(true);
    }

    @Override
    public void onParentChanged(Preference container, boolean disableChild)
    {
        super.onParentChanged(container, disableChild);

        if(container instanceof PreferenceGroup)
        {
            // Registering on both sides means a sibling attached later still links to earlier
            // ones; the sets ignore repeats.
            for(int i = ((PreferenceGroup) container).getPreferenceCount() - 1; i >= 0; i--)
            {
                Preference peer = ((PreferenceGroup) container).getPreference(i);

                if(peer instanceof RadioPreferenceX && peer != this)
                {
                    peers.add((RadioPreferenceX) peer);
                    ((RadioPreferenceX) peer).peers.add(this);
                }
            }
        }
    }
}
