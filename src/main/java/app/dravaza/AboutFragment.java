package app.dravaza;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.alrovik.moon.pro.android.MoonApp;
import com.alrovik.moon.pro.android.MoonRenderer;
import com.alrovik.moon.pro.android.R;

import me.drakeet.support.toast.ToastCompat;

import name.raltelio.common.AppConfig;
import name.raltelio.common.ui.BaseAboutFragment;
import name.raltelio.common.ui.HelpActivity;

public class AboutFragment extends BaseAboutFragment {

    private static final AppConfig.LogSettings debugFlags = MoonApp.logSettings;

    /**
     * Adds the two time-zone keys to the base class's preferenceKeys list, after super.onCreate
     * has already run.
     */
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceKeys.add("system_tz");
        preferenceKeys.add("system_tz_version");
    }

    public void onActivityCreated (Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        if (debugFlags.enabled) Log.d("AboutFragment", "onActivityCreated");
        PreferenceCategory infoCategory = (PreferenceCategory) findPreference("system_info");
        Preference maxTexture = new Preference(getActivity());
        maxTexture.setTitle(R.string.pref_max_texture_title);
        maxTexture.setSummary(MoonRenderer.describeMaxTextureSize());
        // Preferences in a category are listed by ascending order value, so 101 places this entry
        // after any sibling with a lower order.
        maxTexture.setOrder(101);
        infoCategory.addPreference(maxTexture);
        // For example, versionCode 57 and versionName "2.1" give "57/2.1/release".
        buildId = String.valueOf(packageInfo.versionCode) + "/" + versionName + "/release";
        findPreference("build_id").setSummary(buildId);
    }

    public void onStart() {
        super.onStart();
        infoBuilder
                .append("Max texture:\t\t")
                .append(MoonRenderer.describeMaxTextureSize())
                .append("\n");
    }

    /**
     * Returns true for the two handled keys even when no activity could be started, so the click
     * counts as consumed. All other keys go to the base class.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference pref) {
        Intent intent = null;
        if ("facebook".equals(pref.getKey())) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(getString(R.string.facebook_url)));
        } else if ("permissions".equals(pref.getKey())) {
            intent = new Intent(getActivity(), HelpActivity.class);
            // Below API 19 a separate permissions page is shown.
            if (AppConfig.apiLevel < Build.VERSION_CODES.KITKAT) {
                intent.putExtra("url", "file:///android_asset/permissions.html");
            } else {
                intent.putExtra("url", "file:///android_asset/permissions-v19.html");
            }
        }
        if (intent != null) {
            try {
                startActivity(intent);
            } catch(ActivityNotFoundException ex) {
                ToastCompat.makeText(getActivity(),
                        getString(R.string.action_na, pref.getTitle()),
                        Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onPreferenceTreeClick(screen, pref);
    }
}
