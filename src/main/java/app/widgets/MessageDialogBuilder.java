package app.widgets;

import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.R;

import java.util.ArrayList;
import java.util.List;

public final class MessageDialogBuilder extends androidx.appcompat.app.b_2.a_2 {
    private CharSequence title;
    private CharSequence message;
    private List<ImageButton> extraButtons = new ArrayList<>();

    public MessageDialogBuilder(ContextThemeWrapper context) {
        super(context);
    }

    @Override
    public MessageDialogBuilder u(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public androidx.appcompat.app.b_2 a() {
        if (!TextUtils.isEmpty(this.title)) {
            LayoutInflater inflater = LayoutInflater.from(b());
            View dialog = inflater.inflate(R.layout.dialog_header, null);
            TextView titler = dialog.findViewById(R.id.collapsing_toolbar);
            titler.setText(title);
            TextView msgHolder = dialog.findViewById(R.id.multi_purpose_text_field);
            if (TextUtils.isEmpty(message)) {
                msgHolder.setVisibility(View.GONE);
            } else {
                msgHolder.setVisibility(View.VISIBLE);
                msgHolder.setText(message);
                ViewGroup.LayoutParams layoutParams = titler.getLayoutParams();
                RelativeLayout.LayoutParams p = layoutParams instanceof RelativeLayout.LayoutParams
                        ? (RelativeLayout.LayoutParams) layoutParams : null;
                if (p != null) {
                    p.removeRule(RelativeLayout.CENTER_VERTICAL);
                }
            }
            for (ImageButton controlButton : extraButtons) {
                ViewGroup toolbar = dialog.findViewById(R.id.button_bar_holder);
                toolbar.addView(controlButton);
            }
            super.e(dialog);
        }
        androidx.appcompat.app.b_2 alertDialog = super.a();
        return alertDialog;
    }
}
