/*
 * Builds particle effects and shows each one in a new SFLParticleRendererView added as a popup
 * through SFLPopupViewManager, then returns that view. The XP collect effect sends icon particles
 * along random quadratic arcs to the XP popup's icon. Its particle count scales with the XP
 * earned, and the popup is notified as each particle lands. The sparkle field keeps relocating and
 * fading particles inside a rectangle from an onUpdate listener. The explode effect pushes
 * particles out from a rectangle's center while fading them, and each particle subclass sets x, y
 * and alpha from the progress t in update.
 */
package com.cyreno.sfl.common;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.cyreno.sfl.animation.RandomUtil;

import java.util.ArrayList;
import java.util.List;

public class SFLProgressionAnimations 
{
	/**
	 * Particle counts run from 10 to 50 depending on the XP earned. Spawn times are spread over
	 * the first 700 ms.
	 */
	private static final int XP_COLLECT_MIN_QUANTITY = 10;
	private static final int XP_COLLECT_MAX_QUANTITY = 50;
	private static final long XP_COLLECT_MAX_DURATION = 1200L;
	private static final long XP_COLLECT_SPAWN_DURATION = 700L;
	private static final float XP_COLLECT_CURVE_RANGE = 0.85f;	//percent to global midpoint to use as an arc

	public static SFLParticleRendererView startXPCollectAnimation(int startX, int startY, SFLXPEarnedPopup xpEarnedPopup, int xpCollected)
	{
		int endX, endY;
		Point endPoint = xpEarnedPopup.getXPIconPosition();
		endX = endPoint.x;
		endY = endPoint.y;
		int particleSize = xpEarnedPopup.getXPIconSize();

		Bitmap bitmap = Shared.getBitmapFromDrawable(xpEarnedPopup.getXPIconDrawable());
		long startTime = SystemClock.uptimeMillis();

		//distance between start and end points
		float distance = Shared.getLineLength(startX, startY, endX, endY);

		// xpAmount places xpCollected between the EASY goal reward and the bonus experience. For
		// example, halfway gives 0.5, and round(10 + 40 * 0.5) = 30 particles.
		float xpAmount = Shared.unlerp(SFLProgressionManager.instance().getGoalCompleteExperience(SFLGoal.Difficulty.EASY), SFLProgressionManager.instance().getBonusExperience(), xpCollected);
		int numParticles = Math.round(XP_COLLECT_MIN_QUANTITY + (XP_COLLECT_MAX_QUANTITY - XP_COLLECT_MIN_QUANTITY) * xpAmount);

		List<SFLParticle> particleList = new ArrayList<SFLParticle>();


		//create particle system
		for (int i = 0; i < numParticles; i++) {
			// Each arc's control point is offset from the midpoint by a random amount, up to 0.85
			// of half the start-to-end distance, with a random sign. A 400 px line gives offsets
			// of up to 170 px either way.
			float distanceToControlPoint = (float)(Math.random() * XP_COLLECT_CURVE_RANGE * distance / 2);
			distanceToControlPoint *= Math.random() < 0.5 ? 1 : -1;
			Point controlPoint = Shared.getPointTangentToMidPoint(startX, startY, endX, endY, distanceToControlPoint);
			SFLParticle particle = new XPCollectParticle(startX, startY, controlPoint.x, controlPoint.y, endX, endY, xpEarnedPopup);
			particle.setBitmap(bitmap);
			particle.setSize(particleSize);
			// Starts are staggered within 700 ms and each flight lasts 500 ms, so the effect ends
			// within 1200 ms of the start.
			particle.setStartTime(startTime + (long)(Math.random() * XP_COLLECT_SPAWN_DURATION));
			particle.setEndTime(particle.getStartTime() + 500L);
			particleList.add(particle);
		}

		//run animation
		SFLParticleRendererView particleRendererView = new SFLParticleRendererView(SFLApp.getContext());
		particleRendererView.addParticles(particleList);
		
		SFLPopupViewManager.instance().addPopupView(particleRendererView);
		
		return particleRendererView;
	}
	
