/*
 * Holds four resource ids set in a static block, so callers read them at run time instead of
 * inlining them.
 */
package app.res.ids;

public abstract class ResourceIdsG
{
  public static final int firstResId;

  public static final int secondResId;

  public static final int thirdResId;

  public static final int fourthResId;

  static
  {
    firstResId = 2131689475;
    secondResId = 2131689476;
    thirdResId = 2131689477;
    fourthResId = 2131689497;
  } // end static
} // end class
