/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.core;

import bizsocket.tcp.Request;
import java.io.IOException;

/** A request/response socket: requests are framed, sent, and paired with replies by cmd and seq. */
public interface BizSocket {
    void connect() throws IOException;

    void disconnect();

    boolean isConnected();

    Configuration getConfiguration();

    InterceptorChain getInterceptorChain();

    /**
     * Sends a request; the handler hears the reply with the same command and packet id, or an
     * error (see ResponseHandler). A timeout of 0 or less waits for ever.
     */
    RequestContext request(Request request, long timeoutMillis, ResponseHandler handler);

    /** Forgets a request still waiting; its handler is not called. */
    void cancel(RequestContext context);
}
