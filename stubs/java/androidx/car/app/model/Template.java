package androidx.car.app.model;

/** Stand-in for androidx.car.app.model.Template (the Car App library is not served here): what a screen gives the host to draw. */
public interface Template {
}
