/*
 * Stand-in for a Google Cloud Translation result (google-cloud-translate, v2 API): the member
 * PlaceViewModel reads. Never made here (see TranslateOptions).
 */
package com.google.cloud.translate;

public final class Translation {
  private Translation() {
  }

  /**
   * Always null here, unlike the library's translated text.
   */
  public String getTranslatedText() {
    return null;
  }
}
