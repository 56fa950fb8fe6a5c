/*
 * Inflates each generated view binding from the application's LayoutInflater and asserts that
 * every view the test lists is bound, so a layout that lost one of these views fails here. No
 * activity is needed: the application context is enough to inflate every layout.
 */
package com.lordario.life.life_beer.databinding

import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {

    @Test
    fun eachBindingInflatesItsLayoutAndBindsEveryView() {
        val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())

        ActivityPortSipCallBinding.inflate(inflater).run {
            listOf(communityNameTextView, countDownTextView, hangUpButton, muteButton, openDoorButton, portSIPVideoRenderer)
                .forEach { assertNotNull(it) }
        }
        ActivityTapPayBinding.inflate(inflater).run {
            // The TapPay layout's root carries the id rootView, so the binding's root and its
            // rootView field are the same view; TapPayChannelTest relies on that id to bind the
            // open screen.
            assertSame(root, rootView)
            listOf(appBar, appBarBackBtn, payBTN, stepImageView, stepView, subtitleTextView, titleTextView, tpdCardInputForm)
                .forEach { assertNotNull(it) }
        }
        assertNotNull(ActivityCommonWebviewBinding.inflate(inflater).webView)
        ActivityAzureCommunicationBinding.inflate(inflater).run {
            listOf(callButton, callId, hangUp, hidePreview, showPreview, switchSource, localvideocontainer, remotevideocontainer)
                .forEach { assertNotNull(it) }
        }
        DialogAlertBinding.inflate(inflater).run {
            listOf(titleTextView, contentTextView, positiveButton).forEach { assertNotNull(it) }
        }
        DialogInAppNotificationBinding.inflate(inflater).run {
            listOf(inAppNotificationView, contentTextView).forEach { assertNotNull(it) }
        }
        // The loading dialog binds no named view, so only its root is checked.
        assertNotNull(DialogLoadingBinding.inflate(inflater).root)
    }
}
