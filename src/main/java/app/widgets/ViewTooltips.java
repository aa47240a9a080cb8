/*
 * Tooltips drawn as toasts for long-pressed views. attachTooltip installs a ViewLongClickAdapter,
 * which calls showTooltip, and that shows the content description near the view. The click is
 * consumed only when text exists.
 */
package app.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import dev.raltelio.Utils;

public abstract class ViewTooltips {
    /**
     * Shows a pop-up text label for the view.
     *
     * @param view The view from which the pop-up text appears.
     * @return true if a pop-up was shown, false if the view has no content description.
     */
    public static boolean showTooltip(final View view) {
        return showViewTooltip(view);
    }

    /**
     * Shows pop-up textual label according to {@link View#getContentDescription()}.
     */
    private static boolean showViewTooltip(final View view) {
        return displayTooltip(view, view.getContentDescription());
    }

    public static void attachTooltip(final View view) {
        view.setOnLongClickListener(new ViewLongClickAdapter());
    }

    /**
     * Shows the provided text in a Toast message.
     */
    private static boolean displayTooltip(
            final View view,
            final CharSequence text
    ) {
        // Returning false when there is no text leaves the long click unconsumed.
        if (TextUtils.isEmpty(text)) return false;

        final int[] screenPos = new int[2]; // origin is device display
        final Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int width = view.getWidth();
        final int height = view.getHeight();
        // The horizontal centre of the view: at x 100 with width 200 it is 200, and on a
        // 1080-pixel screen the offset from centre gravity is 200 - 540 = -340.
        final int midy = screenPos[0] + width / 2;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        float density = context.getResources().getDisplayMetrics().density;
        // 48 density-independent pixels in pixels, e.g. 96 at density 2.0; this is both the gap
        // above the view and the threshold near the top.
        int yOffset = (int) (48f * density);

        final Toast toast = Utils.makeToast(context, text, Toast.LENGTH_SHORT);

        // Vertical offsets are measured from the top of the visible display frame, so a status bar
        // height is subtracted.
        if (screenPos[1] < yOffset) {
            // Put it below
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    midy - screenWidth / 2, screenPos[1] - displayFrame.top + height);
        } else {
            // Put it above
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    midy - screenWidth / 2, screenPos[1] - displayFrame.top - yOffset);
        }
        toast.show();
        return true;
    }
}
