/*
 * Stand-in for android.net.http.AndroidHttpClient, which the Android SDK no longer ships: the
 * members that Utility.HttpFetcher calls, over Apache HttpClient 4.5 (brought by google-http-client).
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public final class AndroidHttpClient {
  private final DefaultHttpClient client = new DefaultHttpClient();

  private AndroidHttpClient(String userAgent) {
    client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
  }

  /**
   * Unlike Android's class, this client sets no timeouts and allows requests on the main thread.
   */
  public static AndroidHttpClient newInstance(String userAgent) {
    return new AndroidHttpClient(userAgent);
  }

  public HttpParams getParams() {
    return client.getParams();
  }

  public HttpResponse execute(HttpUriRequest request) throws IOException {
    return client.execute(request);
  }

  public void close() {
    client.getConnectionManager().shutdown();
  }
}
