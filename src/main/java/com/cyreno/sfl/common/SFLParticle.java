/*
 * Holds the position, size, bitmap, opacity and time window of one drawn particle. Setters return
 * the particle so calls can be chained. The renderer view reads these values each frame and passes
 * update the progress through the window.
 */
package com.cyreno.sfl.common;

import android.graphics.Bitmap;
import android.os.SystemClock;

public class SFLParticle {
	
	protected float x, y;
	protected float width, height;
	protected Bitmap bitmap;
	protected float alpha = 1f;
	protected long startTime, endTime;
	
	public float getX() {
		return x;
	}
	
	public SFLParticle setX(float x) {
		this.x = x;
		return this;
	}

	public float getY() {
		return y;
	}
	
	public SFLParticle setY(float y) {
		this.y = y;
		return this;
	}
	
	public float getWidth() {
		return width;
	}
	
	public SFLParticle setWidth(float width) {
		this.width = width;
		return this;
	}
	
	public float getHeight() {
		return height;
	}
	
	public SFLParticle setHeight(float height) {
		this.height = height;
		return this;
	}
	
	public SFLParticle setSize(float size) {
		setWidth(size);
		setHeight(size);
		return this;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public SFLParticle setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		return this;
	}
	
	public float getAlpha() {
		return alpha;
	}
	
	public SFLParticle setAlpha(float alpha) {
		this.alpha = alpha;
		return this;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public SFLParticle setStartTime(long startTime) {
		this.startTime = startTime;
		return this;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	/**
	 * Both ends of the window count as alive, measured on the uptime clock, so a particle whose
	 * start is still ahead is neither alive nor expired.
	 */
	public boolean isAlive() {
		long currTime = SystemClock.uptimeMillis();
		return currTime >= startTime && currTime <= endTime; 
	}
	
	public SFLParticle setEndTime(long endTime) {
		this.endTime = endTime;
		return this;
	}
	
	/**
	 * t is the fraction of the window elapsed, 0 at start and 1 at end; this body is empty, so a
	 * plain particle keeps its position and alpha.
	 */
	public void update(float t) {
		
	}
	
	public void onEndTimeReached() {
		
	}
	
}
