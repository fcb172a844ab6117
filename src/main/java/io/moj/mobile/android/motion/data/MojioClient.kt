/*
 * Extends the SDK's MojioClient so that one configured client also exposes Retrofit proxies for
 * many branded service endpoints. The nested Builder collects settings through the SDK builder and
 * remembers the BrandedMojioEnvironment, and build() passes everything to the private constructor,
 * which forwards it to the SDK superclass. The init block then builds restrictedApi on its own
 * OkHttp client. When initAuthenticatedApis runs, it reuses the given Retrofit builder to create
 * most proxies against base URLs derived from the environment and its context. opisApi gets a
 * fresh Retrofit builder, and imageApi gets its own HTTP client.
 */
package io.moj.mobile.android.motion.data

import com.google.gson.Gson
import io.moj.java.sdk.Environment
import io.moj.java.sdk.MojioInterceptor
import io.moj.java.sdk.auth.Authenticator
import io.moj.java.sdk.auth.Client
import io.moj.java.sdk.auth.DeviceIdProvider
import io.moj.java.sdk.logging.LoggingInterceptor
import io.moj.java.sdk.model.interfaces.Base64Decoder
import io.moj.mobile.android.motion.data.api.AllstateApi
import io.moj.mobile.android.motion.data.api.DataOneApi
import io.moj.mobile.android.motion.data.api.FuelApi
import io.moj.mobile.android.motion.data.api.GloveboxApi
import io.moj.mobile.android.motion.data.api.GloveboxAuthApi
import io.moj.mobile.android.motion.data.api.ImageApi
import io.moj.mobile.android.motion.data.api.MotionApi
import io.moj.mobile.android.motion.data.api.MotionV3Api
import io.moj.mobile.android.motion.data.api.OpisApi
import io.moj.mobile.android.motion.data.api.ParkingApi
import io.moj.mobile.android.motion.data.api.PaymentApi
import io.moj.mobile.android.motion.data.api.RepairPalApi
import io.moj.mobile.android.motion.data.api.RestrictedMojioApi
import io.moj.mobile.android.motion.data.api.ServiceScheduleApi
import io.moj.mobile.android.motion.data.api.SosApi
import io.moj.mobile.android.motion.data.environment.BrandedMojioEnvironment
import io.moj.mobile.android.motion.data.util.ImageApiInterceptor
import io.moj.mobile.android.motion.util.getDataOneApiUrl
import io.moj.mobile.android.motion.util.getFuelApiUrl
import io.moj.mobile.android.motion.util.getOpisApiUrl
import io.moj.mobile.android.motion.util.imagesApiUrl
import io.moj.mobile.android.motion.util.servicesApiUrl
import io.moj.mobile.android.motion.util.xMojioApiUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so instances come only from Builder.build(). Because the environment
 * is typed as BrandedMojioEnvironment, the cast in initAuthenticatedApis always holds.
 */
