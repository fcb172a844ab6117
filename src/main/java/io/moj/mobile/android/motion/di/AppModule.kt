/*
 * Declares the app-wide Koin dependency graph: singletons are built once on first request, and
 * factories are built on every request. The Gson singleton feeds MojioClient, and the
 * Authenticator binding serves both the Picasso interceptor and MojioClient. The Cupboard
 * singleton backs the context-bound Cupboard factory, and MojioClient backs the REST and storage
 * API factories. Koin resolves these lazily by type, so declaration order does not matter, but
 * startup must supply the Android context and "environment_property" before anything here is
 * requested.
 */
package io.moj.mobile.android.motion.di

import android.os.Build
import com.google.gson.GsonBuilder
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import io.moj.java.sdk.Environment
import io.moj.java.sdk.MojioRestApi
import io.moj.java.sdk.MojioStorageApi
import io.moj.java.sdk.auth.Authenticator
import io.moj.java.sdk.auth.DeviceIdProvider
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.DataPersistenceManager
import io.moj.mobile.android.motion.data.DefaultDeviceIdProvider
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.environment.BrandedMojioEnvironment
import io.moj.mobile.android.motion.data.gson.SosContactArrayJsonDeserializer
import io.moj.mobile.android.motion.data.model.sos.SosContact
import io.moj.mobile.android.motion.data.util.PicassoAuthInterceptor
import io.moj.mobile.android.motion.data.util.TrackerRequestInterceptor
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.helper.ApptentiveManager
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.helper.PermissionManager
import io.moj.mobile.android.motion.service.auth.MojioAuthenticator
import io.moj.mobile.android.motion.util.gson.GsonRequired
import io.moj.mobile.android.motion.util.gson.GsonRequiredDeserializer
import io.moj.mobile.module.utility.android.encoding.AndroidBase64Decoder
import io.moj.mobile.module.utility.android.os.DeviceUtils
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import nl.qbusict.cupboard.Cupboard
import nl.qbusict.cupboard.CupboardFactory
import okhttp3.Cache
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.bind
import org.koin.dsl.module

/** Module for application wide components and utilities. */
val appModule = module {

    // Gson with custom serialization and deserialization strategies
    single {
        // The 'Z' is quoted, so it is matched as literal text, not read as a time zone offset.
        val gsonBuilder = GsonBuilder()
                .registerTypeAdapter(Array<SosContact>::class.java, SosContactArrayJsonDeserializer())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        // `this` is the first Gson, with the date format and the SosContact array adapter but no
        // GsonRequired handling. newBuilder copies that setup and adds a hierarchy adapter, so
        // GsonRequired and all its subtypes go through GsonRequiredDeserializer, which is handed
        // the first Gson.
        gsonBuilder.create().run {
            newBuilder().registerTypeHierarchyAdapter(
                    GsonRequired::class.java,
                    GsonRequiredDeserializer(this)
            ).create()
        }
    }

    // Picasso for image downloading
    single {
        // The image server's authenticator is passed only when image_server_authentication is
        // true; otherwise the interceptor gets null. The disk cache in its own cacheDir folder is
        // capped at Int.MAX_VALUE bytes (2147483647, about 2 GiB).
        val client = OkHttpClient.Builder()
                .addInterceptor(PicassoAuthInterceptor(if (androidContext().resources.getBoolean(R.bool.image_server_authentication)) get<Authenticator>() else null))
                .cache(Cache(File(androidContext().cacheDir, "picasso-cache"), Int.MAX_VALUE.toLong()))
                .build()
        // The LruCache, sized by Picasso from available memory, holds decoded bitmaps, while the
        // OkHttp disk cache above holds downloaded bytes. Disabled indicators mean no debug source
        // markers are drawn on images.
        Picasso.Builder(androidContext())
                .downloader(OkHttp3Downloader(client))
                .memoryCache(LruCache(androidContext()))
                .indicatorsEnabled(false)
                .build()
    }

    // Database for local storage
    single<Cupboard> { CupboardFactory.cupboard() }

    // Factory for provider operations
    factory { get<Cupboard>().withContext(androidContext()) }

    // Data management helper class for the persistence layer
    single { DataPersistenceManager(androidContext()) }

    // Manager for custom Mojio unit conversions
    single { UnitConversionManager(androidContext()) }

    // SDK Setup
    // Authenticator for the configured environment
    single { MojioAuthenticator(androidContext(), getProperty<Environment>("environment_property")) } bind Authenticator::class

    // Device identifier provider
    single<DeviceIdProvider> { DefaultDeviceIdProvider(androidContext()) }

    // The Mojio client provides access to the Mojio server
    single {
        // The environment comes from the same Koin property as MojioAuthenticator but is read as
        // BrandedMojioEnvironment, so the property must hold that type. For app name Motion,
        // version 2.4.0 and Android 13, the user agent is "Motion/2.4.0 (Android 13)".
        MojioClient.Builder(
                "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET"
        )
                .environment(getProperty<BrandedMojioEnvironment>("environment_property"))
                .logging(false)
                .authenticator(get())
                .interceptor(TrackerRequestInterceptor(androidContext()))
                .gson(get())
                .base64Decoder(AndroidBase64Decoder())
                .timeout(androidContext().resources.getInteger(R.integer.connection_timeout))
                .acceptedTenants(androidContext().resources.getStringArray(R.array.supported_tenants).toList())
                .userAgent(androidContext().getString(R.string.app_name) + "/" + DeviceUtils.getAppVersion(androidContext()) + " (Android " + Build.VERSION.RELEASE + ")")
                .deviceIdProvider(get())
                .build()
    }

    // IO dispatcher
    single<CoroutineDispatcher>(DISPATCHER_IO_QUALIFIER) { Dispatchers.IO }

    // Google API
    single { GoogleApiClientHelper(androidContext()) }

    // Each helper gets the application context and lives as a single instance for the app's
    // lifetime.
    single { FlavourManager(androidContext()) }

    single { PermissionManager(androidContext()) }

    // The cast fails with ClassCastException unless Koin was started with the App instance as its
    // Android context.
    single { ApptentiveManager(androidContext() as App) }

    // These are factories, so each injection calls rest() or storage() again. The !! throws
    // NullPointerException if the client returns null at that moment.
    factory<MojioRestApi> { get<MojioClient>().rest()!! }
    factory<MojioStorageApi> { get<MojioClient>().storage()!! }


}
