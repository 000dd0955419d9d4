package com.qualevik.meon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Goto screen: the levels as a grid, each reached level as its thumbnail and the others locked.
 * Picking a reached level makes it the current level and returns to the game.
 */
public class GotoActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final int NB_LEVELS = 121;
	private GameManager mGameManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gotogrid);
		mGameManager = (GameManager) getApplicationContext();
		GridView grid = (GridView) findViewById(R.id.gotoGrid);
		grid.setAdapter(new LevelAdapter());
		grid.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A locked level does nothing.
		if (position <= mGameManager.getMaxLevel()) {
			mGameManager.setCurrentLevel(position);
			finish();
		}
	}

	private class LevelAdapter extends BaseAdapter {
		public int getCount() {
			return NB_LEVELS;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView img = (convertView == null ? new ImageView(GotoActivity.this) : (ImageView) convertView);
			img.setImageDrawable(Utils.getDraw(GotoActivity.this, (position <= mGameManager.getMaxLevel() ? "mini_" + position : "cadena")));
			return img;
		}
	}
}