	public static SFLParticleRendererView startSparkleFieldAnimation(Rect rect, Drawable drawable, int particleSize, int maxParticles, int totalDuration, int sparkleDuration)
	{
		Bitmap bitmap = Shared.getBitmapFromDrawable(drawable);
		long startTime = SystemClock.uptimeMillis();
		
		List<SFLParticle> particleList = new ArrayList<SFLParticle>();
		
		//create particle system
		for (int i = 0; i < maxParticles; i++) {
			SFLParticle particle = new SparkleFieldParticle();
			particle.setBitmap(bitmap);
			particle.setSize(particleSize);
			// Every sparkle particle spans the full run; when it is visible is set only by the
			// listener's alpha.
			particle.setStartTime(startTime);
			particle.setEndTime(totalDuration + startTime);
			particleList.add(particle);
		}
		
		//run animation
		SFLParticleRendererView particleRendererView = new SFLParticleRendererView(SFLApp.getContext());
		particleRendererView.addParticles(particleList);

		particleRendererView.setListener(new SFLParticleRendererView.SFLParticleRendererViewListener() {
			public void onUpdate() {
				long currTime = SystemClock.uptimeMillis();
				for (int i = 0; i < particleList.size(); i++) {
					SparkleFieldParticle particle = (SparkleFieldParticle)particleList.get(i);
					// A particle is moved once its last sparkle has passed, as long as more than
					// two sparkle durations remain in the run, so new sparkles stop near the end.
					// Its new start is random within the next sparkleDuration, at a random spot
					// that keeps it inside the rect.
					if ((particle.aliveTime + sparkleDuration < currTime) && (sparkleDuration * 2 + currTime < startTime + totalDuration)) { 
						particle.aliveTime = (int)(Math.random() * sparkleDuration) + currTime;
						particle.setX(rect.left + (float)Math.random() * (rect.width() - particleSize));
						particle.setY(rect.top + (float)Math.random() * (rect.height() - particleSize));
					}
					// Alpha is 0 before aliveTime and rises to 1 at half of sparkleDuration, then
					// falls. For example, with sparkleDuration 400, at 300 ms alpha is 2 - 1.5 =
					// 0.5.
					float alpha = 0f;
					if (particle.aliveTime < currTime) {
						alpha = (currTime - particle.aliveTime) / (sparkleDuration * 0.5f);	// *0.5f -> twice as fast as real sparkle duration (both fade in and out will happen in sparkle duration)  
						if (alpha > 1f) alpha = 2f - alpha;
					}
					particle.setAlpha(alpha);
				}
			}
		});
		SFLPopupViewManager.instance().addPopupView(particleRendererView);

		return particleRendererView;
	}
	
	public static SFLParticleRendererView startExplodeFromRect(Rect rect, Drawable drawable, int minParticleSize, int maxParticleSize, int numParticles, int duration)
	{
		List<SFLParticle> particleList = new ArrayList<SFLParticle>();
		
		Bitmap bitmap = Shared.getBitmapFromDrawable(drawable);
		long startTime = SystemClock.uptimeMillis();
		
		for (int i = 0; i<numParticles; i++)
		{
			ExplodeFromRectParticle particle = new ExplodeFromRectParticle(rect);
			particle.setBitmap(bitmap);
			particle.setSize(RandomUtil.randFloatInRange(minParticleSize, maxParticleSize)); 
			// The first half of the particles spawn near the top edge and the rest near the
			// bottom.
			particle.initPosition(i < numParticles / 2);
			particle.setStartTime(startTime);
			particle.setEndTime(duration + startTime);
			
			particleList.add(particle);
			
		}
		
		//run animation
		SFLParticleRendererView particleRendererView = new SFLParticleRendererView(SFLApp.getContext());
		particleRendererView.addParticles(particleList);

		SFLPopupViewManager.instance().addPopupView(particleRendererView);

		return particleRendererView;
	}
	
