package app.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Primary and alternate names of a field
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NameAlias {
    /** Alternative field names */
    String[] alternate() default {};

    /** Primary field name */
    String value();
}
