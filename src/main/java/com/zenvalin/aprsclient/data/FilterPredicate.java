/*
 * Predicate that passes each item and the stored Kotlin function to the matcher chosen by kind.
 * Kinds 0 to 2 use the bulletin, DX cluster and profile filters. Kinds 3 and 4 use the QSO log
 * matchers, 5 and 6 the server profile matchers, and any other value the watch list.
 */
package com.zenvalin.aprsclient.data;

import java.util.function.Predicate;

import kotlin.jvm.functions.Function1;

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
    public final boolean test(Object item) {
        switch (kind) {
            case 0:
                return BulletinStore.matchesFilter(item, filter);
            case 1:
                return DxCluster.matchesFilter(item, filter);
            case 2:
                return ProfileStore.matchesFilter(item, filter);
            case 3:
                return QsoLog.matchesUpdatedEntry(item, filter);
            case 4:
                return QsoLog.matchesEntry(item, filter);
            case 5:
                return ServerProfiles.matchesProfile(item, filter);
            case 6:
                return ServerProfiles.matchesEntry(item, filter);
            default:
                return WatchList.matchesFilter(item, filter);
        }
    }
}
