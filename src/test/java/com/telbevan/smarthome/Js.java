package com.telbevan.smarthome;

import com.facebook.react.bridge.Promise;

/** The JS side's end of a promise, for tests: waits for the answer while the phone runs. */
public class Js {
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
