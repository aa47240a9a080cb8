/*
 * Binds the web_fragment layout, whose root view is itself a WebView: inflate casts that root and
 * exposes it as both getRoot() and webView. A layout whose root is another type fails the cast.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.alrovik.moon.pro.android.R;

/**
 * View binding for layout web_fragment (written by hand: the build has no view-binding generator).
 */
public final class WebFragmentBinding {

  private final WebView rootView;
  public final WebView webView;

  private WebFragmentBinding(WebView rootView) {
    this.rootView = rootView;
    this.webView = rootView;
  }

  public View getRoot() {
    return rootView;
  }

  public static WebFragmentBinding inflate(LayoutInflater inflater) {
    return new WebFragmentBinding((WebView) inflater.inflate(R.layout.web_fragment, null, false));
  }
}
