package com.alnevio.ucancool.widgets;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alnevio.ucancool.other.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A gridView integrated by FrameLayout; grid content is only loaded
 * for rows near the visible area. Default layout is 6 displayed rows
 * of 100 columns.
 */
public class MyGridView extends FrameLayout implements View.OnClickListener {
	/** Scrollview which stores whole gridView */
	private ScrollView scrollView;

	/** Cache all row layouts */
	private ArrayList<LinearLayout> linearLayoutCache = new ArrayList<LinearLayout>();

	private ArrayList<ImageView> imgList = new ArrayList<ImageView>();

	/** Cache all gridView */
	private HashMap<Integer, FrameLayout> gridviewCache = new HashMap<Integer, FrameLayout>();
	private int screenWidth = 0;
	private int columnCount = 100;
	private int gridCount = 0;
	private int gridHeight = 0;
	private int padding = 0;
	private volatile boolean run = true;
	private Handler handler = new Handler();
	private int displayRow = 6;
	private OnMyGridListener myGridListener = null;

	private LinearLayout bgLayer;

	public MyGridView(final Context context) {
		super(context);
		padding = DeviceInfo.size(20);
	}

	public void destroy() {
		removeAllViews();
		setBackgroundDrawable(null);
		if (bgLayer != null) {
			bgLayer.removeAllViews();
			bgLayer = null;
		}
		if (scrollView != null) {
			scrollView.removeAllViews();
			scrollView = null;
		}
		// Keys are contiguous from 0, so get(i) reaches every cell.
		for (int i = 0; i < gridviewCache.size(); i++) {
			FrameLayout layer = gridviewCache.get(i);
			if (layer != null) {
				layer.removeAllViews();
			}
		}
		gridviewCache.clear();
		for (LinearLayout layer : linearLayoutCache) {
			if (layer != null) {
				layer.removeAllViews();
			}
		}
		linearLayoutCache.clear();
		for (ImageView img : imgList) {
			if (img != null) {
				img.setBackgroundDrawable(null);
			}
		}
		imgList.clear();
		handler.removeCallbacksAndMessages(null);
		run = false;
	}

	public void setGridPadding(int size) {
		padding = size;
	}

	/**
	 * Set displayed row count
	 */
	public void setShowRow(final int count) {
		// 显示几行
		displayRow = count;
	}

	/**
	 * Set gridView size
	 * 
	 * @param columnCount
	 *            Column count
	 * @param countGrid
	 *            Grid count
	 * @param screenWidth
	 *            Screen width
	 * @param gridSize
	 *            Grid height
	 */
	public void setGridSize(final int columnCount, final int countGrid,
			final int screenWidth, final int gridSize) {
		// destroy() sets run to false so an earlier loader thread leaves its loop. The 300 ms
		// delay is longer than that thread's 200 ms sleep, so it normally sees false before run is
		// set true again.
		destroy();
		this.columnCount = columnCount;
		this.screenWidth = screenWidth;
		this.gridCount = countGrid;
		this.gridHeight = gridSize;
		invalidate();
		int gap = 300;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MyGridView.this.run = true;
				drawView(gridSize);
				invalidate();
			}
		}, gap);
	}

	/**
	 * Set gridView layer add gridView
	 * 
	 * @param gridHeight
	 *            Grid height
	 */
	private void drawView(final int gridHeight) {
		// Ceiling division; columnCount must be above zero. Example: 250 grids at 100 per row gives
		// 3 rows.
		int row = (gridCount + columnCount - 1) / columnCount;
		// Integer width, so the remainder is dropped. Example: 720 / 100 gives 7 px per cell.
		final int gridWidth = screenWidth / columnCount;
		// 动态加载出所有GRID布局
		scrollView = new ScrollView(getContext());
		addView(scrollView);

		bgLayer = new LinearLayout(getContext());
		bgLayer.setGravity(Gravity.CENTER_HORIZONTAL);
		bgLayer.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(bgLayer);

		for (int r = 0; r < row; r++) {
			LinearLayout rowLayer = new LinearLayout(getContext());
			linearLayoutCache.add(rowLayer);
			rowLayer.setGravity(Gravity.CENTER_HORIZONTAL);
			rowLayer.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams llGridRow = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Only the last row also gets a bottom margin.
			if (r == row - 1) {
				llGridRow.setMargins(0, padding, 0, padding);
			} else {
				llGridRow.topMargin = padding;
			}
			bgLayer.addView(rowLayer, llGridRow);

			for (int i = 0; i < columnCount; i++) {
				LinearLayout.LayoutParams llGridView = new LinearLayout.LayoutParams(
						gridWidth, gridHeight);

				// Cells are created only if a listener was set before this runs. Without one,
				// gridviewCache stays empty and nothing is ever loaded.
				if (myGridListener != null) {
					final int pos = columnCount * r + i;
					FrameLayout gridview = new FrameLayout(getContext());
					gridviewCache.put(pos, gridview);
					rowLayer.addView(gridview, llGridView);
					// Cells past gridCount fill out the last row but take no clicks.
					if (gridCount > pos) {
						gridview.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								myGridListener.gridClicked(MyGridView.this, pos);
							}
						});
					}
				}
			}

		}
		// Periodically load content for the grids around the visible rows
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					while (run) {
						if (scrollView != null) {
							final float scrollY = scrollView.getScrollY();
							// Each row is taken as gridHeight plus the padding above it. Example:
							// a 240 px row and scrollY 1000 give row 4.
							int row = (int) (scrollY / (gridHeight + padding));
							int start = row * columnCount;
							// Example: with 100 per row, 6 displayed rows and row 4, start is 400
							// and end is 1000. Start then drops two rows to 200.
							int end = start + columnCount * displayRow;
							// Clamp so end never passes the last cached cell.
							if (end > gridviewCache.size()) {
								end = gridviewCache.size();
							}
							if (start - columnCount * 2 >= 0) {
								start -= columnCount * 2;
							} else {
								start = 0;
							}
							// Keys run from 0 to size - 1, so i matches a cell position.
							for (int i = 0; i < gridviewCache.size(); i++) {
								final int j = i;
								if (i >= start && i < end) {
									// Views are changed only on the handler's thread, never on
									// this loader thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											FrameLayout gridview = gridviewCache
													.get(j);
											// A cell is filled once; this loop never empties it
											// again.
											if (gridview != null
													&& gridview.getChildCount() <= 0) {
												gridview.addView(myGridListener
														.getView(j));
												bgLayer.invalidate();
											}
										}
									});
								}
							}
						}
						sleep(200);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Set gridView listener
	 */
	public void setOnMyGridListener(OnMyGridListener onMyGridListener) {
		this.myGridListener = onMyGridListener;
	}

	/** Listener interface for get gridView content */
	public interface OnMyGridListener {

		/**
		 * Get gridView content
		 * 
		 * @param position
		 *            Get content position
		 */
		public FrameLayout getView(int position);
		
		/**
		 * gridView is clicked
		 * 
		 * @param myGridView
		 * @param position
		 */
		public void gridClicked(MyGridView myGridView, int position);

		public void removeView(int position);
	}
}
