package eu.qualitics.qualiticsgo.holder

/**
 * Base of a companion object that holds one instance, made by the creator on first read and kept
 * from then on. Read it as `instance` from Kotlin and `getInstance()` from Java.
 */
open class SingletonHolder<T>(creator: () -> T) {
    private var creator: (() -> T)? = creator
    @Volatile private var created: T? = null

    val instance: T
        get() = created ?: synchronized(this) {
            created ?: creator!!().also {
                created = it
                creator = null
            }
        }
}
