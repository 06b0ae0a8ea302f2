/*
 * Runtime marker for presenter classes; RecentHistory records show events only for presenters
 * carrying it.
 */
package pl.dormezo.mpp.ui.bus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Recent {

}
