package com.cyreno.sfl.common;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static helpers shared by the library's screens.
 */
public class Shared
{
	private static final String TAG = "SFL.Shared";

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/*
	 * Threads and animators
	 */

	public static void post(Runnable runnable)
	{
		mainHandler.post(runnable);
	}

	public static void postDelayed(Runnable runnable, long millis)
	{
		mainHandler.postDelayed(runnable, millis);
	}

	/**
	 * An Animator.AnimatorListener that does nothing, to override only the callbacks needed.
	 */
	public static class AnimatorListenerAdaptor implements Animator.AnimatorListener
	{
		@Override
		public void onAnimationStart(Animator animation) { }

		@Override
		public void onAnimationEnd(Animator animation) { }

		@Override
		public void onAnimationCancel(Animator animation) { }

		@Override
		public void onAnimationRepeat(Animator animation) { }
	}

	public static void cancelAllAnimators(List<Animator> animators)
	{
		if (animators == null) {
			return;
		}
		// Listeners are dropped first, so a cancelled chain starts nothing from its end listeners.
		for (Animator animator : new ArrayList<Animator>(animators)) {
			animator.removeAllListeners();
			animator.cancel();
		}
	}

	/*
	 * AbsoluteLayout params
	 */

	/**
	 * The view's AbsoluteLayout params; when it has another kind or none, new ones at 0,0 keeping
	 * its width and height (the setters then set them on the view; the getters change nothing).
	 */
	private static AbsoluteLayout.LayoutParams getAbsParams(View view)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof AbsoluteLayout.LayoutParams) {
			return (AbsoluteLayout.LayoutParams) params;
		}
		return (params == null)
				? new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0)
				: new AbsoluteLayout.LayoutParams(params.width, params.height, 0, 0);
	}

	public static void setAbsParams(View view, int x, int y, int w, int h)
	{
		AbsoluteLayout.LayoutParams params = getAbsParams(view);
		params.x = x;
		params.y = y;
		params.width = w;
		params.height = h;
		view.setLayoutParams(params);
	}

	public static void setAbsParams(View view, float x, float y, float w, float h)
	{
		setAbsParams(view, Math.round(x), Math.round(y), Math.round(w), Math.round(h));
	}

	public static void setAbsParams(View view, Rect rect)
	{
		setAbsParams(view, rect.left, rect.top, rect.width(), rect.height());
	}

	public static void setAbsParamX(View view, int x)
	{
		AbsoluteLayout.LayoutParams params = getAbsParams(view);
		params.x = x;
		view.setLayoutParams(params);
	}

	public static void setAbsParamY(View view, int y)
	{
		AbsoluteLayout.LayoutParams params = getAbsParams(view);
		params.y = y;
		view.setLayoutParams(params);
	}

	public static int getAbsParamX(View view)
	{
		return getAbsParams(view).x;
	}

	public static int getAbsParamY(View view)
	{
		return getAbsParams(view).y;
	}

	public static Rect getAbsParamsRect(View view)
	{
		AbsoluteLayout.LayoutParams params = getAbsParams(view);
		return new Rect(params.x, params.y, params.x + params.width, params.y + params.height);
	}

	public static void offsetAbsLayoutRect(View view, int dx, int dy)
	{
		AbsoluteLayout.LayoutParams params = getAbsParams(view);
		params.x += dx;
		params.y += dy;
		view.setLayoutParams(params);
	}

	/*
	 * Math
	 */

	public static float lerp(float a, float b, float t)
	{
		return a + (b - a) * t;
	}

	public static long lerp(long a, long b, float t)
	{
		return a + Math.round((b - a) * (double) t);
	}

	/** The inverse of lerp: 0 at a, 1 at b, not clamped. */
	public static float unlerp(float a, float b, float v)
	{
		return (v - a) / (b - a);
	}

	public static int clamp(int v, int min, int max)
	{
		return Math.max(min, Math.min(max, v));
	}

	public static float getLineLength(float x1, float y1, float x2, float y2)
	{
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}

	/**
	 * The point at the given distance from the segment's midpoint, on the perpendicular through it
	 * (a negative distance goes to the other side).
	 */
	public static Point getPointTangentToMidPoint(int x1, int y1, int x2, int y2, float distance)
	{
		float midX = (x1 + x2) / 2f;
		float midY = (y1 + y2) / 2f;
		float length = getLineLength(x1, y1, x2, y2);
		if (length == 0) {
			return new Point(Math.round(midX), Math.round(midY));
		}
		return new Point(Math.round(midX - (y2 - y1) / length * distance), Math.round(midY + (x2 - x1) / length * distance));
	}

	/*
	 * Drawables
	 */

	public static Drawable getDrawableFromResourceName(Context context, String name)
	{
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return (id == 0) ? null : context.getResources().getDrawable(id);
	}

	public static Bitmap getBitmapFromDrawable(Drawable drawable)
	{
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The drawable may be on screen too, so its bounds are put back after drawing.
		Rect oldBounds = drawable.copyBounds();
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(oldBounds);
		return bitmap;
	}

	/*
	 * Text
	 */

	/**
	 * Sets one common px text size on all the views: the largest, from maxSize down to minSize,
	 * at which every view's text fits on one line in width.
	 */
	public static void shrinkTextToFit(float minSize, float maxSize, float width, TextView... views)
	{
		float size = maxSize;
		TextPaint paint = new TextPaint();
		while (size > minSize && !doesTextFit(views, paint, size, width)) {
			size = Math.max(minSize, size - 1);
		}
		for (TextView view : views) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private static boolean doesTextFit(TextView[] views, TextPaint paint, float size, float width)
	{
		for (TextView view : views) {
			paint.set(view.getPaint());
			paint.setTextSize(size);
			if (paint.measureText(view.getText().toString()) > width) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Lowers the view's px text size until its wrapped text fits the height of its layout params.
	 */
	public static void shrinkTextToFitVertically(TextView view)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int width = params.width - view.getPaddingLeft() - view.getPaddingRight();
		int height = params.height - view.getPaddingTop() - view.getPaddingBottom();
		// WRAP_CONTENT or MATCH_PARENT (negative) leaves nothing to fit to.
		if (width <= 0 || height <= 0) {
			return;
		}
		float size = view.getTextSize();
		TextPaint paint = new TextPaint(view.getPaint());
		while (size > 1 && getWrappedTextHeight(view, paint, size, width) > height) {
			size -= 1;
		}
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * The height the view's text needs, wrapped at its layout params width, padding included.
	 */
	public static int getTextViewHeight(TextView view)
	{
		int width = Math.max(0, view.getLayoutParams().width - view.getPaddingLeft() - view.getPaddingRight());
		return getWrappedTextHeight(view, new TextPaint(view.getPaint()), view.getTextSize(), width)
				+ view.getPaddingTop() + view.getPaddingBottom();
	}

	private static int getWrappedTextHeight(TextView view, TextPaint paint, float size, int width)
	{
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(view.getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
				view.getLineSpacingMultiplier(), view.getLineSpacingExtra(), view.getIncludeFontPadding());
		return layout.getHeight();
	}

	/**
	 * Puts an ImageSpan (size x size) of drawableIds[i] over every occurrence of subStrings[i] in
	 * text.
	 */
	public static SpannableString replaceMultipleSubStringsWithImages(SpannableString spannableString, String text, String[] subStrings, int[] drawableIds, int size)
	{
		Context context = SFLApp.getContext();
		for (int i = 0; i < subStrings.length; i++) {
			String subString = subStrings[i];
			if (subString == null || subString.length() == 0) {
				continue;
			}
			for (int index = text.indexOf(subString); index >= 0; index = text.indexOf(subString, index + subString.length())) {
				Drawable drawable = context.getResources().getDrawable(drawableIds[i]);
				drawable.setBounds(0, 0, size, size);
				spannableString.setSpan(new ImageSpan(drawable), index, index + subString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}

	/*
	 * Misc
	 */

	/** The object as an Integer when it is a number, else null. */
	public static Integer getIntFromObject(Object object)
	{
		return (object instanceof Number) ? Integer.valueOf(((Number) object).intValue()) : null;
	}

	public static int getIntFromObject(Object object, int defaultValue)
	{
		Integer value = getIntFromObject(object);
		return (value == null) ? defaultValue : value;
	}

	/**
	 * POSTs the params as a form to url on a background thread. The response code is logged;
	 * failures are logged, never thrown.
	 */
	public static void httpPostRequest(final String url, final Map<String, String> params)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> entry : params.entrySet()) {
						if (body.length() > 0) {
							body.append('&');
						}
						body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
					}
					byte[] bytes = body.toString().getBytes("UTF-8");

					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setFixedLengthStreamingMode(bytes.length);
					OutputStream out = connection.getOutputStream();
					out.write(bytes);
					out.close();
					Log.i(TAG, "httpPostRequest " + url + " response " + connection.getResponseCode());
				} catch (Throwable t) {
					Log.e(TAG, "httpPostRequest failed: " + url, t);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	/*
	 * Popup window
	 */

	public static boolean shouldPopupWindowClippingBeEnabled()
	{
		// Off: updatePopupWindow places the window over the activity's content in screen
		// coordinates, and clipping could push it away from there.
		return false;
	}

	/**
	 * Fits the showing popup window over the main activity's content view and returns that rect
	 * on screen (SFLApp gives the display's size when the content is not laid out yet).
	 */
	public static Rect updatePopupWindow(PopupWindow popupWindow)
	{
		Activity activity = SFLApp.getMainActivity();
		if (popupWindow == null || activity == null) {
			return new Rect();
		}
		// The size popups are laid out at, placed where the content is on screen.
		int[] location = new int[2];
		View content = activity.findViewById(android.R.id.content);
		if (content != null) {
			content.getLocationOnScreen(location);
		}
		Rect rect = new Rect(location[0], location[1], location[0] + SFLApp.getWidth(), location[1] + SFLApp.getHeight());
		if (popupWindow.isShowing()) {
			popupWindow.update(rect.left, rect.top, rect.width(), rect.height());
		}
		return rect;
	}
}
