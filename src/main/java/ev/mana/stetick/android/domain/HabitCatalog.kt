/*
 * Holds the fixed catalog of icon symbol names, hex colors and preset habit templates.
 * symbolGroups pairs each German category title with its symbols, and allSymbols is built from it
 * once, when the object is initialized, by flattening the groups in order and dropping repeats, so
 * a symbol listed twice keeps only its first position. symbols is a separate, shorter list that is
 * not derived from the groups. Each template combines a HabitKind and a Cadence with a symbol and
 * a color taken from this catalog.
 */
package ev.mana.stetick.android.domain

object HabitCatalog {
    /**
     * star.fill is in symbols and in the last group of symbolGroups, so the default symbol is also
     * part of allSymbols.
     */
    const val DEFAULT_SYMBOL = "star.fill"
    /**
     * Equal to the first entry of colors and to the color of the first template.
     */
    const val DEFAULT_COLOR = "#22c55e"

    /** The curated flat list of symbols. */
    val symbols: List<String> = listOf(
        "figure.walk", "figure.run", "figure.strengthtraining.traditional",
        "drop.fill", "fork.knife", "book.fill", "pills.fill", "heart.fill",
        "bed.double.fill", "leaf.fill", "iphone", "star.fill",
    )

    /**
     * The icon palette, grouped by titled category.
     */
    val symbolGroups: List<Pair<String, List<String>>> = listOf(
        "Bewegung & Sport" to listOf(
            "figure.walk", "figure.run", "figure.hiking",
            "figure.strengthtraining.traditional", "figure.yoga",
            "figure.pool.swim", "figure.basketball", "soccerball",
            "tennis.racket", "dumbbell.fill", "bicycle",
        ),
        "Gesundheit & Körper" to listOf(
            "heart.fill", "lungs.fill", "pills.fill", "cross.case.fill",
            "bandage.fill", "brain.head.profile", "drop.fill", "eye.fill",
        ),
        "Essen & Trinken" to listOf(
            "fork.knife", "carrot.fill", "cup.and.saucer.fill", "mug.fill",
            "wineglass.fill", "birthday.cake.fill", "leaf.fill",
        ),
        "Geist & Lernen" to listOf(
            "book.fill", "books.vertical.fill", "pencil", "graduationcap.fill",
            "lightbulb.fill", "music.note", "paintbrush.fill",
        ),
        "Alltag & Verzicht" to listOf(
            "nosign", "iphone", "gamecontroller.fill", "tv.fill",
            "cart.fill", "creditcard.fill", "dollarsign.circle.fill", "wind",
        ),
        "Schlaf & Achtsamkeit" to listOf(
            "bed.double.fill", "moon.fill", "moon.stars.fill", "sun.max.fill",
            "alarm.fill", "timer", "hourglass",
        ),
        "Natur & Sonstiges" to listOf(
            "tree.fill", "flame.fill", "star.fill", "sparkles",
            "hand.thumbsup.fill", "checkmark.seal.fill", "target", "calendar",
        ),
    )

    /** The full catalog, flattened and de-duplicated. */
    val allSymbols: List<String> = symbolGroups.flatMap { it.second }.distinct()

    /**
     * Fourteen six-digit hex strings; every color used by the templates below is taken from this
     * list.
     */
    val colors: List<String> = listOf(
        "#22c55e", "#16a34a", "#14b8a6", "#06b6d4", "#3b82f6", "#6366f1",
        "#8b5cf6", "#a855f7", "#ec4899", "#f43f5e", "#ef4444", "#f97316",
        "#f59e0b", "#84cc16",
    )

    /**
     * Every template's symbol appears in allSymbols and its color in colors, so keep new templates
     * within the catalog. Only the STEPS template sets stepGoal, and only LIMIT templates set
     * limitText.
     */
    val templates: List<HabitTemplate> = listOf(
        HabitTemplate("10 000 Schritte", "figure.walk", "#22c55e", HabitKind.STEPS, Cadence.Daily(1), stepGoal = 10_000),
        HabitTemplate("Intervallfasten", "timer", "#6366f1", HabitKind.LIMIT, Cadence.Weekly(5), limitText = "16 h Fastenfenster eingehalten"),
        HabitTemplate("Wenig Social Media", "iphone", "#f43f5e", HabitKind.LIMIT, Cadence.Daily(1), limitText = "Höchstens 30 Min"),
        HabitTemplate("Wasser trinken", "drop.fill", "#06b6d4", HabitKind.DO_MORE, Cadence.Daily(6)),
        HabitTemplate("Sport", "figure.run", "#f97316", HabitKind.DO_MORE, Cadence.Weekly(3)),
    )
}
