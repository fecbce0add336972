package fr.belneria.models

import io.realm.RealmObject

/** One sign-in of a driver on this phone. */
open class LoginHistory(var id: String? = null, var time: Long = 0) : RealmObject()
