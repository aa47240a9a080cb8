/*
 * Turns the string resource id of a moon event into its localized name with one leading space,
 * ready to append after other text.
 */
package ui;

import android.content.Context;

/**
 * The mark shown for a moon event (black or blue moon, supermoon, eclipse): the event's name, set
 * off by a space from the text it follows.
 */
public class EventIcons {

  /** eventId is the string resource id of the event, as MoonPhase.getEvents lists it. */
  public static CharSequence get(Context context, int eventId) {
    return " " + context.getString(eventId);
  }
}
