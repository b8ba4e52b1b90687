package androidx.car.app;

import android.content.Intent;

/**
 * Stand-in for androidx.car.app.Session (the Car App library is not served here). One run of the
 * app on a car screen: it owns the {@link CarContext} its screens share and makes the first screen.
 */
public abstract class Session {
    private final CarContext carContext = new CarContext();

    public abstract Screen onCreateScreen(Intent intent);

    public final CarContext getCarContext() {
        return carContext;
    }
}
