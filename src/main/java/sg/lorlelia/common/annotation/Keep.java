package sg.lorlelia.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class or member that code shrinking must keep under its name.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
