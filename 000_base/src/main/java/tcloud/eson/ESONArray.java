package tcloud.eson;

import java.util.ArrayList;

/**
 * 简单JSON数组。
 */
public class ESONArray extends ArrayList<Object> {
}
