package com.galronor.radioonlineworld.util;

/**
 * Plain holder of playback state; the setters store values as given, with no range checks and no
 * link between position, elapsed, remaining and total.
 */
public class PlaybackProgress {

	private int position;
	private int rate;
	private int elapsed;
	private int remaining;
	private boolean paused=false;
	private int total;

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	/**
	 * This setter keeps nothing, so looping state is never stored here.
	 */
	public void setLooping(boolean looping) {
	 
	}

	public int getElapsed() {
		return elapsed;
	}

	public void setElapsed(int elapsed) {
		this.elapsed = elapsed;
	}

	public int getRemaining() {
		return remaining;
	}

	public void setRemaining(int remaining) {
		this.remaining = remaining;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
	public boolean isPaused() {
		return paused;
	}

}
