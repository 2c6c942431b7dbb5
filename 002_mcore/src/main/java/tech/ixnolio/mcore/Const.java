package tech.ixnolio.mcore;

/**
 * @className: Const
 */
public class Const {

	/**
	 * These are configuration key names, not the configured values.
	 */
	public static final String SUPPORT_CORS = "ctx.cors";// 跨域设置关键字
	public static final String LOGIN_REDIRECT = "login.uri";// 重定向常量字符
}
