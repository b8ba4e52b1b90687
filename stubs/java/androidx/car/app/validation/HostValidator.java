package androidx.car.app.validation;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for androidx.car.app.validation.HostValidator (the Car App library is not served here).
 * Says which car hosts may bind: all of them, or those listed in string-array resources.
 */
public final class HostValidator {
    public static final HostValidator ALLOW_ALL_HOSTS_VALIDATOR = new HostValidator(null);

    private final List<String> allowedHosts;

    private HostValidator(List<String> allowedHosts) {
        this.allowedHosts = allowedHosts;
    }

    public static final class Builder {
        private final Context context;
        private final List<String> allowedHosts = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Adds the entries of a string-array resource, as the library does. */
        public Builder addAllowedHosts(int allowListResource) {
            allowedHosts.addAll(Arrays.asList(context.getResources().getStringArray(allowListResource)));
            return this;
        }

        public HostValidator build() {
            return new HostValidator(Collections.unmodifiableList(allowedHosts));
        }
    }
}
