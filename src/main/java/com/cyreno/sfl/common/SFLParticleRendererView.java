/*
 * Draws a list of timed particles in a popup view that neither dims the background nor animates in
 * or out. Each onDraw first calls the listener's onUpdate. It then draws every alive particle's
 * bitmap, scaled into the particle's rectangle, with the particle's alpha, and drops particles
 * past their end time. It calls invalidate again while any particles remain, so drawing repeats.
 * Once removals empty the list, the view removes itself from the popup manager on a posted
 * runnable.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class SFLParticleRendererView extends SFLPopupView {
	
	private static final String TAG = SFLParticleRendererView.class.getSimpleName();

	private List<SFLParticle> particleList = new ArrayList<SFLParticle>();
	/**
	 * Reused each frame to collect expired particles, so they are removed after the loop rather
	 * than while particleList is being iterated.
	 */
	private List<SFLParticle> particlesToRemove = new ArrayList<SFLParticle>(100);
	private SFLParticleRendererViewListener listener;
	/**
	 * When false, the view stays attached after its last particle expires until something removes
	 * it.
	 */
	private boolean removeSelfWhenAllParticlesDead = true;
	
	private Paint paint = new Paint();
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	
	public SFLParticleRendererView(Context context) {
		super(context);
		setClickable(false);
		setWillNotDraw(false);
	}
	
	@Override
	protected BackgroundDimType getBackgroundDimType() {
		return BackgroundDimType.NONE;
	}
	
	@Override
	protected boolean useStandardShowAnimation() {
		return false;
	}
	
	@Override
	protected boolean useStandardHideAnimation() {
		return false;
	}
	
	@Override
	protected void layoutViews(int rootWidth, int rootHeight,
			boolean hasSizeChanged) {
		invalidate();
	}
	
	public void addParticle(SFLParticle particle) {
		particleList.add(particle);
		invalidate();
	}
	
	public void addParticles(List<SFLParticle> newParticlesList) {
		particleList.addAll(newParticlesList);
		invalidate();
	}
	
	/**
	 * Clears the listener too, so no further onUpdate calls reach it, and removes the view at once
	 * instead of waiting for particles to expire.
	 */
	public void killAllParticles() {
		particleList.clear();
		listener = null;
		SFLPopupViewManager.instance().removePopupView(this);
	}
	
	public List<SFLParticle> getParticles() {
		return particleList;
	}
	
	public void setListener(SFLParticleRendererViewListener listener) {
		this.listener = listener;
	}
	
	public void setRemoveSelfWhenAllParticlesDead(
			boolean removeSelfWhenAllParticlesDead) {
		this.removeSelfWhenAllParticlesDead = removeSelfWhenAllParticlesDead;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// prevent onDraw() from running if the view is no longer part of the
		// view hierarchy.
		if (getParent() == null) {
			return;
		}
		
		long currTime = SystemClock.uptimeMillis();
		
		particlesToRemove.clear();
		
		if (listener != null) {
			listener.onUpdate();
		}
		
		for (SFLParticle particle : particleList) {
			
			if (particle.isAlive()) {
				// t is elapsed time over duration: start 1000, end 1500 and now 1250 give 250 /
				// 500 = 0.5.
				float t = (currTime - particle.getStartTime()) / ((float) (particle.getEndTime() - particle.getStartTime()));
				particle.update(t);
				// Particle alpha 0..1 is scaled to the paint's 0..255 and clamped, so values
				// outside that range don't wrap.
				paint.setAlpha(Shared.clamp(Math.round(particle.getAlpha() * 255), 0, 255));
				Bitmap bitmap = particle.getBitmap();
				srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				dstRect.set(Math.round(particle.getX()), 
						Math.round(particle.getY()),
						Math.round(particle.getX() + particle.getWidth()), 
						Math.round(particle.getY() + particle.getHeight()));
				canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
			}
			else {
				// Particles whose start is still ahead are kept for later frames; only ones past
				// their end time are collected, and each gets onEndTimeReached once, since it
				// leaves the list this frame.
				if (currTime > particle.getEndTime()) {
					particlesToRemove.add(particle);
					particle.onEndTimeReached();
				}
			}				
		}
		
		particleList.removeAll(particlesToRemove);

		if (particleList.isEmpty()) {
			// The size check means a view that never had particles, or was emptied without an
			// expiry this frame, does not post a removal here.
			if (removeSelfWhenAllParticlesDead && particlesToRemove.size() > 0) {
				// Post a runnable so this popup view isn't removed
				// inside of its own onDraw() call
				Shared.post(new Runnable() {
					
					@Override
					public void run() {
						SFLPopupViewManager.instance().removePopupView(SFLParticleRendererView.this);
					}
				});
			}
		}
		else {
			// Requesting another draw is what keeps the animation running; without it the
			// particles freeze until something else invalidates the view.
			invalidate();
		}

	}
	
	public interface SFLParticleRendererViewListener {
		public void onUpdate();
	}

}
