package com.zenvalin.aprsclient.data;

import java.util.function.Predicate;

import kotlin.jvm.functions.Function1;

/**
 * Routes one filter test to a store chosen by kind. The element and the Kotlin filter function are
 * passed through unchanged.
 */
public final class FilterPredicate implements Predicate
{
    public final int kind;
    public final Function1 filter;

    public FilterPredicate(int kind, Function1 filter)
    {
        this.kind = kind;
        this.filter = filter;
    }

    @Override
    public final boolean test(Object obj) {
        // Kinds 0 to 6 are fixed. Any other value, including a negative one, uses the WatchList
        // rule, so a wrong kind is not rejected.
        switch (kind) {
            case 0:
                return BulletinStore.matchesFilter(obj, filter);
            case 1:
                return DxCluster.matchesFilter(obj, filter);
            case 2:
                return ProfileStore.matchesFilter(obj, filter);
            case 3:
                return QsoLog.matchesUpdatedEntry(obj, filter);
            case 4:
                return QsoLog.matchesEntry(obj, filter);
            case 5:
                return ServerProfiles.matchesProfile(obj, filter);
            case 6:
                return ServerProfiles.matchesEntry(obj, filter);
            default:
                return WatchList.matchesFilter(obj, filter);
        }
    }
}
