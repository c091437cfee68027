/*
 * Converts Kotlin maps and lists into React Native bridge maps and arrays so that a whole tree of
 * values can be sent to JS, recursing into nested maps and lists. Each value is handled by its
 * type: nulls, strings, booleans and ints keep their kind, other numbers become doubles, bridge
 * values pass through as they are, and anything else is sent as its toString().
 */
package wix.com.mediamanager.commons.extensions

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * Nested maps are cast on the assumption that their keys are Strings.
 */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.toWritableMap(): WritableMap = Arguments.createMap().also { map ->
    forEach { (key, value) ->
        when (value) {
            // The order of cases matters: Int is tested before Number, so 5 is put as an int while
            // 5L or 2.5f are put through putDouble as 5.0 and 2.5.
            null -> map.putNull(key)
            is String -> map.putString(key, value)
            is Boolean -> map.putBoolean(key, value)
            is Int -> map.putInt(key, value)
            is Number -> map.putDouble(key, value.toDouble())
            is ReadableMap -> map.putMap(key, value)
            is ReadableArray -> map.putArray(key, value)
            is Map<*, *> -> map.putMap(key, (value as Map<String, Any?>).toWritableMap())
            is List<*> -> map.putArray(key, value.toWritableArray())
            else -> map.putString(key, value.toString())
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun List<*>.toWritableArray(): WritableArray = Arguments.createArray().also { array ->
    forEach { value ->
        when (value) {
            null -> array.pushNull()
            is String -> array.pushString(value)
            is Boolean -> array.pushBoolean(value)
            is Int -> array.pushInt(value)
            is Number -> array.pushDouble(value.toDouble())
            is ReadableMap -> array.pushMap(value)
            is ReadableArray -> array.pushArray(value)
            is Map<*, *> -> array.pushMap((value as Map<String, Any?>).toWritableMap())
            is List<*> -> array.pushArray(value.toWritableArray())
            else -> array.pushString(value.toString())
        }
    }
}
