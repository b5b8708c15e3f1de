/*
 * Checks AuthRepository's session rules against ApiStub: the API's message on a wrong password,
 * refresh and token rotation near expiry, dropping an expired refresh token locally, keeping a
 * session through an outage but not through a refusal, and revocation on sign-out. Every
 * repository shares one SecureTokenStore, so each repo() sees the same saved token_pair.
 */
package app.dorsavia.android

import androidx.test.core.app.ApplicationProvider
import app.dorsavia.stubs.ApiStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val stub = ApiStub().start()
    private val store = SecureTokenStore(ctx)
    private fun repo(url: String = stub.baseUrl) = AuthRepository(ctx, url, store)
    private fun signUp() = repo().also { runBlocking { it.signUp("A", "a@x.io", "pw", "UTC") } }
    /**
     * Raw stored token_pair JSON; the !! fails the test when no session is stored.
     */
    private val saved get() = store.get("token_pair")!!

    @After
    fun stop() = stub.close()

    @Test
    fun wrongPasswordIs401WithApiMessage() = runBlocking {
        signUp()
        val e = runCatching { repo().signIn("a@x.io", "nope") }.exceptionOrNull() as ApiHttpException
        assertEquals(401 to "Invalid email or password", e.statusCode to e.message)
    }

    @Test
    fun nearExpiryRefreshesAndRotates() = runBlocking {
        // A 10-second access lifetime makes the first accessToken() call return a token other than
        // the stored one, which shows a refresh ran right after sign-up.
        stub.accessTtlSeconds = 10
        val r = signUp()
        val old = saved
        assertNotEquals(JSONObject(old).getString("accessToken"), r.accessToken())
        // A fresh repository restores from the rotated pair, so the new pair was saved to the
        // store.
        assertNotNull(repo().restore())
        store.put("token_pair", old) // the rotated-out refresh token is refused: session dropped
        assertNull(r.accessToken())
        assertFalse(r.hasStoredSession())
    }

    @Test
    fun expiredRefreshTokenDropsSessionWithoutNetwork() = runBlocking {
        stub.accessTtlSeconds = 10
        // The refresh token expires at once. The outage set below would fail any network call, and
        // the restore test shows an outage keeps the session, so a dropped session here shows the
        // expiry was judged locally.
        stub.refreshTtlSeconds = 0
        val r = signUp()
        stub.outage = true
        assertNull(r.accessToken())
        assertFalse(r.hasStoredSession())
    }

    @Test
    fun restoreKeepsSessionOnOutageAndDropsItWhenRefused() = runBlocking {
        val r = signUp()
        stub.outage = true
        // An outage yields no user but keeps the tokens, so a later restore can still succeed, as
        // the next lines show.
        assertNull(r.restore())
        assertTrue(r.hasStoredSession())
        stub.outage = false
        assertEquals("a@x.io", r.restore()?.user?.email)
        ApiStub().start().use { assertNull(repo(it.baseUrl).restore()) } // server does not know the session
        assertFalse(r.hasStoredSession())
    }

    @Test
    fun signOutRevokesAndClears() = runBlocking {
        val r = signUp()
        val old = saved
        r.signOut()
        assertFalse(r.hasStoredSession())
        // The pre-sign-out pair is put back; restore returning null shows the server revoked it,
        // not only that local storage was cleared.
        store.put("token_pair", old)
        assertNull(repo().restore())
    }
}
