/*
 * Saves an editor's changes with apply() when the platform has it and with commit() otherwise;
 * apply is looked up once by reflection when the class loads.
 */
package name.raltelio.common.preference;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
  private static final Method sApplyMethod = findApplyMethod();

  private static Method findApplyMethod() {
    @SuppressWarnings("rawtypes")
    Class clz = SharedPreferences.Editor.class;
    Method method = null;
    try {
      method = clz.getMethod("apply");
    } catch (NoSuchMethodException e) {
      // apply() unavailable; commit() is used instead
    }
    return method;
  }

  @SuppressWarnings("unchecked")
  public static void apply(SharedPreferences.Editor editor) {
    // If the reflective call fails, control falls through to commit, so the changes are still
    // written.
    if (sApplyMethod != null) {
      try {
        sApplyMethod.invoke(editor);
        return;
      } catch (InvocationTargetException e) {
      } catch (IllegalAccessException e) {
      }
    }
    editor.commit();
  }
}
