/*
 * Drives ArisCameraVisionEngine through its bridge methods as the page would and checks the state
 * script it sends back. Without the camera permission, turning the eyes on reports inactive with
 * permission_denied; with it, it reports active, and turning them off reports paused.
 */
package com.obredor.companion

import android.Manifest
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArisCameraVisionEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun eyes(active: Boolean, facing: String, reason: String) =
        "window.onArisEyesState && window.onArisEyesState({\"active\":$active,\"facing\":\"$facing\",\"reason\":\"$reason\"})"

    @Test
    fun thePageDrivesTheEyes() {
        val web = WebView(app)
        // Already RESUMED, so the engine can bind the camera at once.
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        val engine = ArisCameraVisionEngine(app, owner, web)
        engine.setEyesActive(true)
        pageScripts(web, "permission_denied") { eyes(false, "back", "permission_denied") in it }

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        engine.setEyesActive(true)
        pageScripts(web, "active") { eyes(true, "back", "active") in it }
        assertTrue(engine.isEyesActive())
        engine.switchCamera("front")
        assertEquals("front", engine.currentFacing())
        // A facing given to captureNow also becomes the current facing, undoing the switch to
        // front above.
        engine.captureNow("back")
        assertEquals("back", engine.currentFacing())
        engine.setEyesActive(false)
        pageScripts(web, "paused") { eyes(false, "back", "paused") in it }
        engine.release()
    }
}
