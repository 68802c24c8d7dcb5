/*
 * Activity that shows a single button with an empty click handler and owns a sound manager for its
 * lifetime.
 */
package com.briratra.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.briratra.thor.R;

public class Testing extends Activity implements View.OnClickListener {
	private Button mButton1;
	MySoundManager mSoundManager;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testing);
		mButton1 = findViewById(R.id.button1);
		mButton1.setOnClickListener(this);
		
		mSoundManager = new MySoundManager(this);
		mSoundManager.init();

	}
	@Override
	protected void onPause() {
		super.onPause();
		// finish is called on every pause, so the activity does not outlive leaving the
		// foreground, and onDestroy frees the sound resources.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSoundManager.shutdown();
		mSoundManager.release();
	}

	@Override
	public void onClick(View v) {
	}
}
