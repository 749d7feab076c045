package com.solmelia.app.ui.profile

// Maps a grid index to the content type of the item at that index
class ContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Same indexing as ItemKeyAt, so both must be built from the same list.
        return contentType(items[index])
    }

}
