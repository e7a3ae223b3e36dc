/*
 * Sizes the view so its content keeps the drawable's intrinsic aspect ratio. The constructor reads
 * the styled attributes once. onMeasure then caps the content area by a fraction of the nearest
 * ancestor whose id is parentId, and picks a branch from the two adjust flags. A branch either
 * hands EXACTLY specs to ImageView's own measuring or passes the incoming specs through unchanged.
 * The specs pass through when there is no drawable, no adjust flag or no positive intrinsic size.
 */
package com.belletix.ringtonemobilelegend;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view that sizes itself after the aspect ratio of its drawable,
 * optionally bounded by a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray styled = context.obtainStyledAttributes(attrs,
	            R.styleable.AspectRatioImageView, defStyle, 0);
		// flag bit 1 adjusts the width, flag bit 2 adjusts the height
		adjustWidth = ((styled.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((styled.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2); 
		// Without the attribute this is -1, which turns off the ancestor search below.
		parentId = styled.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = styled.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styled.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		styled.recycle();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int pad = getPaddingLeft() + getPaddingRight();
		final int vpad = getPaddingTop() + getPaddingBottom();
		
		// These bounds leave out padding, and padding is added back when the EXACTLY specs are
		// built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - pad;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vpad;
		// The search is skipped when both ratios are 1, so parentId alone changes nothing.
		if (parentId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
			// limit the size to a fraction of the matching ancestor's size
			View parent = (View) getParent();
			while (null != parent) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (null != lp) {
						double w = 0;
						double h = 0;
						
						// A positive layout size is used as given. Otherwise, for match_parent or
						// wrap_content, the ancestor's last measured size is used.
						if (lp.width > 0) {
							w = lp.width;
						}
						else {
							w = parent.getMeasuredWidth();
						}
						if (lp.height > 0) {
							h = lp.height;
						}
						else {
							h = parent.getMeasuredHeight();
						}
						w = (w * widthRatio) - pad;
						h = (h * heightRatio) - vpad;
						
						// The ancestor can only narrow the bounds, and a non-positive result is
						// ignored. Example: ancestor 1000 wide, widthRatio 0.5 and padding 20 give
						// w = 480, so a spec of 720 (maxWidth 700) drops to 480.
						if (w > 0 && maxWidth > w) {
							maxWidth = w;
						}
						if (h > 0 && maxHeight > h) {
							maxHeight = h;
						}
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}
		
		Drawable drawable = getDrawable();
		if (null != drawable) {
			if (adjustWidth && adjustHeight) {
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				if (dWidth > 0 && dHeight > 0) {
					// One scale fits both bounds. Example: a 200x100 drawable in 480x300 gives
					// scales 2.4 and 3, so 2.4 is used and the content becomes 480x240.
					double scale = Math.min(Math.abs(maxWidth / dWidth), Math.abs(maxHeight / dHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ((dWidth * scale) + 0.5) + pad, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) ((dHeight * scale) + 0.5) + vpad, MeasureSpec.EXACTLY));
					return;
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (adjustWidth) {
				double dWidth = drawable.getIntrinsicWidth();
				if (dWidth > 0) {
					// The width spec is kept, and the height comes from maxWidth times the
					// drawable's height/width. Example: 480 * 100 / 200 = 240, plus vpad.
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) ((maxWidth * drawable.getIntrinsicHeight() / dWidth) + 0.5) + vpad, MeasureSpec.EXACTLY));
					return;
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (adjustHeight) {
				double dHeight = drawable.getIntrinsicHeight();
				if (dHeight > 0) {
					// This mirrors the width case: the height spec is kept and the width is
					// derived from maxHeight.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ((maxHeight * drawable.getIntrinsicWidth() / dHeight) + 0.5) + pad, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
