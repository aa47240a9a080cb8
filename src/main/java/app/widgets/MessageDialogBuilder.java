/*
 * Alert dialog builder that keeps the title for itself and, in create, draws it in a custom header
 * layout, optionally with a message line and extra image buttons.
 */
package app.widgets;

import android.text.TextUtils;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.R;

import java.util.ArrayList;
import java.util.List;

public final class MessageDialogBuilder extends androidx.appcompat.app.AlertDialog.Builder {
    private CharSequence title;
    private CharSequence message;
    private List<ImageButton> extraButtons = new ArrayList<>();

    public MessageDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public MessageDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public androidx.appcompat.app.AlertDialog create() {
        // With an empty or null title, no header is built, and the dialog gets no title at all.
        if (!TextUtils.isEmpty(this.title)) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View dialog = inflater.inflate(R.layout.dialog_header, null);
            TextView titler = dialog.findViewById(R.id.collapsing_toolbar);
            titler.setText(title);
            TextView msgHolder = dialog.findViewById(R.id.multi_purpose_text_field);
            // With no message, the text field is hidden. Otherwise it is shown, and the title
            // loses its vertical centring so that both lines fit.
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
            // Each extra button is appended in list order to the header's button bar.
            for (ImageButton controlButton : extraButtons) {
                ViewGroup toolbar = dialog.findViewById(R.id.button_bar_holder);
                toolbar.addView(controlButton);
            }
            super.setCustomTitle(dialog);
        }
        return super.create();
    }
}
