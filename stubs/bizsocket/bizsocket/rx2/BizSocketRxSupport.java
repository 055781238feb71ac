/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.rx2;

import bizsocket.base.Body;
import bizsocket.base.RequestConverter;
import bizsocket.base.ResponseConverter;
import bizsocket.core.BizSocket;
import bizsocket.core.RequestContext;
import bizsocket.core.ResponseHandler;
import bizsocket.tcp.Packet;
import io.reactivex.Observable;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.concurrent.TimeUnit;
import okio.ByteString;

/**
 * Makes a service interface out of a BizSocket: every method annotated with
 * {@link bizsocket.base.Request} returns an {@code Observable<T>} that, when subscribed, converts
 * the {@link Body} argument, sends the request and emits the converted reply then completes, or
 * ends with onError: a java.util.concurrent.TimeoutException when no reply came within the
 * annotation's timeout, an IOException when it could not be sent or the connection closed first,
 * or what the converters threw. Disposing forgets the request.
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

    public BizSocket getBizSocket() {
        return bizSocket;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        if (service == null || !service.isInterface()) {
            throw new IllegalArgumentException("a service must be an interface: " + service);
        }
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return service.getName() + " over " + bizSocket;
                        default:
                            return method.invoke(this, args);
                    }
                }
                return call(method, args);
            }
        };
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, handler);
    }

    private Observable<Object> call(Method method, Object[] args) {
        bizsocket.base.Request annotation = method.getAnnotation(bizsocket.base.Request.class);
        if (annotation == null) {
            throw new UnsupportedOperationException(method + " has no @Request annotation");
        }
        if (method.getReturnType() != Observable.class) {
            throw new UnsupportedOperationException(method + " must return io.reactivex.Observable");
        }
        Type responseType = responseType(method);
        Object body = bodyArgument(method, args);
        int cmd = annotation.cmd();
        String desc = annotation.desc().isEmpty() ? null : annotation.desc();
        long timeoutMillis = TimeUnit.SECONDS.toMillis(annotation.timeout());

        return Observable.create(emitter -> {
            ByteString bodyBytes = body == null ? ByteString.EMPTY : requestConverter.convert(body);
            bizsocket.tcp.Request request = new bizsocket.tcp.Request(cmd, bodyBytes, desc);
            RequestContext context = bizSocket.request(request, timeoutMillis, new ResponseHandler() {
                @Override
                public void onSuccess(int command, ByteString requestBody, Packet responsePacket) {
                    Object value;
                    try {
                        value = responseConverter.convert(command, requestBody, responseType, responsePacket);
                    } catch (Throwable t) {
                        emitter.tryOnError(t);
                        return;
                    }
                    if (value == null) {
                        emitter.tryOnError(new IOException("reply to cmd " + command + " converted to null: "
                                + responsePacket.getContent()));
                        return;
                    }
                    emitter.onNext(value);
                    emitter.onComplete();
                }

                @Override
                public void onError(Throwable error) {
                    emitter.tryOnError(error);
                }
            });
            emitter.setCancellable(() -> bizSocket.cancel(context));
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
        Type type = method.getGenericReturnType();
        if (!(type instanceof ParameterizedType)) return Object.class;
        Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
        if (arg instanceof WildcardType) {
            Type[] upper = ((WildcardType) arg).getUpperBounds();
            arg = upper.length > 0 ? upper[0] : Object.class;
        }
        return arg;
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
            if (bizSocket == null) throw new IllegalStateException("bizSocket is required");
            if (requestConverter == null) throw new IllegalStateException("requestConverter is required");
            if (responseConverter == null) throw new IllegalStateException("responseConverter is required");
            return new BizSocketRxSupport(this);
        }
    }
}
