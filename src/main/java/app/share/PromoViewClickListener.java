package app.share;

import android.content.Intent;
import android.view.View;

import app.dravaza.PromoView;

/**
 * The intent is captured once, so every click passes the same instance to PromoView.onPromoClick.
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
        PromoView.onPromoClick(intent, promoView, view);
    }
}
