/*
 * A chained string builder: i starts a chain, a appends (a null becomes "null"), and e returns the
 * text.
 */
package tech.ixnolio.util;

/**
 * 字符串拼接：L.i(a).a(b).e(c) 得到 a+b+c。
 */
public class L {

    private final StringBuilder sb = new StringBuilder();

    public static L i(Object obj) {
        return new L().a(obj);
    }

    public L a(Object obj) {
        sb.append(obj);
        return this;
    }

    public String e() {
        return sb.toString();
    }

    public String e(Object obj) {
        return a(obj).e();
    }
}
