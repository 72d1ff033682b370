package com.evlerio.core.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DkCollectionUtils {
	/**
	 * <p>查找项目。<p>
	 * 
	 * @param c 项目列表。
	 * @param filter 过滤器。
	 * @return 查找到的项目。
	 */
	public static <T> T search(Iterable<T> c, Filter<T> filter) {
		if (c == null) {
			return null;
		}

		if (filter == null) {
			return null;
		}

		for (T t : c) {
			if (filter.filter(t)) {
				return t;
			}
		}

		return null;
	}

	/**
	 * <p>检查列表中是否存在指定项目。<p>
	 * 
	 * @param c 项目列表。
	 * @param filter 过滤器。
	 * @return <code>true</code>，如果列表中存在被过滤器过滤到的项目；<code>false</code>，如果列表中不存在被过滤器过滤到的项目。
	 */
	public static <T> boolean contains(Iterable<T> c, Filter<T> filter) {
		// A matching element that is itself null counts as absent, because search also returns
		// null for no match.
		return search(c, filter) != null;
	}

	/**
	 * <p>查找项目。<p>
	 * 
	 * @param c 项目列表。
	 * @param filter 过滤器。
	 * @return 查找到的项目。
	 */
	public static <T> List<T> searchAll(Iterable<T> c, Filter<T> filter) {
		// The result is always a new list in the iteration order of c, and it is empty when c or
		// filter is null.
		List<T> result = new ArrayList<T>();

		if (c == null) {
			return result;
		}

		if (filter == null) {
			return result;
		}

		for (T t : c) {
			if (filter.filter(t)) {
				result.add(t);
			}
		}

		return result;
	}
	
	/**
	 * <p>移除项目。<p>
	 * 
	 * @param c 项目列表。
	 * @param filter 过滤器。
	 * @return 查找到的项目。
	 */
	public static <T> T remove(Iterable<T> c, Filter<T> filter) {
		if (c == null) {
			return null;
		}

		if (filter == null) {
			return null;
		}

		for (Iterator<T> itr = c.iterator(); itr.hasNext();) {
			T t = itr.next();
			
			if (filter.filter(t)) {
				// Only the first match is removed, and c is changed in place, so its iterator must
				// support remove.
				itr.remove();
				return t;
			}
		}

		return null;
	}
}
