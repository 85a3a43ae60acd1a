/*
 * Relays an incoming share: its action, type and extras are copied into a fresh intent. When
 * ShareTargetAdapter reports targets, they fill a grid and the adapter handles the item clicks;
 * otherwise the system chooser is started and this screen finishes. The screen finishes as soon as
 * it stops, and every finish skips the exit transition.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.adapter.ShareTargetAdapter;

public class ShareActivity extends BaseActivity {
	
	private GridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_dialog);
		Intent sharedIntent = getIntent();

		gridView = (GridView) findViewById(R.id.share_gridview);
		
		Intent intent = new Intent();
		intent.setAction(sharedIntent.getAction());
		intent.setType(sharedIntent.getType());
		intent.putExtras(sharedIntent.getExtras());

		ShareTargetAdapter adapter = new ShareTargetAdapter(this, intent);

		// With no targets there is nothing to show in the grid, so the system chooser takes over.
		if (!adapter.hasTargets()) {
			startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
			finish();
		} else {
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(adapter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishes once hidden, so the share grid never stays in the back stack.
		if (!isFinishing()) {
			finish();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Zero resource ids turn off both transition animations.
		overridePendingTransition(0, 0);
	}
}
