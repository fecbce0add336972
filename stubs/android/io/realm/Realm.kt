// Stand-in for Realm (io.realm): the Android library needs a native library and a Gradle
// transformer that cannot run here. This keeps the objects in memory for as long as the process
// lives (Realm.init starts empty), with only the members RealmManager calls.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey

open class RealmObject

class Realm private constructor() {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun executeTransaction(transaction: Transaction) = transaction.execute(this)

    /** Replaces the stored object with the same primary key, else adds it. */
    fun insertOrUpdate(obj: RealmObject) {
        val table = tables.getOrPut(obj.javaClass) { ArrayList() }
        val key = obj.javaClass.declaredFields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        if (key != null) {
            key.isAccessible = true
            table.removeAll { key.get(it) == key.get(obj) }
        }
        table.add(obj)
    }

    fun <T : RealmObject> where(clazz: Class<T>) = RealmQuery(clazz, tables[clazz].orEmpty())

    fun delete(clazz: Class<out RealmObject>) {
        tables.remove(clazz)
    }

    fun close() {}

    companion object {
        private val tables = HashMap<Class<*>, MutableList<RealmObject>>()
        private val instance = Realm()

        /**
         * Realm.init here clears every stored object, while the Realm library's init keeps the
         * data already stored.
         */
        @JvmStatic
        fun init(context: Context) = tables.clear()

        @JvmStatic
        fun getDefaultInstance() = instance
    }
}

class RealmQuery<T : RealmObject>(private val clazz: Class<T>, private var rows: List<RealmObject>) {

    fun equalTo(fieldName: String, value: String?): RealmQuery<T> {
        val field = clazz.getDeclaredField(fieldName).apply { isAccessible = true }
        rows = rows.filter { field.get(it) == value }
        return this
    }

    fun notEqualTo(fieldName: String, value: String?): RealmQuery<T> {
        val field = clazz.getDeclaredField(fieldName).apply { isAccessible = true }
        rows = rows.filter { field.get(it) != value }
        return this
    }

    /**
     * Returns the stored instances themselves in a plain list, not Realm's live managed results.
     */
    fun findAll(): List<T> = rows.map { clazz.cast(it) }

    fun findFirst(): T? = findAll().firstOrNull()
}
