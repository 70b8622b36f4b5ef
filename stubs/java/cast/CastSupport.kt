/*
 * Stand-in for the Cast framework (a device's part, not served here): it finds no cast device.
 */
package cast

import android.content.Context

class CastSupport private constructor() {
    companion object {
        fun create(context: Context): CastSupport = CastSupport()
    }
}
