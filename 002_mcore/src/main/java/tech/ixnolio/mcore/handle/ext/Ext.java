/*
 * Marks a method as an extension, and FnExt's registration callback stores each such method under
 * this value.
 */
package tech.ixnolio.mcore.handle.ext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 扩展节点方法的标识符
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Ext {

    String value();

    String desc() default "";
}
