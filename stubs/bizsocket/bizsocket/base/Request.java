/*
 * Replacement of the bizsocket library's called surface, written for this project because the
 * library is not served by any registry. Only what the app's code calls is here.
 */
package bizsocket.base;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method as one request: the command it is sent with, how many seconds to wait
 * for the reply and a description for logs.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Request {
    int cmd();

    /** Seconds. */
    int timeout();

    String desc();
}
