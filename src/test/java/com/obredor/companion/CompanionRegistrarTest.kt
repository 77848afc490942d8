/*
 * Exercises CompanionRegistrar against the server. It covers enrolment with the key stored in the
 * "aris" preferences, registration with the issued token, the refusals, baseHttp's URL mapping and
 * loopback discovery. Each test keeps its server in server, so the @After shuts it down even when
 * an assertion fails.
 */
package com.obredor.companion

import android.content.Context
import java.net.BindException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ArisStubServer

@RunWith(RobolectricTestRunner::class)
class CompanionRegistrarTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private var server: ArisStubServer? = null

    /**
     * commit() writes at once, so the next enroll reads the new key.
     */
    private fun enrollKey(key: String) =
        context.getSharedPreferences("aris", Context.MODE_PRIVATE).edit().putString("enroll_key", key).commit()

    @After
    fun stop() {
        server?.shutdown()
    }

    @Test
    fun enrollsAndRegistersWithTheServer() {
        val aris = ArisStubServer("clave").start().also { server = it }
        enrollKey("clave")
        val enrollment = CompanionRegistrar.enroll(context, aris.url, "guest")
        assertNotNull(enrollment)
        assertEquals("guest", enrollment!!.user)
        assertEquals("guest", aris.tokens[enrollment.token])
        val sent = aris.enrolled.single()
        // Each of the nine device fields must be in the enrolment body.
        for (field in listOf("device_id", "profile", "name", "local_ip", "tailscale_ip", "mac", "model", "android", "app_version")) {
            assertTrue(field, sent.has(field))
        }
        // The trailing ? lets the whole pattern match an empty string, so mac is either empty or
        // six lowercase hex pairs such as 0a:1b:2c:3d:4e:5f.
        assertTrue(sent.getString("mac"), Regex("([0-9a-f]{2}(:[0-9a-f]{2}){5})?").matches(sent.getString("mac")))

        assertTrue(CompanionRegistrar.register(context, aris.url, enrollment.user, enrollment.token))
        assertEquals("guest", aris.devices[CompanionRegistrar.deviceId(context)]?.getString("user"))
        // The same user with a token the server never issued is refused.
        assertFalse(CompanionRegistrar.register(context, aris.url, enrollment.user, "otro"))
    }

    @Test
    fun enrollRefusesWrongKeyBlankKeyAndOtherProfiles() {
        val aris = ArisStubServer("clave").start().also { server = it }
        enrollKey("mala")
        // A wrong key, a profile other than guest and a blank key each return null, and no token
        // is issued.
        assertNull(CompanionRegistrar.enroll(context, aris.url, "guest"))
        enrollKey("clave")
        assertNull(CompanionRegistrar.enroll(context, aris.url, "admin"))
        enrollKey(" ")
        assertNull(CompanionRegistrar.enroll(context, aris.url, "guest"))
        assertTrue(aris.tokens.isEmpty())
    }

    @Test
    fun baseHttpMapsSocketBasesAndDropsQueryAndSlashes() {
        assertEquals("http://host:8000", CompanionRegistrar.baseHttp(" ws://host:8000/ "))
        assertEquals("https://host", CompanionRegistrar.baseHttp("wss://host/?token=1"))
        // Repeated trailing slashes go while the path stays.
        assertEquals("https://host/app", CompanionRegistrar.baseHttp("https://host/app//"))
        assertEquals("http://host", CompanionRegistrar.baseHttp("http://host"))
    }

    @Test
    fun discoverServerFindsLoopback() {
        server = try {
            ArisStubServer("clave").start(8000)
        } catch (e: BindException) {
            fail("127.0.0.1:8000 is taken: ${e.message}"); null
        }
        assertEquals("http://127.0.0.1:8000", CompanionRegistrar.discoverServer())
    }
}
