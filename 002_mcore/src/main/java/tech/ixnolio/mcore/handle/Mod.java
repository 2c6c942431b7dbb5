/*
 * Defines the base node of a module tree: each node has an id, an attribute key derived from it,
 * declared references, and a list of child nodes. Subclasses override getInstType, exec and
 * checkAttr, and addNode runs the child's checkAttr before linking it to this parent. packMod then
 * walks the children and registers each PAGE, EXP, DATA, FUNC or CGI child in a map under the path
 * its IPack returns.
 */
package tech.ixnolio.mcore.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.util.TL;

@Eatc(name = "MOD",title = "模块",nodes = { "DATA", "EXP", "FUNC", "MIF", "PAGE" })
public class Mod {

	/** 业务类型 */
	public enum Type {
		/** 展示页面，本节点通常业务属主 */
		PAGE,
		/** 功能节点 */
		FUNC,
		/** 导出节点 */
		EXP,
		/** 数据节点，指的是说有无逻辑关系的简单的，直接务属于实体的DML操作 */
		DATA,
		/** 指定SQL */
		SQL,
		/** 执行存档过程操作 */
		PROC,
		/** 数据连接（Java） */
		LI,
		/** （业务需要时）切换到业务数据库连接 */
		DB,
		/** （业务需要时）切换到超级系统数据库连接 */
		DDL,
		/** 返回执行Java功能类主体 */
		CLZZ,
		/** 校验数据，叶子节点 */
		CHECK,
		/** 业务批量业务节点 */
		BAT,
		/** 数据标记维护 */
		DT,
		/** 变量模块:方法集 */
		MOD,
		/** 连表 */
		JOIN,
		/** 树 */
		TREE,
		/** sdb数据库 */
		SDB,
		/** 外挂http执行 */
		HTTP,
		/** amq消息 */
		AMQ,
		/** mqtt消息 */
		EMQ,
		BACKUP,
		/** 脚本执行:js */
		JS,
		/** cvs文件操作 */
		CVS,
		/** 扩展技能Java使用*/
		EXT,
		/** Cgi节点,静默模式（Silent）*/
		CGI,
		/** 待完成:状态catch；本节点捕获状态下的节点调用 */
		ACGI,
		/** ES支持 */
		ES
	}

	@Eat(name = "id", title = "节点标识", sort = 1, type = "str32", require = true, tip = "唯一值，用于标识。", option = false)
	protected String id;
	// Keeps the generated id; setId changes id and attrId but leaves this untouched.
	protected String _id;
	protected String attrId;
	protected String var;
	@Eat(name = "desc", title = "描述", type = "text", tip = "描述")
	protected String desc;
	protected Mod mod;
	@Eat(name = "para", title = "引用参数声明", type = "str32", sort = 6, tip = "参数声明，支持多个参数名称同时声明，用逗号分隔。", group = "quote")
	protected String[] para;
	@Eat(name = "attr", title = "引用属性声明", type = "str32", sort = 6, tip = "属性声明，支持多个属性名称同时声明，用逗号分隔。", group = "quote")
	protected String[] attr;
	@Eat(name = "user", title = "引用当前登录用户属性声明", type = "str32", sort = 6, tip = "当前登录用户的属性名称，支持同时声明多个属性，多个属性之间用逗号分隔。", group = "quote")
	protected String[] user;
	@Eat(name = "inst", title = "引用实例声明", type = "str32", sort = 6, tip = "变量声明，支持多个变量名称同时声明，用逗号分隔。", group = "quote")
	protected String[] inst;
	@Eat(name = "cnst", title = "引用常量声明", type = "str32", sort = 6, tip = "常量声明，支持多个常量名称同时声明，用逗号分隔。", group = "quote")
	protected String[] cnst;

	protected final List<Mod> fns = new ArrayList<>();
	
	// Shared by all instances and incremented once per construction; it is never reset.
	private static int _count = 1;

	protected final Logger LOG = LogManager.getLogger(getClass());
	
	public Mod() {
		// The type name comes from the subclass override, so a plain Mod built when the counter is
		// 1 gets "MOD-0001" and the attrId "@MOD-0001".
		id = _id = String.format( "%s-%04d", getInstType().name(), _count++ );
		attrId = "@" + id;
	}

