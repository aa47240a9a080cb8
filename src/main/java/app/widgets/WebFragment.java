/*
 * Fragment showing a WebView that loads the data URI of the hosting activity's intent. The view is
 * set up in onCreateView, which stores the view binding for getBinding. If the intent has no data,
 * the WebView stays empty.
 */
package app.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.databinding.WebFragmentBinding;
import app.res.R;

public class WebFragment extends androidx.fragment.app.Fragment {
    public static final Companion Companion = new Companion();
    private WebFragmentBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the fragment for options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the fragment's own inflater, not the container, so layout parameters come
        // only from the layout file.
        binding = WebFragmentBinding.inflate(getLayoutInflater());
        
        WebView webView = binding != null ? binding.webView : null;
        if (webView != null) {
            // The background colour comes from a resource resolved against the view's theme, so it
            // can differ between light and dark themes.
            webView.setBackgroundColor(androidx.core.content.res.ResourcesCompat.getColor(
                    webView.getResources(),
                    R.color.web_background,
                    webView.getContext() != null ? webView.getContext().getTheme() : null
            ));
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            // Forced dark rendering is applied only where the installed WebView reports the
            // feature.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
            // With a WebViewClient set, followed links load inside this WebView.
            webView.setWebViewClient(new WebViewClient());
            Activity activity = getActivity();
            String url = (activity != null && activity.getIntent() != null)
                ? activity.getIntent().getDataString()
                : null;
            if (url != null) {
                webView.loadUrl(url);
            }
        }
        return binding != null ? binding.getRoot() : null;
    }

    public static final class Companion {
        private Companion() {}
    }

    /**
     * Null until onCreateView has run.
     */
    public final WebFragmentBinding getBinding() {
        return binding;
    }
}
