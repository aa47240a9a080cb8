/*
 * Stand-in for Google's service-account credentials (google-auth-library): the cloud translation
 * service that PlaceViewModel asks for name origins can't be had here, and the app ships no key. So
 * fromStream always fails with an IOException, the error PlaceViewModel's catch turns into the
 * "translation not available" text.
 */
package com.google.auth.oauth2;

import java.io.IOException;
import java.io.InputStream;

public class GoogleCredentials {
  private GoogleCredentials() {
  }

  /**
   * The library parses a key from the stream; this stub never reads it.
   */
  public static GoogleCredentials fromStream(InputStream credentialsStream) throws IOException {
    throw new IOException("No service-account credentials for the translation service");
  }
}
