/*
 * A list of JSON values backed by an ArrayList, with every List method delegated to it, plus
 * helpers that treat each item as an object. Those helpers read items through getJSONObject, which
 * converts Maps and JSON strings, and read fields through JSONObject.getEx paths. An item of any
 * other type fails with ClassCastException. The helpers return new containers and never reorder or
 * modify this list.
 */
package tech.ixnolio.qson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * JSON数组。带Ex后缀的方法中，pk与键名都可以是JSONObject.getEx所用的点分路径。
 */
public class JSONArray extends JSON implements List<Object> {

    private final List<Object> list;

    public JSONArray() {
        list = new ArrayList<>();
    }

    /**
     * Copies the elements into a new list; the elements themselves are shared.
     */
    public JSONArray(Collection<?> c) {
        list = new ArrayList<>(c);
    }

    public JSONObject getJSONObject(int index) {
        // A plain Map item is wrapped into a new JSONObject on every call, so changes to the
        // result do not reach that item.
        return JSONObject.toObject(list.get(index));
    }

    /**
     * 用分隔符连接各项；skipEmpty为true时略过null与空串。
     */
    public String join(String separator, boolean skipEmpty) {
        StringBuilder sb = new StringBuilder();
        for (Object val : list) {
            // Emptiness is judged by toString, so any value that prints as "" is skipped too.
            if (skipEmpty && (val == null || val.toString().isEmpty())) {
                continue;
            }
            // The separator goes before every written item except the first, e.g. ["a", null, "b"]
            // with "," gives "a,b" when skipping and "a,null,b" otherwise.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(val);
        }
        return sb.toString();
    }

    /**
     * 以每项的pk值为键，整项为值；同键时后项覆盖前项。
     */
    public JSONObject toMap(String pk) {
        return toMapEx(pk, new String[0]);
    }

    /**
     * 以每项的pk值为键，值为只含keys各字段的新对象。
     */
    public JSONObject toMap(String pk, String[] keys) {
        return toMapEx(pk, keys);
    }

    public JSONObject toMapEx(String pk, String[] keys) {
        return toMapEx(pk, Arrays.asList(keys));
    }

    /**
     * 以每项pk路径的值为键；keys为空时值为整项，否则为只含这些路径的新对象。
     */
    public JSONObject toMapEx(String pk, List<String> keys) {
        JSONObject tmp = new JSONObject();
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = getJSONObject(i);
            // Keys go through String.valueOf, so a missing pk path becomes "null", and the number
            // 1 and the string "1" collide. When keys are given, each value is a fresh object
            // keyed by the path strings.
            tmp.put(String.valueOf(item.getEx(pk)), keys.isEmpty() ? item : item.cloneByKeysEx(keys));
        }
        return tmp;
    }

    /**
     * 取出每项pk路径的值组成新数组。
     */
    public JSONArray getColumnDataEx(String pk) {
        JSONArray tmp = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            tmp.add(getJSONObject(i).getEx(pk));
        }
        return tmp;
    }

    /**
     * 按pk路径的值排序（数值按大小，其余按文本，null在前）得到新数组；size大于0时只取前size项。
     */
    public JSONArray sort(String pk, boolean asc, int size) {
        // Each comparison re-reads the pk path on both items. Reversing the comparator for
        // descending order also moves nulls to the end.
        Comparator<Object> cmp = Comparator.comparing(t -> JSONObject.toObject(t).getEx(pk), JSONArray::compareVal);
        // Sorting a copy leaves this order untouched. List.sort is stable, so equal values keep
        // their relative order.
        JSONArray tmp = new JSONArray(list);
        tmp.list.sort(asc ? cmp : cmp.reversed());
        if (size > 0 && size < tmp.size()) {
            // For example, five items with size 3 give three items; size 0, or a size of at least
            // the count, returns the whole sorted copy.
            return new JSONArray(tmp.list.subList(0, size));
        }
        return tmp;
    }

    private static int compareVal(Object a, Object b) {
        if (a == null || b == null) {
            // Null ranks lowest. Mixed types compare as text, e.g. 10 against "9" compares "10"
            // with "9", so 10 sorts first.
            return a == null ? (b == null ? 0 : -1) : 1;
        } else if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * 按项相等比较两个数组：c0为两边共有的项，r1为本数组多出的项，s1为本数组缺少的项。
     */
    public JSONObject compareArrays(JSONArray target) {
        JSONArray c0 = new JSONArray(), r1 = new JSONArray(), s1 = new JSONArray();
        for (Object val : list) {
            (target.contains(val) ? c0 : r1).add(val);
        }
        for (Object val : target) {
            if (!list.contains(val)) {
                s1.add(val);
            }
        }
        return new JSONObject().fluentPut("c0", c0).fluentPut("r1", r1).fluentPut("s1", s1);
    }

    /**
     * 复制每项的pk与data各字段组成新数组。
     */
    public JSONArray copyArrayDatasEx(String pk, List<String> data) {
        return copyArrayDatasEx(pk, data, null);
    }

    /**
     * 同上，keys不为空时只复制pk值（按文本）在keys中的项。
     */
    public JSONArray copyArrayDatasEx(String pk, List<String> data, List<String> keys) {
        List<String> names = new ArrayList<>(data);
        // pk goes first so each copied object starts with the pk path, followed by the data paths
        // in order.
        names.add(0, pk);
        JSONArray tmp = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = getJSONObject(i);
            // A null keys list copies every item, and an empty one copies none.
            if (keys == null || keys.contains(String.valueOf(item.getEx(pk)))) {
                tmp.add(item.cloneByKeysEx(names));
            }
        }
        return tmp;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return list.contains(o);
    }

    @Override
    public Iterator<Object> iterator() {
        return list.iterator();
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return list.toArray(a);
    }

    @Override
    public boolean add(Object e) {
        return list.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return list.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return list.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends Object> c) {
        return list.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends Object> c) {
        return list.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return list.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return list.retainAll(c);
    }

    @Override
    public void clear() {
        list.clear();
    }

    @Override
    public Object get(int index) {
        return list.get(index);
    }

    @Override
    public Object set(int index, Object element) {
        return list.set(index, element);
    }

    @Override
    public void add(int index, Object element) {
        list.add(index, element);
    }

    @Override
    public Object remove(int index) {
        return list.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    @Override
    public ListIterator<Object> listIterator() {
        return list.listIterator();
    }

    @Override
    public ListIterator<Object> listIterator(int index) {
        return list.listIterator(index);
    }

    @Override
    public List<Object> subList(int fromIndex, int toIndex) {
        return list.subList(fromIndex, toIndex);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof List && list.equals(obj);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
