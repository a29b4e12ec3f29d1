/*
 * Sort key for the shared pool's prepared map: lower threadState first, then earlier time, then
 * lower gid. firstEntry therefore picks sub-pools below their minimum thread count, then the
 * lowest rank.
 */
package qunar.concurrent;

/**
 * 排序关键字
 */
class StateKey implements Comparable<StateKey> {

	final int threadState;
	final long time;
	final int gid;

	StateKey(int gid, int threadState, long time) {
		this.gid = gid;
		this.threadState = threadState;
		this.time = time;
	}

	@Override
	public int compareTo(StateKey other) {
		if (this.threadState < other.threadState) {
			return -1;
		}
		if (this.threadState > other.threadState) {
			return 1;
		}
		if (this.time < other.time) {
			return -1;
		}
		if (this.time > other.time) {
			return 1;
		}
		return this.gid - other.gid;
	}

	@Override
	public String toString() {
		return threadState + "/" + time + "/" + gid;
	}
}
