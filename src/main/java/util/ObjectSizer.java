/*
 * Reads heap use from the shared Runtime and asks for collection through System.gc, so a figure
 * read after putOutTheGarbage reflects collected memory when the JVM honours the requests.
 */
package util;

/**
 * JVM memory figures for the log.
 */
public class ObjectSizer {

	/**
	 * Bytes of heap in use: total memory less free memory.
	 */
	public static long getMemoryUse() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}

	/**
	 * Asks the JVM to collect garbage a few times, pausing briefly between requests.
	 */
	public static void putOutTheGarbage() {
		for(int i = 0; i < 4; i++){
			System.gc();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller still sees the interruption, then
				// skips the remaining requests.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
