/*
 * Configured node that runs a named extension method. At class load, a callback given to
 * IceParse.init records an IceInst for every method carrying Ext, keyed by its value, and EXTS
 * receives the names from IceParse.paths. Configuration arrives through put: known keys go to
 * inherited setters, precv collects keys whose stored values are templates, and anything else
 * lands in prop. checkAttr must run before exec to resolve instx from ext, and exec then runs the
 * inherited logic and invokes the extension with this node and the context.
 */
package tech.ixnolio.mcore.handle.ext;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tech.ixnolio.IContext;
import tech.ixnolio.ist.IceInst;
import tech.ixnolio.ist.IceParse;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.para.PError;
import tech.ixnolio.util.TL;

public class FnExt extends InExt {

    /**
     * Filled once in the static block below and not changed by this class.
     */
    public static final Set<String> EXTS = new HashSet<>();

    static {
        IceParse.init(ExtService.class, "tech.ixnolio.mcore.ext", (m, ts, obj) -> {
            Ext ext = m.getAnnotation(Ext.class);
            if (ext == null) {
                return;
            }
            ts.put(ext.value(), new IceInst(m, obj));
        });
        EXTS.addAll(IceParse.paths(ExtService.class));
    }

    private String ext;

    private IceInst instx;

    /**
     * Keys listed under precv have their values parsed as templates by get. Entries only
     * accumulate, so repeated precv settings add to the set.
     */
    private final Set<String> precv = new HashSet<>(1);

    @Override
    public void exec(IContext ctx) {
        // instx stays null until checkAttr finds the extension, so running exec before checkAttr,
        // or after a lookup that found nothing, fails here.
        if (instx == null) {
            throw new RuntimeException("not found exts plugin ==>" + ext);
        }
        // The inherited exec runs before the extension is invoked.
        super.exec(ctx);
        try {
            instx.exec(this, ctx);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // The extension's own exception (e.g. PError 1002) reaches the caller as it was thrown.
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException("执行扩展节点异常==>" + ext, t);
        }
    }

    @Override
    public String put(String key, String value) {
        // Known keys are routed to setters and not stored in prop, so containsKey("ext") stays
        // false. The return is the new value, not the previous one that Map.put would give.
        switch (key) {
            case "ext":
                this.ext = value;
                break;
            case "attr":
                this.setAttr(value);
                break;
            case "id":
                this.setId(value);
                break;
            case "check":
                this.setCheck(value);
                break;
            case "const":
                this.setConst(value);
                break;
            case "desc":
                this.setDesc(value);
                break;
            case "end":
                this.setEnd(value);
                break;
            case "inst":
                this.setInst(value);
                break;
            case "para":
                this.setPara(value);
                break;
            case "require":
                this.setRequire(value);
                break;
            case "user":
                this.setUser(value);
                break;
            case "var":
                this.setVar(value);
                break;
            case "precv":
                // precv is split on commas without trimming, so "a, b" registers "a" and " b".
                this.precv.addAll(Arrays.asList(value.split(",")));
                break;
            default:
                prop.put(key, value);
        }
        return value;
    }

    /**
     * 获取key对应的值
     *
     * @param ctx 上下文
     * @param key 键值
     * @return 结果
     */
    @Override
    public String get(IContext ctx, String key) {
        // The raw lookup goes to prop only, so keys consumed by put's setters are not found there.
        String _tmp_key = super.get(key);
        if (this.precv.contains(key)) {// 临时存放的键值，需要解析内部的值
            // A precv key with no usable value is an error (PError 1002) rather than an empty
            // result, while other keys return the raw value, null included, without parsing.
            if (TL.isEmpty(_tmp_key)) {
                throw new PError(1002, MessageFormat.format("通过键{0}获取的临时键为空", key));
            }
            return this.parse(ctx, _tmp_key);
        }
        return _tmp_key;
    }

    @Override
    protected void checkAttr() {
        // ext is required, and the lookup result is kept even when nothing is found, which exec
        // then reports.
        if (TL.isEmpty(this.ext)) {
            throw new RuntimeException("FN节点「ext」属性不能为空.");
        }
        instx = IceParse.get(ExtService.class, this.ext);
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.EXT;
    }

    @Override
    public String toString() {
        return "FnExt{"
                + "prop=" + prop
                + ",id=" + id
                + ",_id=" + _id
                + ", desc=" + desc
                + ", node=" + fns + '}';
    }

    @Override
    public String remove(Object key) {
        // remove, putAll and clear act on prop alone, and putAll bypasses put's routing, so an ext
        // or precv entry passed this way is stored as a plain property.
        return this.prop.remove(key);
    }

    @Override
    public void putAll(Map m) {
        this.prop.putAll(m);
    }

    @Override
    public void clear() {
        this.prop.clear();
    }
}
