/*
 * Forwards each checked-state change of a compound button to Chip.b, passing the chip captured at
 * construction together with the button and its new state.
 */
package app.chips;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

public final class ChipCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final Chip chip;

    public ChipCheckedListener(Chip chip) {
        this.chip = chip;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        Chip.b(chip, button, checked);
    }
}
