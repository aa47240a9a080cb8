/*
 * Stand-in for the Google Cloud Translation client's options (google-cloud-translate, v2 API): the
 * members PlaceViewModel calls. No service can be had here: getService() throws, as the credentials
 * stand-in already refuses before it is reached.
 */
package com.google.cloud.translate;

import com.google.auth.oauth2.GoogleCredentials;

public final class TranslateOptions {
  private TranslateOptions() {
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public Translate getService() {
    throw new IllegalStateException("The translation service is not available");
  }

  public static final class Builder {
    private Builder() {
    }

    /**
     * Ignores the credentials, which the library's builder keeps for the service.
     */
    public Builder setCredentials(GoogleCredentials credentials) {
      return this;
    }

    public TranslateOptions build() {
      return new TranslateOptions();
    }
  }
}
