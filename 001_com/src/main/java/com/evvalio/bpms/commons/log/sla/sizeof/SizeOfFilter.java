/*
 * Hook that decides, for each class, whether it is included and which of its reflected fields are
 * kept.
 */
package com.evvalio.bpms.commons.log.sla.sizeof;

import java.lang.reflect.Field;
import java.util.Collection;

public interface SizeOfFilter {
	public boolean filterClass(Class<?> clazz);

	public Collection<Field> filterFields(Class<?> clazz, Collection<Field> fields);
    
    
}
