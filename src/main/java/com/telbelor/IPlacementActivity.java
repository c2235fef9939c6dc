/*
 * Callbacks PlacementController invokes when placement content loads or closes.
 */
package com.telbelor;

public interface IPlacementActivity 
{
	public void onPlacementContentLoaded();
	public void onPlacementContentClosed();
}
