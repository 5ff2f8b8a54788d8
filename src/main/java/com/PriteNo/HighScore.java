/*
 * Reads ten ranked score slots from the game's preferences file, merges in a record the game left
 * under "new_high_score", writes the slots back and draws them as table rows. onCreate must load
 * mLocalScores before takeNewHighScore, because that method inserts into the loaded list. The
 * online tab starts a background thread that fetches and parses the server's list, then posts the
 * result to mHandler so that fillTable runs on the main thread. mShowingInternetScores, set by
 * both tabs, decides whether a late result is still drawn. uploadGameStats is static and reads
 * everything from the Context it is given, so it needs no HighScore screen.
 */
package com.PriteNo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the local top 10 with the combo record, takes in a new record left by the game, and shows
 * the online top scores from the high-score server.
 */
public class HighScore extends Activity {

	/** Number of entries in the local list. */
	private static final int NUM_SCORES = 10;

	/**
	 * The game's own preferences file, holding the slots, the combo record and the pending record;
	 * the player's name and location come from the default preferences instead.
	 */
	private SharedPreferences mSettings;
	private List<HighScoreContainer> mLocalScores;
	/**
	 * Set on the main thread by the two tab methods and read by the Runnable the download thread
	 * posts, which also runs on the main thread.
	 */
	private boolean mShowingInternetScores;
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper;
	 * posting to it lets the download thread hand results to code that may touch views.
	 */
	private final Handler mHandler = new Handler();

	private TableLayout mTable;
	private TextView mLocalButton;
	private TextView mInternetButton;
	private TextView mDownloadingMessage;

	private OnClickListener mLocalButtonListener = new OnClickListener() {
		public void onClick(View v) {
			showLocalScores();
		}
	};

	private OnClickListener mInternetButtonListener = new OnClickListener() {
		public void onClick(View v) {
			showInternetScores();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.high_scores);

		mSettings = getSharedPreferences(PriteNo.PREFS_NAME, Context.MODE_PRIVATE);

		mTable = (TableLayout) findViewById(R.id.highScoreTable);
		mDownloadingMessage = (TextView) findViewById(R.id.downloadingMessage);
		mLocalButton = (TextView) findViewById(R.id.localScoresButton);
		mInternetButton = (TextView) findViewById(R.id.internetScoresButton);
		mLocalButton.setOnClickListener(mLocalButtonListener);
		mInternetButton.setOnClickListener(mInternetButtonListener);

		// Must come before takeNewHighScore, which inserts the pending record into this list and
		// writes the whole list back.
		mLocalScores = getLocalHighScores(mSettings);
		takeNewHighScore();

		((TextView) findViewById(R.id.maxComboText)).setText("最高连击纪录: " + mSettings.getInt("max_combo", 0));
		((TextView) findViewById(R.id.maxComboName)).setText(mSettings.getString("max_combo_name", "_ _ _"));

		showLocalScores();
	}

	/**
	 * Returns the local top 10 kept in the "PriteNoFile" preferences, best score first. Empty
	 * places have a null name and a score of 0.
	 */
	public static List<HighScoreContainer> getLocalHighScores(SharedPreferences settings) {
		// Slot i uses keys ending in i, 0 to 9, so the list index is the rank minus one; an empty
		// preferences file gives ten null-named zero entries.
		List<HighScoreContainer> list = new ArrayList<HighScoreContainer>();
		for (int i = 0; i < NUM_SCORES; i++) {
			HighScoreContainer entry = new HighScoreContainer();
			entry.name = settings.getString("high_score_name_" + i, null);
			entry.score = settings.getInt("high_score_" + i, 0);
			entry.maxCombo = settings.getInt("high_score_combo_" + i, 0);
			entry.gameCounter = settings.getInt("high_score_game_" + i, 0);
			list.add(entry);
		}
		return list;
	}

