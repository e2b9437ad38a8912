/*
 * Holds one credit entry; only category and name are required, and the other fields default to
 * null.
 */
package ev.mana.stetick.android.mana

internal data class ManaCredit(
    val category: String,
    val name: String,
    val description: String? = null,
    val license: String? = null,
    val url: String? = null,
    val why: String? = null,
)
