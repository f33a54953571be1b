package com.evlarix.xbox.dynamic

import com.evlarix.xbox.dynamic.core.ChannelHelper
import com.evlarix.xbox.example.ExampleApp
import com.evlarix.xbox.example.ExampleUser
import com.evlarix.xbox.example.ExampleUser.dialog
import com.evlarix.xbox.example.ExampleUser.pump
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Vendor 23701 (DY) has its own agreement page.
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ChannelDyTest {
    @Test
    fun privacyLinksOpenTheDyAgreement() {
        val server = Host.server()
        try {
            ExampleUser.setVendor("23701")
            Host.launch()
            assertTrue(pump { dialog() != null })
            val url = "https://cdn.agreements.example/site/agreement_txhy.html"
            assertEquals(url, ChannelHelper.instance.getPrivacyAgreementUrl())
            assertEquals(List(2) { url }, Host.tapLinks())
        } finally {
            server.stop()
        }
    }
}
