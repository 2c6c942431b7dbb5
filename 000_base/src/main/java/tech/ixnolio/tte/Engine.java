/*
 * Holds one shared enjoy engine behind use(). Templates built from strings are wrapped in
 * Template, which strips key prefixes before rendering.
 */
package tech.ixnolio.tte;

import java.util.HashMap;
import java.util.Map;

/**
 * 文本模板引擎，交给enjoy渲染，如「#(name)」。
 */
public class Engine {

    private static final Engine ME = new Engine();

    private final com.jfinal.template.Engine engine = new com.jfinal.template.Engine();

    public static Engine use() {
        return ME;
    }

    public Template getTemplateByString(String tpl) {
        return new Template(engine.getTemplateByString(tpl));
    }

    public static class Template {

        private final com.jfinal.template.Template tpl;

        Template(com.jfinal.template.Template tpl) {
            this.tpl = tpl;
        }

        /**
         * 以「:」（参数）或「@」（属性）开头的键去掉这一前缀后交给模板，如「:name」写作#(name)。
         */
        public String renderToString(Map<?, ?> data) {
            // Stripping happens after String.valueOf, so ":name" and "name" map to one key, and
            // the one the source yields later wins. The fresh HashMap leaves the caller's map
            // unchanged.
            Map<Object, Object> tmp = new HashMap<>();
            data.forEach((k, v) -> {
                String key = String.valueOf(k);
                tmp.put(key.startsWith(":") || key.startsWith("@") ? key.substring(1) : key, v);
            });
            return tpl.renderToString(tmp);
        }
    }
}
