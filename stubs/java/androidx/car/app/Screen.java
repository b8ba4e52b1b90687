package androidx.car.app;

import androidx.car.app.model.Template;

/**
 * Stand-in for androidx.car.app.Screen (the Car App library is not served here). Keeps its
 * {@link CarContext} and the session's {@link ScreenManager}. The host gets the screen's template
 * through {@link ScreenManager#getTopTemplate()}: {@link #onGetTemplate()} runs the first time and
 * again after {@link #invalidate()}; otherwise the last template is shown again.
 */
public abstract class Screen {
    private final CarContext carContext;
    private final ScreenManager screenManager;
    private Template template;

    protected Screen(CarContext carContext) {
        this.carContext = carContext;
        this.screenManager = carContext.getCarService(ScreenManager.class);
    }

    public final CarContext getCarContext() {
        return carContext;
    }

    public final ScreenManager getScreenManager() {
        return screenManager;
    }

    public final void invalidate() {
        template = null;
    }

    public abstract Template onGetTemplate();

    Template getTemplate() {
        if (template == null) template = onGetTemplate();
        return template;
    }
}