	private static class ExplodeFromRectParticle extends SFLParticle
	{
		private Rect rect;
		
		//ratio of height to explode
		private static final float EXPLODE_FROM_RECT_PARTICLE_SPEED = 0.45f;
		private static final float EXPLODE_FROM_RECT_Y_OFFSET = 0.3f;
		private static final float EXPLODE_FROM_RECT_X_BUFFER_INSET = 0.1f;
		
		private float startX, startY;
		private float dirX, dirY;
		
		
		public ExplodeFromRectParticle(Rect rect)
		{
			this.rect = rect;
		}
		
		public void initPosition(boolean spawnAtTop)
		{
			// Relies on setSize having run, because width and height bound the spawn range. startX
			// stays inside the rect, inset by 10% of its width on each side. startY lies within
			// the top or bottom 30% of the height.
			float xBufferInset = rect.width() * EXPLODE_FROM_RECT_X_BUFFER_INSET;
			float randYOffset = RandomUtil.randFloatInRange(0, rect.height() * EXPLODE_FROM_RECT_Y_OFFSET);
			startX = (RandomUtil.randFloatInRange(rect.left + xBufferInset, rect.right - width - xBufferInset)); 
			startY = spawnAtTop ? rect.top + randYOffset : rect.bottom - height - randYOffset;
			// The direction points away from the rect's center and is scaled to 0.45 of the rect
			// height, the distance covered at t = 1. For example, a 200 px high rect moves each
			// particle 90 px.
			dirX = startX - rect.centerX();
			dirY = startY - rect.centerY();
			float len = Shared.getLineLength(0, 0, dirX, dirY); 
			dirX = dirX / len * (rect.height() * EXPLODE_FROM_RECT_PARTICLE_SPEED); 
			dirY = dirY / len * (rect.height() * EXPLODE_FROM_RECT_PARTICLE_SPEED);
		}
		
		/**
		 * Moves linearly along the direction and fades as 1 - t squared, giving alpha 0.75 at t =
		 * 0.5.
		 */
		@Override
		public void update(float t)
		{
			//movement
			x = startX + dirX * t; 
			y = startY + dirY * t;
			
			//alpha
			alpha = 1 - t*t;
		}
	}

	private static class SparkleFieldParticle extends SFLParticle
	{
		/**
		 * The uptime in ms at which the current sparkle starts. It starts at 0, so the listener's
		 * first update relocates every particle.
		 */
		public long aliveTime = 0;
		
		public SparkleFieldParticle()
		{
			super();
		}
	}

	private static class XPCollectParticle extends SFLParticle 
	{
		private SFLXPEarnedPopup xpEarnedPopup;
		
		private PathMeasure pathMeasure;

		public XPCollectParticle(int startX, int startY, int controlX, int controlY, int endX, int endY, SFLXPEarnedPopup xpEarnedPopup)
		{
			super();
			
			this.xpEarnedPopup = xpEarnedPopup;
			
			Path path = new Path();
			path.moveTo(startX, startY);
			path.quadTo(controlX, controlY, endX, endY);
			// The path is measured open, so its length is the arc from start to end.
			pathMeasure = new PathMeasure(path, false);
		}
		
		@Override
		public void update(float t) 
		{
			float[] posXY = new float[2];
			// t scales the arc length, so particles move at an even speed along the curve. Alpha
			// is 0 at both ends and 1 halfway.
			pathMeasure.getPosTan(pathMeasure.getLength() * t, posXY, null);
			x = posXY[0];
			y = posXY[1];
			
			//outIn sin alpha
			alpha = (float)Math.sin(t * Math.PI);
		}
		
		@Override
		public void onEndTimeReached() 
		{
			// Called when a particle reaches its end time, so the XP popup can react to each
			// landing.
			xpEarnedPopup.onCoinParticleLanding();
		}
	}
}
