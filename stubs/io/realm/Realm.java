// Stand-in for Realm: in-memory replacement, since Realm's native core cannot load on a plain JVM.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Realm {

    /** One store per configuration name: model class to objects by primary key, in insertion order. */
    private static final Map<String, Map<Class<?>, Map<Object, Object>>> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    final Map<Class<?>, Map<Object, Object>> store;

    private Realm(Map<Class<?>, Map<Object, Object>> store) {
        this.store = store;
    }

    public static void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance()");
        }
        synchronized (STORES) {
            Map<Class<?>, Map<Object, Object>> store = STORES.get(defaultConfiguration.name);
            if (store == null) {
                store = new HashMap<>();
                STORES.put(defaultConfiguration.name, store);
            }
            // Each call gives a new Realm over the store shared by the configuration's name, with
            // no per-thread instance or reference counting as Realm keeps.
            return new Realm(store);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    // Writes apply at once, so transactions and closing have nothing to do.
    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /**
     * Unlike Realm, no write transaction is needed here, and a duplicate key throws
     * IllegalArgumentException where Realm throws RealmPrimaryKeyConstraintException.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = clazz.cast(newProxy(clazz));
        try {
            Field key = primaryKeyField(clazz);
            key.set(object, primaryKeyValue);
            synchronized (store) {
                Map<Object, Object> table = table(clazz);
                Object value = key.get(object);
                if (table.containsKey(value)) {
                    throw new IllegalArgumentException("Primary key value already exists: " + value);
                }
                table.put(value, object);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    /** Stores the object, made by createObject, under its primary key, in place of any object already there. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // Realm returns a managed copy; this stub stores and returns the very object passed in.
        Class<?> model = modelClass(object.getClass());
        synchronized (store) {
            table(model).put(readField(object, primaryKeyField(model)), object);
        }
        return object;
    }

    public void close() {
    }

    /** Must be called holding the store's lock. */
    Map<Object, Object> table(Class<?> model) {
        Map<Object, Object> table = store.get(model);
        if (table == null) {
            table = new LinkedHashMap<>();
            store.put(model, table);
        }
        return table;
    }

    /** The model is the class directly extending RealmObject: the object's own class or a superclass. */
    private static Class<?> modelClass(Class<?> clazz) {
        while (clazz.getSuperclass() != RealmObject.class) {
            clazz = clazz.getSuperclass();
        }
        return clazz;
    }

    private static Object newProxy(Class<?> model) {
        String name = "io.realm." + model.getName().replace('.', '_') + "RealmProxy";
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No Realm proxy " + name + " for " + model.getName(), e);
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no primary key");
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Look further up.
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + name);
    }

    static Object readField(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
