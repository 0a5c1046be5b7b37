/*
 * Callback interface that receives the new page index when a view changes.
 */
package com.mivevex.app3.loginfisrt;

public interface OnViewChangeListener {
	public abstract void OnViewChange(int page);
}