	/**
	 * Takes in the record that the game left: the score enters the local list at its rank under
	 * the player's name, a higher combo becomes the combo record, and the game's stats are
	 * uploaded. The keys are removed so the record is taken in once.
	 */
	private void takeNewHighScore() {
		// The pending keys are removed below, so reopening this screen does not insert the same
		// record twice.
		if (!mSettings.contains("new_high_score")) return;

		int score = mSettings.getInt("new_high_score", 0);
		int combo = mSettings.getInt("new_high_score_combo", 0);
		// An unset name gives an empty string.
		String name = PreferenceManager.getDefaultSharedPreferences(this).getString("onlineHighScoreName", "");

		SharedPreferences.Editor editor = mSettings.edit();
		// The record goes in at the first slot whose score is strictly lower, so a tie stays below
		// the older entry; with scores 500, 300, 300, 0, ... a new 300 lands at index 3. If no
		// slot is lower, the list is left as it was.
		for (int i = 0; i < NUM_SCORES; i++) {
			if (score > mLocalScores.get(i).score) {
				HighScoreContainer entry = new HighScoreContainer();
				entry.name = name;
				entry.score = score;
				entry.maxCombo = combo;
				entry.gameCounter = mSettings.getInt("gameCounter", 0);
				entry.isNew = true;
				mLocalScores.add(i, entry);
				// After the insert the list holds eleven entries, and index 10 is the former last
				// place, which drops out.
				mLocalScores.remove(NUM_SCORES);
				break;
			}
		}
		// All ten slots are written, even when the record did not rank, so the file always matches
		// mLocalScores.
		for (int i = 0; i < NUM_SCORES; i++) {
			HighScoreContainer entry = mLocalScores.get(i);
			editor.putString("high_score_name_" + i, entry.name);
			editor.putInt("high_score_" + i, entry.score);
			editor.putInt("high_score_combo_" + i, entry.maxCombo);
			editor.putInt("high_score_game_" + i, entry.gameCounter);
		}

		// The same default as in GameboardThread.checkGameOver, which found this record.
		if (combo > mSettings.getInt("max_combo", 2)) {
			editor.putInt("max_combo", combo);
			editor.putString("max_combo_name", name);
		}
		// Both pending keys are removed in the same commit that stores the new list.
		editor.remove("new_high_score");
		editor.remove("new_high_score_combo");
		editor.commit();

		// The score and combo are uploaded whether or not they entered the local list.
		uploadGameStats(this, score, combo);
	}

	private void showLocalScores() {
		mShowingInternetScores = false;
		// The active tab is shown only by its text style.
		mLocalButton.setTextAppearance(this, R.style.HighScoreTabActive);
		mInternetButton.setTextAppearance(this, R.style.HighScoreTab);
		mDownloadingMessage.setVisibility(View.GONE);
		fillTable(mLocalScores);
	}

	/** Downloads the online top scores off the main thread and shows them when they arrive. */
	private void showInternetScores() {
		mShowingInternetScores = true;
		mLocalButton.setTextAppearance(this, R.style.HighScoreTab);
		mInternetButton.setTextAppearance(this, R.style.HighScoreTabActive);
		mDownloadingMessage.setText("正在下载网络高分榜...");
		mDownloadingMessage.setVisibility(View.VISIBLE);
		// An empty list clears the old rows while the download runs.
		fillTable(new ArrayList<HighScoreContainer>());

		final String url = getServerAddress(this) + "scores";
		new Thread() {
			public void run() {
				List<HighScoreContainer> scores = null;
				try {
					// A blocking network call, which is why this runs on its own thread and not on
					// the main thread.
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
					String body = EntityUtils.toString(response.getEntity(), "UTF-8");
					// A status other than 200 becomes an exception, so scores stays null and the
					// failure message is shown.
					if (response.getStatusLine().getStatusCode() != 200) throw new Exception(response.getStatusLine().toString());
					scores = new ArrayList<HighScoreContainer>();
					// Each non-empty line is one URL-encoded entry, e.g.
					// "name=Ann&location=Here&score=300&combo=2" gives the name "Ann (Here)",
					// score 300 and combo 2; other keys are ignored. A number that fails to parse
					// throws, and the whole list is dropped.
					for (String line : body.split("\n")) {
						if (line.length() == 0) continue;
						HighScoreContainer entry = new HighScoreContainer();
						String location = "";
						for (NameValuePair pair : URLEncodedUtils.parse(line, Charset.forName("UTF-8"))) {
							if (pair.getName().equals("name")) entry.name = pair.getValue();
							else if (pair.getName().equals("location")) location = pair.getValue();
							else if (pair.getName().equals("score")) entry.score = Integer.parseInt(pair.getValue());
							else if (pair.getName().equals("combo")) entry.maxCombo = Integer.parseInt(pair.getValue());
						}
						if (location.length() > 0) entry.name = entry.name + " (" + location + ")";
						scores.add(entry);
					}
				} catch (Exception e) {
					Log.w(HighScore.class.getName(), "Downloading the online high scores failed", e);
				}

				// A final copy so that the posted Runnable can read it; null stands for any
				// failure above.
				final List<HighScoreContainer> result = scores;
				mHandler.post(new Runnable() {
					public void run() {
						// The player may have gone back to the local tab meanwhile.
						if (!mShowingInternetScores) return;
						if (result == null) {
							mDownloadingMessage.setText("无法下载网络高分榜，请稍后再试。");
						} else {
							mDownloadingMessage.setVisibility(View.GONE);
							fillTable(result);
						}
					}
				});
			}
		}.start();
	}

