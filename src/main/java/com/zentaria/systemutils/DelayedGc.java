/*
 * Decides whether to call System.gc() by comparing a requested level with the current level, and
 * keeps calls at least delayMillis apart. A call that comes too soon wakes one daemon thread,
 * which waits out the delay and tries again. The runner object is the monitor that both sides
 * lock.
 */
package com.zentaria.systemutils;

public class DelayedGc
{
	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_LOW = 1;
	public static final int LEVEL_MEDIUM = 2;
	public static final int LEVEL_HIGH = 3;

	private static int level = LEVEL_MEDIUM;

	// Request GC delayed to this many milliseconds after the previous GC run.
	private static long delayMillis = 5000;

	// The most recent GC.
	private static long lastGcTime = 0;

	private static Thread thread;

	private static volatile boolean pending = false;


	private static Runnable runner = new Runnable()
	{
		@Override
		public void run()
		{
			while (true)
				try
				{
					synchronized (this)
					{
						try
						{
							// A freshly started thread finds pending already set and goes straight
							// to the delayed wait.
							if (!pending)
								wait();
						}
						catch (InterruptedException e)
						{}
						pending = true;
						try
						{
							wait(delayMillis);
						}
						catch (InterruptedException e)
						{}
						throttledGc();
						pending = false;
					}
				}
				catch (Throwable e)
				{}
		}
	};


	public static int getLevel()
	{
		return level;
	}


	/**
	 * Negative levels are stored as LEVEL_NONE.
	 */
	public static void setLevel(int level)
	{
		DelayedGc.level = Math.max(level, 0);
	}


	public static void requestGc(int desiredLevel)
	{
		gcIfNeeded(desiredLevel);
	}


	public static void gcIfNeeded(int desiredLevel)
	{
		if (desiredLevel <= level)
		{
			// At medium level, a medium request is skipped while SystemUtil.usedMemory() returns
			// 100.0 or less.
			if (desiredLevel == LEVEL_MEDIUM && level == LEVEL_MEDIUM)
			{
				if (SystemUtil.usedMemory() <= 100.0)
				{
					return;
				}
			}
			throttledGc();
		}
	}


	private static void throttledGc()
	{
		long now = System.currentTimeMillis();
		if (now - lastGcTime > delayMillis)
		{
			lastGcTime = now;
			runGc();
		}
		else
		{
			scheduleDelayedGc();
		}
	}


	private static void scheduleDelayedGc()
	{
		// Requests made while a delayed GC is already under way add nothing, so repeated requests
		// collapse into one.
		if (pending)
		{
			return;
		}

		synchronized (runner)
		{
			if (thread == null)
			{
				pending = true;
				thread = new Thread(runner, "delayedgc");
				thread.setDaemon(true);
				thread.start();
			}
			else
			{
				runner.notifyAll();
			}
		}
	}


	private static synchronized void runGc()
	{
		System.gc();
	}

}
