/*
 * Supplies an EditTextPreference's summary as its current text, read at each call, so the summary
 * always shows the stored text.
 */
package settings;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

/**
 * Shows the place name as the preference's summary.
 */
public class PlaceNameSummaryProvider implements Preference.SummaryProvider<EditTextPreference> {

  @Override
  public CharSequence provideSummary(EditTextPreference preference) {
    return preference.getText();
  }
}
