/*
 * Lists fourteen locale tags, with region variants written in Android's resource-qualifier form
 * such as en-rGB.
 */
package app.res.ids;

public abstract class ResourceIdsLocales
{
  public static final String[] supportedLocales;

  static
  {
    supportedLocales = new String[]{"en", "fr", "de", "es", "ja", "ko", "pt", "ru", "en-rAU", "en-rGB", "en-rNZ", "en-rUS", "pt-rBR", "es-rUS"};
  } // END static
} // END class
