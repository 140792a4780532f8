/*
 * Displays a horizontal gallery of images taken from a list of feed messages passed in by intent,
 * starting at the index in the selected extra. The arrow buttons move the selection one place
 * within bounds. The comments button opens CommentsActivity for the selected message's link. The
 * share button saves the gallery's current drawing as a file on a worker thread and offers it as a
 * PNG through a chooser. The adapter, and with it every image, is set only when a connection
 * exists at creation.
 */
package net.melvono.konolab.appaandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import tv.rentefen.feedparser.Message;
import tv.rentefen.utils.ImageLoaderCaching;
import tv.rentefen.utils.Utils;

public class GalleryOnlineActivity extends Activity {

	Gallery gallery;
	RelativeLayout rl;
	private ImageButton share,back, left, right , comments;
	/**
	 * Image URLs, one per message in the same order, so a gallery position indexes both assets and
	 * galleries.
	 */
	String[] assets;
	boolean visible = true;
	protected Dialog guide;
	protected Dialog waiting;

	private int selected = 0;
	
	ArrayList<Message> galleries;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_online);

		// The galleries extra is required, because its size is read without a null check.
		galleries = (ArrayList<Message>) getIntent().getSerializableExtra( getPackageName()+"/galleries" );
		selected = getIntent().getIntExtra(getPackageName()+"/selected", 0);

		assets = new String[ galleries.size() ];

		int i = 0;
		for ( Message s : galleries) {
			assets[i++] = s.getImage();
		}

		gallery = (Gallery) findViewById(R.id.gallery1);
		rl = (RelativeLayout) findViewById(R.id.relativeLayout1);

		back = (ImageButton) findViewById(R.id.imageButton1);
		share = (ImageButton) findViewById(R.id.imageButton2);
		comments = (ImageButton) findViewById(R.id.imageButton12);

		left = (ImageButton) findViewById(R.id.imageButton3);
		right = (ImageButton) findViewById(R.id.imageButton4);

		comments.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Keeps the selected position inside the list before its link is read.
				if( galleries!=null && gallery!=null && galleries.size()>gallery.getSelectedItemPosition() ){

					Intent i = new Intent( GalleryOnlineActivity.this , CommentsActivity.class );
					i.putExtra( getPackageName()+"/link" , galleries.get( gallery.getSelectedItemPosition() ).getLink().toString() );
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

				}
				
			}
		});
		
		left.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With 5 images, left does nothing at position 0 and right does nothing at
				// position 4.
				if( gallery.getSelectedItemPosition()>0 ){
					gallery.setSelection(gallery.getSelectedItemPosition()-1);
				}
			}
		});

		right.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( gallery.getSelectedItemPosition()<gallery.getCount()-1 ){
					gallery.setSelection(gallery.getSelectedItemPosition()+1);
				}
			}
		});



		share.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				waiting = new Dialog(GalleryOnlineActivity.this);
				waiting.setTitle("Caricamento in corso...");
				waiting.show();

				// The cache is enabled before the capture and disabled only after the worker has
				// written the file, so the captured bitmap stays in use for the whole save.
				gallery.setDrawingCacheEnabled( true );
				final Bitmap original = gallery.getDrawingCache();
				
				new Thread(){

					@Override
					public void run(){

						// Saving runs off the UI thread; the chooser and the dismissal of the
						// waiting dialog are posted back to the UI thread.
						final File file = Utils.saveScreenshot(GalleryOnlineActivity.this , original);

						runOnUiThread( new Runnable() {

							@Override
							public void run() {

								gallery.setDrawingCacheEnabled( false );

								Intent share = new Intent(Intent.ACTION_SEND);
								share.setType("image/png");

								share.putExtra(Intent.EXTRA_TEXT, "Mirabilia.example");
								share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( file ) );

								startActivity(Intent.createChooser(share, "Condividi con.."));
								
								if( waiting != null && waiting.isShowing() ){
									waiting.dismiss();
								}
								
							}
						});
					}
				}.start();

			}
		});

		back.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});

		if( Utils.isConnected(this) ){

			// The worker only posts to the UI thread, so the adapter is set there at once; the
			// selection comes after the adapter so that the index refers to its items.
			new Thread(){

				@Override
				public void run() {
					runOnUiThread( new Runnable() {

						@Override
						public void run() {
							
							gallery.setAdapter(new GalleryAdapter( GalleryOnlineActivity.this));
							gallery.setSelection( selected );
							
							// 15 dp converted to pixels for the current density, e.g. 30 px at
							// density 2.0.
							int padding = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics() );
							gallery.setSpacing( padding );
							
						}

					});
				};
			}.start();

		} else {

			Toast.makeText(GalleryOnlineActivity.this, "Connessione non disponibile", Toast.LENGTH_LONG).show();

		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}


	/**
	 * Adapter over assets: getItem returns the URL and getItemId the position.
	 */
	class GalleryAdapter extends BaseAdapter{

		Activity activity;
		ImageLoaderCaching imageLoader;

		public GalleryAdapter( Activity context  ){
			this.activity = context;
			this.imageLoader = new ImageLoaderCaching( context, "/img" ,  true , null);
		}

		class ViewHolder{
			ImageView imageView;
		};


		@Override
		public View getView(int position , View convertView, ViewGroup parent) {

			// A new view is inflated on every call, but a given convertView replaces it and is
			// returned unchanged, so padding and image loading happen only for newly created
			// views.
			View v = getLayoutInflater().inflate( R.layout.item_grid , null );
			if (convertView != null) {
				v = convertView;
			} else {
				ImageView imageView = (ImageView) v.findViewById(R.id.imageView1);

				int padding = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics() );
				v.setPadding(padding, padding, padding, padding);

				Gallery.LayoutParams params = new Gallery.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				v.setLayoutParams( params );

				// Spaces in the URL are escaped as %20 before the caching loader fetches it.
				imageLoader.DisplayImage( assets[ position ].replace(" ", "%20") , activity , imageView , 250);

			}

			return v;

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return assets[ position ];
		}

		@Override
		public int getCount() {
			return assets.length;
		}

	}

}
