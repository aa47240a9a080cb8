/*
 * Holds two resource ids assigned once in a static initializer.
 */
package app.res.ids;

public abstract class ResourceIdsC
{
  public static final int firstResId;

  public static final int secondResId;

  static
  {
    firstResId = 2131100494;
    secondResId = 2131100496;
  } // end static
} // end class
