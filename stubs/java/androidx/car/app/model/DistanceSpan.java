package androidx.car.app.model;

/** Stand-in for androidx.car.app.model.DistanceSpan (the Car App library is not served here): a span the host draws as the {@link Distance}. */
public final class DistanceSpan {
    private final Distance distance;

    private DistanceSpan(Distance distance) {
        this.distance = distance;
    }

    public static DistanceSpan create(Distance distance) {
        return new DistanceSpan(distance);
    }

    public Distance getDistance() {
        return distance;
    }
}
