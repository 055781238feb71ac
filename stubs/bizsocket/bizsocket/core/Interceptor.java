/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.core;

import bizsocket.tcp.Packet;

/** Sees every request before it is sent and every packet received before it is matched. */
public interface Interceptor {
    /** Returning true keeps the request from being sent (it then ends by its timeout). */
    boolean postRequestHandle(RequestContext context);

    /** Returning true consumes the packet: it is not delivered to the waiting request. */
    boolean postResponseHandle(int command, Packet responsePacket);
}
