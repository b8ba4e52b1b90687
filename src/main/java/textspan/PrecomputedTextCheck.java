/*
 * A text check whose isPrecomputed returns true only when the spannable is a platform
 * PrecomputedText. The kind is passed up to the base class.
 */
package textspan;

import android.text.PrecomputedText;
import android.text.Spannable;

public final class PrecomputedTextCheck extends textcheck.TextCheckBase {
    public PrecomputedTextCheck(int kind) {
        super(kind);
    }

    @Override
    public final boolean isPrecomputed(Spannable spannable) {
        return spannable instanceof PrecomputedText;
    }
}
