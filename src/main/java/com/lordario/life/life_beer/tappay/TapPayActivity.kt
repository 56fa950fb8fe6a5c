/*
 * The card payment screen. The pay button is enabled only while the TapPay form holds a card it
 * can get a prime for. Paying asks TapPay for a prime: on success the screen finishes with
 * RESULT_OK and the TapPayPrimeResult; on failure it shows TapPay's message and finishes with
 * RESULT_CANCELED, as the back button does. startForResult suspends until the screen returns.
 */
package com.lordario.life.life_beer.tappay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.lordario.common.activity.extension.startActivityForResultSuspend
import com.lordario.common.view.extension.setOnClickListenerDebounced
import com.lordario.life.life_beer.BaseActivity
import com.lordario.life.life_beer.R
import com.lordario.life.life_beer.databinding.ActivityTapPayBinding
import tech.cherri.tpdirect.api.TPDCard

class TapPayActivity : BaseActivity(R.layout.activity_tap_pay) {

    companion object {
        private const val TAG = "TapPayActivity"
        private const val EXTRA_PRIME_RESULT = "EXTRA_PRIME_RESULT"

        /**
         * Throws ActivityCancelResultException when the screen ends without a prime.
         */
        suspend fun startForResult(activity: Activity): TapPayPrimeResult =
            activity.startActivityForResultSuspend<TapPayActivity>()
                ?.getSerializableExtra(EXTRA_PRIME_RESULT) as TapPayPrimeResult
    }

    private lateinit var binding: ActivityTapPayBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTapPayBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.titleTextView.text = "Card payment"
        binding.subtitleTextView.text = "Enter your card details"
        binding.tpdCardInputForm.setOnFormUpdateListener { status ->
            binding.payBTN.isEnabled = status.isCanGetPrime
        }
        binding.appBarBackBtn.setOnClickListenerDebounced {
            setResult(RESULT_CANCELED)
            finish()
        }
        binding.payBTN.setOnClickListenerDebounced {
            getPrime()
        }
    }

    private fun getPrime() {
        binding.payBTN.isEnabled = false
        TPDCard(binding.tpdCardInputForm)
            .onSuccessCallback { prime, cardInfo, cardIdentifier, merchantReferenceInfo ->
                val primeResult = TapPayPrimeResult(
                    prime = prime,
                    cardInfo = TapPayCardInfo(cardInfo.binCode, cardInfo.lastFour),
                    cardIdentifier = cardIdentifier,
                    merchantReferenceInfo = MerchantReferenceInfo(merchantReferenceInfo.affiliateCodes),
                )
                setResult(RESULT_OK, Intent().putExtra(EXTRA_PRIME_RESULT, primeResult))
                finish()
            }
            .onFailureCallback { status, reportMsg ->
                Log.e(TAG, "getPrime failed: status=$status, reportMsg=$reportMsg")
                Toast.makeText(this, reportMsg, Toast.LENGTH_LONG).show()
                setResult(RESULT_CANCELED)
                finish()
            }
            .getPrime()
    }
}
