package com.obredor.companion

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveCallCameraActivityTest {
    @Test
    fun opens() {
        val activity = Robolectric.buildActivity(LiveCallCameraActivity::class.java).setup().get()
        assertNotNull(activity.findViewById(R.id.btn_hangup))
    }
}
