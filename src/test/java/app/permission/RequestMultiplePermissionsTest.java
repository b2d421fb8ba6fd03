package app.permission;

import static androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS;
import static androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS;
import static androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The contract as a caller's activity-result registry uses it, against the androidx request action. */
@RunWith(RobolectricTestRunner.class)
public class RequestMultiplePermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    @Test
    public void answersAtOnceWhenGrantedElseRequestsAndParsesTheReply() {
        Application app = RuntimeEnvironment.getApplication();
        RequestMultiplePermissions contract = new RequestMultiplePermissions();
        shadowOf(app).grantPermissions(CAMERA);
        assertEquals(Map.of(CAMERA, true), contract.getSynchronousResult(app, new String[] {CAMERA}).getValue());
        assertEquals(Map.of(), contract.getSynchronousResult(app, new String[0]).getValue());

        String[] both = {CAMERA, MIC};
        assertNull(contract.getSynchronousResult(app, both));
        Intent request = contract.createIntent(app, both);
        assertEquals(ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(both, request.getStringArrayExtra(EXTRA_PERMISSIONS));

        Intent reply = new Intent().putExtra(EXTRA_PERMISSIONS, both).putExtra(EXTRA_PERMISSION_GRANT_RESULTS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(Map.of(CAMERA, true, MIC, false), contract.parseResult(Activity.RESULT_OK, reply));
        assertEquals(Map.of(), contract.parseResult(Activity.RESULT_CANCELED, reply));
        assertEquals(Map.of(), contract.parseResult(Activity.RESULT_OK, null));
        assertEquals(Map.of(), contract.parseResult(Activity.RESULT_OK, new Intent()));
    }
}
