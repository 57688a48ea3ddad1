package com.example.vlessvpn.ui.screens

// Maps a list index to the key of the item at that index.
class ExternalItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws before key is ever called.
     */
    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
