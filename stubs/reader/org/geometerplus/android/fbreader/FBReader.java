// Stand-in for FBReader's reader activity, the outside reader that hosts the com.alnevio.fbepub
// controls (a whole reader and text renderer no registry serves, not rebuilt here). It does the
// host's part and no more: it shows the first chapter of the book its intent names as plain text,
// with EpubTopBar, bookmarks, ImageLayer overlays for the chapter's links, and the cover ads.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnevio.fbepub.AdXml;
import com.alnevio.fbepub.EpubTopBar;
import com.alnevio.fbepub.ImageLayer;
import com.alnevio.ucancool.IndexActivity;
import com.alnevio.ucancool.db.BookmarkConnrctor;
import com.alnevio.ucancool.db.BookmarkHelper;
import com.alnevio.ucancool.other.DeviceInfo;
import com.alnevio.ucancool.other.ImagePathCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.geometerplus.zlibrary.core.view.ZLPaintContext;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

public class FBReader extends Activity {
	private static final File FONT_TYPE = new File("/data/data/com.alnevio.ucancool/fonttype");

	private final Handler handler = new Handler();
	private FrameLayout bgLayer;
	private ScrollView scrollView;
	private TextView textView;
	private EpubTopBar topBar;
	private ImageLayer imageLayer;
	private ImageLayer audioLayer;
	private String bookPath = "";
	private String title = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DeviceInfo.getDeviceSize(this);
		bookPath = getIntent().getData() == null ? "" : getIntent().getData().getPath();
		ImagePathCache.addEpubPath(bookPath);
		try {
			ZLPaintContext.myfamily = FileUtils.readFileToString(FONT_TYPE, "UTF-8").trim();
		} catch (Exception e) {
		}

		bgLayer = new FrameLayout(this);
		scrollView = new ScrollView(this);
		textView = new TextView(this);
		int padding = DeviceInfo.convertToPx(16);
		textView.setPadding(padding, DeviceInfo.convertToPx(70), padding, padding);
		textView.setText(chapterText());
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				topBar.setVisibility(topBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		scrollView.addView(textView);
		bgLayer.addView(scrollView);
		topBar = new EpubTopBar(this);
		topBar.setVisibility(View.GONE);
		topBar.setOnReaderTopBarListener(topBarListener);
		bgLayer.addView(topBar);
		setContentView(bgLayer);
		applyStyle();
		showCoverAd();
	}

	/** The first .xhtml/.html file under the book's OPS/ folder, or the named file itself. */
	private CharSequence chapterText() {
		File book = new File(bookPath);
		File chapter = book;
		File[] files = new File(book, "OPS").listFiles();
		if (files != null) {
			// Sorting by name picks the alphabetically first chapter file of an unpacked folder.
			// FBReader itself opens packed .epub files and follows the reading order of the book's
			// OPF spine.
			Arrays.sort(files);
			for (File file : files) {
				if (file.getName().endsWith(".xhtml") || file.getName().endsWith(".html")) {
					chapter = file;
					break;
				}
			}
		}
		String html;
		try {
			html = FileUtils.readFileToString(chapter, "UTF-8");
		} catch (Exception e) {
			return "";
		}
		int start = html.indexOf("<title>"), end = html.indexOf("</title>");
		title = start >= 0 && end > start ? html.substring(start + 7, end) : chapter.getName();
		if (start >= 0 && end > start) {
			html = html.substring(0, start) + html.substring(end + 8);
		}
		// Html.fromHtml keeps only simple markup, so the chapter's CSS and its pictures are not
		// laid out as FBReader would lay them out. Only links are turned into clickable spans
		// here.
		SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
		for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			text.setSpan(new ClickableSpan() {
				public void onClick(View widget) {
					openLink(span.getURL());
				}
			}, text.getSpanStart(span), text.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.removeSpan(span);
		}
		return text;
	}

	private void applyStyle() {
		textView.setTextSize(ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue());
		textView.setTypeface(Typeface.create(ZLPaintContext.myfamily, Typeface.NORMAL));
	}

