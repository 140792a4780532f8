/*
 * Shows one randomly picked item from a list of feed messages as HTML in a video-capable WebView,
 * with buttons to share it or move on to another item. The list passes between instances of this
 * same activity through intent extras. The next button removes the shown item and restarts the
 * activity with what is left. Once a list has one item or fewer, a worker thread parses the
 * following feed page and restarts the activity with that page. When the visit count equals its
 * limit and no token is stored, a preroll ad plays first, and the content loads only when the ad
 * controller calls proceedStart.
 */
package net.melvono.konolab.appaandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISinstreamController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tv.rentefen.feedparser.FeedParser;
import tv.rentefen.feedparser.FeedParserFactory;
import tv.rentefen.feedparser.Message;
import tv.rentefen.feedparser.ParserType;
import tv.rentefen.utils.Utils;
import tv.rentefen.utils.VideoEnabledWebView;

public class FattiAssurdiActivity extends Activity{

	/**
	 * Base feed address; update() appends the paged query parameter to it.
	 */
	public static final String URL = "http://www.mirabilia.example/feed/appFatti/";
	/**
	 * List read from the package-name + "fatti" extra; the next button mutates it and then passes
	 * it whole to the next instance.
	 */
	public ArrayList<Message> messages;
	private ImageButton back,fb,tw;

	private VideoEnabledWebView wv;

	private Button next;
	/**
	 * Index of the shown message, picked at random in onCreate; every share and next handler reads
	 * messages.get(selected).
	 */
	private int selected = 0;
	private FrameLayout ads;
	
	private RelativeLayout videoHolder;
	private OISinstreamController instreamSDK;
	/**
	 * Filled by updateDisplay and read back by the ad controller through updateDimensions.
	 */
	private int displayWidth,displayHeight, previewWidth,previewHeight, orientation;
	
