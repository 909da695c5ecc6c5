/*
 * Tests the native screen scanner both on its own and as a live session runs it. layOut builds one
 * fixed screen, so the expected elements are known. The greeting reuses the
 * telvarel_voice_status_text id, so an id name is reported for it. One TextView is invisible and
 * one is 4 by 4 pixels, so the default config leaves both out. Every scan also lists, last, a TEXT
 * element outside the content that shows the activity's class name.
 */
package ai.telvarel.mobile

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.screen.ElementType
import app.screen.ScreenScanConfig
import app.screen.ScreenScanner
import app.screen.ScreenScannerManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenScanTest : SessionTestBase() {
    private lateinit var greeting: TextView

    private fun layOut() {
        greeting = TextView(activity).apply { text = "Hello"; id = R.id.telvarel_voice_status_text }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(greeting)
            addView(Button(activity).apply { text = "Order" })
            addView(EditText(activity).apply { setText("Ada") })
            addView(ImageView(activity).apply { contentDescription = "Logo"; minimumHeight = 40; minimumWidth = 40 })
            addView(TextView(activity).apply { text = "Hidden"; visibility = View.INVISIBLE })
            addView(TextView(activity).apply { text = "Tiny"; layoutParams = LinearLayout.LayoutParams(4, 4) })
        })
        // The size filter needs measured views, so scanning before layout would drop every
        // element.
        waitFor("layout") { greeting.width > 0 }
    }

    /**
     * Renders each element as its type followed by its text, for example BUTTON Order.
     */
    private fun scan(config: ScreenScanConfig) = ScreenScanner().scan(activity, config).elements.map { "${it.type} ${it.text}" }

    @Test
    fun changedScreensReachTheAgentWithoutTheOverlay() {
        layOut()
        grantMicrophone()
        start()
        waitFor("Speaking") { status() == "Speaking..." }
        pause(2500) // the first scan, which only sets what later ones are compared with
        // Changing the text after the baseline scan is what makes the next scan differ and get
        // sent.
        greeting.text = "Goodbye"
        val page = JSONObject(awaitReceived("page.metadata_updated").single())
        assertEquals("native", page.getString("source"))
        // Activity is the simple class name of the plain Activity under test.
        assertEquals("Activity", page.getString("screen"))
        val texts = (0 until page.getJSONArray("elements").length()).map { page.getJSONArray("elements").getJSONObject(it).optString("text") }
        // The overlay's status text is absent although the overlay sits in the same content view,
        // because the default config excludes its class. The image contributes its content
        // description, Logo.
        assertEquals(listOf("Goodbye", "Order", "Ada", "Logo", "android.app.Activity"), texts)
        assertEquals("telvarel_voice_status_text", page.getJSONArray("elements").getJSONObject(0).getString("id"))
        // The overlay shows the sent state's describe() text.
        waitFor("overlay note") { status() == "Screen updated: Activity: 5 elements" }

        // An unchanged screen sends nothing more.
        pause(4500)
        assertEquals(1, received("page.metadata_updated").size)
    }

    @Test
    fun scanConfigFiltersAndChecks() {
        layOut()
        // The default config drops the layout containers, which are UNKNOWN, along with the hidden
        // and tiny views, and keeps tree order.
        assertEquals(listOf("TEXT Hello", "BUTTON Order", "TEXT_INPUT Ada", "IMAGE Logo", "TEXT android.app.Activity"), scan(ScreenScanConfig()))
        // A non-empty filterTypes keeps only the types listed.
        assertEquals(listOf("BUTTON Order"), scan(ScreenScanConfig(filterTypes = setOf(ElementType.BUTTON))))
        // Setting excludeTypes replaces the default set, so UNKNOWN has to be listed again to stay
        // out.
        assertEquals(listOf("BUTTON Order", "IMAGE Logo"), scan(ScreenScanConfig(excludeTypes = setOf(ElementType.UNKNOWN, ElementType.TEXT, ElementType.TEXT_INPUT))))
        // The hidden view takes index 4 because it follows the image in tree order, ahead of the
        // trailing title text.
        assertEquals("TEXT Hidden", scan(ScreenScanConfig(includeInvisibleElements = true))[4])
        // minElementSize 0 lets the 4 by 4 view in at index 4, while the hidden view stays out.
        assertEquals("TEXT Tiny", scan(ScreenScanConfig(minElementSize = 0))[4])
        assertEquals(2, scan(ScreenScanConfig(maxElementsPerScan = 2)).size)
        // An empty excludeTypes lets UNKNOWN containers in, which shows that the default set is
        // what excludes them.
        assertFalse(scan(ScreenScanConfig(excludeTypes = emptySet())).none { it.startsWith("UNKNOWN") })

        // An invalid config starts no scan; a valid one does.
        grantMicrophone()
        start()
        var scans = 0
        val scanner = ScreenScannerManager(activity, Telvarel.getInstance().voiceChat(application))
        scanner.onScreenScanned { scans++ }
        scanner.startAutoScan(ScreenScanConfig(scanIntervalMs = 100))
        scanner.startAutoScan(ScreenScanConfig(maxElementsPerScan = 0))
        pause(1000)
        assertEquals(0, scans)
        // A 500 ms interval is accepted, and the listener counts each scan it completes.
        scanner.startAutoScan(ScreenScanConfig(scanIntervalMs = 500))
        waitFor("a scan") { scans > 0 }
        // cleanup stops this hand-made manager's scanning before endSession ends the chat.
        scanner.cleanup()
    }
}
