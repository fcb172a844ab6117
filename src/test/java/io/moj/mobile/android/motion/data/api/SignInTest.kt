/*
 * Each test starts its own backend and builds a client that has not signed in yet, sharing one
 * MemoryAuthenticator so token state can be checked directly. One test registers a new account,
 * repeats the registration to see the duplicate errors, then signs in and reads the user back; the
 * other shows a wrong password is refused, stores no token, and leaves the API answering 401.
 */
package io.moj.mobile.android.motion.data.api

import io.moj.java.sdk.model.request.RegistrationRequest
import io.moj.java.sdk.model.response.RegistrationResponse
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.data.model.IdentityError
import okhttp3.Credentials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Accounts through the app's MojioClient against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var backend: Backend
    private val authenticator = MemoryAuthenticator()

    @Before
    fun setUp() {
        backend = Backend.start()
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun signUpThenSignIn() {
        val client = appClient(backend, authenticator)
        val request = RegistrationRequest.Builder().email("new.driver@example.com").password("Secret123!").phone("+16045550199").build()
        // Registration is authorised with the client id and secret as Basic credentials, the same
        // pair appClient passes to the client builder.
        val basic = Credentials.basic("motion-test", "motion-test-secret")

        val registered = client.auth().register(basic, request).execute()
        assertTrue(registered.isSuccessful)
        assertTrue(registered.body()!!.errors.isEmpty())
        // The same e-mail and phone cannot sign up twice
        val again = client.auth().register(basic, request).execute()
        // The duplicate reply is an error status, so its body is read from errorBody and parsed
        // with the app's Gson; the codes come in order, e-mail first, then phone.
        val errors = appGson().fromJson(again.errorBody()!!.string(), RegistrationResponse::class.java).errors
        assertEquals(listOf("DuplicateEmail", "DuplicatePhoneNumber"), errors.map { it.code })

        val user = client.login("new.driver@example.com", "Secret123!").execute().body()!!
        assertEquals("new.driver@example.com", user.emails.single().address)
        // The user endpoint only answers for a stored token, so matching ids show login kept it.
        assertEquals(user.id, client.rest().user.execute().body()!!.id)
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val client = appClient(backend, authenticator)

        val response = client.login("ada@example.com", "not-her-password").execute()

        // A bad password is a 400 from sign-in, not a 401.
        assertEquals(400, response.code())
        val error = appGson().fromJson(response.errorBody()!!.string(), IdentityError::class.java)
        assertEquals("Invalid credentials.", error.errorDescription)
        // The failed sign-in left no token behind.
        assertNull(authenticator.accessToken)
        // Signed out, the API refuses
        assertEquals(401, client.rest().user.execute().code())
    }
}
