package com.telbevan.smarthome;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The JS side, for tests: promises, callbacks and events, waited for while the phone runs. */
public class Js {
    /** Calls a module's method with a promise as its last argument and waits for it to settle. */
    public static Result promise(MainActivity activity, String module, String method, Object... args) throws Exception {
        Result result = new Result();
        JXHome.call(activity, module, method, with(args, result));
        return result.await();
    }

    /** Calls a module's method with a callback as its last argument and returns its one answer. */
    public static Object callback(MainActivity activity, String module, String method, Object... args) throws Exception {
        List<Object> got = new CopyOnWriteArrayList<>();
        JXHome.call(activity, module, method, with(args, (Callback) values -> got.add(values[0])));
        for (int i = 0; i < 1000 && got.isEmpty(); i++) JXHome.pass(10);
        if (got.size() != 1) throw new AssertionError("The callback was called " + got.size() + " times");
        return got.get(0);
    }

    private static Object[] with(Object[] args, Object last) {
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = last;
        return all;
    }

    /** The events the JS side receives from now on, each as "name data". */
    public static class Events {
        public final List<String> received = new CopyOnWriteArrayList<>();

        public Events() {
            ReactContext.jsEventListener = (name, data) -> received.add(name + " " + data);
        }

        /** Waits up to millis for an event of that name whose data holds part, and returns it. */
        public String await(String name, String part, long millis) {
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; JXHome.pass(10)) {
                for (String event : received) if (event.startsWith(name + " ") && event.contains(part)) return event;
            }
            throw new AssertionError("No event " + name + " with " + part + " in " + received);
        }

        public void stop() {
            ReactContext.jsEventListener = null;
        }
    }

    public static class Result implements Promise {
        private volatile Object value;
        private volatile String rejected;
        private volatile boolean done;

        public void resolve(Object value) { this.value = value; done = true; }

        public void reject(String code, String message) { rejected = code; done = true; }

        public void reject(String message) { rejected = message; done = true; }

        public void reject(Throwable reason) { rejected = String.valueOf(reason); done = true; }

        /** Waits up to ten seconds for the promise to settle. */
        public Result await() {
            for (int i = 0; i < 1000 && !done; i++) JXHome.pass(10);
            if (!done) throw new AssertionError("The promise never settled");
            return this;
        }

        /** The resolved value; fails when the promise was rejected. */
        public Object value() {
            await();
            if (rejected != null) throw new AssertionError("Rejected: " + rejected);
            return value;
        }

        /** The rejection code; fails when the promise resolved. */
        public String rejection() {
            await();
            if (rejected == null) throw new AssertionError("Resolved: " + value);
            return rejected;
        }
    }
}
