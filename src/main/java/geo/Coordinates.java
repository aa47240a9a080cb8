package geo;

/**
 * How coordinates are shown.
 */
public class Coordinates {

  /** Decimals shown for a latitude or longitude (3 is about 100 m). */
  public static final int decimals = 3;
}
