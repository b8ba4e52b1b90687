package androidx.car.app.model;

/** Stand-in for androidx.car.app.model.CarColor (the Car App library is not served here): a colour the host picks for its theme; only BLUE is used. */
public final class CarColor {
    public static final CarColor BLUE = new CarColor();

    private CarColor() {
    }
}
