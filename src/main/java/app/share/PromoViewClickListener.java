package app.share;

import android.content.Intent;
import android.view.View;

import com.alrovik.moon.pro.android.PromoView;

/**
 * The intent is captured once, so every click passes the same instance to PromoView.launchMarket.
 */
public final class PromoViewClickListener implements View.OnClickListener {

    public final Intent intent;
    public final PromoView promoView;

    public PromoViewClickListener(Intent intent, PromoView promoView) {
        this.intent = intent;
        this.promoView = promoView;
    }

    @Override
    public final void onClick(View view) {
        PromoView.launchMarket(intent, promoView.getContext(), view);
    }
}