	public void setId(String id) {
		this.id = id;
		this.attrId = "@" + id;
	}

	public void setVar(String var) {
		this.var = "@" + var;
	}
	
	// Returns the name as given to setVar by dropping the "@" that setVar added, or "@" alone when
	// no var was set.
	public String getVar() {
		if( var == null ) {
			return "@";
		}
		return var.substring(1);
	}

	public void setPara(String para) {
		if( TL.isEmpty(para) ) { return; }
		this.para = para.split(",");
	}
	
	public String[] getParaNames() {
		return para;
	}

	public void setAttr(String attr) {
		if( TL.isEmpty(attr) ) { return; }
		this.attr = procArray( attr,"@");
	}

	public void setUser(String user) {
		if( TL.isEmpty(user) ) { return; }
		this.user = procArray( user,"$");
	}

	public void setInst(String inst) {
		if( TL.isEmpty(inst) ) { return; }
		this.inst = procArray( inst,"$");
	}

	public void setConst(String cnst) {
		if( TL.isEmpty(cnst) ) { return; }
		this.cnst = procArray( cnst,"#");
	}

	// Only the whole string is trimmed before splitting, and the TreeSet removes duplicates and
	// sorts, so "b,a,b" with prefix "@" becomes ["@a","@b"].
	protected String[] procArray(String para, String prefix) {
		String[] mm = para.trim().split(",");
		TreeSet<String> ts = new TreeSet<>();
		for( String m : mm ) {
			if( prefix == null ) {
				ts.add( m );
			}
			else {
				ts.add( prefix + m );
			}
		}
		return ts.toArray( new String[] {} );
	}

	// Writes the value under attrId and, when a var was set, under "@"+var too, so readers can use
	// either name.
	public void attr(IContext ctx,Object val) {
		ctx.attr(getAttrId(), val);

		if( var != null ) {
			ctx.attr( var, val);
		}

	}

	// checkAttr runs before the child is added, so a subclass check that throws keeps the child
	// out of the list.
	public void addNode(Mod inst) {
		inst.checkAttr();
		fns.add(inst);
		inst.setMod(this);
	}
	
	public String getAttrId() {
		return attrId;
	}

	// Calling this on a node type that does not override it throws.
	public void exec(IContext ctx) {
		throw new UnsupportedOperationException("本节点未实现任何业务");
	}

	protected void checkAttr() {
	}

	public Type getInstType() {
		return Type.MOD;
	}

	public String getId() {
		return id;
	}

	/**
	 * <p>Getter for the field <code>desc</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * <p>Setter for the field <code>desc</code>.</p>
	 *
	 * @param desc a {@link java.lang.String} object.
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * <p>Getter for the field <code>mod</code>.</p>
	 *
	 * @return a {@link tech.ixnolio.mcore.handle.Mod} object.
	 */
	public Mod getMod() {
		return mod;
	}

	/**
	 * <p>Setter for the field <code>mod</code>.</p>
	 *
	 * @param mod a {@link tech.ixnolio.mcore.handle.Mod} object.
	 */
	public void setMod(Mod mod) {
		this.mod = mod;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		Type type = this.getInstType();
		return "{id=" + id + ",_id=" + _id + ", desc=" + desc + ", node=" + fns + "} from by "
				+ type + "\n";
	}

	/**
	 * <p>packMod.</p>
	 *
	 * @param mods a {@link java.util.Map} object.
	 * @param pack a {@link tech.ixnolio.mcore.handle.IPack} object.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final void packMod(Map<String,Mod> mods,IPack pack) {
		// Only direct children are visited; a later child whose path equals an earlier one
		// replaces it in the map.
		fns.forEach(mm -> {
			switch (mm.getInstType()) {
			case PAGE:
			case EXP:
			case DATA:
			case FUNC:
			case CGI:
			    String path = pack.proc(this, mm);
				LOG.debug("加载节点{}",path);
				mods.put( path, mm );
				break;
			default:
				LOG.warn("终止加载无效的业务节点"+mm.getInstType()+"@"+mm);
			}
		});
	}
}
