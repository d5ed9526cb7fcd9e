/*
 * Contract for a page layout that supplies the HTML of its five content panes.
 */
package com.evvalio.bpms.dw.exec.layout;

public interface ILayout {

	public String getTop();
	
	public String getLeft();
	
	public String getCenter();
	
	public String getRight();
	
	public String getBottom();
}
