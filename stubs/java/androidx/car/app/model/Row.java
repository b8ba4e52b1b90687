package androidx.car.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.car.app.model.Row (the Car App library is not served here): a title, lines of text (which may carry spans such
 * as {@link DistanceSpan}), optional {@link Metadata} and the listener for a tap on the row.
 */
public final class Row implements Item {
    private final CharSequence title;
    private final List<CharSequence> texts;
    private final Metadata metadata;
    private final OnClickListener onClickListener;

    private Row(Builder b) {
        title = b.title;
        texts = new ArrayList<>(b.texts);
        metadata = b.metadata;
        onClickListener = b.onClickListener;
    }

    public CharSequence getTitle() {
        return title;
    }

    public List<CharSequence> getTexts() {
        return texts;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public static final class Builder {
        private CharSequence title;
        private final List<CharSequence> texts = new ArrayList<>();
        private Metadata metadata;
        private OnClickListener onClickListener;

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder addText(CharSequence text) {
            texts.add(text);
            return this;
        }

        public Builder setMetadata(Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            this.onClickListener = listener;
            return this;
        }

        public Row build() {
            return new Row(this);
        }
    }
}
