/**
 * Calls GameUtil.pulseLogo every 250 ms while running stays true, ignoring interrupts, and clears
 * stopPending once running is cleared.
 */
final class TickThread implements Runnable {
	boolean stopPending;
	public volatile boolean running;

	private TickThread() {
	}

	public TickThread(GameUtil owner) {
	}

	public final void run() {
		running = true;
		while (running) {
			GameUtil.pulseLogo();
			try {
				Thread.sleep(250L);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		stopPending = false;
	}
}
