/*
 * Holds two resource ids assigned once in a static initializer.
 */
package app.res.ids;

public abstract class ResourceIdsF
{
  public static final int firstResId;

  public static final int secondResId;

  static
  {
    firstResId = 2131361801;
    secondResId = 2131361802;
  } // end static
} // end class
