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

/** The service method parameter that the RequestConverter turns into the request body. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Body {
}
