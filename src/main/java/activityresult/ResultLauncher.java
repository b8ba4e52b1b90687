package activityresult;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * What register hands back for a key: the registry, the key and its contract.
 */
public final class ResultLauncher
{
    public final ActivityResultRegistry registry;
    public final String key;
    public final ActivityResultContract contract;

    // kind picks among launcher variants; register always passes 1, the only one.
    public ResultLauncher(ActivityResultRegistry registry, String key, ActivityResultContract contract, int kind)
    {
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }
}
