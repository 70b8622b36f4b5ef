/*
 * Stand-in for the Cast framework's media route button: with no cast device the menu item stays hidden.
 */
package cast

import android.content.Context
import android.view.Menu

object CastButtonSupport {
    fun bind(context: Context, menu: Menu, itemId: Int) {
        menu.findItem(itemId)?.isVisible = false
    }
}
