/*
 * Records string values in one map, keyed by class and method names, and can clear the map or copy
 * it into a JSONObject.
 */
package com.talretor.securebrowser.custom_exceptions

import org.json.JSONObject

class EventsListHelper {

    private object Holder {
        var instance: EventsListHelper = EventsListHelper()
    }

    companion object {
        val instance: EventsListHelper by lazy { Holder.instance }
        /**
         * This map lives in the companion, so every EventsListHelper, not only the lazy instance,
         * reads and writes the same map.
         */
        private var eventsMap: HashMap<String, String> = HashMap()


    }


    fun add(className: String, key: String, value: String) {
        eventsMap.put("class $className method $key", value)
    }

    fun set() {
        eventsMap = HashMap()
    }

    fun getJson(): JSONObject {
        var json: JSONObject = JSONObject()

        val set = eventsMap.entries

        for (entry in set) {
            json.put(entry.key, entry.value)
        }

        return json

    }

    fun getToken(): String? {
        if (eventsMap.containsKey("PurchaseToken"))
            return eventsMap.get("PurchaseToken")
        return "empty token"
    }
}