class MojioClient private constructor(
        client: Client,
        environment: BrandedMojioEnvironment,
        gson: Gson?,
        base64Decoder: Base64Decoder?,
        authenticator: Authenticator?,
        interceptor: Interceptor?,
        requestExecutor: ExecutorService?,
        callbackExecutor: Executor?,
        logging: Boolean,
        timeout: Int?,
        acceptedTenants: List<String>?,
        userAgent: String?,
        deviceIdProvider: DeviceIdProvider?
) : io.moj.java.sdk.MojioClient(environment, client, gson, base64Decoder, authenticator,
        interceptor,requestExecutor, callbackExecutor, logging, timeout, acceptedTenants, userAgent,deviceIdProvider) {

    companion object {
        /**
         * Used as the log tag for both logging interceptors built in this class.
         */
        private var TAG = "Tracker"
    }

    /**
     * These proxies stay null until initAuthenticatedApis assigns them, and they stay null after
     * it if the builder it receives is null, so callers must null-check them. restrictedApi is the
     * exception: the init block sets it instead.
     */
    var parkingApi: ParkingApi? = null
    var paymentApi: PaymentApi? = null
    var motionApi: MotionApi? = null
    var allstateApi: AllstateApi? = null
    var restrictedApi: RestrictedMojioApi? = null
    var restV3: MotionV3Api? = null
    var sosApi: SosApi? = null
    var repairPalApi: RepairPalApi? = null
    var gloveboxApi: GloveboxApi? = null
    var gloveboxAuthApi: GloveboxAuthApi? = null
    var serviceScheduleApi: ServiceScheduleApi? = null
    var dataOneApi: DataOneApi? = null
    var fuelApi: FuelApi? = null
    var opisApi: OpisApi? = null
    var imageApi: ImageApi? = null

    /**
     * restrictedApi is built only when both gson and userAgent are non-null; otherwise it stays
     * null.
     */
    init {
        if (gson != null && userAgent != null) {
            restrictedApi = buildRestrictedMojioApi(environment, gson, logging, userAgent)
        }
    }

    /**
     * Retrofit.Builder.baseUrl and client change the shared builder in place, and each build()
     * takes a snapshot, so the order of these assignments matters. Every call is null-safe, so a
     * null builder leaves every proxy here null except opisApi.
     */
    override fun initAuthenticatedApis(retrofitBuilder: Retrofit.Builder?) {
        super.initAuthenticatedApis(retrofitBuilder)

        // Safe only because the constructor accepts nothing but a BrandedMojioEnvironment; its
        // context is needed to derive several URLs.
        val brandedMojioEnvironment = environment as BrandedMojioEnvironment

        parkingApi = retrofitBuilder?.baseUrl(servicesApiUrl(environment, brandedMojioEnvironment.context))?.build()?.create(ParkingApi::class.java)
        paymentApi = retrofitBuilder?.baseUrl(servicesApiUrl(environment, brandedMojioEnvironment.context))?.build()?.create(PaymentApi::class.java)
        // The trailing slash is added because Retrofit rejects base URLs that do not end in "/";
        // restrictedApi uses the same form.
        motionApi = retrofitBuilder?.baseUrl("${environment.apiUrl}/")?.build()?.create(MotionApi::class.java)
        allstateApi = retrofitBuilder?.baseUrl(servicesApiUrl(environment, brandedMojioEnvironment.context))?.build()?.create(AllstateApi::class.java)
        restV3 = retrofitBuilder?.baseUrl(xMojioApiUrl(environment, brandedMojioEnvironment.context))?.build()?.create(MotionV3Api::class.java)
        sosApi = retrofitBuilder?.baseUrl(xMojioApiUrl(environment, brandedMojioEnvironment.context))?.build()?.create(SosApi::class.java)
        repairPalApi = retrofitBuilder?.baseUrl(xMojioApiUrl(environment, brandedMojioEnvironment.context))?.build()?.create(RepairPalApi::class.java)
        gloveboxApi = retrofitBuilder?.baseUrl(xMojioApiUrl(environment, brandedMojioEnvironment.context))?.build()?.create(GloveboxApi::class.java)
        // accountsUrl is passed unchanged, so it must already end in "/".
        gloveboxAuthApi = retrofitBuilder?.baseUrl(environment.accountsUrl)?.build()?.create(GloveboxAuthApi::class.java)
        serviceScheduleApi = retrofitBuilder?.baseUrl(xMojioApiUrl(environment, brandedMojioEnvironment.context))?.build()?.create(ServiceScheduleApi::class.java)
        dataOneApi = retrofitBuilder?.baseUrl(getDataOneApiUrl(environment))?.build()?.create(DataOneApi::class.java)

        fuelApi = retrofitBuilder?.baseUrl(getFuelApiUrl(environment))?.build()?.create(FuelApi::class.java)

        // A fresh builder means this proxy has a default OkHttp client without the SDK's
        // interceptors or authenticator. It also has only the scalars converter, so its responses
        // map to strings and primitives. It is created even when retrofitBuilder is null.
        opisApi = Retrofit.Builder()
                .baseUrl(getOpisApiUrl(environment))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(OpisApi::class.java)

        // The image API gets its own HTTP client with longer timeouts and its own auth interceptor
        val clientBuilder = OkHttpClient.Builder()
        // Added unconditionally, unlike the restricted client, which logs only when logging is
        // true. OkHttp runs application interceptors in the order they are added, so this one sees
        // each request first.
        clientBuilder.addInterceptor(LoggingInterceptor(TAG, false))
        // Skipped when there is no client interceptor.
        clientInterceptor?.let { clientBuilder.addInterceptor(it) }
        clientBuilder.addInterceptor(ImageApiInterceptor(authenticator))
        // Connect timeout is 30 s; read and write timeouts are 120 s each, presumably for large
        // image transfers.
        clientBuilder.connectTimeout(30000, TimeUnit.MILLISECONDS)
        clientBuilder.readTimeout(120000, TimeUnit.MILLISECONDS)
        clientBuilder.writeTimeout(120000, TimeUnit.MILLISECONDS)

        // Must stay the last use of retrofitBuilder: client() replaces the shared builder's HTTP
        // client, so any proxy built after this line would inherit the image client and its
        // ImageApiInterceptor.
        imageApi = retrofitBuilder?.baseUrl(imagesApiUrl(environment, brandedMojioEnvironment.context))
                ?.client(clientBuilder.build())?.build()?.create(ImageApi::class.java)
    }

    /**
     * Re-declared public so that code outside the SDK class hierarchy can reach the authenticator;
     * the behaviour is the superclass's.
     */
    public override fun getAuthenticator(): Authenticator {
        return super.getAuthenticator()
    }

    /**
     * Builds a client separate from the authenticated builder. Its only interceptors are optional
     * logging and MojioInterceptor with the user agent, and it does not use the authenticator.
     */
    private fun buildRestrictedMojioApi(environment: Environment, gson: Gson, logging: Boolean, userAgent: String): RestrictedMojioApi {
        val builder = OkHttpClient.Builder()
        val converterFactory = GsonConverterFactory.create(gson)

        if (logging) {
            builder.addInterceptor(LoggingInterceptor(TAG))
        }
        // Connect timeout is 10 s; read and write timeouts are 600000 ms, which is ten minutes
        // each.
        builder.connectTimeout(10000, TimeUnit.MILLISECONDS)
        builder.readTimeout(600000, TimeUnit.MILLISECONDS)
        builder.writeTimeout(600000, TimeUnit.MILLISECONDS)
        // Added after logging, so the logged request is the one before MojioInterceptor changes
        // it.
        builder.addInterceptor(MojioInterceptor(userAgent))

        return Retrofit.Builder()
                .addConverterFactory(converterFactory)
                .baseUrl("${environment.apiUrl}/")
                .client(builder.build())
                .build().create(RestrictedMojioApi::class.java)
    }

    /**
     * Each override only narrows the return type to this Builder, so a chain can still call
     * environment(BrandedMojioEnvironment) after any SDK setter.
     */
    class Builder(clientKey: String?, clientSecret: String?) : io.moj.java.sdk.MojioClient.Builder(clientKey, clientSecret) {

        /**
         * lateinit: build() throws UninitializedPropertyAccessException if environment() was never
         * called.
         */
        private lateinit var brandedMojioEnvironment: BrandedMojioEnvironment

        /**
         * This is an overload, not an override. It sets the SDK builder's environment and also
         * keeps the typed copy that build() needs.
         */
        fun environment(environment: BrandedMojioEnvironment): Builder {
            super.environment(environment)
            this.brandedMojioEnvironment = environment
            return this
        }

        override fun gson(gson: Gson?): Builder {
            super.gson(gson)
            return this
        }

        override fun base64Decoder(base64Decoder: Base64Decoder?): Builder {
            super.base64Decoder(base64Decoder)
            return this
        }

        override fun authenticator(authenticator: Authenticator?): Builder {
            super.authenticator(authenticator)
            return this
        }

        override fun interceptor(interceptor: Interceptor?): Builder {
            super.interceptor(interceptor)
            return this
        }

        override fun requestExecutor(requestExecutor: ExecutorService?): Builder {
            super.requestExecutor(requestExecutor)
            return this
        }

        override fun callbackExecutor(callbackExecutor: Executor?): Builder {
            super.callbackExecutor(callbackExecutor)
            return this
        }

        override fun logging(logging: Boolean): Builder {
            super.logging(logging)
            return this
        }

        override fun timeout(timeout: Int?): Builder {
            super.timeout(timeout)
            return this
        }

        override fun acceptedTenants(acceptedTenants: List<String>?): Builder {
            super.acceptedTenants(acceptedTenants)
            return this
        }

        override fun userAgent(userAgent: String?): Builder {
            super.userAgent(userAgent)
            return this
        }

        override fun deviceIdProvider(deviceIdProvider: DeviceIdProvider?): Builder {
            super.deviceIdProvider(deviceIdProvider)
            return this
        }

        /**
         * Every argument except the environment is read from fields inherited from the SDK
         * builder, so unset options pass through as the SDK builder holds them.
         */
        override fun build(): MojioClient {
            return MojioClient(client, brandedMojioEnvironment, gson, base64Decoder, authenticator,
                    interceptor, requestExecutor, callbackExecutor, logging, timeout, acceptedTenants, userAgent,
                    deviceIdProvider)
        }

    }

}
