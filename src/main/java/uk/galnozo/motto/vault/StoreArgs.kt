/*
 * Store request arguments; protect stays false when the JSON omits it.
 */
package uk.galnozo.motto.vault

import app.tauri.annotation.InvokeArg

@InvokeArg
class StoreArgs {
    lateinit var secret: String
    var protect = false
}
