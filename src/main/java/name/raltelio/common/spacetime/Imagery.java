/*
 * Defines the three load outcomes and the one-method callback a renderer reports through.
 */
package name.raltelio.common.spacetime;

/**
 * The outcome of loading the imagery a renderer draws from, and its callback.
 */
public class Imagery {

  public enum ImageryResult { SUCCESS, FAILURE, CANCELLED }

  public interface ImageryCallback {
    /** @param result may be null */
    void onImageryLoaded(ImageryResult result);
  }
}
