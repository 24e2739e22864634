/*
 * Declares one work method that produces a String result for a task.
 */
package com.renrino.jukebox.util;

public interface ITask {
	public String doInBackground();
}
