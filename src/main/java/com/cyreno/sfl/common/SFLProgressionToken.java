/*
 * A card-sized view that shows one to three randomly tilted token images, with the count set by
 * the token's rarity, and that grants experience once when collected. Rarity must be set through
 * setRarity or loadData before initViews builds the icons. onLayout then places the icons using
 * one preset arrangement chosen at random. saveData and loadData store the token's state under a
 * caller-supplied key prefix. reveal floats the token and a separate text label upward while
 * fading them, then removes both from the parent.
 */
package com.cyreno.sfl.common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.Shared.AnimatorListenerAdaptor;

public class SFLProgressionToken extends AbsoluteLayout {
	private static final String TAG = "SFL.ProgressionToken";
	
	private static final String RARITY_KEY = "rarity";
	private static final String XP_KEY = "xp";
	private static final String COLLECTED_KEY = "collected";
	private static final String TABLEAU_KEY = "tableau";
	private static final String CARD_KEY = "card";
	
	
	public enum Rarity {
		COMMON, UNCOMMON, RARE
	}

	private static final float TOKEN_WIDTH_RATIO_CARD_WIDTH = 0.65f;

	private Rarity rarity = null;
	private int xp;
	private boolean collected;
	private int tableauIndex;
	private int cardIndex;

	private int pointsIndex;

	private Context context;
	private ImageView icons[];
	/**
	 * Static, so all tokens share one drawable, loaded by the first initViews call.
	 */
	private static Drawable tokenDrawable;
	private TextView collectText;

	private static final float ROTATION_RANGE_DEGREES = 15.0f;

	private int lastWidth;
	private int lastHeight;
	
	/**
	 * Each outer entry is an alternative arrangement holding one centre per icon, given as
	 * fractions of the view's width and height; the single case has one arrangement and the double
	 * and triple cases have two each.
	 */
	private static final PointF[][] SINGLE_TOKEN_POINTS = {{new PointF(0.5f, 0.53f)}};
	private static final PointF[][] DOUBLE_TOKEN_POINTS = {{new PointF(0.62f, 0.4f), new PointF(0.38f, 0.65f)},
														   {new PointF(0.43f, 0.4f), new PointF(0.48f, 0.6f)}};
	private static final PointF[][] TRIPLE_TOKEN_POINTS = {{new PointF(0.38f, 0.29f), new PointF(0.64f, 0.47f), new PointF(0.4f, 0.73f)},
														   {new PointF(0.58f, 0.28f), new PointF(0.36f, 0.52f), new PointF(0.6f, 0.74f)}};
	
	
	public SFLProgressionToken(Context context) {
		super(context);
		this.context = context;
	}

	public SFLProgressionToken(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}
	
    public void initViews() {
    	int number;
    	
    	if (tokenDrawable == null) {
    		tokenDrawable = SFLFancyPants.getDrawable("img_global_token_", false);
    	}
    	
    	// Maps COMMON to 1 icon, UNCOMMON to 2 and RARE to 3; the points arrays below hold the
    	// same counts per arrangement.
    	switch (rarity) {
			case COMMON:
				number = 1;
				break;

			case UNCOMMON:
				number = 2;
				break;

			case RARE:
			default:
				number = 3;
				break;
		}
    	
    	icons = new ImageView[number];
    	
    	for (int i = 0; i < number; i++) {
    		icons[i] = new ImageView(context);
    		icons[i].setScaleType(ScaleType.FIT_CENTER);
    		icons[i].setImageDrawable(tokenDrawable);
    		// Spreads the tilt over [-15, 15) degrees: random() * 30 - 15.
    		icons[i].setRotation(((float)Math.random() * ROTATION_RANGE_DEGREES * 2) - ROTATION_RANGE_DEGREES);
    		addView(icons[i]);
    	}
    	
    	// The arrangement index is kept so that later relayouts reuse the same arrangement instead
    	// of drawing a new one.
    	pointsIndex = RandomUtil.randIntInRange(0, getPointsArray(number).length);
    	
    	// The label is not added here; reveal adds it to the parent when the token is shown
    	// collecting.
    	collectText = new TextView(context);
    	collectText.setTextColor(Color.BLUE);
    	updateCollectText();
	}
    
    private PointF[][] getPointsArray(int num) {
    	PointF[][] array;
    	
    	switch (num) {
			case 1:
				array = SINGLE_TOKEN_POINTS;
				break;
	
			case 2:
				array = DOUBLE_TOKEN_POINTS;
				break;
	
			case 3:
				array = TRIPLE_TOKEN_POINTS;
				break;
				
			default:
				array = SINGLE_TOKEN_POINTS;
			break;
		}
		
		return array;
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!changed) {
			return;
		}
		
		int width = r - l;
		int height = b - t;
		
