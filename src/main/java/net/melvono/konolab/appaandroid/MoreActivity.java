/*
 * Offers two buttons. One opens VIPActivity. The other fetches a feed on a background thread
 * behind a non-cancelable dialog, then on the UI thread closes the dialog. It either shows a
 * connection error or opens FattiAssurdiActivity with the parsed list. Without a network
 * connection the fetch is skipped and a toast is shown.
 */
package net.melvono.konolab.appaandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;

import tv.rentefen.feedparser.FeedParser;
import tv.rentefen.feedparser.FeedParserFactory;
import tv.rentefen.feedparser.Message;
import tv.rentefen.feedparser.ParserType;
import tv.rentefen.utils.Utils;

public class MoreActivity extends Activity{
	
	

	private ImageButton fatti;

	private ImageButton vip;
	
	protected Dialog waiting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_more);
		
		fatti = (ImageButton) findViewById(R.id.imageButton1);
		vip = (ImageButton) findViewById(R.id.imageButton2);
		
		
        vip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MoreActivity.this, VIPActivity.class);
				
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
				
			}
		});
        
        
        fatti.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With no network, no dialog or thread is started.
				if (!Utils.isConnected(getApplicationContext())) {

					Toast.makeText(MoreActivity.this,
							"Connessione assente",
							Toast.LENGTH_LONG).show();
					
				} else {
					
					
					waiting = new Dialog(MoreActivity.this);
					waiting.setTitle("Caricamento in corso...");

					// Non-cancelable, so the screen stays blocked until the UI-thread step
					// dismisses the dialog.
					waiting.setCancelable(false);
					waiting.show();
					
					new Thread() {

						public void run() {

							// A static setting also changed by ImagesActivity, so the URL has to
							// be set right before getParser.
							FeedParserFactory
							.setFeedUrl("http://www.feedhost.example/feed/appFatti/");

							FeedParser parser = FeedParserFactory.getParser(MoreActivity.this,
									ParserType.DOM);
							
							final ArrayList<Message> messages = (ArrayList<Message>) parser.parse();

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
					                
									if (waiting != null) {

										waiting.dismiss();
										
									}
								
									// A null result from parse counts as a failed fetch.
									if (messages == null) {
										
										Toast.makeText(MoreActivity.this, "Errore di connessione", Toast.LENGTH_LONG).show();
									} 
									
									else {
										
										Intent intent = new Intent(MoreActivity.this, FattiAssurdiActivity.class);
										
										// The key is the package name plus "fatti" with no slash.
										// The receiving screen must read the same key.
										intent.putExtra(getPackageName() + "fatti", messages);
										
										startActivity(intent);
										overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
										
									}
										

								}});

						
						}}.start();

				}

				
	
				
			}
		});

		

		
	}
}
