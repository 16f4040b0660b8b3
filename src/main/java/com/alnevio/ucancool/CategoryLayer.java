/*
 * Shows a category picker: a fixed title bar at the top and, below it, a list whose first row is
 * always "All", followed by the names given to refreshList. The list and its adapter share one
 * mylist instance, so refreshList fills that list in place and sets the adapter again to redraw.
 * Tapping a row reports its category name to the registered OnCategoryListener. Backgrounds and
 * row icons all come from one BitmapCache, which destroy releases after detaching the views and
 * drawables.
 */
package com.alnevio.ucancool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryLayer extends FrameLayout {

	private ListView listView;
	private IndexLanguageString languageStrings;
	private ItemListAdapter listAdapter;
	private Button topTitle;
	/**
	 * Row data shared with ItemListAdapter; each map holds one entry under the key
	 * "category_name", which getView and the click handler both read.
	 */
	private ArrayList<HashMap<String,String>> mylist=new ArrayList<HashMap<String,String>>();
	private BitmapCache bitmapCache;
	/**
	 * Stays null until setOnCategoryListener is called; row taps are ignored while it is null.
	 */
	private OnCategoryListener categoryListener=null;
	
	public CategoryLayer(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Detaches all child views and the background drawables built from cache bitmaps, then
	 * destroys the cache; nothing here recreates them, so the layer stays empty after this call.
	 */
	public void destroy(){
		this.removeAllViews();
		this.setBackgroundDrawable(null);
		topTitle.setBackgroundDrawable(null);
		if (bitmapCache != null) bitmapCache.destroy();
	}
	
	// initialize member variables
	private void init() {
		
		languageStrings = new IndexLanguageString();
		// The localized strings must be loaded before setupWidgets, which reads type_txt for the
		// title text.
		languageStrings.language(this.getContext());
		
		setupWidgets();
	}

	// setup layout
	private void setupWidgets() {
		
		bitmapCache=new BitmapCache();
		this.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(this.getContext(),R.raw.android_reader_category_bg)));
		
		topTitle=new Button(getContext());
		topTitle.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(this.getContext(),R.raw.android_reader_category_list_title)));
		topTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		topTitle.setPadding(DeviceInfo.size(10), 0, 0, 0);
		Paint nametxtPaint = topTitle.getPaint();
		nametxtPaint.setTextSize(DeviceInfo.size(35));
		nametxtPaint.setStyle(Paint.Style.STROKE);
		topTitle.setText(languageStrings.type_txt);
		topTitle.setTextColor(Color.parseColor("#bbbbbb"));
		LayoutParams flTopTitle = new LayoutParams(LayoutParams.FILL_PARENT, DeviceInfo.size(76));
		this.addView(topTitle,flTopTitle);
		
		listView=new ListView(this.getContext());
		LayoutParams flListView = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Offsets the list by the title's height of 76 so it starts below the bar instead of under
		// it; both values must change together.
		flListView.topMargin = DeviceInfo.size(76);
		this.addView(listView,flListView);
		listView.setVerticalScrollBarEnabled(false);
		
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.parseColor("#303030"));
		listView.setDrawingCacheBackgroundColor(Color.parseColor("#303030"));
		listView.setDrawingCacheEnabled(false);
		
		// Attaches the adapter and click handler; the list has no rows until refreshList is
		// called.
		contentList();
	}

	private void contentList(){
		listAdapter=new ItemListAdapter(this.getContext(),mylist);
		listView.setAdapter(listAdapter);
		listView.setClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, 
                                    int pos, long id) {
            	if(categoryListener!=null){
            		// pos indexes mylist directly because the list has no header views, so
            		// position 0 is the "All" row; the second argument is always empty here.
            		categoryListener.onData(mylist.get(pos).get("category_name"),"");
            	}
	        }
		});
	}
	
	/**
	 * Rebuilds the rows as "All" plus one row per entry of list, in the given order; list must not
	 * be null, an empty list leaves only the "All" row, and duplicate names become separate rows.
	 * For example, a list of two names gives three rows: All, then the two names.
	 */
	public void refreshList(ArrayList<String> list){
		// Clears in place rather than assigning a new list because the adapter holds this same
		// instance.
		mylist.clear();
		HashMap<String,String> map=new HashMap<String,String>() ;  
		map.put("category_name","All");
		mylist.add(map);
		for(int i=0;i<list.size();i++){
			map=new HashMap<String,String>() ;  
			map.put("category_name",list.get(i));
			mylist.add(map);
		}
		// Setting the same adapter again makes the ListView query getCount and rebuild its rows
		// from the changed mylist.
		listView.setAdapter(listAdapter);
	}

	public void setOnCategoryListener(OnCategoryListener listener){
		categoryListener=listener;
	}
	
	/**
	 * Called with a tapped row's category name as the first argument and an empty string as the
	 * second.
	 */
	public interface OnCategoryListener {
		public void onData(String filepath,String param);
	}
	
	/**
	 * Reads rows straight from the list it is given and uses each row's position as its id.
	 */
	public class ItemListAdapter extends BaseAdapter {

		private List<HashMap<String,String>> items;
		
		public ItemListAdapter(Context context,ArrayList<HashMap<String,String>> items)
		{
			this.items = items;
		}
		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public long getItemId(int pos) 
		{
			return pos;
		}

		@Override
		public Object getItem(int pos) 
		{
			return items.get(pos);
		}
		
		private void setTxt(TextView txt,int size,String text,int gravity){
			
			txt.setGravity(gravity);
			Paint nametxtPaint = txt.getPaint();
			nametxtPaint.setTextSize(DeviceInfo.screenScaleHeight(size));
			nametxtPaint.setStyle(Paint.Style.STROKE);
			txt.setText(text);
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			final String title=items.get(pos).get("category_name").toString();
			
			// A new row view is built on every call and convertView is not reused, so no row
			// carries state over from another position.
			FrameLayout itemLayer = new FrameLayout(getContext());
			
			ImageView logo=new ImageView(CategoryLayer.this.getContext());
			LayoutParams flLogo = new LayoutParams(DeviceInfo.size(75), DeviceInfo.size(75),Gravity.TOP);
			itemLayer.addView(logo, flLogo);
			// Position 0 is the "All" row that refreshList always adds first, so it gets its own
			// icon; every other row shares one icon.
			if(pos==0){
				logo.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(CategoryLayer.this.getContext(),R.raw.android_reader_category_btn_all)));
			}else{
				logo.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(CategoryLayer.this.getContext(),R.raw.android_reader_category_btn_date)));
			}
			TextView titleTxt=new TextView(CategoryLayer.this.getContext());
			titleTxt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			titleTxt.setTextColor(Color.parseColor("#bbbbbb"));
			Paint nametxtPaint = titleTxt.getPaint();
			nametxtPaint.setTextSize(DeviceInfo.size(30));
			nametxtPaint.setStyle(Paint.Style.STROKE);
			// The left padding of 100 keeps the text clear of the 75-wide icon placed at the row's
			// top-left.
			titleTxt.setPadding(DeviceInfo.size(100), 0, 0, 0);
			LayoutParams flTitleTxt = new LayoutParams(LayoutParams.FILL_PARENT, DeviceInfo.size(75),Gravity.TOP);
			titleTxt.setText(title);
			itemLayer.addView(titleTxt, flTitleTxt);
			
			ImageView line=new ImageView(CategoryLayer.this.getContext());
			line.setBackgroundColor(Color.parseColor("#303030"));
			// One-unit separator at the bottom of each row, standing in for the ListView divider
			// whose height setupWidgets sets to zero.
			LayoutParams flLine = new LayoutParams(LayoutParams.FILL_PARENT, DeviceInfo.size(1),Gravity.BOTTOM);
			itemLayer.addView(line, flLine);

			return itemLayer;
		}
}
	
}
