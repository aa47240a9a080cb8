/*
 * Wraps the app's shared preferences from BaseApp.getSharedPrefs and passes every
 * SharedPreferences call straight through. It adds getters whose defaults are resource ids, plus
 * put and remove, which write and apply in one call. Callers such as ThemeHelper can hold one
 * object for both kinds of default.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

import name.raltelio.common.BaseApp;

/**
 * The app's default shared preferences, with defaults read from resources and a one-call put.
 */
public class Preferences implements SharedPreferences {

  private final Context context;
  private final SharedPreferences prefs;

  public Preferences(Context context) {
    this.context = context;
    prefs = BaseApp.getSharedPrefs(context);
  }

  /**
   * The default resource is looked up on every call, even when the key is stored, so an invalid id
   * throws whatever is saved.
   */
  public String getString(String key, int defaultResId) {
    return prefs.getString(key, context.getString(defaultResId));
  }

  /**
   * Java picks the overload by the default's type: a boolean goes to the SharedPreferences getter,
   * while an int is taken here as a resource id.
   */
  public boolean getBoolean(String key, int defaultResId) {
    return prefs.getBoolean(key, context.getResources().getBoolean(defaultResId));
  }

  /** Stores a String, Boolean, Integer, Long or Float; null removes the key. */
  public void put(String key, Object value) {
    Editor editor = prefs.edit();
    // Types are checked in order; any other type, such as a Double, is stored as the String of its
    // toString.
    if (value == null) editor.remove(key);
    else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
    else if (value instanceof Integer) editor.putInt(key, (Integer) value);
    else if (value instanceof Long) editor.putLong(key, (Long) value);
    else if (value instanceof Float) editor.putFloat(key, (Float) value);
    else editor.putString(key, value.toString());
    // apply updates memory at once and writes to disk in the background, so a put is visible to
    // the next read.
    editor.apply();
  }

  public void remove(String key) {
    prefs.edit().remove(key).apply();
  }

  @Override public Map<String, ?> getAll() { return prefs.getAll(); }
  @Override public String getString(String key, String defValue) { return prefs.getString(key, defValue); }
  @Override public Set<String> getStringSet(String key, Set<String> defValues) { return prefs.getStringSet(key, defValues); }
  @Override public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }
  @Override public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
  @Override public float getFloat(String key, float defValue) { return prefs.getFloat(key, defValue); }
  @Override public boolean getBoolean(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
  @Override public boolean contains(String key) { return prefs.contains(key); }
  @Override public Editor edit() { return prefs.edit(); }

  @Override
  public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    prefs.registerOnSharedPreferenceChangeListener(listener);
  }

  @Override
  public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    prefs.unregisterOnSharedPreferenceChangeListener(listener);
  }
}
