/*
 * Steps an offset through a list in chunks of 100: advance(250) moves 0 to 100 to 200, then marks
 * done and leaves the offset at 200.
 */
package com.galronor.radioonlineworld.model;

public class ChunkTracker {
    private int offset;
    private boolean done;
    private int step;


    public ChunkTracker() {
        step = 100;
    }

    public int getOffset() {
        return this.offset;
    }

    public void advance(int max) {
        if((max - (offset + step)) > 0) {
            offset = offset + step;
        } else {
            done = true;
        }
    }

    public int getStep() {
        return step;
    }

    public boolean isDone() {
        return done;
    }
}
