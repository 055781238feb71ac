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
        interceptors.add(interceptor);
    }

    public void invokePostRequestHandle(RequestContext context) {
        for (Interceptor interceptor : interceptors) {
            interceptor.postRequestHandle(context);
        }
    }

    public void invokePostResponseHandle(int command, Packet packet) {
        for (Interceptor interceptor : interceptors) {
            interceptor.postResponseHandle(command, packet);
        }
    }
}
