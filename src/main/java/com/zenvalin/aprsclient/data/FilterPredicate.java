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
        int i = this.kind;
        Function1 function1 = this.filter;
        // Kinds 0 to 6 are fixed. Any other value, including a negative one, uses the WatchList
        // rule, so a wrong kind is not rejected.
        switch (i) {
            case 0:
                return BulletinStore.matchesFilter(obj, function1);
            case 1:
                return DxCluster.matchesFilter(obj, function1);
            case 2:
                return ProfileStore.matchesFilter(obj, function1);
            case 3:
                return QsoLog.matchesUpdatedEntry(obj, function1);
            case 4:
                return QsoLog.matchesEntry(obj, function1);
            case 5:
                return ServerProfiles.matchesProfile(obj, function1);
            case 6:
                return ServerProfiles.matchesEntry(obj, function1);
            default:
                return WatchList.matchesFilter(obj, function1);
        }
    }
}
