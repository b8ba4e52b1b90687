package textcheck;

import android.text.Spannable;

/**
 * Tells whether a text is precomputed.
 */
public abstract class TextCheckBase {
    // kind picks among the checks merged into one class; the base keeps none.
    protected TextCheckBase(int kind) {
    }

    public abstract boolean isPrecomputed(Spannable spannable);
}
