/*
 * Pairs a location fixed when the builder is made with a marker that stays null unless set.
 */
package androidx.car.app.model;

/** Stand-in for androidx.car.app.model.Place (the Car App library is not served here): a location and its map marker. */
public final class Place {
    private final CarLocation location;
    private final PlaceMarker marker;

    private Place(CarLocation location, PlaceMarker marker) {
        this.location = location;
        this.marker = marker;
    }

    public CarLocation getLocation() {
        return location;
    }

    public PlaceMarker getMarker() {
        return marker;
    }

    public static final class Builder {
        private final CarLocation location;
        private PlaceMarker marker;

        public Builder(CarLocation location) {
            this.location = location;
        }

        public Builder setMarker(PlaceMarker marker) {
            this.marker = marker;
            return this;
        }

        public Place build() {
            return new Place(location, marker);
        }
    }
}