	/** Replaces the rows under the table's title row with one row an entry, new ones marked. */
	private void fillTable(List<HighScoreContainer> scores) {
		// Child 0 is the title row and stays; every later row is removed before refilling.
		mTable.removeViews(1, mTable.getChildCount() - 1);
		// The rank shown is the list position plus one, not a stored value.
		for (int i = 0; i < scores.size(); i++) {
			HighScoreContainer entry = scores.get(i);
			TableRow row = new TableRow(this);
			// Only takeNewHighScore sets isNew, so only the record just taken in is highlighted;
			// downloaded entries never are.
			if (entry.isNew) row.setBackgroundColor(0xFFFFE38A);
			addCell(row, String.valueOf(i + 1), R.style.HighScoreRank);
			addCell(row, entry.getDisplayName(), R.style.HighScoreName);
			addCell(row, entry.getDisplayScore(), R.style.HighScore);
			addCell(row, entry.getDisplayCombo(), R.style.HighScoreCombo);
			mTable.addView(row);
		}
	}

	private void addCell(TableRow row, String text, int style) {
		TextView cell = new TextView(this);
		cell.setTextAppearance(this, style);
		cell.setPadding(4, 4, 4, 4);
		cell.setText(text);
		row.addView(cell);
	}

	/**
	 * Sends a game's stats to the online high-score server off the main thread. A failure is only
	 * logged, so it never stops the game.
	 */
	public static void uploadGameStats(Context context, int score, int combo) {
		// Everything is read from the given Context, so any screen can call this without a
		// HighScore instance.
		SharedPreferences settings = context.getSharedPreferences(PriteNo.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences player = PreferenceManager.getDefaultSharedPreferences(context);

		final List<NameValuePair> stats = new ArrayList<NameValuePair>();
		// Missing values are sent as an empty string or 0, not left out.
		stats.add(new BasicNameValuePair("install_id", settings.getString("install_id", "")));
		stats.add(new BasicNameValuePair("gameCounter", String.valueOf(settings.getInt("gameCounter", 0))));
		stats.add(new BasicNameValuePair("name", player.getString("onlineHighScoreName", "")));
		stats.add(new BasicNameValuePair("location", player.getString("onlineHighScoreLocation", "")));
		stats.add(new BasicNameValuePair("score", String.valueOf(score)));
		stats.add(new BasicNameValuePair("combo", String.valueOf(combo)));

		final String url = getServerAddress(context) + "upload";
		new Thread() {
			public void run() {
				try {
					HttpPost post = new HttpPost(url);
					// Sent as a UTF-8 form body, matching the encoding the download parser
					// expects.
					post.setEntity(new UrlEncodedFormEntity(stats, "UTF-8"));
					HttpResponse response = new DefaultHttpClient().execute(post);
					// The body is read and discarded even when it is not needed, and only the
					// status is checked.
					EntityUtils.consume(response.getEntity());
					if (response.getStatusLine().getStatusCode() != 200)
						Log.w(HighScore.class.getName(), "Uploading the game stats failed: " + response.getStatusLine());
				} catch (Exception e) {
					Log.w(HighScore.class.getName(), "Uploading the game stats failed", e);
				}
			}
		}.start();
	}

	/** The high-score server's address, the string resource high_score_server. */
	private static String getServerAddress(Context context) {
		// The resource id is looked up by name at run time; if no such string exists the id is 0
		// and getString throws, which callers here catch only inside their threads.
		return context.getString(context.getResources().getIdentifier("high_score_server", "string", context.getPackageName()));
	}
}
