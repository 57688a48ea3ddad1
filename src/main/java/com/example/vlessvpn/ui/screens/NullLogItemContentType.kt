/*
 * A function that returns null for any item passed to it.
 */
package com.example.vlessvpn.ui.screens

object NullLogItemContentType: Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
