package androidx.car.app.model;

/** Stand-in for androidx.car.app.model.Item (the Car App library is not served here): an entry of an {@link ItemList}. */
public interface Item {
}
