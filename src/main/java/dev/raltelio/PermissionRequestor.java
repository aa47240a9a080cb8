package dev.raltelio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import name.raltelio.common.BaseApp;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the user for one permission (extra "permission_name", fine location when absent), first
 * showing the extra "rationale" when the system advises it. The answer is stored as
 * "permission_legacy_&lt;permission&gt;" and posted on the event bus as a {@link PermissionResult}.
 */
public class PermissionRequestor extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

  /** The answer to a request: a PackageManager.PERMISSION_* code. */
  public static class PermissionResult {
    public final String permission;
    public final int code;

    public PermissionResult(String permission, int code) {
      this.permission = permission;
      this.code = code;
    }
  }

  private String permission;

  public static boolean isGranted(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  /** Whether the user's last answer to this permission was no. */
  public static boolean wasDenied(SharedPreferences prefs, String permission) {
    return prefs.getInt("permission_legacy_" + permission, PackageManager.PERMISSION_GRANTED)
        == PackageManager.PERMISSION_DENIED;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    permission = getIntent().getStringExtra("permission_name");
    if (permission == null) permission = Manifest.permission.ACCESS_FINE_LOCATION;
    if (isGranted(this, permission)) {
      deliver(PackageManager.PERMISSION_GRANTED);
      return;
    }
    String rationale = getIntent().getStringExtra("rationale");
    if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
      new AlertDialog.Builder(this)
          .setMessage(rationale)
          .setPositiveButton(android.R.string.ok, (dialog, which) -> request())
          .setOnCancelListener(dialog -> deliver(PackageManager.PERMISSION_DENIED))
          .show();
    } else {
      request();
    }
  }

  private void request() {
    // Fine location is asked together with coarse, so the user may also grant approximate only.
    String[] permissions = Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
        ? new String[] {permission, Manifest.permission.ACCESS_COARSE_LOCATION}
        : new String[] {permission};
    ActivityCompat.requestPermissions(this, permissions, 1);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    deliver(grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
  }

  private void deliver(int code) {
    BaseApp.getPrefs(this).edit().putInt("permission_legacy_" + permission, code).apply();
    EventBus.getDefault().post(new PermissionResult(permission, code));
    finish();
  }
}
