// Stand-in for a class of Google's measurement library that no served package holds: only the two
// key tests that LegacyActivity.dispatchKeyEvent calls.
package com.google.android.gms.internal.measurement

import android.view.KeyEvent

object i2 {
    // Accepts the events of a held key's run: its repeated key-downs.
    fun H(event: KeyEvent): Boolean = event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0

    // Accepts the event that ends the run: the key-up.
    fun J(event: KeyEvent): Boolean = event.action == KeyEvent.ACTION_UP
}
