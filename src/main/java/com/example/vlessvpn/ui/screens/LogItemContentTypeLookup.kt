package com.example.vlessvpn.ui.screens

// Maps a list index to the content type of the item at that index.
class LogItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws before contentType is ever called.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
