/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.core;

import bizsocket.tcp.Packet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The interceptors of one BizSocket, asked in the order they were added. */
public final class InterceptorChain {
    private final List<Interceptor> interceptors = new CopyOnWriteArrayList<>();

    public void addInterceptor(Interceptor interceptor) {
        if (interceptor != null) interceptors.add(interceptor);
    }

    public void removeInterceptor(Interceptor interceptor) {
        interceptors.remove(interceptor);
    }

    /** True when an interceptor took the request over. */
    public boolean invokePostRequestHandle(RequestContext context) {
        for (Interceptor interceptor : interceptors) {
            if (interceptor.postRequestHandle(context)) return true;
        }
        return false;
    }

    /** True when an interceptor consumed the packet. */
    public boolean invokePostResponseHandle(int command, Packet packet) {
        for (Interceptor interceptor : interceptors) {
            if (interceptor.postResponseHandle(command, packet)) return true;
        }
        return false;
    }
}
