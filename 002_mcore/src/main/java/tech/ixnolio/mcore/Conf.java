/*
 * Holds process-wide settings in static fields, filled by load from a properties file and read
 * back through static getters. load runs its steps in a fixed order: broker URL, cache client,
 * constants, date formats, data sources, sdb client, table-backed constants, then MOD modules.
 * loadDataTable queries dRead, so loadDataSource must run before it. Modules are parsed from XML
 * with MCoreDigester and handed to each Mod's packMod, between the IPack's start and end calls,
 * which fills MODS. The cache and sdb clients are only built while still null, so a reload keeps
 * the ones already created.
 */
package tech.ixnolio.mcore;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tech.ixnolio.bcore.db.Conn;
import tech.ixnolio.bcore.db.MSql;
import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.bcore.sdb.ISdb;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.cache.qdb.QdbPool;
import tech.ixnolio.cache.redis.RedisPool;
import tech.ixnolio.mcore.handle.IPack;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.mo.MoExtra;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

/**
 * @className: Conf
 */
public class Conf {

	protected static final Logger LOG = LogManager.getLogger();
	/**
	 * Filled only through Mod.packMod; loadMod and removeModByStr use whatever key packMod stored.
	 */
	private static final Map<String, Mod> MODS = new ConcurrentHashMap<>();
	/**
	 * Plain-text constants from sys.const, plus the "$"-prefixed text that loadDateFmt takes from
	 * after a date pattern's first "|".
	 */
	private static final Map<String, String> CONST = new ConcurrentHashMap<>();
	/**
	 * JSON constants: sys.const values wrapped in braces, and one id-to-value object per sys.table
	 * query.
	 */
	private static final Map<String, JSONObject> CONST_MAP = new ConcurrentHashMap<>();
	/**
	 * Keys always carry a "$" prefix: sys.date=d is stored under "$d".
	 */
	private static final Map<String, DateTimeFormatter> DFMT = new ConcurrentHashMap<>();
	/**
	 * Set by loadDataSource; a property that is missing leaves the previous value in place across
	 * reloads.
	 */
	private static DataSource dRead, dWrite;
	private static ICache cache = null;
	private static ISdb isdb = null;
	private static String broker = null;
	/**
	 * Class name from ctx.inc, or null when the key is absent; getIntercept instantiates it on
	 * each call.
	 */
	private static String intercept = null;

	/**
	 * Clears only the four maps; data sources, cache, sdb client, broker and intercept keep their
	 * values.
	 */
	public static final void release() {
		MODS.clear();
		CONST.clear();
		CONST_MAP.clear();
		DFMT.clear();
	}

	/**
	 * 获取已加载的模块
	 * 
	 * @param path : mod文件路径
	 * @return 模块节点
	 */
	public static Mod loadMod(final String path) {
		// Returns null when nothing is registered under the key.
		return MODS.get(path);
	}

	/**
	 * 获取资源使用情况
	 * 
	 * @return
	 */
	public static JSONArray _stat_() {
		JSONArray arr = new JSONArray();
		MODS.values().stream().forEach(t -> {
			// The cast requires every registered Mod to be a MoExtra; any other Mod throws
			// ClassCastException here.
			arr.add(((MoExtra) t)._stat_());
		});
		return arr;
	}

	/**
	 * 获取默认的读数据源
	 * 
	 * @return 数据源
	 */
	public static DataSource getDefaultReadDataSource() {
		return dRead;
	}

	/**
	 * 获取默认的写数据源
	 * 
	 * @return 数据源
	 */
	public static DataSource getDefaultWriteDataSource() {
		return dWrite;
	}

	/**
	 * 获取数据源
	 * 
	 * @param id : 数据源ID
	 * @return 数据源
	 */
	public static DataSource getDataSource(String id) {
		return Conn.getDataSource(id);
	}

