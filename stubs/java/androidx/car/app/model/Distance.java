package androidx.car.app.model;

/** Stand-in for androidx.car.app.model.Distance (the Car App library is not served here): a distance to show and its unit. */
public final class Distance {
    public static final int UNIT_KILOMETERS = 2;
    public static final int UNIT_MILES = 4;

    private final double displayDistance;
    private final int displayUnit;

    private Distance(double displayDistance, int displayUnit) {
        this.displayDistance = displayDistance;
        this.displayUnit = displayUnit;
    }

    public static Distance create(double displayDistance, int displayUnit) {
        return new Distance(displayDistance, displayUnit);
    }

    public double getDisplayDistance() {
        return displayDistance;
    }

    public int getDisplayUnit() {
        return displayUnit;
    }
}
