/*
 * Immutable pair of a success flag and a result value; the public constructors default the flag to
 * true and the data to null.
 */
package tech.ixnolio.bcore.db;

/**
 * 数据库操作结果：执行状态与结果数据。
 */
public class IResult {

    private final boolean stat;
    private final Object data;

    public IResult() {
        this(true, null);
    }

    public IResult(Object data) {
        this(true, data);
    }

    public IResult(boolean stat) {
        this(stat, null);
    }

    private IResult(boolean stat, Object data) {
        this.stat = stat;
        this.data = data;
    }

    /**
     * 执行成功时返回true。
     */
    public boolean execStat() {
        return stat;
    }

    public Object getData() {
        return data;
    }
}
