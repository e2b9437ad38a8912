/*
 * Extension steps on the Compose test rule drive the running app by visible text: tap, waitFor,
 * and signIn, which opens the account screen and sends the sign-in form without waiting for its
 * outcome. OtherDevice talks to the auth and sync servers with java.net.http. It reads their base
 * URLs from the stetick.authUrl and stetick.syncUrl system properties, so StandIns.start must have
 * run first. Both pull and push log in again through token on every call.
 */
package ev.mana.stetick.android

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ev.mana.core.net.manaJson
import ev.mana.eventsync.core.EventEnvelope
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Steps through the running app that several test classes take. */
internal typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * The cast throws ClassCastException when a test runs under a plain Application, as the data tests
 * configure.
 */
internal val AppRule.container get() = (activity.application as StetickApp).container

/**
 * onNodeWithText must match exactly one node, so this fails when the text is missing or shown
 * twice.
 */
internal fun AppRule.tap(text: String) = onNodeWithText(text).performClick()

/**
 * Polls for up to 15 s until at least one node carries the text, or contains it when substring is
 * true; unlike tap, duplicates pass.
 */
internal fun AppRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Konto icon -> "Konto" row -> the sign-in form, filled and sent. */
internal fun AppRule.signIn(password: String = StandIns.PASSWORD) {
    onNodeWithContentDescription("Konto").performClick()
    tap("Konto")
    waitFor("Passwort")
    onNodeWithText("E-Mail").performTextInput(StandIns.EMAIL)
    onNodeWithText("Passwort").performTextInput(password)
    // Returns without waiting; callers then wait for "Abmelden" or for the failure text.
    tap("Anmelden")
}

/** Another device of the same account, talking to the stand-ins directly over HTTP. */
internal object OtherDevice {
    private val http = HttpClient.newHttpClient()

    /**
     * Sends a POST when body is given and a GET otherwise, and adds a bearer header only when a
     * token is passed. The status is not checked here, so each caller decides.
     */
    fun call(setting: String, path: String, body: String? = null, token: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI(System.getProperty(setting) + path))
            .header("Content-Type", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .apply { if (body == null) GET() else POST(HttpRequest.BodyPublishers.ofString(body)) }
            .build()
        return http.send(request, HttpResponse.BodyHandlers.ofString())
    }

    fun token(): String {
        val login = """{"email":"${StandIns.EMAIL}","password":"${StandIns.PASSWORD}"}"""
        val reply = call("stetick.authUrl", "/login", login).body()
        // getValue throws NoSuchElementException when the reply has no accessToken, which is where
        // a refused login surfaces.
        return manaJson.parseToJsonElement(reply).jsonObject.getValue("accessToken").jsonPrimitive.content
    }

    fun pull(): List<EventEnvelope> {
        val reply = call("stetick.syncUrl", "/pull?appId=stetick&after=0", token = token()).body()
        val events = manaJson.parseToJsonElement(reply).jsonObject.getValue("events")
        return manaJson.decodeFromJsonElement(ListSerializer(EventEnvelope.serializer()), events)
    }

    fun push(envelope: EventEnvelope) {
        val body = """{"appId":"stetick","events":[${manaJson.encodeToString(EventEnvelope.serializer(), envelope)}]}"""
        // check throws IllegalStateException on any status other than 200.
        check(call("stetick.syncUrl", "/push", body, token()).statusCode() == 200)
    }
}
