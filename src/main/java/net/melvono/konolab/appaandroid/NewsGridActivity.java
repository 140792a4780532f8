/*
 * Shows one section of the news feed as a pull-to-refresh grid, with the feed URL and a section
 * type taken from the starting Intent. The type picks the header icon and text. For types 3 to 9
 * it also fixes one category label and color for every cell; for 0 to 2 each cell's color comes
 * from its item's category. A background thread or GetDataTask calls update(), which parses one
 * page and posts the merge to the UI thread, then posts its own display step to the same queue, so
 * the merge runs first. Tapping a cell opens WebViewActivity with the item's content and link.
 */
package net.melvono.konolab.appaandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.squareup.picasso.Picasso;

import java.util.List;

import tv.rentefen.feedparser.FeedParser;
import tv.rentefen.feedparser.FeedParserFactory;
import tv.rentefen.feedparser.Message;
import tv.rentefen.feedparser.ParserType;
import tv.rentefen.utils.Dialog;
import tv.rentefen.utils.ImageLoaderCaching;
import tv.rentefen.utils.Utils;

public class NewsGridActivity extends Activity {
	private String url = "http://www.newsportal.example/feed/appHome2/";
	private Tracker mTracker;
	private ImageLoaderCaching ilc;
	private BaseAdapter adapter;
	public List<Message> messages;
	private PullToRefreshGridView gridView;
	/**
	 * page is the next feed page to request, starting at 1; type is the section passed in the
	 * Intent, 0 when the extra is absent.
	 */
	private int page = 1, type = 0;
	/**
	 * Set only for types 3 to 9, and then shown as the category label of every cell.
	 */
	private String cat;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Mirrors the slide animation set when the activity opens in onCreate.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.activity_news_grid);
		// Replaces the field's starting value even when the extra is missing, since getStringExtra
		// then returns null.
		url = getIntent().getStringExtra(getPackageName() + "/url");
		type = getIntent().getIntExtra(getPackageName() + "/type", 0);
		((ImageButton) findViewById(R.id.imageButton1))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();

					}
				});
		// Types 0 to 2 keep the header icon and swap its image; types 3 to 9 hide it and copy the
		// header text into cat. Any other value leaves the header as the layout defines it and cat
		// null.
		switch (type) {
		case 0:
			((ImageView) findViewById(R.id.imageView1)).setImageResource(R.drawable.button_list);
			((TextView) findViewById(R.id.textView1)).setText("LISTE");
			break;
		case 1:
			((ImageView) findViewById(R.id.imageView1)).setImageResource(R.drawable.button_video);
			((TextView) findViewById(R.id.textView1)).setText("VIDEO");
			break;
		case 2:
			((ImageView) findViewById(R.id.imageView1)).setImageResource(R.drawable.button_gallery);
			((TextView) findViewById(R.id.textView1)).setText("GALLERY");
			break;

		case 3:
			((ImageView) findViewById(R.id.imageView1))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.textView1)).setText("ATTUALITA'");
			cat = "ATTUALITA'";
			break;
		case 4:
			((ImageView) findViewById(R.id.imageView1))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.textView1)).setText("CURIOSITA'");
			cat = "CURIOSITA'";
			break;
		case 5:
			((ImageView) findViewById(R.id.imageView1))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.textView1))
					.setText("INTRATTENIMENTO");
			cat = "INTRATTENIMENTO";
			break;
		case 6:
			((ImageView) findViewById(R.id.imageView1))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.textView1)).setText("SCIENZA");
			cat = "SCIENZA";
			break;
		case 7:
			((ImageView) findViewById(R.id.imageView1))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.textView1)).setText("SESSO");
			cat = "SESSO";
			break;
		case 8:
			((ImageView) findViewById(R.id.imageView1))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.textView1)).setText("SPORT");
			cat = "SPORT";
			break;
		case 9:
			((ImageView) findViewById(R.id.imageView1))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.textView1)).setText("STORIA");
			cat = "STORIA";
			break;
		}
		gridView = (PullToRefreshGridView) findViewById(R.id.gridView);
		if (Utils.isConnected(getApplicationContext())) {
			Dialog.showLoadingDialog(this);
			new Thread() {
				public void run() {
					// update() posts its merge to the UI thread before this runnable is posted, so
					// when the runnable runs, messages already holds the first page or null.
					update();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Dialog.hideLoadingDialog();
							if (messages == null)
								Toast.makeText(NewsGridActivity.this,
										"Errore di connessione",
										Toast.LENGTH_LONG).show();
							else {
								updateDisplay();
							}
						}
					});
				}
			}.start();

		}
	}

	private void update() {
		// The URL is handed to the factory before the parser is asked for; page 2, for example,
		// requests url + "?paged=2".
		FeedParserFactory.setFeedUrl(url + "?paged=" + page);
		FeedParser parser = FeedParserFactory.getParser(this, ParserType.DOM);
		
		final List<Message> got = parser.parse();
		// the grid's list changes on the UI thread; a page that can't be read isn't counted
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Page 1 replaces the list, even with null; a later page is appended only when it
				// was read. page advances only on success, so a failed page is requested again on
				// the next pull.
				if (page == 1)
					messages = got;
				else if (got != null) {
					messages.addAll(got);

				}
				if (got != null)
					page++;
			}
		});

	}

	protected void updateDisplay() {
		ilc = new ImageLoaderCaching(this, "/img", true, null);

		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// A pull from the top restarts at page 1 so the result replaces the list; a pull
				// from the bottom requests the next unread page and appends it.
				if (gridView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					page = 1;
				}

				new GetDataTask().execute();

			}
		});

		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return messages != null ? messages.size() : 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				Message m = messages.get(position);
				// Cells are recycled: a reused view keeps whatever an earlier item set on it
				// unless it is overwritten below.
				if (convertView == null)
					convertView = getLayoutInflater().inflate(
							R.layout.grid_item_news, null);
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.imageView1);
				ImageView imageView2 = (ImageView) convertView.findViewById(R.id.imageView4);
				TextView category = (TextView) convertView
						.findViewById(R.id.cat);
				TextView title = (TextView) convertView
						.findViewById(R.id.title);
				String mCat = m.getCat();
				int color = Color.parseColor("#FEAB00");
				// Types 3 to 9 ignore the item's own category: the label is cat and the color
				// follows the type, so type 4 gives #D33E3B. Type 5 and any unmatched type keep
				// the default #FEAB00.
				if (type > 2) {
					mCat = cat;
					switch (type) {
					case 3:
						color = Color.parseColor("#0087C5");
						break;
					case 4:
						color = Color.parseColor("#D33E3B");
						break;
					case 5:
						color = Color.parseColor("#FEAB00");
						break;
					case 6:
						color = Color.parseColor("#AA38D5");
						break;
					case 7:
						color = Color.parseColor("#E40B82");
						break;
					case 8:
						color = Color.parseColor("#00a637");
						break;
					case 9:
						color = Color.parseColor("#F58532");
						break;

					}
				} else {
					// For types 0 to 2 the item's lowercase category picks the color, so "sport"
					// gives #00a637, and an unmatched category keeps #FEAB00. Each category gets
					// the same color as its fixed type above.
					if (mCat.equals("attualita"))
						color = Color.parseColor("#0087C5");
					if (mCat.equals("curiosita"))
						color = Color.parseColor("#D33E3B");
					if (mCat.equals("sesso"))
						color = Color.parseColor("#E40B82");
					if (mCat.equals("scienza"))
						color = Color.parseColor("#AA38D5");
					if (mCat.equals("sport"))
						color = Color.parseColor("#00a637");
					if (mCat.equals("storia"))
						color = Color.parseColor("#F58532");
				}
				
				category.setText(mCat);
				title.setText(m.getTitle());
				category.setBackgroundColor(color);
				title.setTextColor(color);
				// Cell height is fixed at 150 converted through Utils.getPixel, and the padding
				// values 4, 6, 4, 3 go through the same conversion.
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, Utils.getPixel(
								NewsGridActivity.this, 150)));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				convertView.setPadding(Utils.getPixel(NewsGridActivity.this, 4),
						Utils.getPixel(NewsGridActivity.this, 6),
						Utils.getPixel(NewsGridActivity.this, 4),
						Utils.getPixel(NewsGridActivity.this, 3));
				if (m.getImage() != null && !m.getImage().equals(""))
					Picasso.with(NewsGridActivity.this).load(m.getImage()).into(imageView);
				else {
					// Cancelling drops any load still pending for a recycled cell, so an earlier
					// item's image can't arrive after the drawable is cleared.
					Picasso.with(NewsGridActivity.this).cancelRequest(imageView);
					imageView.setImageDrawable(null);
				}
				// Only types 1 and 2 make the second image view visible; type 1 also sets it to
				// the video icon, while type 2 keeps the layout's image.
				if (type == 1) {
					imageView2.setVisibility(View.VISIBLE);
					imageView2.setImageResource(R.drawable.button_video);
				}
				if (type == 2) {
					imageView2.setVisibility(View.VISIBLE);
				}
				return convertView;
			}
		};
		gridView.setAdapter(adapter);
		gridView.setMode(PullToRefreshBase.Mode.BOTH);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Message m = messages.get(position);
				Intent intent = new Intent(NewsGridActivity.this,
						WebViewActivity.class);
				intent.putExtra(getPackageName() + "/html", m.getContent());
				intent.putExtra(getPackageName() + "/link", m.getLink()
						.toString());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);

			}
		});

	}

	/**
	 * Sends a screen view named "Home" through the application's shared tracker each time the
	 * activity starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Get tracker.
		mTracker = ((MyApplication) getApplication()).getDefaultTracker();
		// Set screen name.
		mTracker.setScreenName("Home");
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected void onPostExecute(String[] result) {
			// Runs on the UI thread after the background step returns and ends the pull-to-refresh
			// animation.
			gridView.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// update() parses on this worker thread and posts the merge; the check below is posted
			// after it, so it sees the merged list.
			update();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (messages == null) {
						// With a null list the adapter reports zero cells, so the grid is shown
						// empty.
						adapter.notifyDataSetChanged();
						Toast.makeText(NewsGridActivity.this, "Errore di connessione",
								Toast.LENGTH_LONG).show();
					} else {
						if (page == 1)
							updateDisplay();
						else
							adapter.notifyDataSetChanged();

					}
				}
			});

			return null;
		}
	}

}
