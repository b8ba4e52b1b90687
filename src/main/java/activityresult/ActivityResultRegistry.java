/*
 * Maps string keys to random request codes, keeps a callback per key, and routes results that come
 * back by request code. A result for a launched key with a live callback is parsed through its
 * contract at once. Otherwise it is parked in pendingParcels until register or an observer's start
 * event delivers it. unregister drops the callback, parked results and lifecycle observers, but
 * keeps the code mapping while the key is still in launchedKeys.
 */
package activityresult;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.random.Random;

public abstract class ActivityResultRegistry
{
    /**
     * Key to CallbackRegistration; a missing entry makes dispatchResult park results for that key
     * instead of delivering them.
     */
    public final transient HashMap callbacks;
    /**
     * keysByCode and codesByKey are inverse maps, kept in step by assignRequestCode and
     * unregister.
     */
    public final HashMap keysByCode;
    public final HashMap codesByKey;
    public final HashMap lifecycleBindings;
    /**
     * Keys whose request is awaiting a result; direct delivery happens only for keys in this list,
     * which are then removed.
     */
    public ArrayList launchedKeys;
    public final HashMap pendingResults = new HashMap<>();
    public final Bundle pendingParcels = new Bundle();

    public ActivityResultRegistry() 
    { 
        this.keysByCode = new HashMap();
        this.codesByKey = new HashMap();
        this.lifecycleBindings = new HashMap();
        this.launchedKeys = new ArrayList();
        this.callbacks = new HashMap();
    }

    public final boolean dispatchResult(int requestCode, int resultCode, Intent intent) 
    { 
        final String key = (String) this.keysByCode.get(requestCode);
        // A code this registry never assigned returns false, leaving the result for the caller to
        // handle elsewhere.
        if (key == null) 
        {
            return false;
        }
        final CallbackRegistration callbackRegistration = (CallbackRegistration) this.callbacks.get(key);
        if (callbackRegistration != null) 
        {
            final ActivityResultCallback callback = callbackRegistration.callback;
            if (callback != null && this.launchedKeys.contains(key)) 
            {
                callback.onActivityResult(callbackRegistration.contract.parseResult(resultCode, intent));
                this.launchedKeys.remove(key);
                return true;
            }
        }
        // Parking replaces any already-parsed pending result with the raw code and Intent, which
        // the contract parses at delivery. It returns true because the code belongs to this
        // registry.
        this.pendingResults.remove(key);
        this.pendingParcels.putParcelable(key, new ActivityResult(intent, resultCode));
        return true;
    }

    public abstract void onLaunch(int requestCode, ActivityResultContract contract, Object input);

    public final ResultLauncher register(String key, ActivityResultContract contract, ActivityResultCallback callback) 
    { 
        // A repeated register for the same key keeps its existing request code.
        assignRequestCode(key);
        this.callbacks.put(key, new CallbackRegistration(contract, callback));
        // Parked results are delivered before the launcher is returned, so a result that arrived
        // while nothing was registered reaches the new callback immediately.
        if (this.pendingResults.containsKey(key)) 
        {
            Object result = this.pendingResults.get(key);
            this.pendingResults.remove(key);
            callback.onActivityResult(result);
        }
        final ActivityResult activityResult = (ActivityResult) this.pendingParcels.getParcelable(key);
        if (activityResult != null) 
        {
            this.pendingParcels.remove(key);
            callback.onActivityResult(contract.parseResult(activityResult.resultCode, activityResult.data));
        }
        return new ResultLauncher(this, key, contract, 1);
    }

    public final void assignRequestCode(String key) 
    { 
        if (this.codesByKey.get(key) != null) 
        {
            return;
        }
        // Request codes are drawn at random from 0x10000 upwards until an unused one is found.
        int nextInt = Random.Default.nextInt(2147418112);
        int code;
        while (true) 
        {
            code = nextInt + 65536;
            if (!this.keysByCode.containsKey(code)) 
            {
                break;
            }
            nextInt = Random.Default.nextInt(2147418112);
        }
        this.keysByCode.put(code, key);
        this.codesByKey.put(key, code);
    }

    public final void unregister(String key) 
    { 
        // A launched key keeps its code, so a late result can still be matched by dispatchResult
        // and parked.
        if (!this.launchedKeys.contains(key)) 
        {
            final Integer code = (Integer) codesByKey.remove(key);
            if (code != null) 
            {
                this.keysByCode.remove(code);
            }
        }
        this.callbacks.remove(key);
        if (this.pendingResults.containsKey(key)) {
            Log.w("ActivityResultRegistry", new StringBuilder("Dropping pending result for request ").append(key).append(": ").append(this.pendingResults.get(key)).toString());
            this.pendingResults.remove(key);
        }
        if (this.pendingParcels.containsKey(key)) {
            Log.w("ActivityResultRegistry", new StringBuilder("Dropping pending result for request ").append(key).append(": ").append((Object) this.pendingParcels.getParcelable(key)).toString());
            this.pendingParcels.remove(key);
        }
        // Each observer is detached from its lifecycle so no later event calls back for this key.
        final LifecycleBinding binding = (LifecycleBinding) this.lifecycleBindings.get(key);
        if (binding != null) 
        {
            final ArrayList observers = binding.observers;
            for (LifecycleEventObserver observer : (ArrayList<LifecycleEventObserver>) observers) 
            {
                binding.lifecycle.removeObserver(observer);
            }
            observers.clear();
            this.lifecycleBindings.remove(key);
        }
    }
}
