package androidx.car.app.model;

/** Stand-in for androidx.car.app.model.OnClickListener (the Car App library is not served here): what the host calls on a tap. */
public interface OnClickListener {
    void onClick();
}
