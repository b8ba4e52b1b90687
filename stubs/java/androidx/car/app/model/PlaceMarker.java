package androidx.car.app.model;

/** Stand-in for androidx.car.app.model.PlaceMarker (the Car App library is not served here): a map marker's label and colour. */
public final class PlaceMarker {
    private final CharSequence label;
    private final CarColor color;

    private PlaceMarker(CharSequence label, CarColor color) {
        this.label = label;
        this.color = color;
    }

    public CharSequence getLabel() {
        return label;
    }

    public CarColor getColor() {
        return color;
    }

    public static final class Builder {
        private CharSequence label;
        private CarColor color;

        /**
         * This stub keeps a label of any length, while the library throws IllegalArgumentException
         * for a label over three characters.
         */
        public Builder setLabel(CharSequence label) {
            this.label = label;
            return this;
        }

        public Builder setColor(CarColor color) {
            this.color = color;
            return this;
        }

        public PlaceMarker build() {
            return new PlaceMarker(label, color);
        }
    }
}
