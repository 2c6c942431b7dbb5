/*
 * Shared base for nodes that run SQL templates. Subclasses choose the DataSource, and checkAttr
 * requires tpl and builds the dbc helper from that source. checkAttr therefore must run before any
 * exec that uses dbc.
 */
package tech.ixnolio.mcore.handle.fn;

import javax.sql.DataSource;

import tech.ixnolio.bcore.db.ISql;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.util.TL;

public abstract class FnDb extends PFn {
    @Eat(name="dbSource", title = "数据源", type = "str32", tip = "指定处理数据源，默认为全局设置缺省数据源。")
    protected String dbSource; // 数据源
    @Eat(name="tpl", title="模板", require = true, type = "text", tip = "语句模板", sort = 3, option = false)
    protected String tpl; // 语句模板
    protected String err; // 错误描述
    protected MSql        dbc;

    public FnDb() {
    }

    /**
     * 指定数据源，默认为缺省数据源
     * 
     * @param dbSource dbSource
     */
    public void setDbSource(String dbSource) {
        this.dbSource = dbSource;
    }

    public abstract DataSource getDatabaseSource();

    public String getTpl() {
        return tpl;
    }

    public void setTpl(String tpl) {
        // 强制将tab与换行都填充成空格
        this.tpl = tpl.replaceAll("\t|\n", " ");
    }


    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }

    @Override
    protected void checkAttr() {
        if (TL.isEmpty(tpl)) {
            throw new RuntimeException(getInstType().name() + "节点，tpl属性不能为空，请编写相应脚本语句,节点号："+_id);
        } else {
            DataSource ds = getDatabaseSource();
            // When no source is available, dbc stays null and no error is raised at configuration
            // time.
            if (ds == null) {
                LOG.debug("get database source is null. skip.");
                return;
            }
            dbc = new MSql(ds);
        }
    }
    
    protected class MSql extends ISql {
        public MSql(DataSource dataSource) {
            super(dataSource);
        }

        /**
         * The helper's caching goes through the global cache from Conf rather than a per-instance
         * one.
         */
        public ICache getICache() { // 使用全局ICache设置
            return Conf.getICache();
        }

    }
}
