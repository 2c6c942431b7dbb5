/*
 * Class-level counterpart of Eat, kept at run time, giving a name, a title, an optional list of
 * node names, a hint and a version.
 */
package tech.ixnolio.mcore.handle.ext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Eatc {

    String name();

    String title();

    String[] nodes() default {};

    String tip() default "";

    String ver() default "1.0";
}
