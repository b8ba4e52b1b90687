package androidx.car.app.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for androidx.car.app.model.MessageTemplate (the Car App library is not served here): a message with a title and actions. */
public final class MessageTemplate implements Template {
    private final CharSequence message;
    private final CharSequence title;
    private final Action headerAction;
    private final List<Action> actions;

    private MessageTemplate(Builder b) {
        message = b.message;
        title = b.title;
        headerAction = b.headerAction;
        actions = new ArrayList<>(b.actions);
    }

    public CharSequence getMessage() {
        return message;
    }

    public CharSequence getTitle() {
        return title;
    }

    public Action getHeaderAction() {
        return headerAction;
    }

    public List<Action> getActions() {
        return actions;
    }

    public static final class Builder {
        private final CharSequence message;
        private CharSequence title;
        private Action headerAction;
        private final List<Action> actions = new ArrayList<>();

        public Builder(CharSequence message) {
            this.message = message;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setHeaderAction(Action headerAction) {
            this.headerAction = headerAction;
            return this;
        }

        public Builder addAction(Action action) {
            actions.add(action);
            return this;
        }

        /**
         * This stub's build() checks nothing, while the library's throws IllegalStateException on
         * an empty message, and the library's setHeaderAction accepts only BACK or APP_ICON.
         */
        public MessageTemplate build() {
            return new MessageTemplate(this);
        }
    }
}
