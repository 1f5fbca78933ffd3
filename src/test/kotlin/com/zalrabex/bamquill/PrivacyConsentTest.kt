/*
 * Checks that analytics stay silent until the privacy agreement is accepted, start once after it,
 * and treat an agreement stored for an older policy version as none. The tests drive the
 * application directly and then read the call logs of UMConfigure and MobclickAgent.
 */
package com.zalrabex.bamquill

import android.content.Context
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {
    private lateinit var app: BamquillApplication

    @Before
    fun setUp() {
        // Robolectric has already created the application named in the manifest.
        app = RuntimeEnvironment.getApplication() as BamquillApplication
        // The logs are read through the classes, not the application, so they are emptied here;
        // otherwise the counts of one below could include another test's calls.
        UMConfigure.calls.clear()
        MobclickAgent.calls.clear()
    }

    @Test
    fun consentStartsAnalyticsOnceAndThenTracksResumeAndPause() {
        assertFalse(BamquillApplication.hasPrivacyAgreement(app))
        app.trackActivityResume(app)
        app.trackActivityPause(app)
        assertTrue(MobclickAgent.calls.isEmpty())

        app.acceptPrivacyAgreement()
        // Accepting twice is deliberate: the counts below expect one init and one launch event, so
        // a repeated acceptance must not start analytics again.
        app.acceptPrivacyAgreement()
        app.trackActivityResume(app)
        app.trackActivityPause(app)

        assertTrue(BamquillApplication.hasPrivacyAgreement(app))
        assertEquals(1, UMConfigure.calls.count { it.startsWith("init:") })
        assertEquals(1, MobclickAgent.calls.count { it == "onEvent:bamquill_app_launch" })
        assertTrue(MobclickAgent.calls.containsAll(listOf("onPageStart:MainActivity", "onEvent:bamquill_app_resume", "onPageEnd:MainActivity")))
        assertTrue(MobclickAgent.calls.any { it.startsWith("onPause:") })
    }

    @Test
    fun agreementForAnOlderPolicyVersionCountsAsNone() {
        // Stores an accepted flag with a different version string under the preference names the
        // app reads; commit writes it before the checks run.
        app.getSharedPreferences("bamquill_privacy", Context.MODE_PRIVATE).edit()
            .putBoolean("privacy_agreement_accepted", true)
            .putString("privacy_policy_version", "2025-01-01")
            .commit()

        app.trackActivityResume(app)

        assertFalse(BamquillApplication.hasPrivacyAgreement(app))
        assertTrue(MobclickAgent.calls.isEmpty())
    }
}
