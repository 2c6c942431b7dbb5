/*
 * Builds a single Commons Digester at class load and lends it to Conf, whose loadModByStr and
 * parseMod call ref() before each parse. The root MOD element becomes a Mod that parse returns.
 * Each MCDS_KEYS pattern creates its class, copies the element's XML attributes onto that object's
 * properties, and when the element closes, passes it to addNode on the object beneath it, its
 * parent element's object. Nested patterns reuse this, so a DT under MOD/DATA/SQL is handed to the
 * FnSql, not to the MoData.
 */
package tech.ixnolio.mcore;

import org.apache.commons.digester3.Digester;

/**
 * Holds one Digester whose rules map MOD XML elements onto handler objects. ref() clears this same
 * instance (what a failed parse left on its stacks) and hands it with its rules to every caller.
 */
public class MCoreDigester {

	@SuppressWarnings("deprecation")
	private final Digester digester = new Digester();
	/**
	 * Built during class initialization, so the rules exist before the first ref() call.
	 */
	private static final MCoreDigester MD_REF = new MCoreDigester();

	/**
	 * MCDS_KEYS is an instance field declared below, yet it is filled before this body runs,
	 * because Java runs all instance field initializers before the constructor body.
	 */
	@SuppressWarnings("deprecation")
	private MCoreDigester() {
		// Turns off DTD validation, so MOD files need no DOCTYPE.
		digester.setValidating(false);
		try {
			// Both features stop the SAX parser from loading external general and parameter
			// entities named in a MOD file.
			digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
			digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ex) {
			// 解析器不支持该特性时保持默认设置
		}
		// MOD gets no addSetNext rule: its object stays at the bottom of the stack and parse
		// returns it.
		digester.addObjectCreate("MOD", "tech.ixnolio.mcore.handle.Mod");
		digester.addSetProperties("MOD");
		// Example: for <MOD><DATA><SQL/></DATA></MOD>, a MoData and then an FnSql are created;
		// when SQL closes, MoData.addNode receives the FnSql, and when DATA closes, Mod.addNode
		// receives the MoData.
		for (String[] ks : MCDS_KEYS) {
			digester.addObjectCreate(ks[0], ks[1]);
			digester.addSetProperties(ks[0]);
			// The third argument names the class used as addNode's parameter type, so the parent
			// needs an addNode that accepts this class.
			digester.addSetNext(ks[0], "addNode", ks[1]);
		}
	}

	public static Digester ref() {
		// clear() drops the stacks and state left by an earlier parse but keeps the rules, so
		// every caller gets the same configured object.
		MD_REF.digester.clear();
		return MD_REF.digester;
	}

