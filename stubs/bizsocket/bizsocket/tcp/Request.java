/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.tcp;

import okio.ByteString;

/** A request to be framed by the PacketFactory: its command and its already converted body. */
public final class Request {
    private final int command;
    private final ByteString body;
    private final String description;

    public Request(int command, ByteString body, String description) {
        this.command = command;
        this.body = body;
        this.description = description;
    }

    public int command() {
        return command;
    }

    public ByteString body() {
        return body;
    }

    public String description() {
        return description;
    }
}
