/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.core;

import bizsocket.tcp.Packet;
import okio.ByteString;

/** Hears how one request ends: exactly one of the two methods is called, once. */
public interface ResponseHandler {
    void onSuccess(int command, ByteString requestBody, Packet responsePacket);

    /**
     * A java.util.concurrent.TimeoutException when no reply came in time; an IOException when the
     * request could not be sent or the connection closed before the reply.
     */
    void onError(Throwable error);
}
