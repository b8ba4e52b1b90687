package androidx.car.app;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for androidx.car.app.CarContext (the Car App library is not served here). A real
 * {@link Context}: it wraps the {@link CarAppService} once the host has bound, and holds the
 * session's {@link ScreenManager}, which {@link #getCarService(Class)} hands out.
 */
public class CarContext extends ContextWrapper {
    private final ScreenManager screenManager = new ScreenManager();

    CarContext() {
        super(null);
    }

    void attach(Context base) {
        attachBaseContext(base);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCarService(Class<T> serviceClass) {
        if (serviceClass == ScreenManager.class) return (T) screenManager;
        throw new IllegalArgumentException("Not a car service: " + serviceClass.getName());
    }
}
