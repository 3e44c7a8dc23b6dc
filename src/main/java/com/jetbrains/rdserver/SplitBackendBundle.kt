/*
 * Looks up server-side message texts by key and fills in their placeholders with MessageFormat; a
 * key that the bundle lacks comes back unchanged.
 */
package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

/** The messages of the server side, from messages/SplitBackendBundle.properties; a message it lacks reads as its key. */
object SplitBackendBundle {
    private val bundle = ResourceBundle.getBundle("messages.SplitBackendBundle")

    fun message(key: String, vararg params: Any): String =
        try {
            MessageFormat.format(bundle.getString(key), *params)
        }
        catch (e: MissingResourceException) {
            // A missing key yields the key itself, and the params are then ignored.
            key
        }
}
