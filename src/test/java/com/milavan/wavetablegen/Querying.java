/*
 * Routes the five-argument query into the shadow's Bundle-argument query, with no cancellation
 * signal.
 */
package com.milavan.wavetablegen;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the device's {@code ContentResolver}: a query in the old form reaches the provider
 * as a bundle of arguments, as on a device, so that a documents provider answers it.
 */
@Implements(ContentResolver.class)
public class Querying extends ShadowContentResolver {
  @Implementation
  @Override
  protected Cursor query(
      Uri uri, String[] projection, String selection, String[] arguments, String order) {
    // createSqlQueryBundle packs the selection, its arguments and the sort order under the
    // standard query-argument keys.
    return query(
        uri, projection, ContentResolver.createSqlQueryBundle(selection, arguments, order), null);
  }
}
