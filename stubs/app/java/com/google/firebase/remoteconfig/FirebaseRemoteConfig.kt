// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which the registry
// does not serve: values held in memory, set through setDefaultsAsync; getString gives "" for a
// key with no value, as the real library does.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    private val values = mutableMapOf<String, Any>()

    fun getString(key: String): String = values[key]?.toString() ?: ""

    fun setDefaultsAsync(defaults: Map<String, Any>) {
        // Applies the values at once and returns nothing, where the real call returns a Task.
        values.putAll(defaults)
    }

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
