/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.core;

import bizsocket.tcp.Packet;

/**
 * Sees every request before it is sent and every packet received before it is matched. The app's
 * interceptor only logs and answers false; the answer is not used.
 */
public interface Interceptor {
    boolean postRequestHandle(RequestContext context);

    boolean postResponseHandle(int command, Packet responsePacket);
}
