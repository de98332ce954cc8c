/*
 * Runs one loading step off the user-interface thread. The constructor starts the thread at once;
 * run calls the loader method chosen by taskId, then reports taskId, or -1 on a loader error, to
 * the canvas unless it is exiting.
 */
package com.sonyericsson.meta_data;

/**
 * Runs a loading task on its own thread
 * and reports the result to the canvas when done.
 */
public final class SongLoaderThread implements Runnable {
	
	private MetaDataCanvas canvas;
	private int taskId;
	private DataLoader loader;
	private Thread thread;
	
	public SongLoaderThread(DataLoader loader, MetaDataCanvas canvas, int taskId) {
		this.canvas = canvas;
		this.taskId = taskId;
		this.loader = loader;
		this.thread = new Thread(this);
		thread.start();
	}
	
	public final void run() {
		System.out.println("Running songloader " + taskId);
		if (taskId == 0) {
			loader.loadSongs(5);
		} else if (taskId == 1) {
			loader.loadMetaData();
		} else if (taskId == 2) {			
			// Task 2 hands the loader this object and the canvas progress.
			loader.resumeLoading(this, canvas.getProgress());
		}
		System.gc();
		
		if(!canvas.exiting) {
			if(loader.hasError()) {
				System.out.println("Done -1");
				if(!canvas.exiting) {
					canvas.handleState(-1);
				}
			} else {
				System.out.println("Done " + taskId);
				canvas.handleState(taskId);
			}
		}
		thread = null;
	}
}
