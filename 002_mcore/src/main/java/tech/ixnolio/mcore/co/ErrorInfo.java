package tech.ixnolio.mcore.co;

/**
 * <pre>
 * 错误信息
 * 
 * </pre>
 */
public class ErrorInfo {
    /**
     * <pre>
     * 错误类型
     * 
     * </pre>
     */
    public static enum ErrorType {
        NO_LOGIN, // 未登录
        TIMEOUT, // 超时
        SYS_ERR // 系统错误
    }

}
