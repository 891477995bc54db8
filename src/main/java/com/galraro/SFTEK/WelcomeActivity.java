package com.galraro.SFTEK;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The help screen that Fragment4 opens with the extra HELP=1: the help text and a button that
 * closes it.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		findViewById(R.id.welcome_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
