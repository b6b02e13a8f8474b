// Stands in for the missing org.dratevan SIP library (tools): one-shot timer on its own thread.
package org.dratevan.tools;

public class Timer implements Runnable {
	private final long time;
	private final String label;
	private final TimerListener listener;
	private volatile boolean active = false;
	private Thread thread;

	public Timer(long t_msec, String label, TimerListener listener) {
		this.time = t_msec;
		this.label = label;
		this.listener = listener;
	}

	public String getLabel() { return label; }

	public synchronized void start() {
		active = true;
		thread = new Thread(this, "Timer-" + label);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void halt() {
		active = false;
		if (thread != null && thread != Thread.currentThread()) thread.interrupt();
	}

	public void run() {
		try {
			if (time > 0) Thread.sleep(time);
		} catch (InterruptedException e) {
			return;
		}
		synchronized (this) {
			if (!active) return;
			active = false;
		}
		if (listener != null) listener.onTimeout(this);
	}
}
