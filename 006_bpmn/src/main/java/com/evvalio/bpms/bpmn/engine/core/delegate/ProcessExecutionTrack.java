/*
 * Record of one engine step whose fields are fixed once built; the constructor copies the given
 * list, so later changes by the caller don't alter the track.
 */
package com.evvalio.bpms.bpmn.engine.core.delegate;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessElement;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程执行轨迹：引擎运行一个元素的结果
 *
 * One step of a run: the element the engine reached, what happened there and the objects it
 * produced (the tasks created, the sub process instances started).
 */
public class ProcessExecutionTrack {

	private final ProcessElement currentElement;
	private final String description;
	private final List<Object> objectList = new ArrayList<Object>();

	public ProcessExecutionTrack(ProcessElement currentElement, String description, List<?> objects) {
		this.currentElement = currentElement;
		// A null description becomes empty and a null list an empty one.
		this.description = description == null ? "" : description;
		if (objects != null) {
			objectList.addAll(objects);
		}
	}

	public ProcessElement getCurrentElement() {
		return currentElement;
	}

	public String getDescription() {
		return description;
	}

	/** the objects the step produced, e.g. the tasks it created */
	public List<Object> getObjectList() {
		return objectList;
	}

	@Override
	public String toString() {
		// Element id, description and list text run together without separators, e.g.
		// "t1[create][...]".
		return (currentElement == null ? "" : currentElement.getId()) + description + objectList;
	}
}
