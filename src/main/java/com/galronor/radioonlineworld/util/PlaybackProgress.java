package com.galronor.radioonlineworld.util;

/**
 * Plain holder of the stream volume while it fades for a duck; the setters store values as given,
 * with no range checks and no link between the volumes and the steps.
 */
public class PlaybackProgress {

	private int volumeBeforeDuck;
	private int volume;
	private int stepDown;
	private int stepUp;
	private boolean ducked=false;
	private int targetVolume;

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void setDucked(boolean ducked) {
		this.ducked = ducked;
	}

	public int getVolumeBeforeDuck() {
		return volumeBeforeDuck;
	}

	public void setVolumeBeforeDuck(int volumeBeforeDuck) {
		this.volumeBeforeDuck = volumeBeforeDuck;
	}
	
	/**
	 * This setter keeps nothing, so looping state is never stored here.
	 */
	public void setLooping(boolean looping) {
	 
	}

	public int getStepDown() {
		return stepDown;
	}

	public void setStepDown(int stepDown) {
		this.stepDown = stepDown;
	}

	public int getStepUp() {
		return stepUp;
	}

	public void setStepUp(int stepUp) {
		this.stepUp = stepUp;
	}

	public int getTargetVolume() {
		return targetVolume;
	}

	public void setTargetVolume(int targetVolume) {
		this.targetVolume = targetVolume;
	}
	public boolean isDucked() {
		return ducked;
	}

}
