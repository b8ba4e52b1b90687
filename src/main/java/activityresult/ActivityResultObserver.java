/*
 * Ties one registry key to a lifecycle. On start it puts the contract and callback into the
 * registry's callbacks map and flushes any result parked for the key. On stop it takes the
 * callback out, and on destroy it unregisters the key. While the callback is absent,
 * dispatchResult finds no registration and parks incoming results in pendingParcels, which the
 * next start then delivers.
 */
package activityresult;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class ActivityResultObserver implements LifecycleEventObserver
{
    public final ActivityResultContract contract;
    public final ActivityResultCallback callback;
    public final String key;
    public final ActivityResultRegistry registry;

    public ActivityResultObserver(ActivityResultRegistry activityResultRegistry, String key, ActivityResultCallback resultCallback, ActivityResultContract resultContract) 
    { 
        this.registry = activityResultRegistry;
        this.key = key;
        this.callback = resultCallback;
        this.contract = resultContract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) 
    { 
        final ActivityResultRegistry activityResultRegistry = this.registry;
        final String key = this.key;
        if (Lifecycle.Event.ON_START.equals(event)) 
        {
            activityResultRegistry.callbacks.put(key, new CallbackRegistration(this.contract, this.callback));
            // Entries in pendingResults are already parsed and are handed over as they are. A
            // parked ActivityResult still needs the contract to parse its code and Intent. Each
            // entry is removed before the callback runs, so a repeated start does not deliver it
            // twice.
            if (activityResultRegistry.pendingResults.containsKey(key)) 
            {
                Object result = activityResultRegistry.pendingResults.get(key);
                activityResultRegistry.pendingResults.remove(key);
                this.callback.onActivityResult(result);
            }
            final ActivityResult activityResult = (ActivityResult) activityResultRegistry.pendingParcels.getParcelable(key);
            if (activityResult != null) 
            {
                activityResultRegistry.pendingParcels.remove(key);
                this.callback.onActivityResult(this.contract.parseResult(activityResult.resultCode, activityResult.data));
            }
        } 
        else if (Lifecycle.Event.ON_STOP.equals(event)) 
        {
            // Only the callback is dropped. The request code and launchedKeys are left as they
            // are, so a result arriving while stopped is still routed to this key and parked.
            activityResultRegistry.callbacks.remove(key);
        } 
        else if (Lifecycle.Event.ON_DESTROY.equals(event)) 
        {
            activityResultRegistry.unregister(key);
        }
    }
}
