/*
 * Checks the multiple-permission contract from both ends. Registered in a live activity, it
 * launches a request and turns the granted and denied reply into a map of answers. Called
 * directly, it answers at once from the permissions already held, and it maps cancelled, null or
 * result-less replies to an empty map.
 */
package app.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

/** The contract as a caller's activity registers and launches it. */
@RunWith(RobolectricTestRunner.class)
public class RequestMultiplePermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    /**
     * Camera is granted before the launch and the microphone is not. The reply lists both names
     * with result codes in the same order, so index 0 maps to true and index 1 to false.
     */
    @Test
    public void anActivityAsksForWhatIsMissingAndGetsEachAnswer() {
        Map<String, Boolean> answer = new HashMap<>();
        ActivityController<ComponentActivity> c = Robolectric.buildActivity(ComponentActivity.class).create();
        // answer::putAll copies the contract's map into the test's own map when the result
        // arrives, so the assertion reads it after receiveResult.
        ActivityResultLauncher<String[]> launcher =
                c.get().registerForActivityResult(new RequestMultiplePermissions(), answer::putAll);
        ComponentActivity activity = c.start().resume().get();
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);

        launcher.launch(new String[] {CAMERA, MIC});
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent reply = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {CAMERA, MIC})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Answering the activity's own request intent routes the reply back through the launcher
        // registered above.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, reply);
        assertEquals(Map.of(CAMERA, true, MIC, false), answer);
    }

    @Test
    public void answersAtOnceWhenAllAreGrantedAndEmptyForNothingOrACancelledReply() {
        Application app = RuntimeEnvironment.getApplication();
        RequestMultiplePermissions contract = new RequestMultiplePermissions();
        shadowOf(app).grantPermissions(CAMERA);
        // Everything asked for is already granted, so a synchronous result exists and nothing is
        // launched. An empty array still yields a result, holding an empty map.
        assertEquals(Map.of(CAMERA, true), contract.getSynchronousResult(app, new String[] {CAMERA}).getValue());
        assertEquals(Map.of(), contract.getSynchronousResult(app, new String[0]).getValue());

        // A request intent carries names but no result codes, so even with RESULT_OK it parses to
        // an empty map, as do a cancelled reply and a null intent.
        Intent reply = RequestMultiplePermissions.buildRequestIntent(new String[] {CAMERA});
        assertEquals(Map.of(), contract.parseResult(Activity.RESULT_CANCELED, reply));
        assertEquals(Map.of(), contract.parseResult(Activity.RESULT_OK, null));
        assertEquals(Map.of(), contract.parseResult(Activity.RESULT_OK, reply));
    }
}