	@SuppressWarnings("deprecation")
	final String[][] MCDS_KEYS = { // 基础属性节点
			{ "MOD/DATA", "tech.ixnolio.mcore.handle.mo.MoData" }, // 数据组件
			{ "MOD/EXP", "tech.ixnolio.mcore.handle.mo.MoExp" }, // 表达式组件
			{ "MOD/FUNC", "tech.ixnolio.mcore.handle.mo.MoFunc" }, // 功能组件
			{ "MOD/PAGE", "tech.ixnolio.mcore.handle.mo.MoPage" }, // 页面功能
			{ "MOD/MIF", "tech.ixnolio.mcore.handle.mo.MoInterFace" }, // 接口
			{ "MOD/DATA/CVS", "tech.ixnolio.mcore.handle.fn.FnConvertSource" }, // 配置转换
			{ "MOD/EXP/CVS", "tech.ixnolio.mcore.handle.fn.FnConvertSource" }, // 配置转换
			{ "MOD/FUNC/CVS", "tech.ixnolio.mcore.handle.fn.FnConvertSource" }, // 配置转换
			{ "MOD/PAGE/CVS", "tech.ixnolio.mcore.handle.fn.FnConvertSource" }, // 配置转换
			{ "MOD/MIF/CVS", "tech.ixnolio.mcore.handle.fn.FnConvertSource" }, // 配置转换
			{ "MOD/DATA/CHECK", "tech.ixnolio.mcore.handle.fn.FnCheck" }, // 数据组件校验
			{ "MOD/EXP/CHECK", "tech.ixnolio.mcore.handle.fn.FnCheck" }, // 数据组件校验
			{ "MOD/FUNC/CHECK", "tech.ixnolio.mcore.handle.fn.FnCheck" }, // 数据组件校验
			{ "MOD/PAGE/CHECK", "tech.ixnolio.mcore.handle.fn.FnCheck" }, // 数据组件校验
			{ "MOD/MIF/CHECK", "tech.ixnolio.mcore.handle.fn.FnCheck" }, // 数据组件校验
			{ "MOD/DATA/TREE", "tech.ixnolio.mcore.handle.fn.FnTree" }, // 树结构转换
			{ "MOD/EXP/TREE", "tech.ixnolio.mcore.handle.fn.FnTree" }, // 树结构转换
			{ "MOD/FUNC/TREE", "tech.ixnolio.mcore.handle.fn.FnTree" }, // 树结构转换
			{ "MOD/PAGE/TREE", "tech.ixnolio.mcore.handle.fn.FnTree" }, // 树结构转换
			{ "MOD/MIF/TREE", "tech.ixnolio.mcore.handle.fn.FnTree" }, // 树结构转换
			{ "MOD/DATA/FN", "tech.ixnolio.mcore.handle.ext.FnExt" }, // 自定义配置扩展功能
			{ "MOD/EXP/FN", "tech.ixnolio.mcore.handle.ext.FnExt" }, // 自定义配置扩展功能
			{ "MOD/FUNC/FN", "tech.ixnolio.mcore.handle.ext.FnExt" }, // 自定义配置扩展功能
			{ "MOD/PAGE/FN", "tech.ixnolio.mcore.handle.ext.FnExt" }, // 自定义配置扩展功能
			{ "MOD/MIF/FN", "tech.ixnolio.mcore.handle.ext.FnExt" }, // 自定义配置扩展功能
			{ "MOD/DATA/CLZZ", "tech.ixnolio.mcore.handle.fn.FnClzz" }, // 自定义功能属性
			{ "MOD/EXP/CLZZ", "tech.ixnolio.mcore.handle.fn.FnClzz" }, // 自定义功能属性
			{ "MOD/FUNC/CLZZ", "tech.ixnolio.mcore.handle.fn.FnClzz" }, // 自定义功能属性
			{ "MOD/PAGE/CLZZ", "tech.ixnolio.mcore.handle.fn.FnClzz" }, // 自定义功能属性
			{ "MOD/MIF/CLZZ", "tech.ixnolio.mcore.handle.fn.FnClzz" }, // 自定义功能属性
			{ "MOD/DATA/JOIN", "tech.ixnolio.mcore.handle.fn.FnJoin" }, // 节点引入
			{ "MOD/EXP/JOIN", "tech.ixnolio.mcore.handle.fn.FnJoin" }, // 节点引入
			{ "MOD/FUNC/JOIN", "tech.ixnolio.mcore.handle.fn.FnJoin" }, // 节点引入
			{ "MOD/PAGE/JOIN", "tech.ixnolio.mcore.handle.fn.FnJoin" }, // 节点引入
			{ "MOD/MIF/JOIN", "tech.ixnolio.mcore.handle.fn.FnJoin" }, // 节点引入
			{ "MOD/DATA/JS", "tech.ixnolio.mcore.handle.fn.FnJavaScript" }, // JS
			{ "MOD/EXP/JS", "tech.ixnolio.mcore.handle.fn.FnJavaScript" }, // JS
			{ "MOD/FUNC/JS", "tech.ixnolio.mcore.handle.fn.FnJavaScript" }, // JS
			{ "MOD/PAGE/JS", "tech.ixnolio.mcore.handle.fn.FnJavaScript" }, // JS
			{ "MOD/DATA/ES", "tech.ixnolio.mcore.handle.fn.FnElasticSearch" }, // ElasticSearch
			{ "MOD/EXP/ES", "tech.ixnolio.mcore.handle.fn.FnElasticSearch" }, // ElasticSearch
			{ "MOD/FUNC/ES", "tech.ixnolio.mcore.handle.fn.FnElasticSearch" }, // ElasticSearch
			{ "MOD/PAGE/ES", "tech.ixnolio.mcore.handle.fn.FnElasticSearch" }, // ElasticSearch
			{ "MOD/MIF/ES", "tech.ixnolio.mcore.handle.fn.FnElasticSearch" }, // ElasticSearch
			{ "MOD/DATA/PROC", "tech.ixnolio.mcore.handle.fn.FnProc" }, // PROC
			{ "MOD/EXP/PROC", "tech.ixnolio.mcore.handle.fn.FnProc" }, // PROC
			{ "MOD/FUNC/PROC", "tech.ixnolio.mcore.handle.fn.FnProc" }, // PROC
			{ "MOD/PAGE/PROC", "tech.ixnolio.mcore.handle.fn.FnProc" }, // PROC
			{ "MOD/MIF/PROC", "tech.ixnolio.mcore.handle.fn.FnProc" }, // PROC
			{ "MOD/DATA/BAT", "tech.ixnolio.mcore.handle.fn.FnBat" }, // BAT
			{ "MOD/EXP/BAT", "tech.ixnolio.mcore.handle.fn.FnBat" }, // BAT
			{ "MOD/FUNC/BAT", "tech.ixnolio.mcore.handle.fn.FnBat" }, // BAT
			{ "MOD/PAGE/BAT", "tech.ixnolio.mcore.handle.fn.FnBat" }, // BAT
			{ "MOD/MIF/BAT", "tech.ixnolio.mcore.handle.fn.FnBat" }, // BAT
			{ "MOD/DATA/SDB", "tech.ixnolio.mcore.handle.fn.FnSdb" }, // SDB
			{ "MOD/DATA/AMQ", "tech.ixnolio.mcore.handle.fn.FnAmq" }, // AMQ
			{ "MOD/FUNC/AMQ", "tech.ixnolio.mcore.handle.fn.FnAmq" }, // AMQ
			{ "MOD/PAGE/AMQ", "tech.ixnolio.mcore.handle.fn.FnAmq" }, // AMQ
			{ "MOD/DATA/EMQ", "tech.ixnolio.mcore.handle.fn.FnEmq" }, // EMQ
			{ "MOD/FUNC/EMQ", "tech.ixnolio.mcore.handle.fn.FnEmq" }, // EMQ
			{ "MOD/PAGE/EMQ", "tech.ixnolio.mcore.handle.fn.FnEmq" }, // EMQ
			{ "MOD/DATA/HTTP", "tech.ixnolio.mcore.handle.fn.FnHttp" }, // HTTP
			{ "MOD/FUNC/HTTP", "tech.ixnolio.mcore.handle.fn.FnHttp" }, // HTTP
			{ "MOD/PAGE/HTTP", "tech.ixnolio.mcore.handle.fn.FnHttp" }, // HTTP
			{ "MOD/DATA/SQL", "tech.ixnolio.mcore.handle.fn.FnSql" }, // SQL
			{ "MOD/EXP/SQL", "tech.ixnolio.mcore.handle.fn.FnSql" }, // SQL
			{ "MOD/FUNC/SQL", "tech.ixnolio.mcore.handle.fn.FnSql" }, // SQL
			{ "MOD/PAGE/SQL", "tech.ixnolio.mcore.handle.fn.FnSql" }, // SQL
			{ "MOD/MIF/SQL", "tech.ixnolio.mcore.handle.fn.FnSql" }, // SQL
			{ "MOD/DATA/BK", "tech.ixnolio.mcore.handle.fn.FnBackup" }, // 备份功能
			{ "MOD/EXP/BK", "tech.ixnolio.mcore.handle.fn.FnBackup" }, // 备份功能
			{ "MOD/FUNC/BK", "tech.ixnolio.mcore.handle.fn.FnBackup" }, // 备份功能
			{ "MOD/PAGE/BK", "tech.ixnolio.mcore.handle.fn.FnBackup" }, // 备份功能
			{ "MOD/MIF/BK", "tech.ixnolio.mcore.handle.fn.FnBackup" }, // 备份功能
			{ "MOD/DATA/ACGI", "tech.ixnolio.mcore.handle.fn.FnAuthzCgi" }, // 授权请求
			{ "MOD/FUNC/ACGI", "tech.ixnolio.mcore.handle.fn.FnAuthzCgi" }, // 授权请求
			{ "MOD/DATA/DDL", "tech.ixnolio.mcore.handle.fn.FnDDL" }, // DDL
			{ "MOD/EXP/DDL", "tech.ixnolio.mcore.handle.fn.FnDDL" }, // DDL
			{ "MOD/FUNC/DDL", "tech.ixnolio.mcore.handle.fn.FnDDL" }, // DDL
			{ "MOD/PAGE/DDL", "tech.ixnolio.mcore.handle.fn.FnDDL" }, // DDL
			{ "MOD/MIF/DDL", "tech.ixnolio.mcore.handle.fn.FnDDL" }, // DDL
			{ "MOD/DATA/BAT/DDL", "tech.ixnolio.mcore.handle.fn.FnDDL" }, // DDL
			{ "MOD/EXP/BAT/DDL", "tech.ixnolio.mcore.handle.fn.FnDDL" }, // DDL
			{ "MOD/FUNC/BAT/DDL", "tech.ixnolio.mcore.handle.fn.FnDDL" }, // DDL
			{ "MOD/PAGE/BAT/DDL", "tech.ixnolio.mcore.handle.fn.FnDDL" }, // DDL
			{ "MOD/MIF/BAT/DDL", "tech.ixnolio.mcore.handle.fn.FnDDL" }, // DDL
			{ "MOD/DATA/DDL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/EXP/DDL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/FUNC/DDL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/PAGE/DDL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/MIF/DDL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/DATA/SQL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/EXP/SQL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/FUNC/SQL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/PAGE/SQL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/MIF/SQL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/DATA/ES/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/EXP/ES/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/FUNC/ES/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/PAGE/ES/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/MIF/ES/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/DATA/BAT/DDL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/EXP/BAT/DDL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/FUNC/BAT/DDL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/MIF/BAT/DDL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" }, // D3
			{ "MOD/PAGE/BAT/DDL/DT", "tech.ixnolio.mcore.handle.fn.d3.FnDT" } }; // D3
}
