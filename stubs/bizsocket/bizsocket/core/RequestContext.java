/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.core;

import bizsocket.tcp.Packet;
import bizsocket.tcp.Request;

/** One request in flight: what was asked, the packet that carries it and how long to wait. */
public final class RequestContext {
    private final Request request;
    private final Packet requestPacket;
    private final long timeoutMillis;

    RequestContext(Request request, Packet requestPacket, long timeoutMillis) {
        this.request = request;
        this.requestPacket = requestPacket;
        this.timeoutMillis = timeoutMillis;
    }

    public int getCommand() {
        return request.command();
    }

    public String getDescription() {
        return request.description();
    }

    public Request getRequest() {
        return request;
    }

    /** The packet id (sequence number) the reply must carry. */
    public String getPacketID() {
        return requestPacket.getPacketID();
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    String key() {
        return AbstractBizSocket.key(request.command(), requestPacket.getPacketID());
    }

    @Override
    public String toString() {
        return "RequestContext{cmd=" + request.command() + ", seq=" + requestPacket.getPacketID()
                + ", desc=" + request.description() + ", timeout=" + timeoutMillis + "ms, body="
                + request.body().utf8() + "}";
    }
}
