/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.base;

import okio.ByteString;

/** Turns the @Body argument of a service method into the bytes of the request body. */
public interface RequestConverter {
    ByteString convert(Object body);
}
