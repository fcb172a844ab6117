package io.moj.mobile.android.motion.util.gson

/**
 * Marks a model whose JSON must carry some fields. The app's Gson reads these models through
 * [GsonRequiredDeserializer], which refuses an answer where a field annotated [Required] is missing
 * or null, so such a model never reaches the callers half-filled.
 */
interface GsonRequired {

    /** A field that must be present and non-null in the JSON. */
    @Target(AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Required
}
