// Stand-in for Realm's RealmQuery: filters and sorts the in-memory Realm replacement's objects by reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return condition(field, value);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return condition(field, value);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        sortField = Realm.field(clazz, field);
        sortOrder = order;
        return this;
    }

    /** Live results: they run this query again on each read. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmQuery<E> condition(String field, Object value) {
        fields.add(Realm.field(clazz, field));
        values.add(value);
        return this;
    }

    /** The matching objects now in the store, in insertion order unless sorted. */
    List<E> run() {
        List<E> found = new ArrayList<>();
        synchronized (realm.store) {
            for (Object object : realm.table(clazz).values()) {
                boolean matches = true;
                for (int i = 0; i < fields.size() && matches; i++) {
                    // Matching is Objects.equals on the field as stored, so a Long value matches
                    // only a field holding a Long, where Realm compares it with any integer field.
                    matches = Objects.equals(Realm.readField(object, fields.get(i)), values.get(i));
                }
                if (matches) {
                    found.add(clazz.cast(object));
                }
            }
        }
        if (sortField != null) {
            Comparator<E> order = (a, b) -> compare(Realm.readField(a, sortField), Realm.readField(b, sortField));
            found.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
