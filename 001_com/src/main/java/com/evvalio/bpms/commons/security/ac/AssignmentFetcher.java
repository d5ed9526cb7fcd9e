/*
 * Contract for checking whether a user holds a given assignment.
 */
package com.evvalio.bpms.commons.security.ac;

public abstract interface AssignmentFetcher
{
	public abstract boolean in(String assignmentId, String userid);
}
