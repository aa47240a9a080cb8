package settings;

/**
 * Location request defaults shared by the location sources.
 */
public class LocationDefaults {

  /** Metres the device must move before a new fix is delivered; nearer fixes are the same place. */
  public static final float MIN_DISTANCE = 1000f;
}
