package androidx.car.app.model;

/**
 * Stand-in for androidx.car.app.model.PlaceListMapTemplate (the Car App library is not served here): a map with a list of places beside
 * it; each row's {@link Metadata} place is a marker, and the anchor marks the centre.
 */
public final class PlaceListMapTemplate implements Template {
    private final CharSequence title;
    private final Action headerAction;
    private final ItemList itemList;
    private final ActionStrip actionStrip;
    private final Place anchor;

    private PlaceListMapTemplate(Builder b) {
        title = b.title;
        headerAction = b.headerAction;
        itemList = b.itemList;
        actionStrip = b.actionStrip;
        anchor = b.anchor;
    }

    public CharSequence getTitle() {
        return title;
    }

    public Action getHeaderAction() {
        return headerAction;
    }

    public ItemList getItemList() {
        return itemList;
    }

    public ActionStrip getActionStrip() {
        return actionStrip;
    }

    public Place getAnchor() {
        return anchor;
    }

    public static final class Builder {
        private CharSequence title;
        private Action headerAction;
        private ItemList itemList;
        private ActionStrip actionStrip;
        private Place anchor;

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * This stub keeps any action, while the library accepts only BACK or APP_ICON here.
         */
        public Builder setHeaderAction(Action headerAction) {
            this.headerAction = headerAction;
            return this;
        }

        public Builder setItemList(ItemList itemList) {
            this.itemList = itemList;
            return this;
        }

        public Builder setActionStrip(ActionStrip actionStrip) {
            this.actionStrip = actionStrip;
            return this;
        }

        public Builder setAnchor(Place anchor) {
            this.anchor = anchor;
            return this;
        }

        /**
         * build() checks nothing in this stub; the library throws IllegalStateException unless
         * exactly one of loading or an item list is set.
         */
        public PlaceListMapTemplate build() {
            return new PlaceListMapTemplate(this);
        }
    }
}