	private void openLink(String link) {
		String lower = link.toLowerCase(Locale.US);
		if (link.startsWith("video://") || lower.contains("youtube.com") || lower.contains("tudou.com")) {
			showLayer().addVideoView(link.replace("video://", ""));
		} else if (lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".m4a") || lower.endsWith(".ogg")) {
			if (audioLayer != null) {
				audioLayer.destroy();
			}
			audioLayer = new ImageLayer(this);
			audioLayer.setAudioPath(new File(bookPath, "OPS/" + link).getPath());
		} else if (link.startsWith("photolist://") || lower.endsWith(".png") || lower.endsWith(".jpg")
				|| lower.endsWith(".jpeg") || lower.endsWith(".gif")) {
			showLayer().setPath(ImagePathCache.getImagePath(link), link);
		}
	}

	/** A new ImageLayer over the text, removed on its ("", "close"). */
	private ImageLayer showLayer() {
		if (imageLayer != null) {
			closeLayer();
		}
		imageLayer = new ImageLayer(this);
		imageLayer.setOnImageViewListener(new ImageLayer.OnImageViewListener() {
			public void onData(String data, String type) {
				if (type.equals("close")) {
					closeLayer();
				}
			}
		});
		bgLayer.addView(imageLayer);
		return imageLayer;
	}

	private void closeLayer() {
		if (imageLayer != null) {
			bgLayer.removeView(imageLayer);
			imageLayer.destroy();
			imageLayer = null;
		}
	}

	/** Shows the cover tag's ads once over the first page. */
	private void showCoverAd() {
		new Thread() {
			public void run() {
				final AdXml adXml = new AdXml();
				adXml.adXml();
				String tag = adXml.getCoverTag();
				if (tag != null && !tag.equals("")) {
					adXml.callAdItemXml(tag);
				}
				if (!adXml.getAdData().isEmpty()) {
					handler.post(new Runnable() {
						public void run() {
							showLayer().setAdPath(adXml.getAdData());
						}
					});
				}
			}
		}.start();
	}

	/**
	 * The position is a fraction of the scroll range from 0 to 1, or 0 when the text fits the
	 * screen. For example, scrollY 300 over a range of 1200 gives 0.25. FBReader marks a place by
	 * paragraph, element and character instead.
	 */
	private float position() {
		int range = textView.getHeight() - scrollView.getHeight();
		return range > 0 ? Math.min(1f, (float) scrollView.getScrollY() / range) : 0f;
	}

	private void addBookmark(String mark) {
		Date now = new Date();
		BookmarkHelper helper = new BookmarkHelper(this, "bookmark.db", null, 1);
		BookmarkConnrctor.insertData(helper, new String[] { bookPath, "1",
				new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now),
				new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now), title, String.valueOf(position()), mark });
		helper.close();
	}

	private void showBookmarks() {
		BookmarkHelper helper = new BookmarkHelper(this, "bookmark.db", null, 1);
		final ArrayList<HashMap<String, String>> marks = BookmarkConnrctor.queryData(helper, bookPath);
		helper.close();
		String[] rows = new String[marks.size()];
		for (int i = 0; i < rows.length; i++) {
			HashMap<String, String> mark = marks.get(i);
			rows[i] = mark.get("pos") + "  " + mark.get("msg") + " " + mark.get("date") + " " + mark.get("time");
		}
		new AlertDialog.Builder(this).setItems(rows, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				float pos = Float.parseFloat(marks.get(which).get("fullpos"));
				scrollView.scrollTo(0, (int) (pos * (textView.getHeight() - scrollView.getHeight())));
			}
		}).show();
	}

	private final EpubTopBar.OnReaderTopBarListener topBarListener = new EpubTopBar.OnReaderTopBarListener() {
		public void onData(String data, int chgSize, String type) {
			if (type.equals("font")) {
				// EpubTopBar stores the new size right after telling us
				handler.post(new Runnable() {
					public void run() {
						applyStyle();
					}
				});
			} else if (type.equals("fonttype")) {
				ZLPaintContext.myfamily = data;
				applyStyle();
			} else if (type.equals("bookmark")) {
				addBookmark("");
			} else if (type.equals("index")) {
				showBookmarks();
			} else if (type.equals("home")) {
				startActivity(new Intent(FBReader.this, IndexActivity.class));
				finish();
			}
		}
	};

	/** Leaving the book keeps its place in an "AutoSave" bookmark, in place of the previous one. */
	@Override
	protected void onPause() {
		super.onPause();
		BookmarkHelper helper = new BookmarkHelper(this, "bookmark.db", null, 1);
		ArrayList<HashMap<String, String>> marks = BookmarkConnrctor.queryData(helper, bookPath);
		if (!marks.isEmpty() && marks.get(0).get("msg").equals("AutoSave")) {
			BookmarkConnrctor.deleteData(helper, marks.get(0).get("date"), marks.get(0).get("time"));
		}
		helper.close();
		addBookmark("AutoSave");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeLayer();
		if (audioLayer != null) {
			audioLayer.destroy();
		}
		topBar.destroy();
	}
}
