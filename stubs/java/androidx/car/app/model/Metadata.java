package androidx.car.app.model;

/** Stand-in for androidx.car.app.model.Metadata (the Car App library is not served here): ties a {@link Row} to a {@link Place} on the map. */
public final class Metadata {
    private final Place place;

    private Metadata(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }

    public static final class Builder {
        private Place place;

        public Builder setPlace(Place place) {
            this.place = place;
            return this;
        }

        public Metadata build() {
            return new Metadata(place);
        }
    }
}
