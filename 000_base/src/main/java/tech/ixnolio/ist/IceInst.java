/*
 * Pairs a reflected method with the instance it was registered with; exec invokes the method on
 * that instance. The other methods read the method's annotations: haveFile and getIstFile look at
 * IstFile, bodyType returns the first body type in Ist or null, and isAsyn is false when Ist is
 * absent.
 */
package tech.ixnolio.ist;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import tech.ixnolio.ist.annotation.Ist;
import tech.ixnolio.ist.annotation.IstFile;

/**
 * 一个已注册的接口方法及其所属实例。
 */
public class IceInst {

    private final Method method;
    private final Object target;

    public IceInst(Method method, Object target) {
        this.method = method;
        this.target = target;
    }

    public Object exec(Object... args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return method.invoke(target, args);
    }

    public boolean haveFile() {
        return method.isAnnotationPresent(IstFile.class);
    }

    public IstFile getIstFile() {
        return method.getAnnotation(IstFile.class);
    }

    public Ist.BodyType bodyType() {
        Ist ist = method.getAnnotation(Ist.class);
        return ist == null || ist.body().length == 0 ? null : ist.body()[0];
    }

    public boolean isAsyn() {
        Ist ist = method.getAnnotation(Ist.class);
        return ist != null && ist.asyn();
    }
}
