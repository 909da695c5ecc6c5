/*
 * Holds the settings for one screen scan: how often it runs, which element types and view classes
 * are kept or dropped, and the smallest element size accepted.
 */
package app.screen

data class ScreenScanConfig(
    val scanIntervalMs: Long = 2000L,
    val detectScreenChanges: Boolean = true,
    val sendToAIAgent: Boolean = true,
    val includeInvisibleElements: Boolean = false,
    val maxElementsPerScan: Int = 100,
    val enableDetailedLogging: Boolean = true,
    val filterTypes: Set<ElementType> = emptySet(),
    val excludeTypes: Set<ElementType> = setOf(ElementType.UNKNOWN),
    val excludedViewClasses: Set<String> = setOf(
        "ai.telvarel.mobile.VoiceChatView",
    ),
    val minElementSize: Int = 10
)
