/*
 * Draws a divider drawable just before chosen items in a vertical or horizontal linear
 * RecyclerView list, and adds lead and end padding around the list. getItemOffsets reserves room
 * for padding and the divider, and onDraw paints the divider into that room. Both ask
 * shouldDrawDivider, which defers to a view holder implementing DividerAware. Any other holder
 * gets showAllDividers, which holds its default of false.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	
	private Drawable divider;
	private int orientation;
	private int dividerPadding;
	private boolean hasHeader;
	private int leadingOffset;
	private boolean showAllDividers;

	public SelectiveDividerItemDecoration (Context context, AttributeSet attrs, int orientation) {
		int[] attrsArray = {android.R.attr.listDivider};
		// Reads the theme's list divider drawable, which supplies the divider's thickness in both
		// directions.
		TypedArray a = context.obtainStyledAttributes(attrs, attrsArray);
		divider = a.getDrawable(0);
		a.recycle();
		
		if ((orientation != LinearLayoutManager.VERTICAL) && (orientation != LinearLayoutManager.HORIZONTAL)) {
			// Any orientation other than the two LinearLayoutManager constants fails here, before
			// any offset or draw depends on it.
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		
		// Position 0 is treated as a header
		hasHeader = true;
		
		dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		// The lead and end padding match the divider padding, both taken from one dimension
		// resource.
		leadingOffset = dividerPadding ;
	}
	
	private boolean shouldDrawDivider (View child, RecyclerView parent) {
		RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);
		if (vh instanceof DividerAware) return ((DividerAware) vh).isDividerVisible();
		return showAllDividers;
	}

	@Override public void getItemOffsets (Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);
		parent.getAdapter().getItemCount();
		int firstItemOffset = 0;
		int endItemOffset = 0;
		// With a header, the first real item is position 1. If it is also the last item, only the
		// lead offset applies.
		if (position == (hasHeader ? 1 : 0)) {
			// First item
			firstItemOffset = leadingOffset;
		} else if (position == (parent.getAdapter().getItemCount() - 1)) {
			// Last item
			endItemOffset = leadingOffset;
		}
		// Position 0 never gets a divider or its space. Example, vertical with 16px padding and a
		// 1px divider: position 1 with a divider gets top 16+16+1=33; the last item gets top 17
		// and bottom 16.
		if ((position > 0) && shouldDrawDivider(view, parent)) {
			// We need to draw a divider above this item
			if (orientation == LinearLayoutManager.VERTICAL) {
				// Vertical list so divider is horizontal
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0,
					firstItemOffset + dividerPadding + divider.getIntrinsicHeight(),
					0,
					endItemOffset);
				
			} else {
				// Horizontal list so divider is vertical
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(firstItemOffset + dividerPadding + divider.getIntrinsicWidth(),
					0,
					endItemOffset,
					0);
			}
		} else {
			if (orientation == LinearLayoutManager.VERTICAL) {
				// Vertical list so we need to pad top and bottom
				outRect.set(0, firstItemOffset, 0, endItemOffset);
			} else {
				// Horizontal list so we need to pad left and right
				outRect.set(firstItemOffset, 0, endItemOffset, 0);
			}
		}
	}

	@Override public void onDraw (Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();
			int dh = divider.getIntrinsicHeight();
			// The loop starts at child index 1, so the first attached child gets no divider.
			for (int i=1; i<childCount; i++) {
				final View child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
					// Adding 0.5 before truncating rounds non-negative translations to the nearest
					// pixel, so the divider follows item animations.
					final int transY = (int)(child.getTranslationY() + 0.5f);
					// Places the divider against the item's top margin inside the space reserved
					// above it. Example: child top 200, margin 0, 1px divider gives bounds 199 to
					// 200.
					final int top = (child.getTop() - params.topMargin - dh) + transY;
					final int bottom = top + dh;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		} else {
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();
			int dw = divider.getIntrinsicWidth();
			for (int i=1; i<childCount; i++) {
				final View child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
					final int transX = (int)(child.getTranslationX() + 0.5f);
					final int left = (child.getLeft() - params.leftMargin - dw) + transX;
					final int right = left + dw;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}
	
	/**
	 * View holders implement this to choose whether a divider precedes their item.
	 */
	public interface DividerAware {
		public boolean isDividerVisible ();
	}

}
