/*
 * Activity result contract that asks for several runtime permissions at once and reports each as
 * granted or not in a map keyed by name. getSynchronousResult answers without launching when
 * nothing was asked for or everything is already granted. Otherwise the request intent from
 * createIntent is launched, and parseResult turns the reply into the map.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RequestMultiplePermissions
    extends ActivityResultContract<String[], Map<String, Boolean>> {

  @Override
  public Intent createIntent(Context context, String[] input) {
    return buildRequestIntent(input);
  }

  @Override
  public SynchronousResult<Map<String, Boolean>> getSynchronousResult(
      Context context, String[] input) {
    if (input == null || input.length == 0) {
      return new SynchronousResult<>(Collections.emptyMap());
    } else {
      Map<String, Boolean> map = new ArrayMap<>();
      boolean allGranted = true;
      for (String request : input) {
        boolean granted =
            ContextCompat.checkSelfPermission(context, request) == PackageManager.PERMISSION_GRANTED;
        map.put(request, granted);
        if (!granted) {
          allGranted = false;
        }
      }
      // Returning null when any permission is missing makes the caller launch the request, which
      // asks for the whole input again.
      return allGranted ? new SynchronousResult<>(map) : null;
    }
  }

  @Override
  public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
    // A cancelled or failed request, and a reply missing either array, all yield an empty map
    // rather than a map of false values.
    if (resultCode != Activity.RESULT_OK) {
      return Collections.emptyMap();
    }
    if (intent == null) {
      return Collections.emptyMap();
    }
    String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
    int[] results = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
    if (results == null || permissions == null) {
      return Collections.emptyMap();
    }
    Map<String, Boolean> permissionMap = new HashMap<>();
    // Names and results are paired by index.
    for (int i = 0, size = permissions.length; i < size; i++) {
      permissionMap.put(permissions[i], results[i] == PackageManager.PERMISSION_GRANTED);
    }
    return permissionMap;
  }

  static Intent buildRequestIntent(String[] input) {
    return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
        .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
  }
}
