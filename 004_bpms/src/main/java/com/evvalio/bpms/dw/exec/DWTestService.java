/*
 * Times ArrayList.retainAll on 20000 random ints against 1000 random ints, then prints the elapsed
 * milliseconds and the surviving count. removeAll returns a copy of a without any element found in
 * b.
 */
package com.evvalio.bpms.dw.exec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;

public class DWTestService {
	public static void main(String[] args) {
		int n = 20000;
		int m = 1000;
		ArrayList<Integer> a = new ArrayList<Integer>(n);
		ArrayList<Integer> b = new ArrayList<Integer>(m);
		for (int i = 0; i < n; i++) {
			a.add(RandomUtils.nextInt(n));
		}
		for (int i = 0; i < m; i++) {
			b.add(RandomUtils.nextInt(n));
		}

		long time = System.currentTimeMillis();
		a.retainAll(b);
		time = System.currentTimeMillis() - time;
		System.out.println(time);
		System.out.println(a.size());
	}

	/**
	 * Copying b into a HashSet gives constant-time average lookups; neither input list is
	 * modified.
	 */
	public static List removeAll(List a, List b) {
		LinkedList c = new LinkedList(a);
		HashSet s = new HashSet(b);
		Iterator iter = c.iterator();
		while (iter.hasNext()) {
			if (s.contains(iter.next()))
				iter.remove();
		}
		return new ArrayList(c);
	}
}
