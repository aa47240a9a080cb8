package app.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.databinding.WebFragmentBinding;
import app.res.R;
import app.webkit.WebFeatures;
import app.webkit.WebSettingsHelper;

public class WebFragment extends androidx.fragment.app.m_2 {
    public static final Companion Companion = new Companion();
    private WebFragmentBinding binding;

    @Override
    public void F0(Bundle savedInstanceState) {
        super.F0(savedInstanceState);
        U1(true);
    }

    @Override
    public View J0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = WebFragmentBinding.inflate(N());
        
        WebView webView = binding != null ? binding.webView : null;
        if (webView != null) {
            webView.setBackgroundColor(androidx.core.content.res.h_2.d(
                    webView.getResources(),
                    R.color.web_background,
                    webView.getContext() != null ? webView.getContext().getTheme() : null
            ));
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            if (WebFeatures.isSupported("FORCE_DARK")) {
                WebSettingsHelper.setForceDark(webView.getSettings(), 2);
            }
            webView.setWebViewClient(new WebViewClient());
            Activity activity = v();
            String url = (activity != null && activity.getIntent() != null)
                ? activity.getIntent().getDataString()
                : null;
            if (url != null) {
                webView.loadUrl(url);
            }
        }
        WebFragmentBinding currentBinding = binding;
        return currentBinding != null ? currentBinding.getRoot() : null;
    }

    public static final class Companion {
        private Companion() {}
    }

    public final WebFragmentBinding getBinding() {
        return binding;
    }
}
