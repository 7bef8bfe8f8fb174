/*
 * Drives FeedbackForm and FeedbackFormSpring through Robolectric by tapping options, typing text
 * and tapping done, then reads back DBHelper's table, the started service, the latest toast and
 * whether the form is finishing. A valid submission must leave exactly one row, start MyService,
 * show the delivery toast and close the form. An invalid one must store nothing and keep the form
 * open.
 */
package com.zaldavel.classresponsesystem

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import com.zaldavel.classresponsesystem.Background.MyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackFormTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setDeviceId() {
        // A fixed ANDROID_ID makes the stored device_id predictable.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-42")
    }

    /**
     * The "session_code" extra is required, because FeedbackFormSpring's onCreate throws without
     * it. setup() takes the activity through create, start and resume.
     */
    private fun <T : Activity> open(form: Class<T>): T =
        Robolectric.buildActivity(form, Intent(app, form).putExtra("session_code", "ABCDE")).setup().get()

    /** Answers 1, 2, 3, 4, 2, then 1 changed to 4, as taps do. */
    private fun answer(questions: List<View>) {
        val options = listOf(R.id.opt_1, R.id.opt_2, R.id.opt_3, R.id.opt_4, R.id.opt_2, R.id.opt_1)
        questions.zip(options).forEach { (question, option) -> question.findViewById<RadioButton>(option).performClick() }
        // Question six taps option 1 and then option 4. The listener from initSingleChoice clears
        // option 1, so getSelected returns "4". If both stayed checked, it would return "1"
        // instead.
        questions[5].findViewById<RadioButton>(R.id.opt_4).performClick()
    }

    private fun type(activity: Activity, today: String, wanna: String, comment: String) {
        activity.findViewById<EditText>(R.id.input_today_learned).setText(today)
        activity.findViewById<EditText>(R.id.input_wanna_learn).setText(wanna)
        activity.findViewById<EditText>(R.id.input_comment).setText(comment)
    }

    private fun tapDone(activity: Activity) = activity.findViewById<View>(R.id.done_btn).performClick()

    /**
     * A fresh DBHelper reads every row as a map from column name to string. generateSequence ends
     * when moveToNext returns false, and use closes the cursor.
     */
    private fun storedRows(): List<Map<String, String>> = DBHelper(app, null).getAllRow().use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.columnNames.associateWith { cursor.getString(cursor.getColumnIndex(it)) } else null }.toList()
    }

    private fun assertStoredAndDelivering(activity: Activity, wannaLearn: String) {
        val row = storedRows().single()
        assertEquals("ABCDE", row["session_code"])
        assertEquals("device-42", row["device_id"])
        assertEquals(listOf("1", "2", "3", "4", "2", "4"), (1..6).map { row["q$it"] })
        // The text typed as " a b&c " is stored trimmed.
        assertEquals("a b&c", row["today_learned"])
        assertEquals(wannaLearn, row["wanna_learn"])
        // The comment typed as " hi " is stored untrimmed.
        assertEquals(" hi ", row["comment"])
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("Your response will be delivered when internet will be available.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun feedbackFormStoresOneRowAndStartsDelivery() {
        val form = open(FeedbackForm::class.java)
        answer(listOf(form.qus1, form.qus2, form.qus3, form.qus4, form.qus5, form.qus6))
        // An empty wanna_learn is expected to pass on this form.
        type(form, " a b&c ", "", " hi ")
        tapDone(form)
        assertStoredAndDelivering(form, "")
    }

    @Test
    fun unansweredQuestionOrShortTextStoresNothing() {
        val form = open(FeedbackForm::class.java)
        // Only five of the six questions are answered, so the first tap of done must be refused.
        listOf(form.qus1, form.qus2, form.qus3, form.qus4, form.qus5).forEach { it.findViewById<RadioButton>(R.id.opt_1).performClick() }
        type(form, "learned", "", "")
        tapDone(form)
        assertEquals("You must answer all the questions", ShadowToast.getTextOfLatestToast())
        form.qus6.findViewById<RadioButton>(R.id.opt_1).performClick()
        // After trimming, " a " is one character, which the test expects to be rejected.
        type(form, " a ", "", "")
        // Resetting the toasts makes sure the second assertion sees a toast from the second tap
        // and not the first.
        ShadowToast.reset()
        tapDone(form)
        assertEquals("You must answer all the questions", ShadowToast.getTextOfLatestToast())
        assertTrue(storedRows().isEmpty())
        assertFalse(form.isFinishing)
    }

    @Test
    fun threePartFormNeedsWannaLearnThenStores() {
        val form = open(FeedbackFormSpring::class.java)
        // initQuestions spreads the six rows across the three containers as two, three and one.
        assertEquals(listOf(2, 3, 1), listOf(R.id.container_set1, R.id.container_set2, R.id.container_set3)
            .map { form.findViewById<LinearLayout>(it).childCount })
        answer(listOf(form.qus1, form.qus2, form.qus3, form.qus4, form.qus5, form.qus6))
        // A wanna_learn of " " trims to empty and fails FeedbackFormSpring's
        // more-than-one-character rule.
        type(form, " a b&c ", " ", " hi ")
        tapDone(form)
        assertEquals("You must answer all the questions", ShadowToast.getTextOfLatestToast())
        assertTrue(storedRows().isEmpty())
        // Only the text changes here; the answers given earlier still stand for the second tap.
        form.findViewById<EditText>(R.id.input_wanna_learn).setText("more")
        tapDone(form)
        assertStoredAndDelivering(form, "more")
    }
}
