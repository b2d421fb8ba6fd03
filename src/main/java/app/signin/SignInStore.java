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
 * Отвечает за сохранение и загрузку состояния входа в Google.
 */
public class SignInStore {
    /**
     * Guards only the creation of the single instance. Reads use the per-instance lock.
     */
    private static final Lock staticLock = new ReentrantLock();
    private static SignInStore instance;
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences prefs;

    SignInStore(Context context)
    {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static SignInStore getInstance(Context context)
    {
        Preconditions.checkNotNull(context);
        staticLock.lock();
        SignInStore signinstore;
        try
        {
            if(instance == null)
                instance = new SignInStore(context.getApplicationContext());
            signinstore = instance;
        }
        finally
        {
            staticLock.unlock();
        }
        return signinstore;
    }

    /**
     * Two-step lookup: the default key names an entry stored under "googleSignInAccount:" plus
     * that name. Missing, empty or unparsable data gives null.
     */
    public GoogleSignInAccount getDefaultAccount()
    {
        String s = getString("defaultGoogleSignInAccount");
        GoogleSignInAccount signInAccount1 = null;
        if(!TextUtils.isEmpty(s))
        {
            String s1 = getString(buildKey("googleSignInAccount", s));
            signInAccount1 = null;
            if(s1 != null)
            {
                try
                {
                    GoogleSignInAccount signInAccount = GoogleSignInAccount.fromJson(s1);
                    signInAccount1 = signInAccount;
                }
                catch(JSONException jsonexception)
                {
                    signInAccount1 = null;
                }
            }
        }
        return signInAccount1;
    }

    protected final String getString(String s)
    {
        lock.lock();
        String s1;
        try
        {
            s1 = prefs.getString(s, null);
        }
        finally
        {
            lock.unlock();
        }
        return s1;
    }

    /**
     * For example, "googleSignInAccount" and "x" give "googleSignInAccount:x".
     */
    private static final String buildKey(String s, String s1) {
        return s + ":" + s1;
    }
}
