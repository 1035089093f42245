/*
 * A stateless singleton that returns null for every item, whatever its type.
 */
package com.calnoro.smartlinks.ui.community

/** Default content type for list items: always null. */
private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
