// Stand-in for Realm's RealmObject: plain base class of the models, since Realm's native core cannot load on a plain JVM.
package io.realm;

public abstract class RealmObject {
}
