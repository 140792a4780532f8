/*
 * An info screen whose close button calls onBackPressed, so the button and system back leave the
 * same way, with the same slide animation.
 */
package net.melvono.konolab.appaandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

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
		// Set right after finishing, so it replaces the default exit animation.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
