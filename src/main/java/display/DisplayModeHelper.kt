/*
 * One process-wide display mode id, null until something sets it.
 */
package display

object DisplayModeHelper {
    var defaultModeId: Int? = null
}