	/**
	 * 获取常量String
	 * 
	 * @param key : 常量名称
	 * @return 常量值
	 */
	public static String getConstStr(String key) {
		// CONST is checked first, so a key in both maps yields the plain string; a CONST_MAP hit
		// comes back as JSON text, e.g. {"k":1}.
		if (CONST.containsKey(key)) {
			return CONST.get(key);
		} else if (CONST_MAP.containsKey(key)) {
			return JSON.toJSONString(CONST_MAP.get(key));
		}
		return null;
	}

	/**
	 * 是否存在常量
	 * 
	 * @param key : 常量名称
	 * @return true : 存在
	 */
	public static boolean hasConst(String key) {
		return (CONST.containsKey(key) || CONST_MAP.containsKey(key));
	}

	/**
	 * 获取常量Map
	 * 
	 * @param id : 常量名称
	 * @return 常量值
	 */
	public static JSONObject getConstMap(String id) {
		return CONST_MAP.get(id);
	}

	/**
	 * 获取日期格式化对象
	 * 
	 * @param id : 日期格式id
	 * @return 日期格式化对象
	 */
	public static DateTimeFormatter getDateFormat(String id) {
		return DFMT.get(id);
	}

	/**
	 * 加载系统配置文件
	 * 
	 * @param path : 配置文件路径
	 */
	public static void load(String path, IPack pack) {
		// CONST_MAP is not cleared here, so JSON constants and sys.table results from an earlier
		// load stay until a later step overwrites the same key.
		MODS.clear();
		CONST.clear();
		DFMT.clear();
		Conn.close();
		Properties pro = new Properties();
		// If the file can't be read, the exception stops load after the maps and connections were
		// already cleared.
		try (FileReader fr = new FileReader(path)) {
			pro.load(fr);
		} catch (IOException e) {
			LOG.error("加载核心配置文件异常", e);
			throw new RuntimeException("加载核心配置文件异常", e);
		}
		intercept = pro.getProperty("ctx.inc");
		// loadBroker can throw on a bad swi.host, which aborts every later step.
		loadBroker(pro);
		loadCache(pro);
		loadConst(pro);
		loadDateFmt(pro);
		loadDataSource(pro);
		loadSdb(pro);
		loadDataTable(pro);
		loadMod(pro, pack);
	}

	/**
	 * 加载Mod节点
	 * 
	 * @param prop : 配置对象
	 */
	private static void loadMod(Properties prop, IPack pack) {
		// mod.path is a comma list of resource paths, split without trimming.
		String[] ims = props(prop, "mod.path");
		loadModByFiles(ims, pack);
	}

	/**
	 * 根据字符串构建模块
	 * 
	 * @param xml : 模块配置内容
	 */
	public static void loadModByStr(final String xml, IPack pack) {
		// Unlike loadModByFiles, a failure here is rethrown with the XML text in its message
		// instead of being logged and skipped.
		pack.start();
		try {
			Mod mc = MCoreDigester.ref().parse(new StringReader(xml));
			mc.packMod(MODS, pack);
		} catch (Exception ex) {
			throw new RuntimeException("解析配置异常==>" + xml, ex);
		}
		pack.end();
	}

	/**
	 * 移除模块
	 * 
	 * @param path : 文件路径
	 */
	public static void removeModByStr(final String path) {
		// A no-op when no module is stored under the key.
		MODS.remove(path);
	}

	/**
	 * 根据文件加载模块
	 * 
	 * @param ims : 需要加载的mod资源
	 */
	public static void loadModByFiles(String[] ims, IPack pack) {
		pack.start();
		for (String mm : ims) {
			if (TL.isEmpty(mm)) {
				continue;
			}
			try {
				// Class.getResource resolves a leading "/" from the classpath root and any other
				// path relative to this package; a missing resource or one that is not a plain
				// file fails here, is logged, and the loop moves on.
				Mod mc = parseMod(new File(Conf.class.getResource(mm).toURI()));
				mc.packMod(MODS, pack);
			} catch (Exception ex) {
				LOG.error("解析核心业务异常==>" + mm, ex);
			}
		}
		pack.end();
	}

