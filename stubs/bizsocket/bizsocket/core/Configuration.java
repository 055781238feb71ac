/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.core;

/** Where and how a BizSocket connects. The heartbeat period is in seconds. */
public final class Configuration {
    private final String host;
    private final int port;
    private final boolean logEnable;
    private final int heartbeat;

    private Configuration(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.logEnable = builder.logEnable;
        this.heartbeat = builder.heartbeat;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    /** Seconds between two heartbeat packets. */
    public int getHeartbeat() {
        return heartbeat;
    }

    @Override
    public String toString() {
        return "Configuration{host=" + host + ", port=" + port + ", heartbeat=" + heartbeat + "s, logEnable=" + logEnable + "}";
    }

    public static final class Builder {
        private String host;
        private int port;
        private boolean logEnable;
        private int heartbeat;

        public Builder() {
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder logEnable(boolean logEnable) {
            this.logEnable = logEnable;
            return this;
        }

        /** Seconds between two heartbeat packets. */
        public Builder heartbeat(int heartbeat) {
            this.heartbeat = heartbeat;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
