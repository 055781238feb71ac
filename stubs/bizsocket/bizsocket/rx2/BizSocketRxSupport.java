/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.rx2;

import bizsocket.base.Body;
import bizsocket.base.RequestConverter;
import bizsocket.base.ResponseConverter;
import bizsocket.core.BizSocket;
import bizsocket.core.ResponseHandler;
import bizsocket.tcp.Packet;
import io.reactivex.Observable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;
import okio.ByteString;

/**
 * Makes a service interface out of a BizSocket: every method annotated with
 * {@link bizsocket.base.Request} returns an {@code Observable<T>} that, when subscribed, converts
 * the {@link Body} argument, sends the request and emits the converted reply then completes, or
 * ends with onError: a java.util.concurrent.TimeoutException when no reply came within the
 * annotation's timeout, an IOException when it could not be sent or the connection closed first.
 */
public final class BizSocketRxSupport {
    private final RequestConverter requestConverter;
    private final ResponseConverter responseConverter;
    private final BizSocket bizSocket;

    private BizSocketRxSupport(Builder builder) {
        this.requestConverter = builder.requestConverter;
        this.responseConverter = builder.responseConverter;
        this.bizSocket = builder.bizSocket;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                return call(method, args);
            }
        };
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, handler);
    }

    private Observable<Object> call(Method method, Object[] args) {
        bizsocket.base.Request annotation = method.getAnnotation(bizsocket.base.Request.class);
        Type responseType = responseType(method);
        Object body = bodyArgument(method, args);
        int cmd = annotation.cmd();
        String desc = annotation.desc();
        long timeoutMillis = TimeUnit.SECONDS.toMillis(annotation.timeout());

        return Observable.create(emitter -> {
            ByteString bodyBytes = requestConverter.convert(body);
            bizsocket.tcp.Request request = new bizsocket.tcp.Request(cmd, bodyBytes, desc);
            bizSocket.request(request, timeoutMillis, new ResponseHandler() {
                @Override
                public void onSuccess(int command, ByteString requestBody, Packet responsePacket) {
                    emitter.onNext(responseConverter.convert(command, requestBody, responseType, responsePacket));
                    emitter.onComplete();
                }

                @Override
                public void onError(Throwable error) {
                    emitter.tryOnError(error);
                }
            });
        });
    }

    private static Object bodyArgument(Method method, Object[] args) {
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation a : annotations[i]) {
                if (a instanceof Body) return args[i];
            }
        }
        return null;
    }

    private static Type responseType(Method method) {
        return ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
    }

    public static final class Builder {
        private RequestConverter requestConverter;
        private ResponseConverter responseConverter;
        private BizSocket bizSocket;

        public Builder() {
        }

        public Builder requestConverter(RequestConverter requestConverter) {
            this.requestConverter = requestConverter;
            return this;
        }

        public Builder responseConverter(ResponseConverter responseConverter) {
            this.responseConverter = responseConverter;
            return this;
        }

        public Builder bizSocket(BizSocket bizSocket) {
            this.bizSocket = bizSocket;
            return this;
        }

        public BizSocketRxSupport build() {
            return new BizSocketRxSupport(this);
        }
    }
}
