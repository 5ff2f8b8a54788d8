/*
 * Shows a four-page picture help screen. onCreate decodes every page bitmap up front into
 * mHelpImage and shows page 0. The next and previous buttons then move the shared index page
 * within 0 to NUM_PAGES - 1 and redraw both the image and its page counter. The options menu jumps
 * to the other screens.
 */
package com.PriteNo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Help extends Activity
{
	private static final int MENU_START = 1;
	private static final int MENU_STOP = 2;
	private static final int MENU_OPTIONS = 3;
	private static final int MENU_HIGH_SCORE = 4;

	ImageView mHelpImageView;
	TextView mCurrentPage;

	Button mNextButton;
	Button mPrevButton;

	/**
	 * Indexed by page; filled in onCreate, one bitmap per page, before any listener can read it.
	 */
	private Bitmap[] mHelpImage;

	/**
	 * Must equal the number of bitmaps decoded in onCreate, because the listeners index mHelpImage
	 * up to NUM_PAGES - 1.
	 */
	private static final int NUM_PAGES = 4;
	/**
	 * Zero-based page shown; the counter displays page + 1, so page 2 reads 3 / 4.
	 */
	int page;

	private OnClickListener mNextPageButtonListener = new OnClickListener() {

		public void onClick(View v) {

			// At the last page the click still redraws the same page.
			if (page < NUM_PAGES - 1) page++;



			mHelpImageView.setImageBitmap(mHelpImage[page]);
			// page+1 comes before any string, so it is integer addition, e.g. page 1 gives 2 / 4.
			mCurrentPage.setText(page+1 + " / " + NUM_PAGES);
		}	
	};

	private OnClickListener mPrevPageButtonListener = new OnClickListener() {

		public void onClick(View v) {

			// Stops at 0, so the first page stays put.
			if (page > 0) page--;

			mHelpImageView.setImageBitmap(mHelpImage[page]);
			mCurrentPage.setText((page + 1) + " / " + NUM_PAGES);
		}	
	};

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_START, 0, R.string.menu_start);
		menu.add(0, MENU_HIGH_SCORE, 0, R.string.menu_high_score);
		menu.add(0, MENU_OPTIONS, 0, R.string.menu_options);
		menu.add(0, MENU_STOP, 0, R.string.menu_stop);
		return true;
	}

	/**
	 * Unknown menu ids return false, leaving them to the framework.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {
		case MENU_START:
			startActivity(new Intent(this, PriteNo.class));
			break;
		case MENU_STOP:
			startActivity(new Intent(this, SplashScreen.class));
			break;
		case MENU_OPTIONS:
			startActivity(new Intent(this, EditPreferences.class));
			break;
		case MENU_HIGH_SCORE:
			startActivity(new Intent(this, HighScore.class));
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.help);

		Resources res = getResources();
		// All pages are decoded at once, so a page turn only swaps bitmaps.
		mHelpImage = new Bitmap[NUM_PAGES];
		mHelpImage[0] = BitmapFactory.decodeResource(res, R.drawable.help1);
		mHelpImage[1] = BitmapFactory.decodeResource(res, R.drawable.help2);
		mHelpImage[2] = BitmapFactory.decodeResource(res, R.drawable.help3);
		mHelpImage[3] = BitmapFactory.decodeResource(res, R.drawable.help4);

		mHelpImageView = (ImageView) findViewById(R.id.helpImage);
		mCurrentPage = (TextView) findViewById(R.id.currentPageTxt);

		mNextButton = (Button) findViewById(R.id.nextPageButton);
		mPrevButton = (Button) findViewById(R.id.prevPageButton);

		mNextButton.setOnClickListener(mNextPageButtonListener);
		mPrevButton.setOnClickListener(mPrevPageButtonListener);

		mHelpImageView.setImageBitmap(mHelpImage[0]);
		// Matches the starting page index of 0.
		mCurrentPage.setText("1 / " + NUM_PAGES);
	}
	
	
}
