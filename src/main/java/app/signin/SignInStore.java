/*
 * Reads the saved Google sign-in account from a private SharedPreferences file through one
 * process-wide instance. getInstance creates that instance lazily under a static lock, using the
 * application context. getDefaultAccount reads the default account name first, then that account's
 * JSON under a key built from the name. Each read is taken under the instance lock.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.common.base.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * Saves and loads the Google sign-in state.
 */
public class SignInStore {
    /**
     * Guards creation of the single instance, so concurrent first calls build only one.
     */
    private static final Lock staticLock = new ReentrantLock();
    private static SignInStore instance;
    /**
     * Serialises reads of prefs within the instance.
     */
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences prefs;

    SignInStore(Context context)
    {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static SignInStore getInstance(Context context)
    {
        // A null context fails here, before the lock is taken.
        Preconditions.checkNotNull(context);
        staticLock.lock();
        try
        {
            if(instance == null)
                instance = new SignInStore(context.getApplicationContext());
            return instance;
        }
        finally
        {
            staticLock.unlock();
        }
    }

    public GoogleSignInAccount getDefaultAccount()
    {
        String accountName = getString("defaultGoogleSignInAccount");
        GoogleSignInAccount account = null;
        // An empty or missing default name means no account.
        if(!TextUtils.isEmpty(accountName))
        {
            String json = getString(buildKey("googleSignInAccount", accountName));
            if(json != null)
            {
                try
                {
                    account = GoogleSignInAccount.fromJson(json);
                }
                catch(JSONException e)
                {
                    // Malformed JSON is treated as no account.
                    account = null;
                }
            }
        }
        return account;
    }

    protected final String getString(String key)
    {
        lock.lock();
        try
        {
            // Returns null when the key is absent.
            return prefs.getString(key, null);
        }
        finally
        {
            lock.unlock();
        }
    }

    private static final String buildKey(String prefix, String name) {
        // Per-account entries use the prefix and the account name joined by a colon, giving each
        // account its own key.
        return prefix + ":" + name;
    }
}
