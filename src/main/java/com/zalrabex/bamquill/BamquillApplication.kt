/*
 * Gates Umeng analytics behind a stored privacy agreement. onCreate always runs the SDK pre-init,
 * but full setup runs there only if SharedPreferences hold an accepted agreement whose version
 * equals PRIVACY_POLICY_VERSION. acceptPrivacyAgreement records consent and starts analytics. The
 * resume and pause hooks report page and session events only while that agreement holds.
 * initializeAnalytics is flag-guarded, so the repeated calls from onCreate, acceptance and every
 * resume do the SDK setup once it has succeeded, and the launch event goes out at most once per
 * process.
 */
package com.zalrabex.bamquill

import android.app.Application
import android.content.Context
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

class BamquillApplication : Application() {
    /**
     * Set only after UMConfigure.init returns without throwing, so a failed attempt leaves it
     * false and the next call retries.
     */
    @Volatile
    private var analyticsInitialized = false
    private var launchEventReported = false

    override fun onCreate() {
        super.onCreate()
        UMConfigure.preInit(this, UMENG_APP_KEY, UMENG_CHANNEL)
        Log.i(TAG, "Umeng preInit completed")
        if (hasPrivacyAgreement(this)) {
            initializeAnalytics()
        }
    }

    fun acceptPrivacyAgreement() {
        getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE).edit()
            .putBoolean(PRIVACY_AGREEMENT_KEY, true)
            .putBoolean(PRIVACY_CONSENT_KEY, true)
            .putBoolean(PRIVACY_DECISION_KEY, true)
            .putString(PRIVACY_VERSION_KEY, PRIVACY_POLICY_VERSION)
            .apply()
        UMConfigure.submitPolicyGrantResult(this, true)
        initializeAnalytics()
    }

    fun trackActivityResume(context: Context) {
        // A stored agreement for an older policy version fails this check, so nothing is tracked
        // until the user accepts again.
        if (!hasPrivacyAgreement(this)) return
        // Covers the case where consent was given but setup failed earlier; it returns at once
        // when already initialized.
        initializeAnalytics()
        MobclickAgent.onPageStart("MainActivity")
        MobclickAgent.onResume(context)
        MobclickAgent.onEvent(context, "bamquill_app_resume")
        Log.i(TAG, "Umeng resume tracked")
    }

    fun trackActivityPause(context: Context) {
        if (!hasPrivacyAgreement(this)) return
        MobclickAgent.onPageEnd("MainActivity")
        MobclickAgent.onPause(context)
        Log.i(TAG, "Umeng pause tracked")
    }

    private fun initializeAnalytics() {
        if (analyticsInitialized) return
        Log.i(TAG, "Umeng init starting")
        // runCatching keeps an SDK exception from crashing the app: it is logged and the flag
        // stays unset.
        runCatching {
            UMConfigure.setLogEnabled(false)
            UMConfigure.submitPolicyGrantResult(this, true)
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL)
            MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL)
            UMConfigure.init(this, UMENG_APP_KEY, UMENG_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null)
            analyticsInitialized = true
            Log.i(TAG, "Umeng initialized, appKey=$UMENG_APP_KEY channel=$UMENG_CHANNEL status=${UMConfigure.getInitStatus()}")
            if (!launchEventReported) {
                MobclickAgent.onEvent(this, "bamquill_app_launch")
                launchEventReported = true
                Log.i(TAG, "Umeng launch event tracked")
            }
        }.onFailure { error ->
            Log.e(TAG, "Umeng initialization failed", error)
        }
    }

    companion object {
        private const val TAG = "BamquillUmeng"
        const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"
        private val UMENG_CHANNEL = BuildConfig.UMENG_CHANNEL
        /**
         * Any change to this string invalidates every stored agreement, because
         * hasPrivacyAgreement compares it for exact equality.
         */
        const val PRIVACY_POLICY_VERSION = "2026-08-26-umeng-session-1"
        private const val PRIVACY_PREFS = "bamquill_privacy"
        private const val PRIVACY_AGREEMENT_KEY = "privacy_agreement_accepted"
        private const val PRIVACY_CONSENT_KEY = "third_party_analytics_consent"
        private const val PRIVACY_VERSION_KEY = "privacy_policy_version"
        private const val PRIVACY_DECISION_KEY = "privacy_consent_decided"

        fun hasPrivacyAgreement(application: Application): Boolean =
            application.getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE).run {
                // Only the agreement flag and version are read back; the consent and decision keys
                // are written but not checked here.
                getBoolean(PRIVACY_AGREEMENT_KEY, false) &&
                    getString(PRIVACY_VERSION_KEY, null) == PRIVACY_POLICY_VERSION
            }
    }
}
