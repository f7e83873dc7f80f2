/*
 * Maps a grid index to the content type of the item at that position.
 */
package com.brarerex.parents

internal class ItemContentTypeAt<in T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
