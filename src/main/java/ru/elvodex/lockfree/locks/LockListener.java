/*
 * Callback the lock views invoke with each finished entry's result and code.
 */
package ru.elvodex.lockfree.locks;

public interface LockListener {
	public void onLock(boolean state, long pass, int swipeCode, int ladder);
}
