package activityresult;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

/**
 * The lifecycle a key is bound to, with the observers added to it for that key.
 */
public final class LifecycleBinding
{
    public final Lifecycle lifecycle;
    public final ArrayList observers = new ArrayList();

    public LifecycleBinding(Lifecycle lifecycle)
    {
        this.lifecycle = lifecycle;
    }
}
