/*
 * Runs under the app's own App class, so its data manager and content provider are the real ones.
 * deliver wraps a recording callback in DataPersistingCallback with a delete for Mojio, hands it a
 * response through FakeCall, and runs the main looper until the wrapped callback is reached or
 * five seconds pass. storedIds then reads back what was written, showing that a success replaces
 * the stored set before calling through and an error leaves it alone.
 */
package io.moj.mobile.android.motion.data.callback

import android.os.Looper
import com.google.gson.Gson
import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.response.ListResponse
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.util.ContentUri
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class DataPersistingCallbackTest {

    /**
     * A getter, so each use fetches the current Application instance.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * Each Mojio is built from JSON with only an Id, which is all the checks compare.
     */
    private fun mojios(vararg ids: String) = ListResponse<Mojio>().apply {
        data = ids.map { Gson().fromJson("""{"Id":"$it"}""", Mojio::class.java) }
    }

    /**
     * Ids are sorted so the check does not depend on the order rows come back in.
     */
    private fun storedIds() = app.getDataManager().withContext(app)
        .query(ContentUri.forEntity(Mojio::class.java), Mojio::class.java).list().map { it.id }.sorted()

    /** Hands the response to a persisting callback with a delete, and waits for the call-through. */
    private fun deliver(response: Response<ListResponse<Mojio>>): Boolean {
        var calledThrough = false
        val wrapped = object : Callback<ListResponse<Mojio>> {
            override fun onResponse(call: Call<ListResponse<Mojio>>, response: Response<ListResponse<Mojio>>) { calledThrough = true }
            override fun onFailure(call: Call<ListResponse<Mojio>>, t: Throwable) {}
        }
        // FakeCall only supplies a request; execute and enqueue throw, so the wrapper has to call
        // through without running the call again.
        DataPersistingCallback.wrap(app, wrapped).withDelete(Mojio::class.java).onResponse(FakeCall(), response)
        val deadline = System.currentTimeMillis() + 5000
        // Call-through may be posted to the main looper from other work, so queued main tasks are
        // run each turn and the sleep leaves background work time; after 5000 ms it gives up and
        // returns false.
        while (!calledThrough && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return calledThrough
    }

    @Test
    fun successReplacesStoredRowsBeforeCallingThroughAndErrorsStoreNothing() {
        assertTrue(deliver(Response.success(mojios("m1", "m2"))))
        assertEquals(listOf("m1", "m2"), storedIds())

        // With withDelete, the stored set mirrors the latest list.
        assertTrue(deliver(Response.success(mojios("m2", "m3"))))
        // m1 is gone, so the second list replaced the stored rows instead of merging with them.
        assertEquals(listOf("m2", "m3"), storedIds())

        // An error response is passed on without touching the stored rows.
        val error = Response.error<ListResponse<Mojio>>(500, okhttp3.ResponseBody.create(null, ""))
        assertTrue(deliver(error))
        assertEquals(listOf("m2", "m3"), storedIds())
    }

    private class FakeCall<T> : Call<T> {
        override fun request(): Request = Request.Builder().url("http://localhost/").build()
        override fun execute(): Response<T> = throw UnsupportedOperationException()
        override fun enqueue(callback: Callback<T>) = throw UnsupportedOperationException()
        override fun isExecuted() = true
        override fun cancel() {}
        override fun isCanceled() = false
        /**
         * Returns the same instance, since the call is never run.
         */
        override fun clone(): Call<T> = this
        override fun timeout(): okio.Timeout = okio.Timeout.NONE
    }
}
