package androidx.car.app.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for androidx.car.app.model.ItemList (the Car App library is not served here): the items of a list, or the text shown when there are none. */
public final class ItemList {
    private final List<Item> items;
    private final CharSequence noItemsMessage;

    private ItemList(List<Item> items, CharSequence noItemsMessage) {
        this.items = items;
        this.noItemsMessage = noItemsMessage;
    }

    public List<Item> getItems() {
        return items;
    }

    public CharSequence getNoItemsMessage() {
        return noItemsMessage;
    }

    public static final class Builder {
        private final List<Item> items = new ArrayList<>();
        private CharSequence noItemsMessage;

        public Builder addItem(Item item) {
            items.add(item);
            return this;
        }

        public Builder setNoItemsMessage(CharSequence message) {
            this.noItemsMessage = message;
            return this;
        }

        public ItemList build() {
            return new ItemList(new ArrayList<>(items), noItemsMessage);
        }
    }
}