		// Positions are recomputed only on a real size change; lastWidth and lastHeight also drive
		// the rise distance and text size in reveal.
		if (width != lastWidth || height != lastHeight) {
			lastWidth = width;
			lastHeight = height;
			
			PointF[][] tokenPoints = getPointsArray(icons.length);
			PointF[] points = tokenPoints[pointsIndex];

	    	// Icons are squares whose side is 65% of the view width, so a width of 100 gives
	    	// 65-pixel icons.
	    	int newSize = Math.round(width * TOKEN_WIDTH_RATIO_CARD_WIDTH);
	    	
	    	for (int i = 0; i < icons.length; i++) {
	    		// Centres each icon on its point: width 100 with x 0.5 gives 50 - 32.5 = 17.5,
	    		// which rounds to 18.
	    		int x = Math.round(width * points[i].x - newSize / 2.0f);
	    		int y = Math.round(height * points[i].y - newSize / 2.0f);
	    		
	    		icons[i].layout(x, y, x + newSize, y + newSize);
	    	}
	      }
	}
    
	public Rarity getRarity() {
		return rarity;
	}
	
	public int getXP() {
		return xp;
	}
	
	public boolean isCollected() {
		return collected;
	}
	
	public int getTableauIndex() {
		return tableauIndex;
	}

	public int getCardIndex() {
		return cardIndex;
	}
	
	/**
	 * The index is an enum ordinal: 0 COMMON, 1 UNCOMMON, 2 RARE; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setRarity(int index) {
		rarity = Rarity.values()[index];
	}
	
	public void setXP(int xp) {
		this.xp = xp;
		updateCollectText();
	}
	
	private void updateCollectText() {
		// Before initViews the label does not exist yet, so only the xp field changes; initViews
		// refreshes the text after creating it.
		if (collectText != null) {
			collectText.setText(String.format(SFLApp.Resource.STRING_PROGRESSION_COLLECT_TOKEN_TEXT.getString(), xp));
		}
		
	}
	
	/**
	 * Each key is prefix plus suffix, so the prefix "t3" gives "t3rarity", "t3xp" and so on;
	 * rarity is stored by ordinal, so reordering the enum changes the meaning of saved values.
	 */
	public void saveData(String key) {
		SFLStorageManager.instance().
			putInt(key + RARITY_KEY, rarity.ordinal()).
			putInt(key + XP_KEY, xp).
			putBoolean(key + COLLECTED_KEY, collected).
			putInt(key + TABLEAU_KEY, tableauIndex).
			putInt(key + CARD_KEY, cardIndex);
	}
	
	public void loadData(String key) {
		// A missing rarity falls back to ordinal 0, COMMON; the other fields keep their current
		// values when absent.
		rarity = Rarity.values()[SFLStorageManager.instance().getInt(key + RARITY_KEY, 0)];
		xp = SFLStorageManager.instance().getInt(key + XP_KEY, xp);
		collected = SFLStorageManager.instance().getBoolean(key + COLLECTED_KEY, collected);
		tableauIndex = SFLStorageManager.instance().getInt(key + TABLEAU_KEY, tableauIndex);
		cardIndex = SFLStorageManager.instance().getInt(key + CARD_KEY, cardIndex);
	}
	
	public void setCardLocation(int tableau, int card) {
		tableauIndex = tableau;
		cardIndex = card;
	}
	
	public void reveal() {
		final ViewGroup parent = (ViewGroup)getParent();
		
		bringToFront();
		
		// Twice the last laid-out height; a token that was never laid out does not move.
		int distance = lastHeight * 2;
		
		// The token fades out over one second but keeps rising for two.
		ObjectAnimator fade = ObjectAnimator.ofFloat(this, "alpha", 0).setDuration(1000);
		ObjectAnimator move = ObjectAnimator.ofFloat(this, "translationY", -distance).setDuration(2000);
		move.addUpdateListener(new AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Runs on every frame so the token and its label stay above siblings added while
				// the animation plays.
				bringToFront();
				collectText.bringToFront();
			}
		});
		AnimatorSet animationSet = new AnimatorSet();
		animationSet.playTogether(fade, move);
		animationSet.start();
		animationSet.addListener(new AnimatorListenerAdaptor() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Uses the parent captured at the start, because the view is already detached once
				// it is removed.
				if (getParent() != null) {
					parent.removeView(SFLProgressionToken.this);
				}
			}
		});
		
		// The text size is a quarter of the token's height, in raw pixels.
		collectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, lastHeight * 0.25f);
		
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, getLeft(), getTop());
		collectText.setLayoutParams(lp);
		
		parent.addView(collectText);
		// The label fades in and back out while rising the same distance over two seconds.
		fade = ObjectAnimator.ofFloat(collectText, "alpha", 0, 1, 0);
		move = ObjectAnimator.ofFloat(collectText, "translationY", -distance);
		
		animationSet = new AnimatorSet();
		animationSet.playTogether(fade, move);
		animationSet.setDuration(2000);
		animationSet.start();
		animationSet.addListener(new AnimatorListenerAdaptor() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if (collectText.getParent() != null) {
					parent.removeView(collectText);
				}
			}
		});
		
	}
	
	public void collect() {
		// The flag makes collecting happen once: xp is added and the event sent only once, even
		// after loadData restores collected as true.
		if (!collected) {
			collected = true;
		
			SFLProgressionManager.instance().addExperience(xp);
			
			EventManager.instance().sendEvent(new Event("SFL.TokenCollected"));
		}
		
	}

	@Override
	public String toString() {
        // A token whose rarity is not yet set prints an empty rarity instead of failing.
        return String.format("SFLProgressionToken: rarity=%s, xp=%d, collected=%b, tableauIndex=%d, cardIndex=%d",
        			((rarity == null) ? "" : rarity.toString()), xp, collected, tableauIndex, cardIndex);
	}
}
