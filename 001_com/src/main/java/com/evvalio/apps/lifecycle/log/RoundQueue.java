/*
 * Keeps only the newest capacity elements in insertion order; add, get and clear all lock the
 * queue object, so threads always see a consistent list.
 */
package com.evvalio.apps.lifecycle.log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A bounded queue: once full, each add drops the oldest element.
 */
public class RoundQueue<T> {

	private final int capacity;
	private final ArrayDeque<T> queue;

	public RoundQueue(int capacity) {
		// A capacity below 1 becomes 1, so a queue made with 0 or a negative size still keeps the
		// last element.
		this.capacity = capacity < 1 ? 1 : capacity;
		this.queue = new ArrayDeque<T>(this.capacity);
	}

	public synchronized void add(T t) {
		if (queue.size() >= capacity) {
			queue.pollFirst();
		}
		queue.addLast(t);
	}

	/**
	 * A copy of the elements, oldest first.
	 */
	public synchronized List<T> get() {
		return new ArrayList<T>(queue);
	}

	public synchronized void clear() {
		queue.clear();
	}
}
