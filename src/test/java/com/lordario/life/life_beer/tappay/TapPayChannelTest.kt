/*
 * Runs the tapPay channel's requestPrime, which opens TapPayActivity; the test fills the card form
 * from the call's whileWaiting callback and checks the reply. TPDCard.answersPaid chooses whether
 * the service answers as paid, and unpaid resets it after each test so later tests see the unpaid
 * answer. The activity is built in a property initializer, and JUnit makes a new test instance per
 * test method, so each test gets a fresh host and activity.
 */
package com.lordario.life.life_beer.tappay

import android.widget.EditText
import com.google.gson.Gson
import com.lordario.life.life_beer.MainActivity
import com.lordario.life.life_beer.R
import com.lordario.life.life_beer.console.AndroidHost
import com.lordario.life.life_beer.console.callChannel
import com.lordario.life.life_beer.databinding.ActivityTapPayBinding
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import tech.cherri.tpdirect.api.TPDCard

@RunWith(RobolectricTestRunner::class)
class TapPayChannelTest {
    private val activity = RuntimeEnvironment.getApplication().let {
        AndroidHost.install(it)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun unpaid() {
        TPDCard.answersPaid = false
    }

    /** Calls requestPrime; the user does [act] on the card screen once it opens. */
    private fun requestPrime(act: ActivityTapPayBinding.() -> Unit): String {
        // The callback runs repeatedly while the call waits; the flag makes act run only once.
        var acted = false
        val reply = callChannel(activity, "com.lordario.life.beer/tapPay", "requestPrime") {
            // topScreen is not a TapPayActivity until the card screen has opened, so earlier
            // callbacks do nothing.
            val screen = AndroidHost.topScreen(activity) as? TapPayActivity
            if (screen != null && !acted) {
                acted = true
                // Binds the open screen's existing views through its root id instead of inflating
                // new ones.
                ActivityTapPayBinding.bind(screen.findViewById(R.id.rootView)!!).run {
                    assertEquals("Card payment", titleTextView.text)
                    act()
                }
            }
        }
        // Fails if the card screen never opened before the reply came.
        assertTrue(acted)
        // After replying, no screen stays on top of the main activity.
        assertNull(AndroidHost.topScreen(activity))
        return reply
    }

    private fun ActivityTapPayBinding.payWithCard(number: String) {
        // Pay stays disabled until the form is filled; the form's children take number, expiry and
        // CVC in that order.
        assertFalse(payBTN.isEnabled)
        listOf(number, "12/30", "123").forEachIndexed { i, text -> (tpdCardInputForm.getChildAt(i) as EditText).setText(text) }
        assertTrue(payBTN.isEnabled)
        payBTN.performClick()
    }

    @Test
    fun unpaidServiceAnswersAnErrorAndShowsWhy() {
        val reply = requestPrime { payWithCard("4242424242424242") }
        // The reply is passed as the failure message so a wrong reply is shown.
        assertTrue(reply, reply.startsWith("error") && reply.contains("ActivityCancelResultException"))
        // The unpaid case also explains itself with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unpaid"))
    }

    @Test
    fun paidServiceAnswersThePrimeResultAsJson() {
        TPDCard.answersPaid = true
        val reply = requestPrime { payWithCard("4242424242424242") }
        // The reply is "success " followed by a JSON-quoted string; the tokener unquotes it back
        // to the result JSON.
        val json = JSONTokener(reply.removePrefix("success ")).nextValue() as String
        val result = Gson().fromJson(json, TapPayPrimeResult::class.java)
        assertTrue(result.prime.isNotEmpty() && result.cardIdentifier.isNotEmpty())
        // For 4242424242424242 the card info keeps the first six digits, "424242", and the last
        // four, "4242".
        assertEquals(TapPayCardInfo("424242", "4242"), result.cardInfo)
        assertEquals(emptyList<String>(), result.merchantReferenceInfo.affiliateCodes)
    }

    @Test
    fun backButtonCancelsWithAnError() {
        val reply = requestPrime { appBarBackBtn.performClick() }
        assertTrue(reply, reply.startsWith("error") && reply.contains("ActivityCancelResultException"))
    }
}
