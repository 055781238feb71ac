/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.core;

import bizsocket.tcp.Packet;
import bizsocket.tcp.PacketFactory;
import bizsocket.tcp.Request;
import bizsocket.tcp.SocketConnection;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A BizSocket over one SocketConnection. Subclasses give the PacketFactory that frames requests
 * and reads replies; a reply is delivered to the request whose command and packet id (sequence
 * number) it carries. Unmatched packets (heartbeat echoes, late replies) are dropped.
 */
public abstract class AbstractBizSocket implements BizSocket {

    private volatile Configuration configuration;
    private final InterceptorChain interceptorChain = new InterceptorChain();
    private final ConcurrentHashMap<String, Pending> pending = new ConcurrentHashMap<>();
    private PacketFactory packetFactory;
    private SocketConnection socketConnection;

    public AbstractBizSocket() {
    }

    public AbstractBizSocket(Configuration configuration) {
        this.configuration = configuration;
    }

    /** The factory that frames this socket's packets; asked once, with the connection. */
    public abstract PacketFactory createPacketFactory();

    public Configuration getConfiguration() {
        return configuration;
    }

    /** Takes effect at the next connect(). */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public InterceptorChain getInterceptorChain() {
        return interceptorChain;
    }

    public synchronized SocketConnection getSocketConnection() {
        if (socketConnection == null) {
            packetFactory = createPacketFactory();
            socketConnection = new SocketConnection(packetFactory, new SocketConnection.Listener() {
                @Override
                public void onPacket(SocketConnection connection, Packet packet) {
                    dispatch(packet);
                }

                @Override
                public void onDisconnected(SocketConnection connection, Throwable cause) {
                    failAll(new IOException("connection closed before the reply: " + cause, cause));
                }
            });
        }
        return socketConnection;
    }

    /** Connects (blocking) to the host and port of the current configuration. */
    public void connect() throws IOException {
        Configuration config = configuration;
        SocketConnection connection = getSocketConnection();
        connection.setLogEnable(config.isLogEnable());
        connection.connect(config.getHost(), config.getPort(), config.getHeartbeat());
    }

    /** Closes the connection; requests still waiting end with an IOException. */
    public void disconnect() {
        SocketConnection connection;
        synchronized (this) {
            connection = socketConnection;
        }
        if (connection != null) connection.disconnect();
        failAll(new IOException("disconnected before the reply"));
    }

    public boolean isConnected() {
        SocketConnection connection;
        synchronized (this) {
            connection = socketConnection;
        }
        return connection != null && connection.isConnected();
    }

    @Override
    public void request(Request request, long timeoutMillis, ResponseHandler handler) {
        SocketConnection connection = getSocketConnection();
        Packet packet = packetFactory.getRequestPacket(null, request);
        RequestContext context = new RequestContext(request, packet, timeoutMillis);
        interceptorChain.invokePostRequestHandle(context);
        Pending p = register(context, handler);
        try {
            connection.send(packet);
        } catch (IOException e) {
            if (pending.remove(context.key(), p)) {
                p.cancelTimeout();
                handler.onError(e);
            }
        }
    }

    private Pending register(RequestContext context, ResponseHandler handler) {
        String key = context.key();
        Pending p = new Pending(context, handler);
        pending.put(key, p);
        long timeout = context.getTimeoutMillis();
        p.timeoutTask = SocketConnection.timer().schedule(() -> {
            if (pending.remove(key, p)) {
                p.handler.onError(new TimeoutException("no reply to cmd " + context.getCommand()
                        + " seq " + context.getPacketID() + " (" + context.getDescription() + ")"
                        + " within " + timeout + " ms"));
            }
        }, timeout, TimeUnit.MILLISECONDS);
        return p;
    }

    private void dispatch(Packet packet) {
        int command = packet.getCommand();
        interceptorChain.invokePostResponseHandle(command, packet);
        Pending p = pending.remove(key(command, packet.getPacketID()));
        if (p == null) {
            return; // heartbeat echo, a reply after its timeout, or an unasked packet
        }
        p.cancelTimeout();
        p.handler.onSuccess(command, p.context.getRequest().body(), packet);
    }

    private void failAll(Throwable error) {
        List<Pending> all = new ArrayList<>();
        for (String key : new ArrayList<>(pending.keySet())) {
            Pending p = pending.remove(key);
            if (p != null) all.add(p);
        }
        for (Pending p : all) {
            p.cancelTimeout();
            p.handler.onError(error);
        }
    }

    static String key(int command, String packetID) {
        return command + "#" + packetID;
    }

    private static final class Pending {
        final RequestContext context;
        final ResponseHandler handler;
        volatile ScheduledFuture<?> timeoutTask;

        Pending(RequestContext context, ResponseHandler handler) {
            this.context = context;
            this.handler = handler;
        }

        void cancelTimeout() {
            ScheduledFuture<?> t = timeoutTask;
            if (t != null) t.cancel(false);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + configuration + ", connected=" + isConnected() + "}";
    }
}
