/*
 * Builds and parses content URIs. The first path segment is an entity class's simple name and the
 * optional second segment is an item id; limit, delete and selection travel as query parameters.
 * An instance wraps a mutable Uri.Builder: each chained call appends to it, and toUri builds the
 * result. The static parse methods read the same segments and parameters back, so the parameter
 * names and the comma delimiter must stay the same on both sides.
 */
package io.moj.mobile.android.motion.data.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import io.moj.mobile.module.utility.android.io.db.Selection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentUri {
	private static final String CONTENT_SCHEMA	= ContentResolver.SCHEME_CONTENT;
	private static final String AUTHORITY 		= "com.metropcs.metrosmartride";
	private static final String SELECTION_ARGS_DELIMITER = ",";

	public static final String PARAM_LIMIT 			= "limit";
	public static final String PARAM_DELETE 		= "delete";
	public static final String PARAM_SELECTION 		= "selection";
	public static final String PARAM_SELECTION_ARGS = "selectionArgs";

	private static final Uri BASE_URI = new Uri.Builder()
											.scheme(CONTENT_SCHEMA)
											.authority(AUTHORITY)
											.build();

	/**
	 * Every chained call appends to this builder, so calling id or limit twice adds a second
	 * segment or parameter.
	 */
	private final Uri.Builder builder;

	/**
	 * Keyed by class; forEntity stores the built Uri on first use and returns that same instance
	 * on later calls.
	 */
	private static final Map<Class, Uri> URI_CACHE = new HashMap<>();

	protected ContentUri(Uri uri) {
		builder = uri.buildUpon();
	}

	public ContentUri(Class clazz) {
		builder = BASE_URI.buildUpon().appendPath(clazz.getSimpleName());
	}

	public ContentUri id(String id) {
		builder.appendPath(id);
		return this;
	}

	public ContentUri limit(int limit) {
		builder.appendQueryParameter(PARAM_LIMIT, String.valueOf(limit));
		return this;
	}

	public ContentUri delete(boolean delete) {
		builder.appendQueryParameter(PARAM_DELETE, String.valueOf(delete));
		return this;
	}

	/**
	 * Marks the URI as a delete and encodes the selection. Example: statement "id=?" with args
	 * {"7","9"} adds selection=id=? and selectionArgs=7,9, and parseSelection splits that back
	 * into two args. Null or empty args add no selectionArgs parameter.
	 */
	public ContentUri delete(Selection selection) {
		delete(true);

		builder.appendQueryParameter(PARAM_SELECTION, selection.getStatement());

		String[] args = selection.getArgs();
		if (args != null && args.length > 0) {
			String joinedArgs = TextUtils.join(SELECTION_ARGS_DELIMITER, args);
			builder.appendQueryParameter(PARAM_SELECTION_ARGS, joinedArgs);
		}

		return this;
	}

	public Uri toUri() {
		return builder.build();
	}

	public static Uri forEntity(Class clazz) {
		Uri uri = URI_CACHE.get(clazz);

		if (uri == null) {
			uri = BASE_URI.buildUpon().appendPath(clazz.getSimpleName()).build();
			URI_CACHE.put(clazz, uri);
		}

		return uri;
	}

	public static Uri forEntityItem(Class clazz, String id) {
		return new ContentUri(clazz).id(id).toUri();
	}

	public static Uri forProvider() {
		return BASE_URI;
	}

	/**
	 * Segment 0 is the entity and segment 1 is the id, so a URI that has only the entity segment
	 * gives null.
	 */
	public static String parseId(Uri uri) {
		String id = null;

		List<String> segments = uri.getPathSegments();
		if (segments.size() > 1) {
			id = segments.get(1);
		}

		return id;
	}

	public static String parseEntity(Uri uri) {
		String entity = null;

		List<String> segments = uri.getPathSegments();
		if (segments != null && segments.size() > 0) {
			entity = segments.get(0);
		}

		return entity;
	}

	/**
	 * Returns null when the parameter is absent or empty; a non-numeric value throws
	 * NumberFormatException from parseInt.
	 */
	public static Integer parseLimit(Uri uri) {
		String limit = uri.getQueryParameter(PARAM_LIMIT);
		return TextUtils.isEmpty(limit) ? null : Integer.parseInt(limit);
	}

	public static boolean parseDelete(Uri uri) {
		return uri.getBooleanQueryParameter(PARAM_DELETE, false);
	}

	/**
	 * Returns null when there is no statement; args stay null when selectionArgs is absent.
	 */
	public static Selection parseSelection(Uri uri) {
		Selection selection =  null;

		String statement = uri.getQueryParameter(PARAM_SELECTION);

		if (!TextUtils.isEmpty(statement)) {
			String argsString = uri.getQueryParameter(PARAM_SELECTION_ARGS);
			String[] args = argsString != null
								? argsString.split(SELECTION_ARGS_DELIMITER)
								: null;

			selection = new Selection(statement, args);
		}

		return selection;
	}
}
