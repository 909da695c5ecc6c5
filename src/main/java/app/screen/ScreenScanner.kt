/*
 * Builds a ScreenState by a depth-first, pre-order walk from the activity's decor view. scan
 * starts the recursion, and collect decides for each view whether to record it and whether to go
 * on into its children. A parent is recorded before its children, so elements follow the tree's
 * order, and all recursion levels append to one shared list. The screen name is the activity's
 * simple class name.
 */
package app.screen

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Walks an activity's view tree into a ScreenState, keeping what the ScreenScanConfig allows.
 */
class ScreenScanner {

    fun scan(activity: Activity, config: ScreenScanConfig): ScreenState {
        val elements = mutableListOf<ScreenElement>()
        collect(activity.window.decorView, config, elements)
        return ScreenState(activity.javaClass.simpleName, elements)
    }

    private fun collect(view: View, config: ScreenScanConfig, elements: MutableList<ScreenElement>) {
        // An excluded class, such as the voice-chat overlay, is left out with all its children.
        if (view.javaClass.name in config.excludedViewClasses) return
        // A view that is not VISIBLE prunes its whole subtree, not just itself.
        if (!config.includeInvisibleElements && view.visibility != View.VISIBLE) return
        // Once the cap is reached, every later view returns here; a maxElementsPerScan of 0
        // records nothing.
        if (elements.size >= config.maxElementsPerScan) return

        val type = ElementType.of(view)
        val wanted = (config.filterTypes.isEmpty() || type in config.filterTypes) && type !in config.excludeTypes
        // Failing the type or size test only skips recording the view; its children are still
        // visited below.
        val bigEnough = view.width >= config.minElementSize && view.height >= config.minElementSize
        if (wanted && bigEnough) {
            // Non-empty text wins; otherwise the content description is used, which may be null.
            val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
                ?: view.contentDescription?.toString()
            elements.add(ScreenElement(type, text, idName(view)))
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) collect(view.getChildAt(i), config, elements)
        }
    }

    private fun idName(view: View): String? {
        if (view.id == View.NO_ID) return null
        return try {
            // getResourceEntryName throws for an id with no resource entry, for example one from
            // View.generateViewId(), and that case gives a null id name.
            view.resources.getResourceEntryName(view.id)
        } catch (e: Exception) {
            null
        }
    }
}
