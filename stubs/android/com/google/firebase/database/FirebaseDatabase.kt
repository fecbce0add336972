// Stand-in for Firebase Realtime Database (com.google.firebase.database), which no registry here
// serves: each value written is kept as a JSON copy, by path, in this process.
package com.google.firebase.database

import com.google.gson.Gson
import com.google.gson.JsonElement

class FirebaseDatabase private constructor() {

    val values = HashMap<String, JsonElement>()

    fun getReference(path: String) = DatabaseReference(this, path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference(private val database: FirebaseDatabase, private val path: String) {

    fun child(pathString: String) = DatabaseReference(database, "$path/$pathString")

    /**
     * Here setValue returns nothing and only keeps the JSON copy, whereas the Firebase SDK returns
     * a Task and writes to the database.
     */
    fun setValue(value: Any?) {
        database.values[path] = Gson().toJsonTree(value)
    }
}
