/*
 * Returns null as the key for every item, whatever it is.
 */
package com.example.vlessvpn.ui.screens

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null
}
