/*
 * Runs the canvas's main loop. Each pass ticks the frame clock, updates logic, handles input and
 * repaints when needed, then sleeps for the clock's suggested time unless the canvas is
 * unthrottled. Running loops are counted on the canvas, so the last one to stop after requestStop
 * can close the MIDlet when an exit was requested.
 */
package unnamed;

final class GameLoopThread  implements Runnable {
	
	private boolean running;
	private FrameCanvas canvas;

	private GameLoopThread(FrameCanvas canvas, byte unused)
	{
		super();
		
		this.canvas = canvas;
		running = true;
	}

	public final void run()
	{
		FrameCanvas.setActiveThreads(canvas, FrameCanvas.getActiveThreads(canvas) + 1);
		while(running) 
		{
			FrameCanvas.getClock(canvas).beginFrame();
			FrameCanvas.getClock(canvas).endFrame();
			FrameCanvas.updateLogic(canvas);
			FrameCanvas.processInput(canvas);
			if (canvas.needsRepaint() || FrameCanvas.isUnthrottled(canvas))
			{
				canvas.repaint();
			}
			if (FrameCanvas.isUnthrottled(canvas))
			{
				continue;
			}
			try {
			Thread.sleep(FrameCanvas.getClock(canvas).getSleepTime());
			
			} catch (InterruptedException e) 
			{
				
				canvas
						.reportError(
								e,
								(new StringBuffer())
										.append("FrameCanvas.MainThread.sleep(")
										.append(FrameCanvas.getClock(canvas).getSleepTime()).append(")")
										.toString(), 0);
			}
		}
		FrameCanvas.setActiveThreads(canvas, FrameCanvas.getActiveThreads(canvas) - 1);
		// the last loop to stop closes the application if an exit was requested
		if(FrameCanvas.isExitRequested(canvas) && FrameCanvas.getActiveThreads(canvas) == 0)
		{
			FrameCanvas.setExitRequested(canvas, false);
			canvas.midlet.notifyDestroyed();		
		}
	}
	
	GameLoopThread(FrameCanvas canvas)
	{
		this(canvas, (byte) 0);
		
	}
	
	static void requestStop(GameLoopThread thread)
	{
			// The loop sees this only at its next check, after the current pass and its sleep.
			thread.running = false;
	}
}
