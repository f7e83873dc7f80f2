/*
 * Key function that ignores its argument and always returns null.
 */
package com.brarerex.parents

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
