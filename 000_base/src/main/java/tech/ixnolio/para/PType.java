/*
 * Parameter types whose check accepts every value, except that ASC and ASCII reject text
 * containing a char code of 128 or more.
 */
package tech.ixnolio.para;

/**
 * 参数类型：STR/STRING为任意文本，ASC/ASCII只含ASCII字符；ARRAY、OBJ、MUX由调用方另行检查。
 */
public enum PType {
    STR, STRING, ASC, ASCII, ARRAY, OBJ, MUX;

    /**
     * 值符合本类型时返回true。
     */
    public boolean check(String val) {
        switch (this) {
            case ASC:
            case ASCII:
                return val.chars().allMatch(c -> c < 128);
            default:
                return true;
        }
    }
}
