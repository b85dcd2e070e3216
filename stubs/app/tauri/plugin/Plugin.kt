// Stand-in for Tauri's Android plug-in classes, which no reachable registry serves. An Invoke
// hands its answer to the host that made it.
package app.tauri.plugin

import android.app.Activity
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject

/**
 * Empty, unlike Tauri's Plugin, which has members such as load.
 */
open class Plugin(activity: Activity)

class JSObject : JSONObject()

class Invoke(private val args: String, private val answer: (resolved: Boolean, text: String) -> Unit) {
    fun <T> parseArgs(type: Class<T>): T = ObjectMapper().readValue(args, type)

    fun resolve(data: JSObject = JSObject()) = answer(true, data.toString())

    fun reject(message: String) = answer(false, message)
}
