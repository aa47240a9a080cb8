package app.res.ids;

public abstract class ResourceIdsB
{
  /**
   * Assigned in a static block, so this is no compile-time constant and cannot be a case label.
   */
  public static final int resId;

  static
  {
    resId = 2130968763;
  } // end static
} // end class