	private static void loadCache(Properties prop) {
		String type = prop.getProperty("db.cache.type");
		String host = prop.getProperty("db.cache.host");
		String port = prop.getProperty("db.cache.port");
		String pwd = prop.getProperty("db.cache.pwd");
		// Requires type, host and port to pass TL.isNotEmpty and no client yet; the type is
		// lower-cased, so "Redis" matches, and any other type leaves cache null.
		if (TL.isNotEmpty(type, host, port) && cache == null) {
			switch (type.toLowerCase()) {
				case "redis":
					// 6379 and 8888 are the fallback values given to TL.parseInt for each type.
					cache = RedisPool.init(host, TL.parseInt(port, 6379), pwd);
					break;
				case "qdb":
					cache = QdbPool.init(host, TL.parseInt(port, 8888));
					break;
			}
		}
	}

	private static void loadSdb(Properties prop) {
		String uri = prop.getProperty("db.sdb.uri");
		String usr = prop.getProperty("db.sdb.usr");
		String pwd = prop.getProperty("db.sdb.pwd");
		// Sdb is looked up by name so this module compiles without it; a missing class aborts
		// load, while other reflection failures are only logged and leave isdb null, so the next
		// load tries again.
		if (TL.isNotEmpty(uri) && isdb == null) {
			try {
				Class<?> sdbClass = Class.forName("tech.ixnolio.bcore.sdb.Sdb");
				Constructor<?> ctor = sdbClass.getConstructor(String.class, String.class, String.class);
				isdb = (ISdb) ctor.newInstance(uri, usr, pwd);
			} catch (ClassNotFoundException e) {
				LOG.warn("未找到bcore-sdb.jar包，请在项目中增加bcore-sdb包。");
				throw new RuntimeException("未找到bcore-sdb.jar包，请在项目中增加bcore-sdb包。");
			} catch (IllegalAccessException | IllegalArgumentException | InstantiationException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
				LOG.warn("加载Sdb类异常。", e);
			}
		}
	}

	private static void loadBroker(Properties prop) {
		broker = prop.getProperty("swi.host");
		if (TL.isNotEmpty(broker)) {
			if (broker.startsWith("http://") || broker.startsWith("https://")) {
				if (!broker.endsWith("/")) {
					broker += "/";
				}
			} else {
				throw new RuntimeException("swi.host配置必须以http://或https://开头；请重新配置。");
			}
		}
	}

	public static String getBroker() {
		return broker;
	}

	public static ICache getICache() {
		return cache;
	}

	public static ISdb getSdb() {
		return isdb;
	}

	private static void loadDataSource(Properties prop) {
		// Every non-empty entry overwrites dWrite, so with db.write=w1,w2 the last one, w2, wins;
		// db.read works the same way.
		String[] ims = props(prop, "db.write");
		if (ims.length > 0) {
			for (String mm : ims) {
				if (TL.isEmpty(mm)) {
					continue;
				}
				dWrite = Conn.getDataSource(mm);
			}
		}
		ims = props(prop, "db.read");
		if (ims.length > 0) {
			for (String mm : ims) {
				if (TL.isEmpty(mm)) {
					continue;
				}
				dRead = Conn.getDataSource(mm);
			}
		} else {
			// Without db.read, reads go to the write source.
			dRead = dWrite;
		}
	}

	private static void loadConst(Properties prop) {
		// sys.const names the keys; each value sits under sys.const.<name>, e.g. sys.const=a,b
		// with sys.const.a=x and sys.const.b={"k":1} puts a in CONST and b, parsed, in CONST_MAP.
		String[] ims = props(prop, "sys.const");
		String tmp;
		for (String mm : ims) {
			tmp = prop.getProperty("sys.const." + mm);
			if (tmp == null || tmp.isEmpty()) {
				continue;
			} else if (tmp.startsWith("{") && tmp.endsWith("}")) {
				CONST_MAP.put(mm, JSON.parseObject(tmp));
			} else {
				CONST.put(mm, tmp);
			}
		}
	}

