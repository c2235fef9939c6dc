/*
 * Progress indicator that Progressor shows and hides on the UI thread.
 */
package com.telbelor;

public interface IProgress 
{
	public void show();
	public void hide();
}
