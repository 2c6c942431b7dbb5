/*
 * Parses one colon-separated field spec into item, label, type, default and optional length
 * limits. Values are then validated against it: checkLen tests length bounds and unCheck tests
 * type format, and each returns true when a value fails.
 */
package tech.ixnolio.mcore.handle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tech.ixnolio.para.PType;
import tech.ixnolio.qson.JSON;

class Item {
    final Logger LOG = LogManager.getLogger();
	/** 项目名 */
	public final String item;
	/** 中文名 */
	public final String name;
	/** 缺省值 */
	public final String dval;
	/** 字段类型 */
	public final PType type;

	private int min = 0;
	private int max = 0;
	/** 映射字段 */
	private String ix;
	
	/**
	 * With no colon the whole text is both item and name, typed STR; "a:b" gives item a, name b;
	 * three or four parts read item:type:name[:default]; any other count, such as "a:b:c:d:e",
	 * throws.
	 */
	public Item(String val) {
		if( !val.contains(":") ) {
			item =  val;
			name = val;
			type = PType.STR;
			dval = null;
		}
		else {
			String[] vx = val.split(":");
			switch( vx.length ) {
			case 2:
				item =  vx[0];
				name = vx[1];
				type = PType.STR;
				dval = null;
				break;
			case 3:
			case 4:
				item =  vx[0];
				if( vx[1].startsWith("@") ) {
					type = PType.MUX;
					ix = vx[1];
				}
				else if( vx[1].contains("{") ) {
					// For "str{2-10}" the type comes from the text before the brace, and min 2 and
					// max 10 come from inside it; a limit is only parsed for specs starting with
					// str or asc.
					type = PType.valueOf( vx[1].substring(0,vx[1].indexOf("{")).toUpperCase() );
					if( vx[1].startsWith("str") || vx[1].startsWith("asc") ) {
						String vm =  vx[1].substring( vx[1].indexOf("{")+1, vx[1].indexOf("}") );
						String[] vmc = vm.split("-");
						if( vmc.length == 2 ) {
							min = Integer.parseInt(vmc[0]);
							max = Integer.parseInt(vmc[1]);
						}
						else {
							LOG.info("格式限制不对{}，参考{m-n}。",vm);
						}
					}
					else {
						LOG.info("编写格式不正确{}，只有str{m-n}和asc{m-n}。",vx[1]);
					}
				}
				else {
				    type = PType.valueOf( vx[1].toUpperCase() );
				}
				name = vx[2];
				if( vx.length == 4 ) {
					dval = vx[3];
				}
				else {
					dval = null;
				}
				break;
			default:
				throw new RuntimeException("编写格式不正确"+val);
			}
		}
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	boolean checkLen(String val) {
		switch( type ) {
        case STR:
        case STRING:
        case ASC:
        case ASCII:
            // A max of 0 means no limit was set, so any length passes; with str{2-5}, "abcdef" has
            // length 6 and fails.
            if( max == 0 ) return false;

            int len = val.length();
            return len > max || len < min;
        default:
            return false;
		}
	}

	/**
	 * ARRAY and OBJ fail only when JSON parsing throws, MUX never fails, and other types defer to
	 * PType.check.
	 */
	boolean unCheck(String val) {
		switch( type ) {
		case ARRAY:
            try {
                JSON.parseArray(val);
            } catch (Exception e) {
                return true;
            }
		    break;
		case OBJ:
            try {
                JSON.parseObject(val);
            } catch (Exception e) {
                return true;
            }
		    break;
		case MUX:
			break;
		default:
            if( !type.check(val) ) {
            	return true;
            }
            break;
		}
		return false;
	}
}
