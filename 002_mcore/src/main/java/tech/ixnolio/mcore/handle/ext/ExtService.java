/*
 * Class-level marker kept at run time, and FnExt passes this type to IceParse both to register
 * extension methods and to look one up by name.
 */
package tech.ixnolio.mcore.handle.ext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 扩展类的标识符，此标识符表示实现了扩展接口的服务
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExtService {

    String value() default "";

    String desc() default "";
}
