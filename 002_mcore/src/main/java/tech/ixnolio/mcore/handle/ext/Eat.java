/*
 * Field annotation kept at run time that describes a configurable attribute: its config key name,
 * title, value type, hint text and sort position, with defaults for the rest. PMo marks check,
 * require and code with it.
 */
package tech.ixnolio.mcore.handle.ext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 文档反向注解
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Eat {

    String name();

    String title();

    String type();

    boolean require() default false;

    String dval() default "";

    String tip() default "";

    String group() default "";

    String vals() default "";

    boolean option() default true;

    int sort() default 9;

    String ver() default "1.0";
}
