/*
 * Dialog fragment holding astro options behind a single close button. Launcher.show creates the
 * dialog and commits an AstroOptionsFragment into R.id.content, and J0 later sets the title and
 * wires the primary button to AstroDialogCloseListener.
 */
package app.share;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dravaza.AstroOptionsFragment;

import com.alrovik.moon.pro.android.R;

import dev.raltelio.Config;
import dev.raltelio.ui.BaseDialogFragment;

import y5.DialogBinding;
import y5.DialogButtonsBinding;

public final class AstroDialogFragment extends BaseDialogFragment {

    public static final Launcher Companion = new Launcher();
    private static final Config.AppSettings debugLog = Config.settings;

    /**
     * Reached only through onCloseClicked; the view argument isn't used here, and the call goes on
     * to f2.
     */
    private static final void dismissFromClose(AstroDialogFragment fragment, View view) {
        fragment.f2();
    }

    public static final void show(AppCompatActivity activity) {
        Companion.show(activity);
    }

    public static void onCloseClicked(AstroDialogFragment fragment, View view) {
        dismissFromClose(fragment, view);
    }

    @Override
    public View J0(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // The base view is built first and returned unchanged at the end; this override only
        // adjusts the parts around it.
        View view = super.J0(inflater, group, bundle);
        if (debugLog.enabled) Log.d("AstroDialogFragment", "onCreateView");
        this.o2(false);
        this.setTitle(R.string.astro_options_title);
        // Both the binding and its buttons part are null-checked, so if either is missing the
        // button changes are skipped and no close listener is set.
        DialogBinding binding = getBinding();
        if (binding != null) {
            DialogButtonsBinding contentBinding = binding.buttons;
            if (contentBinding != null) {
                // Only a single close button is shown
                contentBinding.secondaryButton.setVisibility(View.GONE);
                contentBinding.primaryButton.setOnClickListener(new AstroDialogCloseListener(this));
                contentBinding.primaryLabel.setText(R.string.close);
            }
        }
        return view;
    }

    public static final class Launcher {
        private Launcher() {
        }

        /** Shows the dialog and puts the astro options into its content area. */
        public final void show(AppCompatActivity activity) {
            AstroDialogFragment dialog = new AstroDialogFragment();
            // The dialog goes to s2 before its B() manager is used, and the options fragment is
            // added through that manager rather than through the activity's.
            dialog.s2(activity.f0(), "AstroDialogFragment");
            FragmentManager mgr = dialog.B();
            FragmentTransaction tr = mgr.q();
            tr.n(R.id.content, new AstroOptionsFragment());
            tr.g();
        }
    }
}
