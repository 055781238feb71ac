/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.tcp;

/**
 * One frame on the wire. Subclasses (the app's DefaultPacket) decide the byte layout; the socket
 * only needs the command, the packet id (the sequence number that pairs a reply with its request)
 * and the bytes to write.
 */
public abstract class Packet {
    private int command;
    private String description;

    /** The whole frame, header included, as written to the socket. */
    public abstract byte[] toBytes();

    /** The frame's body as text. */
    public abstract String getContent();

    /** The id that a reply shares with its request (the sequence number). */
    public abstract String getPacketID();

    public abstract void setPacketID(String packetID);

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
