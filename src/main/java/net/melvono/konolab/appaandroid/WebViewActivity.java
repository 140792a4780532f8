/*
 * Shows one item in a WebView with JavaScript on. It reads the html and link extras, keyed by
 * package name, and either loads the link or renders the HTML with the link as base URL. The close
 * button and system back both leave with the same slide animation.
 */
package net.melvono.konolab.appaandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		// Either extra may be absent, and getStringExtra then gives null.
		String html = getIntent().getStringExtra(getPackageName() + "/html");
		String link = getIntent().getStringExtra(getPackageName() + "/link");

		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		// The item's links and images resolve against its page; with no HTML, the page itself shows.
		if (html == null)
			webView.loadUrl(link);
		else
			webView.loadDataWithBaseURL(link, html, "text/html", "UTF-8", null);

		findViewById(R.id.imageButton1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
