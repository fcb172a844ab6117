package io.moj.mobile.android.motion.data.transformer;

/**
 * Turns an object about to be persisted into the object that is actually stored, e.g. the storage
 * entries of a response into the app's storage rows. The writer is then looked up by the type of
 * the result; a null result skips the write.
 *
 * @param <T> type handed in
 * @param <U> type that is stored
 */
public interface DataTransformer<T, U> {

    U transform(T data);
}
