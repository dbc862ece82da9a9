/*
 * Runs a background loop that sleeps interval milliseconds, then calls DoScroll on the applet,
 * until the thread is interrupted.
 */
package com.novell.stockticker;

public class refreshThread extends Thread
{
	private     int       interval  = 25;
	private     StockTicker    applet  = null;

	refreshThread(StockTicker app, int interval)
	{
		applet = app;
		// Zero or negative intervals keep the 25 ms default.
		if (interval > 0)
		{
			this.interval = interval;
		}
	}

	public void run()
	{
		try
		{
			for(;;)
			{
				Thread.sleep(interval);
				applet.DoScroll();
			}
		}
		catch(InterruptedException e)
		{
			// interrupted: stop scrolling
		}
	}
}
