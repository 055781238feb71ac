/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.base;

import bizsocket.tcp.Packet;
import java.lang.reflect.Type;
import okio.ByteString;

/**
 * Turns a reply packet into the value the service method's Observable emits. {@code type} is the
 * Observable's type argument (e.g. OutputBean); {@code requestBody} is the body that was sent.
 */
public interface ResponseConverter {
    Object convert(int command, ByteString requestBody, Type type, Packet packet);
}
