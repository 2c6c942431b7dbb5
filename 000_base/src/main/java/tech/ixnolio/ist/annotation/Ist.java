/*
 * Runtime-retained method annotation that gives an endpoint its path, so reflection can see it.
 * Body parsing and the asyn self-reply flag are both off unless set.
 */
package tech.ixnolio.ist.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口方法：sid为请求路径。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Ist {

    /** 请求体的解析方式 */
    enum BodyType {
        JSON, form
    }

    String sid();

    /** 请求体解析方式，留空表示不解析 */
    BodyType[] body() default {};

    /** 为true时由方法自己完成应答 */
    boolean asyn() default false;
}
