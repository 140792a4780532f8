/*
 * Shows a paged news feed in a pull-to-refresh list. A background thread reads the first page,
 * then on the UI thread update() stores it and updateDisplay() sets up the adapter and refresh
 * listener. The page field holds the next page to request: a pull from the top resets it to 1 so
 * the fetched page replaces the list, while a pull from the bottom keeps it so the next page is
 * appended. Tapping a row opens WebViewActivity with the item's content and link.
 */
package net.melvono.konolab.appaandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import tv.rentefen.feedparser.FeedParser;
import tv.rentefen.feedparser.FeedParserFactory;
import tv.rentefen.feedparser.Message;
import tv.rentefen.feedparser.ParserType;
import tv.rentefen.utils.Dialog;
import tv.rentefen.utils.ImageLoaderCaching;
import tv.rentefen.utils.Utils;

public class NewsActivity extends Activity {

	private static final String URL = "http://www.newsportal.example/feed/appHome/";
	private ImageLoaderCaching ilc;
	private BaseAdapter adapter;
	public List<Message> messages;
	PullToRefreshListView lV;
	/**
	 * Next feed page to request, starting at 1; it goes up by one only after a page is read, so a
	 * failed read is retried with the same number on the next pull.
	 */
	private int page = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		lV = (PullToRefreshListView) findViewById(R.id.listView1);
		// With no connection nothing is fetched and the list is left without an adapter.
		if (Utils.isConnected(getApplicationContext())) {
			Dialog.showLoadingDialog(this);
			new Thread() {
				public void run() {
					final List<Message> got = fetch();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							update(got);
							Dialog.hideLoadingDialog();
							// messages is null here when the first page couldn't be read, because
							// update() stores the page 1 result as it is.
							if (messages == null)
								Toast.makeText(getParent(),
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

	// the feed is read off the UI thread; the list changes on it, in update()
	private List<Message> fetch() {
		// The URL is handed to the factory before the parser is asked for; page 3, for example,
		// requests URL + "?paged=3".
		FeedParserFactory.setFeedUrl(URL + "?paged=" + page);
		FeedParser parser = FeedParserFactory.getParser(this, ParserType.DOM);
		return parser.parse();
	}

	/**
	 * Merges a fetched page on the UI thread: page 1 replaces the list (null included), and later
	 * pages are appended only when non-null. After the first load page is 2; a bottom pull reads
	 * page 2, appends it and moves to 3; a top pull resets to 1, replaces the list and moves to 2.
	 */
	private void update(List<Message> got) {
		if (page == 1)
			messages = got;
		else if (got != null) {
			messages.addAll(got);	
		}
		if (got != null)
			page++;
		

	}

	protected void updateDisplay() {
		ilc = new ImageLoaderCaching(this, "/img", true, null);

		lV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Only a pull from the top restarts at page 1; a pull from the bottom leaves page
				// at the next unread page, so its items are appended.
				if (lV.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					page = 1;
				}

				new GetDataTask().execute();

			}
		});

		adapter = new BaseAdapter() {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View v = getLayoutInflater().inflate(R.layout.list_item_news,
						null);
				Typeface tf = Typeface.createFromAsset(getAssets(),
						"Helvetica-Bold.ttf");
				final Message m = messages.get(position);
				TextView title = (TextView) v.findViewById(R.id.textView1);
				ImageView image = (ImageView) v.findViewById(R.id.imageView1);
				title.setTypeface(tf);
				// Rows with a null or empty image URL skip the loader and keep the image from the
				// layout.
				if (m.getImage() != null && !m.getImage().equals(""))
					ilc.DisplayImage(m.getImage(), NewsActivity.this, image,
							250);
				title.setText(m.getTitle());
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NewsActivity.this,
								WebViewActivity.class);
						// Both extras are keyed by the package name plus a suffix, so whatever
						// reads them must use the same keys.
						intent.putExtra(getPackageName() + "/html",
								m.getContent());
						intent.putExtra(getPackageName() + "/link", m.getLink()
								.toString());
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);
					}

				});
				return v;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// A null list counts as empty, so the adapter can be attached before any page is
				// read.
				return messages != null ? messages.size() : 0;
			}
		};
		lV.setAdapter(adapter);
		lV.setMode(PullToRefreshBase.Mode.BOTH);

	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected void onPostExecute(String[] result) {
			lV.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// The fetch runs on the task's worker thread; the merge and the list refresh are
			// posted to the UI thread.
			final List<Message> got = fetch();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					update(got);
					if (messages == null) {
						adapter.notifyDataSetChanged();
						Toast.makeText(getParent(), "Errore di connessione",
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
