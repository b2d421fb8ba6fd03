/*
 * Checks that the store reads the default account from the sign-in shared preferences: an account
 * name under one key, and that account's JSON under a key built from the name. It returns null
 * when nothing is stored, when the stored JSON does not parse, and when the stored name is empty
 * even though an entry for the empty name exists.
 */
package app.signin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A caller's view: the default account as the sign-in data stores it, or null. */
@RunWith(RobolectricTestRunner.class)
public class SignInStoreTest {

    @Test
    public void readsTheStoredDefaultAccountElseNull() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences data = app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
        SignInStore store = SignInStore.getInstance(app);
        assertNull(store.getDefaultAccount());

        data.edit().putString("defaultGoogleSignInAccount", "ann")
                .putString("googleSignInAccount:ann", "{\"email\":\"ann@mail.example\"}").commit();
        assertNotNull(store.getDefaultAccount());

        data.edit().putString("googleSignInAccount:ann", "{\"email\":").commit();
        assertNull(store.getDefaultAccount());

        data.edit().putString("defaultGoogleSignInAccount", "").putString("googleSignInAccount:", "{}").commit();
        assertNull(store.getDefaultAccount());
    }
}
