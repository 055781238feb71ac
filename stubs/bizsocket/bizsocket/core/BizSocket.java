/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.core;

import bizsocket.tcp.Request;

/** A request/response socket: requests are framed, sent, and paired with replies by cmd and seq. */
public interface BizSocket {
    /**
     * Sends a request; the handler hears the reply with the same command and packet id, or an
     * error (see ResponseHandler).
     */
    void request(Request request, long timeoutMillis, ResponseHandler handler);
}
