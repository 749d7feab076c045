package com.solmelia.app.ui.profile

// Maps a grid index to the key of the item at that index
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexes into the list captured at construction and throws if the index is out of range.
        return key(items[index])
    }

}
