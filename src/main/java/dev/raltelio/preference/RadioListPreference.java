/*
 * Multi-select list preference drawn as a radio button that keeps at most one sibling checked.
 * When it joins a PreferenceGroup, g0 registers every RadioListPreference sibling in both
 * directions, and setChecked(true) unchecks all registered peers. The state lives in checkedState
 * and is pushed into whichever button is bound. Clicks go first to a locally stored listener;
 * unless it consumes them, the entry is checked and the base dialog opens.
 */
package dev.raltelio.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;

import java.util.HashSet;
import java.util.Set;

import res.Attrs;
import res.Drawables;

import util.AttrUtils;

public class RadioListPreference extends MultiSelectListPreference {

    /**
     * Button from the latest bind, updated directly by setChecked; null before binding or when the
     * layout has no CompoundButton.
     */
    private CompoundButton checkBox;
    /**
     * Holds the state, which each bound button is set to; null until it is first set.
     */
    private Boolean checkedState;
    private Preference.OnPreferenceClickListener clickListener;

    private final Set<RadioListPreference> groupPeers = new HashSet<>();

    public RadioListPreference(Context context, AttributeSet attrs) {
        this(
            context,
            attrs,
            AttrUtils.getAttr(context, Attrs.checkBoxPreferenceStyle, android.R.attr.checkBoxPreferenceStyle)
        );
    }

    public RadioListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // opens the dialog while nothing is selected, else just checks this entry
    private void onRadioClicked(View view) {
        if (getValues().isEmpty())
            onClick();
        else
            setChecked(true);
    }

    @Override
    public void setOnPreferenceClickListener(Preference.OnPreferenceClickListener onPreferenceClickListener) {
        // Kept here rather than passed to the base class, so onClick can consult it before
        // checking the entry.
        clickListener = onPreferenceClickListener;
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        View view = holder.findViewById(android.R.id.checkbox);
        checkBox = view instanceof CompoundButton ? (CompoundButton) view : null;

        if (checkBox != null)
            checkBox.setButtonDrawable(Drawables.radioButton);

        // Applies the state to the button now bound, which may have shown another entry.
        if (checkBox != null)
            checkBox.setChecked(Boolean.TRUE.equals(checkedState));
        if (checkBox != null)
            checkBox.setOnClickListener(this::onRadioClicked);

        super.onBindViewHolder(holder);
    }


    @Override
    protected void onClick() {
        // A listener returning true consumes the click: nothing is checked and no dialog opens.
        if (!(clickListener != null && clickListener.onPreferenceClick(this))) {
            setChecked(true);
            super.onClick();
        }
    }

    @Override
    public void g0(Preference container, boolean atBoot) {
        super.g0(container, atBoot);

        if (container instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) container;
            // Links are added on both sides and kept in sets, so siblings attaching in any order
            // end up mutually registered without duplicates.
            for (int i = group.getPreferenceCount() - 1; i >= 0; i--) {
                Preference peer = group.getPreference(i);

                if (peer instanceof RadioListPreference && peer != this) {
                    groupPeers.add((RadioListPreference) peer);
                    ((RadioListPreference) peer).groupPeers.add(this);
                }
            }
        }
    }

    public final boolean isChecked() {
        return checkedState != null && checkedState;
    }

    public final void setChecked(boolean b) {
        checkedState = b;
        if (checkBox != null)
            checkBox.setChecked(b);

        if (L() != null)
        {
            Preference.f_2 listener = L();
            if (listener != null)
                listener.a(this);
            U();
        }

        // Only true propagates; peers receive false, which does not recurse, so the chain stops
        // after one level.
        if (b)
            for (RadioListPreference peer : groupPeers)
                peer.setChecked(false);
    }

}
