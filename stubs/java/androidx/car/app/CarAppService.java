package androidx.car.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.car.app.validation.HostValidator;

/**
 * Stand-in for androidx.car.app.CarAppService (the Car App library is not served here). The service
 * a car host binds to. Binding does what the library does when the host starts the app: it makes
 * the app's {@link Session}, attaches this service to the session's {@link CarContext} and puts
 * {@link Session#onCreateScreen} at the root of its {@link ScreenManager}. A host (or a test) then
 * reads {@link #getCurrentSession()} and asks the ScreenManager for the top template.
 */
public abstract class CarAppService extends Service {
    private Session currentSession;

    public abstract HostValidator createHostValidator();

    public abstract Session onCreateSession();

    @Override
    public final IBinder onBind(Intent intent) {
        // The library checks each host call against this validator; the stand-in's host has no
        // signature to check, so it is only built.
        createHostValidator();
        if (currentSession == null) {
            currentSession = onCreateSession();
            CarContext carContext = currentSession.getCarContext();
            carContext.attach(this);
            carContext.getCarService(ScreenManager.class).push(currentSession.onCreateScreen(intent));
        }
        return new Binder();
    }

    public final Session getCurrentSession() {
        return currentSession;
    }
}
