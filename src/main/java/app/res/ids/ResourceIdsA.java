/*
 * Holds two resource ids assigned in a static initializer rather than as constants.
 */
package app.res.ids;

public abstract class ResourceIdsA
{
  public static final int firstResId;

  public static final int secondResId;

  static
  {
    firstResId = 2130903043;
    secondResId = 2130903057;
  } // end static
} // end class
