/*
 * Loads a paged image feed on a background thread and shows it as a pull-to-refresh grid of square
 * thumbnails; tapping one opens GalleryOnlineActivity with the whole list and the tapped position.
 * The shared `page` counter drives paging. update() builds the URL from it, then queues a
 * UI-thread step that merges the result into `messages` and advances `page` only on success. The
 * first load and each refresh queue their display step after that merge step, so it already sees
 * the new list. Pulling from the start resets `page` to 1 and replaces the list. Pulling from the
 * end appends the next page.
 */
package net.melvono.konolab.appaandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

import tv.rentefen.feedparser.FeedParser;
import tv.rentefen.feedparser.FeedParserFactory;
import tv.rentefen.feedparser.Message;
import tv.rentefen.feedparser.ParserType;
import tv.rentefen.utils.ImageLoaderCaching;
import tv.rentefen.utils.Utils;

public class ImagesActivity extends Activity {

	// URL of the feed
	private static final String URL = "http://www.feedhost.example/feed/iosimmagini";

	PullToRefreshGridView gridView;

	// Stores list of Messages in memory.
	protected ArrayList<Message> messages;

	// Caching more efficient than download every time
	private ImageLoaderCaching imageLoader;

	// Modal dialog waiting server fetches data
	private Dialog waiting;

	private int page = 1;

	private BaseAdapter adapter;

	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_images);
		gridView = (PullToRefreshGridView) findViewById(R.id.gridView1);

		if (Utils.isConnected(getApplicationContext())) {

			// getParent() is the TabActivity hosting this screen as a tab, and the dialog is built
			// on it.
			waiting = new Dialog(getParent());

			waiting.setCancelable(false);
			waiting.setTitle(getString(R.string.pull_to_refresh_refreshing_label));
			waiting.show();

			new Thread() {

				public void run() {

					update();

					// Queued after the merge step that update() posts, so when this runs
					// `messages` already holds the first page, or null if the fetch failed.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							waiting.dismiss();

							if (messages == null) {

								Toast.makeText(getParent(),
										"Errore di connessione",
										Toast.LENGTH_LONG).show();
							} else {

								updateDisplay();

							}
						}
					});

				}
			}.start();

		}
	}

	// Call parser
	private void update() {

		// The page number goes into the query, e.g. page 2 gives ".../iosimmagini/?paged=2".
		FeedParserFactory
				.setFeedUrl("http://www.feedhost.example/feed/iosimmagini/?paged="
						+ page);

		FeedParser parser = FeedParserFactory.getParser(ImagesActivity.this,
				ParserType.DOM);

		// Runs on the caller's worker thread. A null result counts as a failed fetch.
		final ArrayList<Message> got = (ArrayList<Message>) parser.parse();

		// the grid's list changes on the UI thread; a page that can't be read isn't counted
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// A first-page fetch replaces the list outright, so a failed one leaves `messages`
				// null. A later page is appended only when it parsed.
				if (page == 1)
					messages = got;
				else if (got != null) {

					messages.addAll(got);

				}

				// Example: page 3 fails, so `page` stays 3 and the next bottom pull asks for page
				// 3 again.
				if (got != null)
					++page;
			}
		});

	}

	// Feed visualization with Adapter
	protected void updateDisplay() {

		// Rebuilt on each call, together with the refresh listener and the adapter. This happens
		// on the first load and after page-1 refreshes.
		imageLoader = new ImageLoaderCaching(this, "/img", true, null);

		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {

				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Pulling from the top restarts at page 1 so update() replaces the list. A pull
				// from the bottom keeps `page` and appends the next page.
				if (ImagesActivity.this.gridView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {

					page = 1;
				}

				// Do work to refresh the list here.
				new GetDataTask().execute();

			}
		});

		adapter = new BaseAdapter() {

			public View getView(final int position, View convertView,
					ViewGroup parent) {

				ImageView image;

				if (convertView != null)
					image = (ImageView) convertView;
				else {
					image = new ImageView(getApplicationContext());

					// Cell size is in dp: 120, or 180 on tablets, converted to pixels by getDip.
					int dip = 120;

					if (Utils.isTablet(getApplicationContext())) {
						dip = 180;

					}

					image.setLayoutParams(new AbsListView.LayoutParams(this.getDip(dip),
							this.getDip(dip)));
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					image.setPadding(this.getDip(1), this.getDip(1),
							this.getDip(1), this.getDip(1));
				}

				// Positions index `messages` directly, matching getCount.
				final Message m = messages.get(position);

				// Items with a null or empty image URL get no load request.
				if (m.getImage() != null && !m.getImage().equals("")) {

					imageLoader.DisplayImage(m.getImage(),
							ImagesActivity.this, image, 250);

				}

				image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						Intent intent = new Intent(ImagesActivity.this,
								GalleryOnlineActivity.class);

						// The full list and the tapped index are passed so the gallery can start
						// at the chosen picture.
						intent.putExtra(getPackageName() + "/galleries",
								messages);
						intent.putExtra(getPackageName() + "/selected",
								position);

						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);
					}
				});

				return image;
			}

			public int getDip(int pixel) {

				float scale = getBaseContext().getResources()
						.getDisplayMetrics().density;

				// Rounds dp times density to the nearest pixel, e.g. 120 dp at density 1.5 gives
				// 180 + 0.5, truncated to 180.
				return (int) ((pixel * scale) + 0.5f);
			}

			public long getItemId(int position) {

				return 0;
			}

			public Object getItem(int position) {

				return null;
			}

			public int getCount() {

				// A null list reports zero cells instead of failing.
				return messages != null ? messages.size() : 0;
			}
		};

		gridView.setAdapter(adapter);
		// BOTH allows pulls from either end, which the refresh listener tells apart by the current
		// mode.
		gridView.setMode(PullToRefreshBase.Mode.BOTH);

	}

	/**
	 * Refresh work for both pull directions. doInBackground fetches on the worker thread and
	 * queues the grid update. onPostExecute then closes the pull-to-refresh indicator.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPostExecute(String[] result) {

			// Call onRefreshComplete when the list has been refreshed.
			gridView.onRefreshComplete();

			super.onPostExecute(result);
		}

		@Override
		protected String[] doInBackground(Void... params) {

			update();

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// `messages` is null only after a failed first-page fetch. Notifying the
					// adapter then empties the grid, because getCount returns 0.
					if (messages == null) {

						adapter.notifyDataSetChanged();
						Toast.makeText(getParent(), "Errore di connessione",
								Toast.LENGTH_LONG).show();
					}

					else {

						if (page == 1) {

							updateDisplay();
						}

						else
							adapter.notifyDataSetChanged();

					}
				}
			});

			// The result is unused. onPostExecute only needs to run.
			return null;
		}

	}

}
