package androidx.car.app.model;

/** Stand-in for androidx.car.app.model.ListTemplate (the Car App library is not served here): a titled list of rows. */
public final class ListTemplate implements Template {
    private final ItemList singleList;
    private final CharSequence title;
    private final Action headerAction;
    private final ActionStrip actionStrip;

    private ListTemplate(Builder b) {
        singleList = b.singleList;
        title = b.title;
        headerAction = b.headerAction;
        actionStrip = b.actionStrip;
    }

    public ItemList getSingleList() {
        return singleList;
    }

    public CharSequence getTitle() {
        return title;
    }

    public Action getHeaderAction() {
        return headerAction;
    }

    public ActionStrip getActionStrip() {
        return actionStrip;
    }

    public static final class Builder {
        private ItemList singleList;
        private CharSequence title;
        private Action headerAction;
        private ActionStrip actionStrip;

        public Builder setSingleList(ItemList list) {
            this.singleList = list;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setHeaderAction(Action headerAction) {
            this.headerAction = headerAction;
            return this;
        }

        public Builder setActionStrip(ActionStrip actionStrip) {
            this.actionStrip = actionStrip;
            return this;
        }

        /**
         * build() checks nothing in this stub, so a template without a list builds; the library
         * throws IllegalStateException unless exactly one of loading or a list is set.
         */
        public ListTemplate build() {
            return new ListTemplate(this);
        }
    }
}
