/*
 * Runtime-retained method annotation that describes a file upload: the form field, a target
 * directory, and an optional description that defaults to empty.
 */
package tech.ixnolio.ist.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接收上传文件：name为表单字段名，path为保存目录（相对file.dirs）。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface IstFile {

    String name();

    String path();

    String desc() default "";
}
