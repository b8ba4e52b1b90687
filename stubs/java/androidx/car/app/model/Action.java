package androidx.car.app.model;

/**
 * Stand-in for androidx.car.app.model.Action (the Car App library is not served here). A button: a title and the listener the host calls
 * when it is tapped. {@link #BACK} and {@link #APP_ICON} are the host's own header actions.
 */
public final class Action {
    public static final Action BACK = new Action(null, null);
    public static final Action APP_ICON = new Action(null, null);

    private final CharSequence title;
    private final OnClickListener onClickListener;

    private Action(CharSequence title, OnClickListener onClickListener) {
        this.title = title;
        this.onClickListener = onClickListener;
    }

    public CharSequence getTitle() {
        return title;
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public static final class Builder {
        private CharSequence title;
        private OnClickListener onClickListener;

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            this.onClickListener = listener;
            return this;
        }

        public Action build() {
            return new Action(title, onClickListener);
        }
    }
}
