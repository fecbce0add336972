// Stand-in for Realm's @PrimaryKey (see io/realm/Realm.kt).
package io.realm.annotations

/**
 * Declares a memberless field annotation that is kept at run time.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
