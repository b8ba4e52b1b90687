package androidx.car.app.model;

/** Stand-in for androidx.car.app.model.PaneTemplate (the Car App library is not served here): a titled {@link Pane} of rows and actions. */
public final class PaneTemplate implements Template {
    private final Pane pane;
    private final CharSequence title;
    private final Action headerAction;
    private final ActionStrip actionStrip;

    private PaneTemplate(Builder b) {
        pane = b.pane;
        title = b.title;
        headerAction = b.headerAction;
        actionStrip = b.actionStrip;
    }

    public Pane getPane() {
        return pane;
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
        private final Pane pane;
        private CharSequence title;
        private Action headerAction;
        private ActionStrip actionStrip;

        public Builder(Pane pane) {
            this.pane = pane;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * This stub keeps any action, while the library accepts only Action.BACK or
         * Action.APP_ICON and throws IllegalArgumentException otherwise.
         */
        public Builder setHeaderAction(Action headerAction) {
            this.headerAction = headerAction;
            return this;
        }

        public Builder setActionStrip(ActionStrip actionStrip) {
            this.actionStrip = actionStrip;
            return this;
        }

        public PaneTemplate build() {
            return new PaneTemplate(this);
        }
    }
}
