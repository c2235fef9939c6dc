package com.telvator.bfglib;

/**
 * Told by bfgManager when the game should pause (an SDK view covers it) and resume.
 */
public interface bfgManagerPauseResumeDelegate
{
	void bfgManagerShouldPauseGame();

	void bfgManagerShouldResumeGame();
}
