/*
 * Holds four resource ids set in a static block, so callers read them at run time instead of
 * inlining them.
 */
package app.res.ids;

public abstract class ResourceIdsI
{
  public static final int firstResId;

  public static final int secondResId;

  public static final int thirdResId;

  public static final int fourthResId;

  static
  {
    firstResId = 2131886385;
    secondResId = 2131886389;
    thirdResId = 2131887291;
    fourthResId = 2131887292;
  } // END static
} // END class
