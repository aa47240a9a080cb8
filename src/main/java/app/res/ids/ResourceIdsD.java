/*
 * Holds four resource ids set in a static block, so callers read them at run time instead of
 * inlining them.
 */
package app.res.ids;

public abstract class ResourceIdsD
{
  public static final int firstResId;

  public static final int secondResId;

  public static final int thirdResId;

  public static final int fourthResId;

  static
  {
    firstResId = 2131165286;
    secondResId = 2131165313;
    thirdResId = 2131165314;
    fourthResId = 2131166087;
  } // END static
} // END class