	private static void loadDataTable(Properties prop) {
		String[] ims = props(prop, "sys.table");
		if (ims == null || ims.length == 0) {
			LOG.debug("sys.table empty， skip.");
			return;
		} else if (dRead == null) {
			LOG.warn("Datasource is null ,can't init sys.table node.");
			return;
		}
		// Runs only with a read source and at least one table name; the queries use dRead.
		MSql msql = MSql.init(dRead);
		String tmp;
		for (String mm : ims) {
			tmp = prop.getProperty("sys.table." + mm);
			if (tmp == null || tmp.isEmpty()) {
				continue;
			}
			// sys.table.<name> holds a query; each row becomes one key-value pair, read from
			// ID/VAL when the row has an upper-case ID column, else from id/val.
			RecordSet<Record> rs = msql.query(tmp);
			JSONObject tmp_ox = new JSONObject();
			Record r;
			while (rs.next()) {
				r = rs.getRecord();
				if (r.containsKey("ID")) {
					tmp_ox.fluentPut(r.getString("ID"), r.getString("VAL"));
				} else {
					tmp_ox.fluentPut(r.getString("id"), r.getString("val"));
				}
			}
			// Runs after loadConst, so it replaces a sys.const JSON entry of the same name.
			CONST_MAP.put(mm, tmp_ox);
		}
	}

	/**
	 * 日期格式是否存在
	 * 
	 * @param str : 日期格式id
	 * @return true : 存在
	 */
	public static boolean hasDF(String str) {
		return DFMT.keySet().contains(str);
	}

	private static void loadDateFmt(Properties prop) {
		String[] ims = props(prop, "sys.date");
		String tmp;
		for (String mm : ims) {
			// sys.date lists ids; each pattern sits under sys.date.fmt.<id>, and
			// DateTimeFormatter.ofPattern throws on an invalid one, stopping load.
			tmp = prop.getProperty("sys.date.fmt." + mm);
			if (tmp == null || tmp.isEmpty()) {
				continue;
			}
			if (tmp.contains("|")) {
				String[] parts = tmp.split("\\|");
				DFMT.put("$" + mm, DateTimeFormatter.ofPattern(parts[0]));
				// "yyyy-MM-dd|a|b" splits into three parts, so the constant is the rest after the
				// first "|", "a|b"; "yyyy-MM-dd|x" stores "x".
				if (parts.length > 2) {
					CONST.put("$" + mm, tmp.substring(parts[0].length() + 1));
				} else {
					CONST.put("$" + mm, parts[1]);
				}
			} else {
				DFMT.put("$" + mm, DateTimeFormatter.ofPattern(tmp));
			}
		}
	}

	/**
	 * Absent or empty yields an empty array; entries are not trimmed, so "a, b" gives "a" and "
	 * b", and String.split drops trailing empty entries.
	 */
	private static String[] props(Properties prop, String key) {
		String tmp = prop.getProperty(key);
		if (tmp == null || tmp.isEmpty()) {
			return new String[0];
		}
		if (tmp.contains(",")) {
			return tmp.split(",");
		} else {
			return new String[] { tmp };
		}
	}

	/**
	 * 解析mod文件
	 * 
	 * @param f : 文件对象
	 * @return 模块节点
	 * @throws Exception
	 */
	private static Mod parseMod(File f) throws Exception {
		return MCoreDigester.ref().parse(f);
	}

	/**
	 * 获取拦截器
	 * 
	 * @return 拦截器
	 */
	public static WIntercept getIntercept() {
		// Builds a new instance per call through its public no-arg constructor; a class that can't
		// be found or created is logged and replaced by the base WIntercept.
		if (intercept == null) {
			return new WIntercept();
		}
		try {
			return (WIntercept) Class.forName(intercept).newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
			LOG.warn("初始化拦截器{}异常，请检查配置文件是否可用，现加载默认拦截器...", intercept, ex);
			return new WIntercept();
		}
	}
}
