/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.tcp;

import java.io.IOException;
import okio.BufferedSource;

/**
 * Builds the frames the socket writes (requests, heartbeats) and reads the frames it receives.
 * {@code reusable} is always passed as null by this replacement.
 */
public abstract class PacketFactory {

    public abstract Packet getRequestPacket(Packet reusable, Request request);

    public abstract Packet getHeartBeatPacket(Packet reusable);

    /**
     * Reads one frame from the socket, blocking until it is complete. Returns null for a frame
     * that cannot be read; at the end of the stream the socket treats null (or an IOException) as
     * the connection being closed.
     */
    public abstract Packet getRemotePacket(Packet reusable, BufferedSource source) throws IOException;
}