	/**
	 * Feed page the current list came from, carried in the package-name + "/page" extra with a
	 * default of 1; update() increments it before fetching, so a list from page 1 leads to a
	 * request for page 2.
	 */
	private int page = 1;
		

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fatti_assurdi);
		back = (ImageButton) findViewById( R.id.imageButton1 );
		fb = (ImageButton) findViewById( R.id.imageButton2 );
		tw = (ImageButton) findViewById( R.id.imageButton3 );
		next = (Button) findViewById(R.id.button1);
		ads = (FrameLayout) findViewById(R.id.videoFrame);
		
		page = getIntent().getIntExtra(getPackageName()+"/page", 1);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "Helvetica-Bold.ttf");
		next.setTypeface(tf);

		wv = (VideoEnabledWebView) findViewById(R.id.webView1);
		
		// The cast is unchecked, and on a first launch without the extra messages is null.
		messages = (ArrayList<Message>) getIntent().getSerializableExtra(getPackageName()+"fatti");
		
		// With exactly one message left the fetch still starts and that message is shown
		// meanwhile; with none, or null, nothing is shown until the fetched page replaces this
		// activity.
		if( messages == null || messages.size()<=1 ){
			if( Utils.isConnected( getApplicationContext() ) ){

				new Thread(){
					public void run() {

						// The network parse runs here, off the UI thread; the result is a local
						// that shadows the field and goes to a fresh instance rather than into
						// this one.
						final ArrayList<Message> messages = update();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// no next page (past the last one, or unreadable): this screen stays
								if( messages == null ) Toast.makeText(getApplicationContext(), "Errore di connessione", Toast.LENGTH_LONG).show();
								if( messages == null || messages.isEmpty() ) return;
								Intent i = new Intent( FattiAssurdiActivity.this , FattiAssurdiActivity.class );
								i.putExtra( getPackageName()+"fatti" , messages );
								i.putExtra( getPackageName()+"/page", page );
								startActivity(i);
								overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
								finish();
							}
						});

					};
				}.start();

			} else {
				Toast.makeText(getApplicationContext(), "Connessione assente!", Toast.LENGTH_LONG).show();
			}
		} 
		
		// nothing to show until the feed has been reloaded
		if( messages == null || messages.isEmpty() ){
			return;
		}
		
		// Random index in [0, size): with 3 messages, selected is 0, 1 or 2.
		selected = new Random().nextInt( messages.size() );
		
		ViewGroup mBannerContainer = (RelativeLayout) findViewById(R.id.ad_content_view);
		mBannerContainer.setVisibility(View.GONE);				

		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setPluginState( WebSettings.PluginState.ON);
		wv.getSettings().setAllowFileAccess( true );
		wv.getSettings().setSupportZoom( false );
		wv.clearCache(true);
		wv.getSettings().setAppCacheEnabled(true);
		wv.setScrollContainer(false);
		wv.getSettings().setDomStorageEnabled(true);

		// The client is installed before any loadData call so that onPageFinished can re-enable
		// the buttons that initSDK disables.
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every page load; on the ad path share and next stay disabled from
				// initSDK until the content page has finished.
				fb.setEnabled(true);
				tw.setEnabled(true);
				next.setEnabled(true);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open inside this WebView, and returning true stops the default handling;
				// onBackPressed then walks this history before leaving the activity.
				view.loadUrl( url );
				return true;
			}
		});

		int limit = Utils.getLimit(this);
		int visit = Utils.getVisit(this);
		
		String token = Utils.getToken( getApplicationContext() );
		
		// The ad appears only when the visit count equals the limit exactly and no token is
		// stored. Every other visit shows the content directly and counts the visit at the end of
		// this branch, while on the ad path proceedStart counts it.
		if( visit==limit && token==null){
			initSDK();
		} else {
			ads.setVisibility( View.GONE );
			
			if( Utils.isConnected( getApplicationContext() ) ){
				// The encoding argument is null, so the data is not treated as base64; the charset
				// travels in the MIME type instead.
				wv.loadData( messages.get(selected).getContent(), "text/html; charset=UTF-8", null );
			} else {
				Toast.makeText(getApplicationContext(), "Connessione assente!", Toast.LENGTH_LONG).show();
			}
			
			back.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
			});
			
			next.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Drops the shown item so it cannot be picked again and hands the shorter list
					// to a new instance. For example, 3 items become 2 and then 1, and the
					// instance holding 1 also fetches the following page.
					messages.remove(selected);
					Intent i = new Intent( FattiAssurdiActivity.this , FattiAssurdiActivity.class );
					i.putExtra( getPackageName()+"fatti" , messages );
					i.putExtra( getPackageName()+"/page", page );
					startActivity(i);
					finish();
				}
			});

			fb.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					share( messages.get(selected).getContent() , messages.get( selected ).getLink().toExternalForm() );
				}
			});

			tw.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The link goes in as is, while the text is the HTML content reduced to plain
					// text, trimmed and URI-encoded.
					startActivity( new Intent( Intent.ACTION_VIEW , Uri.parse("http://www.twitter.com/intent/tweet?url=" + messages.get(selected).getLink()+"&text="+ Uri.encode( Html.fromHtml(messages.get(selected).getContent()).toString().trim() ) ) ) );
				}
			});

			// Plain-text chooser that shares only the link; this listener is set only on the no-ad
			// path.
			findViewById(R.id.imageView1).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Mirabilia");
					sendIntent.putExtra(Intent.EXTRA_TEXT, messages.get(selected).getLink().toExternalForm() );
					startActivity( Intent.createChooser(sendIntent, "Condividi") );
				}
			});

			
			Utils.addVisit(this);
		}

	}

	/**
	 * Records the window size and derives a preview that is displayWidth wide and displayWidth
	 * squared over displayHeight tall: 720 by 1280 gives 720 by 405. Orientation counts as
	 * portrait when height is at least width. The ad controller is resized only once it exists.
	 */
	private void updateDisplay() {
		Display display = getWindowManager().getDefaultDisplay();
		displayWidth= display.getWidth();
		displayHeight= display.getHeight();
		
		previewWidth= displayWidth;
		previewHeight= (int) (displayWidth / ( (double) displayHeight / (double) displayWidth) );
		if(display.getHeight() >= display.getWidth()){
			orientation= Configuration.ORIENTATION_PORTRAIT;
		}else{
			orientation= Configuration.ORIENTATION_LANDSCAPE;
		}
		
		if(instreamSDK!=null) instreamSDK.resize();
	}

	/**
	 * Prepares the preroll. It disables share and next until the content page loads, creates the
	 * ad controller in videoHolder, registers the listener, adds one preroll and starts it with
	 * onBeforeContent. messages and selected must already be set, because proceedStart reads them.
	 */
	private void initSDK() {
		videoHolder = (RelativeLayout) findViewById(R.id.videoHolder);
		
		fb.setEnabled(false);
		tw.setEnabled(false);
		next.setEnabled(false);
		
		instreamSDK = new OIS(this).instreamController(videoHolder);
		instreamSDK.setResponseListener(new OISinstreamController.ResponseListener() {
			
			@Override
			public void willShowAd() {}
			
			@Override
			public void proceedStart() {
				// The visit is counted only once the ad has given way to the content.
				Utils.addVisit(FattiAssurdiActivity.this);
			
				ads.setVisibility( View.GONE );
				
				if( Utils.isConnected( getApplicationContext() ) ){
					wv.loadData( messages.get(selected).getContent(), "text/html; charset=UTF-8", null );
				} else {
					Toast.makeText(getApplicationContext(), "Connessione assente!", Toast.LENGTH_LONG).show();
				}
				
				back.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					}
				});
				
				next.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						messages.remove(selected);
						Intent i = new Intent( FattiAssurdiActivity.this , FattiAssurdiActivity.class );
						i.putExtra( getPackageName()+"fatti" , messages );
						i.putExtra( getPackageName()+"/page", page );
						startActivity(i);
						finish();
					}
				});

				fb.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						share( messages.get(selected).getContent() , messages.get( selected ).getLink().toExternalForm() );
					}
				});

				tw.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This tweet uses a status query holding only the text, with no separate
						// url parameter as on the no-ad path.
						startActivity( new Intent( Intent.ACTION_VIEW , Uri.parse("http://twitter.com/?status="+ Uri.encode( Html.fromHtml(messages.get(selected).getContent()).toString().trim() ) ) ) );
					}
				});
				
				
			}
			
			@Override
			public void proceedEnd() {}
			
			@Override
			public boolean handleClickThru(String URL) {
				return false;
			}
			
			@Override
			public void hideControls() {}
			
			@Override
			public void pauseContent(boolean pause) {}
			
			@Override
			public void linearPreparedToPlay() {}
			
			@Override
			public void midrollIsActive(boolean active) {}
			
			@Override
			public void showControls() {}
			
			@Override
			public void updateProgress(int durationTime, int positionTime,
					int bufferPercent) {}
			
			@Override
			public int[] updateDimensions(int adWidth, int adHeight) {
				// Landscape gives the ad the full display, and portrait gives it the preview size
				// from updateDisplay.
				if(orientation==Configuration.ORIENTATION_LANDSCAPE){
					return new int[]{displayWidth, displayHeight};
				}else{
					return new int[]{previewWidth,previewHeight};
				}
			}

			@Override
			public void didFailLoad() {}
		});

		instreamSDK.config().addPreroll( "http://des.smartclip.net/ads/?t=de&p=YOUR_PUBLISHER_ID&pl=YOUR_PLACEMENT_ID&sz=400x320&cat=&rnd=%5Brandom%5D" );
		instreamSDK.onBeforeContent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wv.reload();
	}

	@Override
	public void onBackPressed() {
		if( wv.canGoBack() ){
			wv.goBack();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus changes and configuration changes both refresh the sizes that updateDimensions
		// hands to the ad controller.
		updateDisplay();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateDisplay();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		if(instreamSDK!=null) {
		}
	}
	
	/**
	 * Runs on the worker thread started in onCreate. page is incremented first, and the factory
	 * URL is set before getParser so the parser reads that page: page 2 gives URL + "?paged=3".
	 */
	private ArrayList<Message> update() {
		page++;
		FeedParserFactory.setFeedUrl( URL+"?paged="+page );

		FeedParser parser = FeedParserFactory.getParser( this , ParserType.DOM );
		return (ArrayList<Message>) parser.parse();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to the active Facebook session, so that a login started by
		// openForPublish can complete and fire the callback set in share.
		if( Session.getActiveSession() !=null ){
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	
	
	/**
	 * Reuses the active Facebook session, or creates and registers one. An already open session
	 * publishes at once. Otherwise the session is opened for publishing with single sign-on
	 * suppressed, and the callback publishes once it is opened; any other state only logs.
	 */
	public void share(final String content , final String link ){

		Session session = Session.getActiveSession();

		if( session == null ){
		    session = new Session( this );
		    Session.setActiveSession(session);
		}

		Session.OpenRequest request = new Session.OpenRequest( this );
		request.setLoginBehavior( SessionLoginBehavior.SUPPRESS_SSO );
		request.setPermissions(Arrays.asList("publish_stream"));
		request.setCallback( new  Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if( session.isOpened() ){
					Log.e("", "open");
					publish( FattiAssurdiActivity.this, content ,link);
				} else {
					Log.e("", "closed "  );
				}
			}
		});

		if (session.isOpened()) {
			publish( FattiAssurdiActivity.this, content , link);
		} else {
		    session.openForPublish( request );
		}
	}


	/**
	 * Shows a non-cancelable dialog whose editable text starts as the content with its HTML
	 * removed. On confirm it posts message, link and the session token to the Graph feed endpoint
	 * from a worker thread, then reports the outcome on the UI thread.
	 */
	private void publish(final Activity activity , final String content ,final String link){

		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setTitle("Condividi...");

		final EditText status = new EditText(activity);
		status.setText( Html.fromHtml( content ).toString().trim() );

		builder.setView( status );
		builder.setCancelable(false);

		builder.setNegativeButton("Chiudi",null);
		builder.setPositiveButton("Condividi", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Session mySession = Session.getActiveSession();
				final HashMap<String, String> params = new HashMap<String, String>();
				// The message is whatever the user left in the field, read at the moment the
				// button is pressed.
				params.put("message", ""+status.getText() );
				params.put("link" , link );
				// publish is reached only from share with an opened session, so the active session
				// is expected to be open here.
				params.put("access_token" , mySession.getAccessToken() );

				new Thread(){

					String response = null;

					@Override
					public void run() {
						
						// Being offline leaves response null, which shows the same error as a
						// failed request.
						if( Utils.isConnected( activity ) ){
							response = Utils.sendPOSTRequest( "https://graph.facebook.com/me/feed" , params);
						}
						
						activity.runOnUiThread( new Runnable() {

							@Override
							public void run() {
								if( response == null ){
									Toast.makeText(activity, "Errore.Riprovare", Toast.LENGTH_LONG ).show();
									return;
								}
								try {
									// Any reply that parses as a JSON object is reported as
									// shared; a reply that is not JSON shows the error toast.
									JSONObject json = new JSONObject( response );
									Log.e("",""+json);
									Toast.makeText(activity, "Condivisione effettuata", Toast.LENGTH_LONG ).show();
								} catch (JSONException e) {
									Toast.makeText(activity, "Errore.Riprovare", Toast.LENGTH_LONG ).show();
								}
							}
						});

					}

				}.start();

			}
		});

		builder.show();


	}
	
}
