// Stand-in for Realm's Sort: sort order for the in-memory Realm replacement's queries.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
