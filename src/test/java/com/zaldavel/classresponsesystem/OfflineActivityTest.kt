/*
 * Launches whatever activity the manifest names as launcher and checks the offline screen:
 * session-code entry, a confirmation dialog, refusal of codes already stored in DBHelper, the
 * bottom bar's route to MainActivity, and starting MyService when stored rows wait. The device is
 * online by default. goOffline removes the active network, and Config.isConnected then returns
 * false because null?.isConnected == true is false.
 */
package com.zaldavel.classresponsesystem

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.zaldavel.classresponsesystem.Background.MyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OfflineActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun goOffline() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    /** Starts the activity that the manifest names as launcher, as the launcher does. */
    private fun launch(): OfflineActivity {
        // The launcher class is resolved from the manifest, so these tests fail if the launcher
        // stops being an OfflineActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<OfflineActivity>
        return Robolectric.buildActivity(launcher, intent).setup().get()
    }

    private fun tapDone(activity: OfflineActivity, code: String): AlertDialog? {
        activity.findViewById<EditText>(R.id.session_code).setText(code)
        activity.findViewById<ImageButton>(R.id.done_btn).performClick()
        // This returns null when the tap opened no dialog.
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Idling runs the work posted by the button, such as toasts and activity starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launcherOpensOfflineScreen() {
        val activity = launch()
        assertNotNull(activity.findViewById<EditText>(R.id.session_code))
        assertNotNull(activity.findViewById<ImageButton>(R.id.done_btn))
        assertNotNull(activity.findViewById<LinearLayout>(R.id.bottom_container))
    }

    @Test
    fun offlineProceedOpensFeedbackFormWithTrimmedCode() {
        goOffline()
        val activity = launch()
        // The padded code is expected to reach the form trimmed as "ABCDE".
        val dialog = tapDone(activity, "  ABCDE ")!!
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        val started = shadowOf(activity).nextStartedActivity
        // The offline path opens FeedbackForm, not FeedbackFormSpring.
        assertEquals(FeedbackForm::class.java.name, started.component!!.className)
        assertEquals("ABCDE", started.getStringExtra("session_code"))
    }

    @Test
    fun storedCodeIsRefusedAndCancelToasts() {
        goOffline()
        DBHelper(app, null).insertRow("ABCDE", "device", "1", "1", "1", "1", "1", "1", "ok", "", "")
        val activity = launch()
        press(tapDone(activity, "ABCDE")!!, DialogInterface.BUTTON_NEGATIVE)
        // Cancelling shows a toast with the platform's "No" text.
        assertEquals(app.getString(android.R.string.no), ShadowToast.getTextOfLatestToast())
        press(tapDone(activity, "ABCDE")!!, DialogInterface.BUTTON_POSITIVE)
        // A code already in the table is refused with a toast, and no form opens.
        assertEquals("Feedback submitted already.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun shortCodeOrOnlineTapOpensNoDialog() {
        val activity = launch()
        // While online, even a five-character code opens no dialog.
        assertNull(tapDone(activity, "ABCDE"))
        goOffline()
        // " ABCD  " trims to four characters, which the test expects to be too short.
        assertNull(tapDone(activity, " ABCD  "))
    }

    @Test
    fun bottomBarOpensMainActivityOnlyWhenConnected() {
        val online = launch()
        online.findViewById<LinearLayout>(R.id.bottom_container).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(online).nextStartedActivity.component!!.className)
        // While online, the bar opens MainActivity and closes the offline screen.
        assertTrue(online.isFinishing)

        goOffline()
        val offline = launch()
        offline.findViewById<LinearLayout>(R.id.bottom_container).performClick()
        assertEquals("Connection not available", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(offline).nextStartedActivity)
        // While offline, the bar only shows a toast and the screen stays open.
        assertFalse(offline.isFinishing)
    }

    @Test
    fun launchStartsMyServiceOnlyWhenResponsesWait() {
        launch()
        // With an empty table, launching starts no service.
        assertNull(shadowOf(app).nextStartedService)
        DBHelper(app, null).insertRow("ABCDE", "device", "1", "1", "1", "1", "1", "1", "ok", "", "")
        launch()
        // Once a row is stored, the next launch starts MyService.
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
