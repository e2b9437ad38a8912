/*
 * Keeps fixed German labels as plain vals on one singleton, so every screen reads the same text
 * for navigation, actions, loading and search. Components.kt uses actionBack as the back arrow's
 * description, and Tab.kt takes its tab labels from navToday and tabCalendar.
 */
package ev.mana.stetick.android.i18n

/**
 * German surface copy for Stetick.
 */
internal object StetickStrings {
    val navPlaces = "Orte"
    val navMap = "Karte"
    val navToday = "Heute"
    val navDiscover = "Entdecken"
    val tabCalendar = "Kalender"

    val actionAdd = "Hinzufügen"
    val actionDone = "Fertig"
    val actionCancel = "Abbrechen"
    val actionSave = "Speichern"
    val actionDelete = "Löschen"
    val actionRefresh = "Aktualisieren"
    val actionSearch = "Suchen"
    val actionSelect = "Auswählen"
    val actionRestore = "Wiederherstellen"
    val actionNone = "Keine"
    val actionDeselect = "Abwählen"
    val actionOpenOriginal = "Original öffnen"
    val actionOpenInBrowser = "Im Browser öffnen"
    val actionCopyLink = "Link kopieren"
    val actionOk = "OK"
    val actionFavorite = "Favorit"
    val actionFavoriteRemove = "Favorit entfernen"
    val actionShare = "Teilen …"
    val actionArchive = "Archivieren"
    val actionShareShort = "Teilen"
    val actionCopy = "Kopieren"
    val actionBack = "Zurück"

    /**
     * Puts the number before the word with no plural handling, so 1 gives "1 ausgewählt" and 0
     * gives "0 ausgewählt".
     */
    fun selectCount(count: Int): String = "$count ausgewählt"

    val stateLoading = "Wird geladen"
    val stateActionFailed = "Aktion fehlgeschlagen"

    val searchClose = "Suche schließen"

}
