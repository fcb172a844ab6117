/*
 * Sits between a Retrofit call and a caller's Callback. The subclass's onTransform turns a
 * successful body into a database object. That object may then pass through a transformer
 * registered with the DataPersistenceManager, and the Writer registered for its class writes it on
 * a worker thread. The wrapped Callback gets the original response at once when any step yields
 * nothing, or otherwise after the write finishes. With updateResponse set, onBackground first runs
 * on another worker thread, and the write starts once it completes. Delete settings from
 * withDelete are read when the response arrives, so they must be set before then.
 */
package io.moj.mobile.android.motion.data.callback;

import android.os.AsyncTask;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.DataPersistenceManager;
import io.moj.mobile.android.motion.data.transformer.DataTransformer;
import io.moj.mobile.android.motion.data.writer.Writer;
import io.moj.mobile.android.motion.util.LocalTimeUtils;
import io.moj.mobile.module.utility.android.io.db.Selection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Intermediate {@link Callback} that transforms a model returned by Retrofit into a database
 * object, persists it and then call through to a wrapped {@link Callback}. The {@link Callback}
 * interface follows the same implementation as described by Retrofit.
 *
 * @param <T> type of model returned by the Retrofit service.
 * @param <U> type of database object which is persisted.
 */
public abstract class DataCallback<T, U> extends LoggingCallback<T> {
   private static final String TAG = DataCallback.class.getSimpleName();

    /**
     * Supplies the DataPersistenceManager and the server time sync. The constructor already
     * dereferences it, so it must be non-null.
     */
    private App app;
    /**
     * May be null, in which case responses and failures are consumed without being forwarded.
     */
    private Callback<T> wrapped;
    /**
     * The delete class and selection are handed to the writer with the data. Both stay null unless
     * withDelete was called.
     */
    private Class deleteUriClass;
    private Selection deleteSelection;

    private boolean updateResponse;

    public DataCallback( App app, Callback<T> wrapped, boolean updateResponse ) {
        super( app.getBaseContext(), null, false );
        this.wrapped = wrapped;
        this.app = app;
        this.updateResponse = updateResponse;
    }

    public DataCallback(App app, Callback<T> wrapped) {
        this( app, wrapped, false );
    }

    @Override public void onCallbackResponse( Call<T> call, Response<T> response ) {

        // Runs on every response, including error responses, before any early return.
        LocalTimeUtils.INSTANCE.synchronizeServerTime(app, response);

        // Error responses and empty bodies are forwarded untouched, and nothing is written.
        if( !response.isSuccessful() || response.body() == null ) {
            callThrough( call, response );
            return;
        }

        final U transformed = onTransform( response.body() );

        if( transformed == null )
        {
            callThrough(call, response);
            return;
        }

        final Class clazz = transformed.getClass();
        if (app == null || app.getDataPersistenceManager() == null) {
            callThrough( call, response );
            return;
        }
        DataPersistenceManager dataPersistenceManager = app.getDataPersistenceManager();

        // Check for transformers
        DataTransformer transformer = dataPersistenceManager.getTransformer( clazz );
        // Without a registered transformer, the subclass's object is written as it is. A
        // transformer that returns null also ends in a plain call-through.
        final Object data = transformer != null ? transformer.transform( transformed ) : transformed;

        if( data == null )
        {
            callThrough( call, response );
            return;
        }

        // The writer is looked up by the class of the final data. That class may differ from the
        // one onTransform produced when a transformer ran.
        final Writer dataWriter = dataPersistenceManager.getWriter( data.getClass() );

        if( dataWriter == null )
        {
            Log.e(TAG, "No data writer registered for " + clazz.getSimpleName() );
            callThrough( call, response );
            return;
        }

        AsyncTask<Void, Void, Void> writeDataAsyncTask =
                new WriteDataAsyncTask(call, response, dataWriter, data, deleteUriClass, deleteSelection);

        // With updateResponse, the write task is chained behind UpdateResponseTask instead of
        // being started here, so onBackground finishes before any write begins.
        if( updateResponse )
        {
            new UpdateResponseTask( (WriteDataAsyncTask) writeDataAsyncTask ).execute( response.body() );
        }
        else
        {
            writeDataAsyncTask.execute();
        }
    }

    /**
     * Transport failures skip persistence entirely and go straight to the wrapped callback's
     * onFailure.
     */
    @Override public void onCallbackFailure( Call<T> call, Throwable t ) {
        Log.w(TAG, "Failure saving data: " + call.request().toString(), t);
        if( wrapped != null )
        {
            wrapped.onFailure(call, t);
        }
    }

    public DataCallback<T, U> withDelete(Class entity) {
        this.deleteUriClass  = entity;
        return this;
    }

    /**
     * Sets both delete values. The one-argument form leaves any earlier selection in place.
     */
    public DataCallback<T, U> withDelete(Selection selection, Class entity) {
        withDelete(entity);
        this.deleteSelection = selection;

        return this;
    }

    protected App getApp() {
        return this.app;
    }

    private void callThrough(Call<T> call, Response<T> response) {
        if (wrapped != null ){
            wrapped.onResponse(call, response);
        }
    }

    /**
     * Runs on a worker thread before the write when updateResponse is set. The write still uses
     * the data computed in onCallbackResponse.
     */
    protected T onBackground( T rawData )
    {
        return rawData;
    }

    /**
     * Transforms the response body into the object to persist.
     * @param rawResponseBody response body returned by the server
     * @return object to persist, or null to skip persisting and call straight through
     */
    public abstract U onTransform(T rawResponseBody);

    private class WriteDataAsyncTask extends AsyncTask<Void, Void, Void> {

        private Call<T> call;
        private Response<T> response;
        private Writer dataWriter;
        private Object data;
        private Class deleteUriClass;
        private Selection deleteSelection;

        WriteDataAsyncTask( Call<T> call, Response<T> response, Writer dataWriter, Object data,
                            Class deleteUriClass, Selection deleteSelection) {
            this.call = call;
            this.response = response;
            this.dataWriter = dataWriter;
            this.data = data;
            this.deleteUriClass = deleteUriClass;
            this.deleteSelection = deleteSelection;
        }

        /**
         * Only IllegalStateException is caught here, so a write that fails that way still reaches
         * onPostExecute and the call-through.
         */
        @Override protected Void doInBackground( Void... params ) {
            try {
                // Write data
                dataWriter.write( data, deleteUriClass, deleteSelection );
            } catch( IllegalStateException e )
            {
                Log.w( TAG, "IllegalStateException when writing data", e );
            }

            return null;
        }

        /**
         * Runs on the main thread after the write. The wrapped callback therefore sees the
         * response only once the data is stored or the write has failed with
         * IllegalStateException.
         */
        @Override protected void onPostExecute( Void aVoid ) {
            super.onPostExecute( aVoid );

            // Always call through to wrapped Callback, even if we can't write the data
            callThrough( call, response );
        }
    }

    private class UpdateResponseTask extends AsyncTask<T, Void, T>
    {
        private WriteDataAsyncTask writeDataAsyncTask;

        UpdateResponseTask( WriteDataAsyncTask writeDataAsyncTask )
        {
            this.writeDataAsyncTask = writeDataAsyncTask;
        }

        @SafeVarargs
        @Override protected final T doInBackground( T... ts )
        {
            // Only the first argument is used, and onCallbackResponse passes the response body
            // there.
            return onBackground( ts[ 0 ] );
        }

        @Override
        protected void onPostExecute( T result ) {
            super.onPostExecute(result);
            writeDataAsyncTask.execute();
        }
    }
}
