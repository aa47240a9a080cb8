/*
 * Stand-in for the Google Cloud Translation service interface (google-cloud-translate, v2 API):
 * the members PlaceViewModel calls. Nothing implements it here (see TranslateOptions).
 */
package com.google.cloud.translate;

public interface Translate {
  Translation translate(String text, TranslateOption... options);

  final class TranslateOption {
    private TranslateOption() {
    }

    /**
     * The argument is ignored here; the library's option carries it into the request.
     */
    public static TranslateOption targetLanguage(String targetLanguage) {
      return new TranslateOption();
    }

    public static TranslateOption model(String model) {
      return new TranslateOption();
    }
  }
}
