package com.PriteNo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

// Class handling all the drawing and game loop on the game canvas
class GameboardThread extends Thread {

	/** Specifies that the game is in unpaused and running state.*/
	public static final int STATE_RUNNING = 2;
	
	/** Specifies that the game is ready to begin (a new game).*/
	public static final int STATE_READY = 0;
	
	/** Specifies that the game is waiting for the user to start.*/
	public static final int STATE_WAITING = 1;
	
	/** Specifies that the game is lost.*/
	public static final int STATE_LOSE = 3;
	
	/** Specifies that the game is paused.*/
	public static final int STATE_PAUSE = 4;
	
	/** Specifies that the game ended with a new high score or combo record.*/
	public static final int STATE_WIN = 5;
	
	/** Specifies that the user has just beaten a level and will see a screen until they click to the next level.*/
	public static final int STATE_LEVEL_UP = 6;
	
	/** Number of colums on the map (X Axis).*/
	public static final int NUM_COLUMNS = 8;
	
	/** Number of rows on the map (Y Axis).*/
	public static final int NUM_ROWS = 19;
	
	/** Number of visible columns in the game area.*/
	public static final int GAME_AREA_COLUMNS = 8;
	
	/** Number of visible rows in the game area.*/
	public static final int GAME_AREA_ROWS = 16;
	
	/** Base falling velocity of the game piece.*/
	public static final float VERTICAL_BASE_VELOCITY = 1.8f;
	
	/** Velocity constant for touch input.*/
	public static final float HORIZONTAL_TOUCH_VELOCITY = 25.0f;
	
	/** Velocity constant for trackball input.*/
	public static final float HORIZONTAL_TRACKBALL_VELOCITY = 45.0f;
	
	/** Base velocity of side to side movement.*/
	public static final float HORIZONTAL_BASE_VELOCITY = 9.0f;
	
	/** Velocity used for a slight accelerometer tilt.*/
	public static final float HORIZONTAL_ACCELEROMETER_VELOCITY_SLOW = 6.0f;
	
	/** Tilt in degrees that starts the slow movement.*/
	public static final int HORIZONTAL_ACCELEROMETER_SLOW_ANGLE = 6;
	
	/** Tilt in degrees that starts the fast movement.*/
	public static final int HORIZONTAL_ACCELEROMETER_FAST_ANGLE = 10;
	
	/** Velocity used for a strong accelerometer tilt.*/
	public static final float HORIZONTAL_ACCELEROMETER_VELOCITY_FAST = 10.0f;
	
	/** Tilt threshold to control accelerometer speed down.*/
	public static final int VERTICAL_ACCELEROMETER_ANGLE_DIFF = 14;
		
	/** Vibration length when the piece is toggled.*/
	public static final long BLOCK_TOGGLE_VIBRATE_LENGTH = 15L;
	
	/** Vibration length when the piece lands.*/
	public static final long BLOCK_LAND_VIBRATE_LENGTH = 15L;
	
	/** Vibration length when blocks are cleared.*/
	public static final long CLEAR_BLOCKS_VIBRATE_LENGTH = 20L;
	
	/** How long score messages stay on screen.*/
	public static final long REPORTING_TIME_MILLIS = 3000L;
	
	/** Number of block colors.*/
	public static final int NUM_COLORS = 3;
	
	public static final int BLOCKS_PER_LEVEL = 30;
	
	/** Points per bug before difficulty and combo multipliers.*/
	public static final int BASE_SCORE = 100;
	
	public static final int BASE_FONT_SIZE = 25;
	
	public static int mFontSize = 27;
	
	/* Blink interval of the animation for when blocks are cleared.*/
	private static final int CLEAR_BLOCKS_BLINK_TIME = 200;
	
    /* Duration of the animation for when blocks are cleared.*/
	private static final int CLEAR_BLOCKS_ANIMATION_TIME = 1000;
	
	/** Block images for when in portrait orientation.*/
	private static Bitmap[] mBlockImagesPortrait;
	
	/** Block images currently in use.*/
	private static Bitmap[] mBlockImages;
	
	/** Block images for when in landscape orientation.*/
	private static Bitmap[] mBlockImagesLandscape;
	
	/** Unscaled block images.*/
	private static Bitmap[] mBlockImagesOrig;
	
	/** Shine overlays for the pills.*/
	private static Bitmap[] mBlockShine;
	
	/** Unscaled shine overlays.*/
	private static Bitmap[] mBlockShineOrig;
	
	/** Background image.*/
	private static Bitmap mBackgroundImage;
	private static Bitmap mBackgroundImageVirgin;
	private static Bitmap mBackgroundImageOrig;
	private static Bitmap mBackgroundLandscapeImageOrig;
	
	private static Canvas mBackgroundCanvas;
	
	/** Frame image.*/
	private static Bitmap mFrameImage;
	private static Bitmap mFrameImageOrig;

    /* Handler to update the UI with status messages. */
    private Handler mHandler;

    /* Used to run the main game drawing loop. */
    private boolean mRun = false;

    /* Holds the current game mode/state. */
    private int mMode;

    /* Handle to the surface manager object we interact with. */
    private SurfaceHolder mSurfaceHolder;

    /* Application context, used whenever some resources are needed. */
    public Context mContext;

    /* Vibrator object for vibration feedback. */
    public Vibrator mVibrator;
    private SoundPool mSoundPool;
    private int[] mSounds;
    private static final int SOUNDS_NEW_LEVEL = 1;
    private static final int SOUNDS_CLEAR_BLOCKS = 0;
    private static final int SOUNDS_KILL_BUG = 2;
    
    /**
     * The list of placed blocks. The grid is rebuilt from it.
     */
    private ArrayList<GameBlock> mOccupiedPositions;
    /**
     * Recycled blocks, reused by addOccupiedPosition.
     */
    private ArrayList<GameBlock> mDeleteBlocksCache; 
    /**
     * Blocks removed by the last analyzeBoard, kept for the blink.
     */
    private ArrayList<GameBlock> mMarkedBlocks;

    private GameBlock[][] mGameboardGrid;
	
	/** Game piece object.*/
	private GamePiece piece;
    
    /** Random number generator.*/
    public Random random;
    
    /** Local version of canvas width to avoid polling.*/
	private int mCanvasWidth = 1;
	
	private int mInputMode = 0;
	private Paint mGameTextPainter;
	private Paint mGameTextBgPainter;
	private Paint mGameTextBorderPainter;

	private int mTrackballSensitivity = 39;
	// No motion control by default
	private boolean mInputMotion = false;
	public boolean mVibrationMode = false;
	public boolean mSoundMode = false;

	/**
	 * An origin of 0 means no touch gesture is in progress.
	 */
	private long mTouchTime;
	private int mTouchOriginX;
	private int mTouchOriginY;
	private int mTouchOriginColumn;
	private long mTouchColumnChangeTime;
	
	private int mGameAreaLeft = 0;
	private int mGameAreaRight = 0;
	private int mGameAreaTop = 0;
	private int mGameAreaBottom = 0;
	private int mGameAreaFrameThickness = 5;
	private int mBlockWidth;
	private int mBlockHeight;
	
	private boolean mLandscape;
	
	private long mAnimationStartTime;
	
	private int trackballX = 0;
	private int trackballY = 0;
	
	private long mLastTrackballXTime;
	private long mLastTrackballYTime;
	private long mLastTrackballToggleTime;
	
	private boolean mThreadPaused;
	
	private boolean mAccelerometerY;
	
	private boolean mAccelerometerSmall;
	private boolean mAccelerometerLarge;

	private boolean mAnimateFallingBlocks;
	private boolean mAnimateClearedBlocks;
	
	/**
	 * The sentinels lie just outside ±180, so the first reading replaces both.
	 */
	private int mVerticalAccelerometerMinAngle = 181;
	private int mVerticalAccelerometerMaxAngle = -181;
	private long mVerticalAccelerometerReadTime = 0;
	
	/** Game level.*/
	private int level = 0;

	/** Game score.*/
	private int score = 0;

	/** Game difficulty (1, 2, or 3).*/
	private int difficulty = 1;

	/** Game score (display value).*/
	private int displayScore = 0;
	
	/** Starting level.*/
	private int startingLevel = 0;
	
	/** Time of the last display update.*/
	private long mLastTime;
	private int mFramesPerSecond;
	private long mLastFrameCountTime;
	private long mFrameCount;
	
	/** Total number of bugs in the level.*/
	private int bugCount = 0;
	
	/** Total number of bugs killed since cascading was last 
	 * interrupted.*/
	private int mBugsKilled = 0;
	private int biggestCombo = 0;
	
	private int comboSize = 0;
	
	/** Total number of pieces dropped on this level.*/
	private int piecesDroppedThisLevel = 0;

	/** Matrix for drawing the pills.*/
	private Matrix mDrawMatrix;
	
	/** Paddingx used for placed stuff on the right side.*/
	private int paddingX = 0;
	
	/** Layout of the score labels and the preview area.*/
	private int mScoreHeight = 0;
	private int mScoreTop = 0;
	private int mScoreLeft = 0;
	private int mScoreRight = 0;
	private int mLevelLabelTop = 0;
	private int mBugLabelTop = 0;
	private int previewX = 0;
	private int previewY = 0;
	
	private int lastScore = 0;
	private int lastScoreSize = 0;
	private long lastScoreTime = 0;
	
	private int lastComboScore = 0;
	private int lastComboSize = 0;
	private long lastComboTime = 0;
	
	/**
	 * Creates the game thread and keeps the message handler of the main Activity.
	 * 
	 * @param surfaceHolder
	 * @param context
	 * @param handler
	 */
	public GameboardThread(SurfaceHolder surfaceHolder, Context context,
			Handler handler) {
		mSurfaceHolder = surfaceHolder;
		mHandler = handler;
		mContext = context;
				
		random = new Random();

		Resources res = context.getResources();
		// cache handles to images
		mBackgroundImage = BitmapFactory.decodeResource(res, R.drawable.background);
		mBackgroundImageOrig = mBackgroundImage;
		mBackgroundLandscapeImageOrig = BitmapFactory.decodeResource(res, R.drawable.background_landscape);
		mFrameImage = BitmapFactory.decodeResource(res, R.drawable.frame);
		mFrameImageOrig = mFrameImage;
		
		mBlockImages = new Bitmap[9];
		mBlockImagesOrig = new Bitmap[9];
		mBlockShineOrig = new Bitmap[2];
		mBlockShine = new Bitmap[2];
		mBlockImagesOrig[0] = mBlockImages[0] = BitmapFactory.decodeResource(res, R.drawable.pill1);
		mBlockImagesOrig[1] = mBlockImages[1] = BitmapFactory.decodeResource(res, R.drawable.pill2);
		mBlockImagesOrig[2] = mBlockImages[2] = BitmapFactory.decodeResource(res, R.drawable.pill3);
		mBlockImagesOrig[3] = mBlockImages[3] = BitmapFactory.decodeResource(res, R.drawable.pill1_square);
		mBlockImagesOrig[4] = mBlockImages[4] = BitmapFactory.decodeResource(res, R.drawable.pill2_square);
		mBlockImagesOrig[5] = mBlockImages[5] = BitmapFactory.decodeResource(res, R.drawable.pill3_square);
		mBlockImagesOrig[6] = mBlockImages[6] = BitmapFactory.decodeResource(res, R.drawable.bug1);
		mBlockImagesOrig[7] = mBlockImages[7] = BitmapFactory.decodeResource(res, R.drawable.bug2);
		mBlockImagesOrig[8] = mBlockImages[8] = BitmapFactory.decodeResource(res, R.drawable.bug3);
		
		mBlockShineOrig[0] = mBlockShine[0] = BitmapFactory.decodeResource(res, R.drawable.pill_shine);
		mBlockShineOrig[1] = mBlockShine[1] = BitmapFactory.decodeResource(res, R.drawable.pill_shine_lower);
        
		// pre-allocate
        piece = new GamePiece(this, VERTICAL_BASE_VELOCITY);
		
		// Initialize positions on integer-based grid
		mOccupiedPositions = new ArrayList<GameBlock>();
		mDeleteBlocksCache = new ArrayList<GameBlock>();
		mMarkedBlocks = new ArrayList<GameBlock>();
		// An 8 x 19 grid, all null.
		mGameboardGrid = new GameBlock[NUM_COLUMNS][NUM_ROWS];
		
		Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/beatles.ttf");

	    DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
        // E.g. scaledDensity 1.5 gives 37.
        mFontSize = (int) (BASE_FONT_SIZE * metrics.scaledDensity);
		
		mGameTextPainter = new Paint();
		mGameTextPainter.setAntiAlias(true);
		mGameTextPainter.setTextSize(mFontSize);
		mGameTextPainter.setColor(0xFF971EB6);
		mGameTextPainter.setTextAlign(Paint.Align.RIGHT);
		mGameTextPainter.setTypeface(face);
		
		mGameTextBgPainter = new Paint();
		mGameTextBgPainter.setColor(0x80000000);
		
		mGameTextBorderPainter = new Paint();
		mGameTextBorderPainter.setStrokeWidth(1.0f);
		mGameTextBorderPainter.setStyle(Paint.Style.STROKE);
		mGameTextBorderPainter.setColor(0xFF222222);
		mGameTextBorderPainter.setTextAlign(Paint.Align.RIGHT);
		mGameTextBorderPainter.setTypeface(face);
		mGameTextBorderPainter.setTextSize(mFontSize);
		mGameTextBorderPainter.setAntiAlias(true);
		
		mDrawMatrix = new Matrix();
		
		// initialize game state
		mMode = STATE_READY;
	}
	
	/**
	 * Called when the size of the surface changes, such as when
	 * rotating between landscape and portrait.
	 */
	public void setSurfaceSize(int width, int height) {
		
		synchronized (mSurfaceHolder) {
			
			mCanvasWidth = width;
			mLandscape = width > height;
			
			// leave room for the score column next to the board
			int scoreWidth = (int)(mFontSize * 3.3);
			// Square blocks fit both axes. With scaledDensity 1.5 the font is 37, scoreWidth 122,
			// width 480 gives 358 / 11 = 32, height 800 gives 800 / 19 = 42, so both become 32.
			int bWidth = (width - scoreWidth) / (GAME_AREA_COLUMNS+3);
			int bHeight = (height / NUM_ROWS);
			if (bWidth > bHeight) {
				bWidth = bHeight;
			} else if (bHeight > bWidth) {
				bHeight = bWidth;
			}
			
			mBlockWidth = bWidth;
			mBlockHeight = bHeight;
			paddingX = bWidth / 2;
			int gameAreaWidth = bWidth * GAME_AREA_COLUMNS;
			
			// In landscape the board is centered, then moved one block right. In portrait it
			// starts one block from the left edge.
			mGameAreaLeft = mLandscape ? (width / 2 - (bWidth * GAME_AREA_COLUMNS / 2) + bWidth) : bWidth;
			mGameAreaRight = mGameAreaLeft + gameAreaWidth;
			// The board's bottom is one block above the canvas bottom, with 16 visible rows above
			// it.
			mGameAreaTop = (height - bHeight) - (bHeight * GAME_AREA_ROWS);
			mGameAreaBottom = (height - bHeight); 
			// E.g. a 256 px wide board gives a 36 px frame.
			mGameAreaFrameThickness = gameAreaWidth / 7;
			
			if (mLandscape) {

				float bitmapWidth = mBackgroundLandscapeImageOrig.getWidth();
				float bitmapHeight = mBackgroundLandscapeImageOrig.getHeight();
				// The smaller scale ratio keeps the aspect ratio so the whole image fits.
				// mBackgroundImage is stretched to the full canvas instead.
				float scale = width / bitmapWidth;
				if (height / bitmapHeight < scale) {
					scale = height / bitmapHeight;
				}
				
				mBackgroundImageVirgin = Bitmap.createScaledBitmap(mBackgroundLandscapeImageOrig, (int)(bitmapWidth * scale), (int)(bitmapHeight * scale), true);
				mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImageOrig, width, height, true);
				
				// Scaled images are made only on the first call for each orientation. Later sizes
				// in the same orientation reuse them.
				if (mBlockImagesLandscape == null) {
					
					mBlockImagesLandscape = new Bitmap[9];
					
					for (int i = 0; i < mBlockImagesOrig.length; i++) {
						mBlockImagesLandscape[i] = Bitmap.createScaledBitmap(mBlockImagesOrig[i], bWidth, bHeight, true);
					}
				}
				
				mBlockImages = mBlockImagesLandscape;
			}
			
			else {
				
				float bitmapWidth = mBackgroundImageOrig.getWidth();
				float bitmapHeight = mBackgroundImageOrig.getHeight();
				float scale = width / bitmapWidth;
				if (height / bitmapHeight < scale) {
					scale = height / bitmapHeight;
				}
				
				mBackgroundImageVirgin = Bitmap.createScaledBitmap(mBackgroundImageOrig, (int)(bitmapWidth * scale), (int)(bitmapHeight * scale), true);
				mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImageOrig, width, height, true);
				
				if (mBlockImagesPortrait == null) {
					
					mBlockImagesPortrait = new Bitmap[9];
					
					for (int i = 0; i < mBlockImagesOrig.length; i++) {
						mBlockImagesPortrait[i] = Bitmap.createScaledBitmap(mBlockImagesOrig[i], bWidth, bHeight, true);
					}
				}
				
				mBlockImages = mBlockImagesPortrait;
			}
			
			// Labels, frame and bugs are drawn into mBackgroundImage through this canvas, and
			// doDraw then copies it in one call.
			mBackgroundCanvas = new Canvas(mBackgroundImage);

			mBlockShine[0] = Bitmap.createScaledBitmap(mBlockShineOrig[0], bWidth, bHeight, true);
			mBlockShine[1] = Bitmap.createScaledBitmap(mBlockShineOrig[1], bWidth, bHeight, true);
			mFrameImage = Bitmap.createScaledBitmap(mFrameImageOrig, (bWidth * GAME_AREA_COLUMNS) + (mGameAreaFrameThickness * 2), (bHeight * GAME_AREA_ROWS) + (mGameAreaFrameThickness * 2), true);
			
			Paint.FontMetrics metrics = mGameTextPainter.getFontMetrics();
			// Ascent is negative, hence abs(). Boxes are 1.2 ascents tall.
			mScoreHeight = Math.abs((int)(metrics.ascent * 1.2));
			mScoreLeft = mGameAreaRight + mGameAreaFrameThickness + paddingX;
			mScoreRight = mLandscape ?  (mScoreLeft + scoreWidth) : width - paddingX;
			mLevelLabelTop = mGameAreaBottom - mScoreHeight;
			mScoreTop = mLevelLabelTop - (mScoreHeight * 2) - 15;
			mBugLabelTop = mScoreTop - (mScoreHeight * 2) - 15;
			
			previewY = mGameAreaTop - (bHeight * 2);
			// The preview sits over column 3, two rows above the board.
			previewX = getLeftPixelPositionForColumn(3);
			
			updateBackgroundImage();
		}
	}

	public void updateBackgroundImage() {
		
		// Nothing happens before the first setSurfaceSize, e.g. when doStart runs earlier.
		if (mBackgroundCanvas == null) return;
		
		Canvas c = mBackgroundCanvas;
		Bitmap[] allBlockImages = mBlockImages;
		int top = mScoreTop;
		int height = mScoreHeight;
		int left = mScoreLeft;
		int right = mScoreRight;
		int bugLabelTop = mBugLabelTop;
		int levelLabelTop = mLevelLabelTop;
		Paint paint = mGameTextPainter;
		Paint paintBorder = mGameTextBorderPainter;
		Paint.FontMetrics metrics = mGameTextPainter.getFontMetrics();
		
		int color = 0xFFFDFDFD;
		c.drawColor(color);
		c.drawBitmap(mBackgroundImageVirgin, mCanvasWidth - mBackgroundImageVirgin.getWidth(), 0, null);		
		
		// draw score label box
		c.drawRect(left, top - height, right, top, paintBorder);
		
		// draw score label into box
		c.drawText(mContext.getResources().getString(R.string.label_score), right - 4, top - metrics.ascent , paint);
		
		// draw virus label box
		c.drawRect(left, bugLabelTop - height, right, bugLabelTop, paintBorder);
		
		// draw virus label into box
		c.drawText(mContext.getResources().getString(R.string.label_bug), right - 4, bugLabelTop - metrics.ascent, paint);
		
		//  draw level label box
		String difficultyLabel = String.valueOf(level >= 0 ? level : 0);
		String labelString = difficultyLabel;
		switch (difficulty) {
			case 1: labelString = "简单: " + difficultyLabel; break;
			case 2: labelString = "中等: " + difficultyLabel; break;
			case 3: labelString = "困难: " + difficultyLabel; break;
		}
		c.drawRect(left, levelLabelTop - height, right, levelLabelTop, paintBorder);
		// The level number sits just inside the bottom of its box. The label's baseline is one
		// ascent below the box.
		c.drawText(labelString, right - 4, levelLabelTop + (metrics.ascent * 0.2f), paint);
		c.drawText(mContext.getResources().getString(R.string.label_level), right - 4, levelLabelTop - metrics.ascent, paint);
		
		c.drawBitmap(mFrameImage, mGameAreaLeft - mGameAreaFrameThickness, mGameAreaTop - mGameAreaFrameThickness, null);
		
		// draw all bugs on the background in the game board
		for (GameBlock tmpBlock : mOccupiedPositions) {
			
			int renderX = getLeftPixelPositionForColumn(tmpBlock.column);
			int renderY = getTopPixelPositionForRow(tmpBlock.row);
			if (tmpBlock.isBug) {
				
				// draw bugs
				c.drawBitmap(allBlockImages[tmpBlock.color + 6], renderX,
						renderY, null);
			}
		}
	}

	/** Starts a new game, resetting the game state and counters.*/
	public void doStart(boolean waitForReady) {
		
		synchronized (mSurfaceHolder) {

			// Context.MODE_PRIVATE means that the file will only be readable
			// from your application
		    SharedPreferences settings = mContext.getSharedPreferences(PriteNo.PREFS_NAME, Context.MODE_PRIVATE);
		    // Defaults to 1 before the increment, so the first stored count is 2.
		    int gameCounter = settings.getInt("gameCounter", 1);
		    String firstRunTime = settings.getString("firstRunTime", null);
		    String install_id = settings.getString("install_id", null);
    
		    SharedPreferences.Editor editor = settings.edit();
		    gameCounter++;
		    editor.putInt("gameCounter", gameCounter);
		    
		    if (firstRunTime == null || firstRunTime.equals("")) {
		    	SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
		    	Date date = new Date();
		    	firstRunTime = df.format(date);
		    	editor.putString("firstRunTime", firstRunTime);
		    }
		    
		    if (install_id == null || install_id.equals("")) {
		    	Date date = new Date();
		    	// Milliseconds since the epoch, a '-', then ten random digits.
		    	install_id = String.valueOf(date.getTime());
		    	install_id += '-';
		    	for (int i = 0; i < 10; ++i) 
					install_id += String.valueOf(random.nextInt(10));
		    	editor.putString("install_id", install_id);
		    }
		    
		    editor.commit();
		    
			level = startingLevel;
			score = 0;
			biggestCombo = 0;
			displayScore = 0;
			piecesDroppedThisLevel = 0;

			// Blocks are moved to the recycle list before the lists are cleared.
			for (GameBlock tmpBlock : mOccupiedPositions) mDeleteBlocksCache.add(tmpBlock);
			for (GameBlock tmpBlock : mMarkedBlocks) mDeleteBlocksCache.add(tmpBlock);
			
			mOccupiedPositions.clear();
			mMarkedBlocks.clear();
			
			// clear the matrix and add a new random droplet
			if (piece != null) piece.createNewPiece();
			else piece = new GamePiece(this, VERTICAL_BASE_VELOCITY);
			
			mAnimateClearedBlocks = false;
			mAnimateFallingBlocks  = false;
			mAccelerometerY = false;
			mAccelerometerSmall = false;
			mAccelerometerLarge = false;
			
			mTouchOriginX = 0;
			mTouchOriginY = 0;
			
			mVerticalAccelerometerMinAngle = 181;
        	mVerticalAccelerometerMaxAngle = -181;

            // Delay the start of the updates slightly
			mLastTime = System.currentTimeMillis() + 100;
			// Reset first: initBugs adds bugs until bugCount reaches the target.
			bugCount = 0;
			
			initBugs(true);

			if (!waitForReady) {
				setState(STATE_RUNNING);
			} else {
				setState(STATE_WAITING);
			}
		}
	}

	public void goToHighScore() {
		
		Intent i = new Intent();
	    i.setClass(mContext, HighScore.class);
	    mContext.startActivity(i);
	    pause();
	    pauseThread();
	}
	
	public void clearHighScorePrompt() {
		
		synchronized (this) {
			if (mMode == STATE_WIN) setState(STATE_READY);
		}
	}
	
	public void pauseThread() {
		
		synchronized (this) {
			Log.w(this.getClass().getName(), "pauseThread()");
			mThreadPaused = true;
			notify();
		}
	}
	
	public void resumeThread() {
		
		synchronized (this) {
			Log.w(this.getClass().getName(), "resumeThread()");
			if (piece != null) piece.loadState(this);
			mTouchOriginX = 0;
			mTouchOriginY = 0;
			mThreadPaused = false;
			notify();
		}
	}
	
	private void waitForResume() {
		
		synchronized (this) {
			// Loops on the flag, so a wake-up without resumeThread waits again.
			while (mThreadPaused) {
				Log.w(this.getClass().getName(), "Waiting");
				try {
					wait();
				} 
				catch (Exception e) { }
			}
		}
	}
	

	/** Pauses the physics update \& animation. */
	public void pause() {
	
		synchronized (mSurfaceHolder) {
			if (mMode == STATE_RUNNING) setState(STATE_PAUSE);
		}
	}

	/** Resumes from a pause. */
	public void unpause() {
	
		synchronized (mSurfaceHolder) {
			// Move the real time clock up to now
			mLastTime = System.currentTimeMillis() + 100;
			if (mMode == STATE_PAUSE) {
	        	mTouchOriginX = 0;
	        	mTouchOriginY = 0;
				setState(STATE_RUNNING);
			}
		}
	}
	
	public void startNewLevel() {

		synchronized (mSurfaceHolder) {
			if (mMode == STATE_LEVEL_UP) {
	        	mTouchOriginX = 0;
	        	mTouchOriginY = 0;
				// Level stops rising at 99.
				if (level < 99) level = level + 1;
                piecesDroppedThisLevel = 0;
				initBugs(false);
				setState(STATE_RUNNING);
			}
		}
	}
	
	/** Restores the game state from the provided bundle.*/
	public synchronized void restoreState(Bundle map) {

		synchronized (mSurfaceHolder) {
			pause();
			score = map.getInt("score");
			displayScore = score;
			level = map.getInt("level");
			difficulty = map.getInt("difficulty");
			bugCount = map.getInt("bugCount");
			startingLevel = map.getInt("startingLevel");
			mInputMode = map.getInt("mInputMode");
			mBugsKilled = map.getInt("mBugsKilled");
			biggestCombo = map.getInt("biggestCombo");
			mInputMotion = map.getBoolean("mInputMotion");
			mAnimateClearedBlocks = map.getBoolean("mAnimateClearedBlocks");
			mAnimateFallingBlocks = map.getBoolean("mAnimateFallingBlocks");
			piece = (GamePiece) map.getSerializable("piece");
			
			mTouchOriginX = 0;
			mTouchOriginY = 0;
			
			// siblingPositions runs parallel to objects. An entry is an index into that array, or
			// -1 for no sibling.
			Object[] objects = (Object[]) map.getSerializable("mOccupiedPositions");
			int[] siblingPositions = (int[])map.getSerializable("siblingPositions");
			if (objects != null) {
				for (int i = 0; i < objects.length; ++i) {
						GameBlock tmpBlock = (GameBlock)objects[i];
						int posSibling = siblingPositions[i];
						if (posSibling >= 0) tmpBlock.setSibling((GameBlock)objects[posSibling]);
						mOccupiedPositions.add(tmpBlock);
				}
			}
			
			// Use the data in the list of blocks to quickly create the grid stuff.
			
			// Don't free the old blocks because the board grid and the occupied position list
			// have the same blocks.
			
			GameBlock[][] gameBoard = mGameboardGrid;
			for (int i = 0; i < NUM_COLUMNS; i++) {
				for (int j = 0; j < NUM_ROWS; j++) {
					gameBoard[i][j] = null;
				}
			}
					
			// The grid holds the same objects as the list, indexed [column][row].
			for (GameBlock tmpBlock : mOccupiedPositions) gameBoard[tmpBlock.column][tmpBlock.row] = tmpBlock;
			objects = (Object[]) map.getSerializable("mMarkedBlocks");
			if (objects != null) {
				for (Object tmpBlock : objects) mMarkedBlocks.add((GameBlock)tmpBlock);
			}

			int mode = map.getInt("mMode");
			setState(mode);
		}
	}
	
	/** Dump game state in the provided bundle for storage, and then 
	 * subsequent restoration.
	 * 
	 * @param map
	 *            a Bundle to receive the state info of the PriteNo Rx game
	 * @return bundle of the state that was passed in (possibly with the state added as new values) */
	public Bundle saveState(Bundle map) {

		synchronized (mSurfaceHolder) {
			if (map != null) {
				pause();
				map.putInt("score", score);
				map.putInt("level", level);
				map.putInt("difficulty", difficulty);
				map.putInt("mMode", mMode);
				map.putInt("startingLevel", startingLevel);
				map.putInt("mBugsKilled", mBugsKilled);
				map.putInt("biggestCombo", biggestCombo);
				map.putInt("bugCount", bugCount);
				map.putInt("mInputMode", mInputMode);
				map.putBoolean("mInputMotion", mInputMotion);
				map.putBoolean("mAnimateClearedBlocks", mAnimateClearedBlocks);
				map.putBoolean("mAnimateFallingBlocks", mAnimateFallingBlocks);

				// Store the occupied positions
				Object[] objects = mOccupiedPositions.toArray();
				// Siblings are saved as indexes into objects so restoreState can relink the pairs.
				int[] siblingPositions = new int[objects.length];
				for (int i = 0; i < objects.length; ++i) {
					GameBlock t = (GameBlock)objects[i];
					GameBlock sibling = t.sibling;
					siblingPositions[i] = -1;
					if (sibling != null) {
						for (int j = 0; j < objects.length; ++j) {
							GameBlock t2 = (GameBlock)objects[j];
							if (t2 == sibling) {
								siblingPositions[i] = j;
								break;
							}
						}
					}
				}
				map.putSerializable("piece", piece);
				map.putSerializable("siblingPositions", siblingPositions);
				map.putSerializable("mOccupiedPositions", objects);
				map.putSerializable("mMarkedBlocks", mMarkedBlocks.toArray());
			}
			return map;
		}
	}

	/**
	 * Used to signal the thread whether it should be running or not. Passing
	 * true allows the thread to run; passing false will shut it down if it's
	 * already running. Calling start() after this was most recently called with
	 * false will result in an immediate shutdown.
	 * 
	 * @param b
	 *            true to run, false to shut down
	 */
	public void setRunning(boolean b) {
		mRun = b;
	}
	

	/**
	 * Sets the current game mode.
	 * 
	 * @param mode
	 */
	public void setState(int mode) {

		synchronized (mSurfaceHolder) {
			setState(mode, null);
		}
	}
	
	public int getAppState() {

		synchronized (mSurfaceHolder) {
			return mMode;
		}
	}
	
	
	/** Applies the user preferences and loads sounds and the vibrator if needed. */
	void setSettings(SharedPreferences prefs) {
		
		mInputMotion = prefs.getBoolean("inputMotion", false);
		mVibrationMode = prefs.getBoolean("vibrationFeedback", true);
		mSoundMode = prefs.getBoolean("playSoundFX", true);
		
		int trackballSensitivity = prefs.getInt("trackballSensitivity", 39); 
		// Stored sensitivity is shifted by 11: the default 39 becomes 50.
		mTrackballSensitivity = trackballSensitivity + 11;
		
		// Modes 1 and 2 use the volume keys. Modes 0 and 2 let the trackball rotate and drop.
		// Unparsable text gives 0.
		String inputMode = prefs.getString("inputMode", "2");
		try {
			mInputMode = Integer.parseInt(inputMode);
		}
		catch (Exception e) {
			mInputMode = 0;
		}
		
		// Load the sounds
		if (mSoundMode && mSoundPool == null) {
		    // Set up SoundPool
	        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
	        mSounds = new int[3];
	        mSounds[SOUNDS_CLEAR_BLOCKS] = mSoundPool.load(mContext, R.raw.clear_blocks, 1);
	        mSounds[SOUNDS_NEW_LEVEL] = mSoundPool.load(mContext, R.raw.new_level, 1);
	        mSounds[SOUNDS_KILL_BUG] = mSoundPool.load(mContext, R.raw.kill_bug, 1);
		}
		
		// Load the vibrator
		if (mVibrationMode && mVibrator == null) {
			mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		}
		
		keyboard2Left		= prefs.getInt("keyboard2Left", KeyInputPreference.getDefault("keyboard2Left"));
		keyboard2Right		= prefs.getInt("keyboard2Right", KeyInputPreference.getDefault("keyboard2Right"));
		keyboard2Down		= prefs.getInt("keyboard2Down", KeyInputPreference.getDefault("keyboard2Down"));
		keyboard2Rotate		= prefs.getInt("keyboard2Rotate", KeyInputPreference.getDefault("keyboard2Rotate"));
		keyboard2Drop		= prefs.getInt("keyboard2Drop", KeyInputPreference.getDefault("keyboard2Drop"));
		keyboardLeft		= prefs.getInt("keyboardLeft", KeyInputPreference.getDefault("keyboardLeft"));
		keyboardRight		= prefs.getInt("keyboardRight", KeyInputPreference.getDefault("keyboardRight"));
		keyboardDown		= prefs.getInt("keyboardDown", KeyInputPreference.getDefault("keyboardDown"));
		keyboardRotate		= prefs.getInt("keyboardRotate", KeyInputPreference.getDefault("keyboardRotate"));
		keyboardDrop		= prefs.getInt("keyboardDrop", KeyInputPreference.getDefault("keyboardDrop"));
		
	}

	/**
	 * Make a game start at a different level.
	 */
	void setGameOptions(int difficulty, int startingLevel) {
		
		this.difficulty = difficulty;
		this.startingLevel = startingLevel;
	}

	/**
	 * Sets the game mode. That is, whether we are running, paused, in the
	 * failure state, in the victory state, etc.
	 * 
	 * @param mode
	 *            one of the STATE_* constants
	 * @param message
	 *            string to add to screen or null
	 */
	public void setState(int mode, CharSequence message) {

		synchronized (mSurfaceHolder) {

            mMode = mode;
            
            switch (mMode) {
            
            	case STATE_RUNNING: {
            		
            		// The handler reads "text" and "viz". Running hides the overlay.
            		Message msg = mHandler.obtainMessage();
            		Bundle b = new Bundle();
            		b.putString("text", "");
            		b.putInt("viz", View.INVISIBLE);
            		msg.setData(b);
            		mHandler.sendMessage(msg);
            		
            		break;
            	}
		    
            	default: {
            		
            		CharSequence str = "";
            		Resources res = mContext.getResources();
            		
            		if (mMode == STATE_READY || mMode == STATE_WAITING) {
    		            str = res.getText(R.string.mode_ready);
    		        } 
            		else if (mMode == STATE_PAUSE) {
    		            str = res.getText(R.string.mode_pause);
    		        } 
            		else if (mMode == STATE_LOSE) {
    		            str = res.getText(R.string.mode_lose);
    		        } 
            		else if (mMode == STATE_WIN) {
    		            str = res.getString(R.string.mode_win);
    		        }
            		else if (mMode == STATE_LEVEL_UP) {
    		            str = res.getString(R.string.mode_level_up);
    		        }
		        
            		if (message != null) {
		            	// A given message goes on its own line above the state text.
		            	str = message + "\n" + str;
            		}
		        
            		Message msg = mHandler.obtainMessage();
            		Bundle b = new Bundle();
            		b.putString("text", str.toString());
            		b.putInt("viz", View.VISIBLE);
            		msg.setData(b);
            		mHandler.sendMessage(msg);
            	}
            }
		}
	}

	/**
	 * Handles a touchscreen event.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		// Handle different events
		final int action = event.getAction();
		int redraw = 0;
		
		synchronized (mSurfaceHolder) {

			if (mMode == STATE_RUNNING) {
				
				if (mAnimateFallingBlocks || mAnimateClearedBlocks) {}
				else {
					
					// A move without a known origin starts a new gesture
					if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && (mTouchOriginX == 0 || mTouchOriginY == 0))) {
						mTouchTime = System.currentTimeMillis();
						mTouchOriginX = (int)event.getX();
						mTouchOriginY = (int)event.getY();
						mTouchOriginColumn = piece.getColumnOfLeft();
						// Hack to make single touch work, e.g. no move, just a tap
						if (action != MotionEvent.ACTION_DOWN) mTouchTime -= 2000;
					}
					
					int step = mBlockWidth;
					int touchX = (int)event.getX();
					int touchY = (int)event.getY();
					
					if (action == MotionEvent.ACTION_MOVE) {
						
						// Swipe up rotates, swipe down speeds up
						if (mTouchOriginY > 0) {
							// Swiping up more than two block widths rotates, at most once per 160
							// ms. Resetting the origin Y means a further two-block swipe is needed
							// to rotate again.
							if (touchY < (mTouchOriginY - (2 * step)) && System.currentTimeMillis() - mLastTrackballToggleTime > 160) {
								piece.toggle();
								mTouchOriginY = touchY;
								redraw = 1;
								mLastTrackballToggleTime = System.currentTimeMillis();
							}
							else if (touchY > mTouchOriginY + step * 2) {
								mTouchOriginY = touchY;
								piece.touchSpeedUp();
							}
							else if (touchY < (mTouchOriginY - (0.5 * step))) {
								piece.slowDown();
							}
						}
						
						// Wider horizontal step while falling fast
		                if (piece.dy > VERTICAL_BASE_VELOCITY) step *= 1.6;
		                
		                // Left and right
		                if (mTouchOriginX > 0) {
		                    
		                    // The step is 0 until setSurfaceSize has run. This guards the division
		                    // below.
		                    if (step == 0) return false;
		                    
		                    int origColumn = piece.getColumnOfLeft();
		                    // Target column is the gesture's start column plus whole steps
		                    // dragged. With a 32 px step, 70 px right gives +2, while -31 px gives
		                    // 0.
		                    int moveToColumn = mTouchOriginColumn + ((touchX - mTouchOriginX) / step); 
		                    boolean toggled = (touchY < (mTouchOriginY - (2 * step)));
		                    
		                    // A piece already moving right counts as one column further on, so
		                    // later events don't push it again.
		                    if (piece.getHorizontalVelocity() > 0) origColumn++;
		                    if (!toggled && moveToColumn > origColumn) {
		                    	
		                    	int count = 0;
		                        // At most two columns per event. update(0.0, 0) applies the
		                        // sideways move without advancing the fall.
		                        while (moveToColumn != piece.getColumnOfLeft() && count++ < 2) {
		                            piece.moveRight(HORIZONTAL_TOUCH_VELOCITY);
		                            piece.update(0.0, 0);
		                        }
		                        
		                        mTouchColumnChangeTime = System.currentTimeMillis();
		                        redraw = 1;
		                    }
		                    else if (!toggled && moveToColumn < origColumn) {
		                    	
		                    	int count = 0;
		                        while (moveToColumn != piece.getColumnOfLeft() && count++ < 2) {
		                            piece.moveLeft(HORIZONTAL_TOUCH_VELOCITY);
		                            piece.update(0.0, 0);
		                        }
		                        
		                        mTouchColumnChangeTime = System.currentTimeMillis();
		                        redraw = 1;
		                    }
		                    else {
		                        piece.stop();
		                        // Keep the current position
		                        if (!(origColumn == mTouchOriginColumn) && System.currentTimeMillis() - mTouchColumnChangeTime > 200) {
		                        	mTouchOriginX = touchX;
		                        	mTouchOriginY = touchY;
		                        	mTouchOriginColumn = origColumn;
		                        }
		                    }
		                }
		            }
		            else if (action == MotionEvent.ACTION_UP) {
		            	
		                piece.stop();
		                piece.slowDown();
		                // A tap is under 180 ms and within one block of the touch origin on both
		                // axes.
		                if (System.currentTimeMillis() - mTouchTime < 180 && touchX > mTouchOriginX - mBlockWidth && touchX < (mTouchOriginX + mBlockWidth) && touchY > mTouchOriginY - mBlockHeight && touchY < (mTouchOriginY + mBlockHeight)) {
		                    piece.toggle();
		                }
		                mTouchOriginX = 0;
		                mTouchOriginY = 0;
		            }
				}
			} 
			else if (mMode == STATE_PAUSE && action == MotionEvent.ACTION_UP) {
				unpause();
				return true;
			}
			else if (mMode == STATE_LEVEL_UP && action == MotionEvent.ACTION_UP) {
				startNewLevel();
				return true;
			}
			else if (mMode == STATE_WIN && action == MotionEvent.ACTION_UP) {
				
				goToHighScore();
				return true;
			}
			else if ((mMode == STATE_READY || mMode == STATE_LOSE) && action == MotionEvent.ACTION_UP) {
				
				doStart(false);
				return true;
			}
			else if (mMode == STATE_WAITING && action == MotionEvent.ACTION_UP) {
				setState(STATE_RUNNING);
				return true;
			}
		}

		// Redraws at once so a touch move or rotate shows before the next loop frame. The order is
		// canvas lock first, then mSurfaceHolder, the same as in run().
		if (redraw == 1) {
		    // Need to draw only then
		    Canvas c = null;
		    try {
		        c = mSurfaceHolder.lockCanvas(null);
		        synchronized (mSurfaceHolder) {
		            if (c != null) doDraw(c);
		        }
		    }
		    finally {
		        if (c != null) {
		            // Don't leave the Surface in an inconsistent
		            // state
		            mSurfaceHolder.unlockCanvasAndPost(c);
		        }
		    }
		}
		if (action == MotionEvent.ACTION_MOVE) {
		    // Throttle the flood of move events
		    try {
		        // Thread.sleep is static, so this pauses the thread that delivered the touch
		        // event, not the game loop. It caps how often move events are handled at about one
		        // per 30 ms.
		        sleep(30);
		    }
		    catch (Exception e) {
		    }
		}
		return true;
	}
	

    // Key codes of the first keyboard layout
    private static int keyboardLeft;
    private static int keyboardRight; 
    private static int keyboardDown;
    private static int keyboardRotate;
    private static int keyboardDrop;
    
    // Key codes of the second keyboard layout
    private static int keyboard2Left;
    private static int keyboard2Right;
    private static int keyboard2Down;
    private static int keyboard2Rotate;
    private static int keyboard2Drop;
    
    /**
     * Handles a trackball event.
     * @param event The motion event.
     * @return True if the trackball movement was handled.
     */
    public boolean onTrackballEvent(MotionEvent event)
    {
        synchronized(mSurfaceHolder) {
            if (mMode == STATE_RUNNING) {
            	
            	if (mAnimateFallingBlocks || mAnimateClearedBlocks) return false;
            	
	            int action = event.getAction();
	            int diffX = (int)(event.getX() * event.getXPrecision());
	            int diffY = (int)(event.getY() * event.getYPrecision());
	            int diffXAbs = Math.abs(diffX);
	            int diffYAbs =  Math.abs(diffY);
	            // Only the stronger axis is kept. An equal diagonal discards both axes.
	            if (diffXAbs > diffYAbs) diffY = 0;
	            else if (diffYAbs > diffXAbs) diffX = 0;
	            else if (diffYAbs == diffXAbs) diffX = diffY = 0;
	            
	            // Single-unit X ticks are absorbed: one tick in the current direction, or up to
	            // two when reversing, before one passes. The counter resets after 200 ms without
	            // ticks.
	            if (diffXAbs == 1) {
	                if (System.currentTimeMillis() - mLastTrackballXTime > 200) trackballX = 0;
	                if (diffX < 0 && trackballX > -1) {
	                    diffX = 0;
	                    trackballX--;
	                }
	                else if (diffX > 0 && trackballX < 1) {
	                    diffX = 0;
	                    trackballX++;
	                }
	                mLastTrackballXTime = System.currentTimeMillis();
	            }
	            
	            // Y absorbs two upward single-unit ticks before the third can rotate. Downward
	            // ticks are never absorbed.
	            if (diffYAbs == 1) {
	                if (System.currentTimeMillis() - mLastTrackballYTime > 200) trackballY = 0;
	                if (diffY < 0 && trackballY < 2) {
	                    diffY = 0;
	                    trackballY++;
	                }
	                mLastTrackballYTime = System.currentTimeMillis();
	            }
	            
	            if (diffX <= -1) {
	            	// The sensitivity of the pad
	            	piece.moveLeft(mTrackballSensitivity * HORIZONTAL_TRACKBALL_VELOCITY / 100);
	            }
	            if (diffX >= 1) {
	            	piece.moveRight(mTrackballSensitivity * HORIZONTAL_TRACKBALL_VELOCITY / 100);
	            }
	            if (mInputMode == 0 || mInputMode == 2) {
	            	
		            // The sensitivity of the pad
		            int waitTime = 400;
		            // Higher sensitivity shortens the gap between rotations: 50 gives 400 - 125 =
		            // 275 ms.
		            waitTime -= (mTrackballSensitivity * 250 / 100);
		            if (diffY <= -1.0 && System.currentTimeMillis() - mLastTrackballToggleTime > waitTime) {
		                piece.toggle();
		                mLastTrackballToggleTime = System.currentTimeMillis();
		            }
		            if (action == MotionEvent.ACTION_DOWN) {
		                piece.drop();
		            }
	            }
	            
	            return true;
            }
        }
        return false;
    }
    
    boolean doKeyDown(int keyCode, KeyEvent msg) {

		synchronized (mSurfaceHolder) {
			if (mMode == STATE_RUNNING) {
				
				if(mAnimateFallingBlocks || mAnimateClearedBlocks) {}
				else {
					if (keyCode == keyboardDrop || keyCode == keyboard2Drop) {
						piece.drop();
						return true;
					} else if (keyCode == keyboardLeft || keyCode == keyboard2Left) {
						piece.setHorizontalVelocity(-HORIZONTAL_BASE_VELOCITY);
						return true;
					} else if (keyCode == keyboardRight || keyCode == keyboard2Right) {
						piece.setHorizontalVelocity(HORIZONTAL_BASE_VELOCITY);
						return true;
					} else if (keyCode == keyboardRotate || keyCode == keyboard2Rotate) {
						piece.toggle();
						return true;
					} else if (keyCode == keyboardDown || keyCode == keyboard2Down) {
						piece.speedUp();
						return true;
					} else if (mInputMode == 1 || mInputMode == 2) {
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							piece.toggle();
							return true;
						} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
							piece.speedUp();
							return true;
						}
					}
				}
			}
			// Leaving STATE_WAITING here does not return, so the key goes on to the checks below
			// and may still report unhandled.
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
				if (mMode == STATE_WIN) {
					goToHighScore();
					return true;
				}
				else if (mMode == STATE_LEVEL_UP) {
					startNewLevel();
					return true;
				}
				else if (mMode == STATE_WAITING) {
					setState(STATE_RUNNING);
				}
	        }
			
			// Consume the camera key while playing
			if ((mMode == STATE_LEVEL_UP || mMode == STATE_RUNNING) && keyCode == KeyEvent.KEYCODE_CAMERA) {
				return true;
			}
	        else if (mMode == STATE_WIN || mMode == STATE_LEVEL_UP || mMode == STATE_RUNNING || mMode == STATE_LOSE) {
	        	if (mInputMode == 1 || mInputMode == 2) {
	        		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	        			return true;
	        		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	        			return true;
	        		}
	        	}
	        }
		}
		return false;
	}
    
    boolean doKeyUp(int keyCode, KeyEvent msg) {
		
		synchronized (mSurfaceHolder) {
			boolean ret = false;
			if (mMode == STATE_RUNNING) {
				
				if(mAnimateFallingBlocks || mAnimateClearedBlocks) {}
				else {
					if (keyCode == keyboardLeft || keyCode == keyboard2Left || keyCode == keyboardRight || keyCode == keyboard2Right) {
						piece.stop();
						ret = true;
					}
					else if (keyCode == keyboardDown || keyCode == keyboard2Down || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
						piece.slowDown();
						ret = true;
					}
				}
			}
			// Consume the camera key while playing
			if ((mMode == STATE_LEVEL_UP || mMode == STATE_RUNNING) && keyCode == KeyEvent.KEYCODE_CAMERA) {
		        return true;
		    }
			else if (mMode == STATE_WIN || mMode == STATE_LEVEL_UP || mMode == STATE_RUNNING || mMode == STATE_LOSE) {
	        	if (mInputMode == 1 || mInputMode == 2) {
	        		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	        			ret = true;
	        		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	        			ret = true;
	        		}
	        	}
	        }
			return ret;
		}
	}
    
	/**
	 * Called when a trackball button is clicked
	 */
	public void click()
	{
	    synchronized (mSurfaceHolder) {
	    	if (mMode == STATE_RUNNING) {
	    		if (mAnimateFallingBlocks || mAnimateClearedBlocks) {}
	    		else {
	    			piece.drop();
	    		}
	    	}
	    	else if (mMode == STATE_WIN) goToHighScore();
	    	else if (mMode == STATE_LEVEL_UP) startNewLevel();
	    	else if (mMode == STATE_READY || mMode == STATE_LOSE) doStart(false);
	    	else if (mMode == STATE_WAITING) setState(STATE_RUNNING);
	    }
	}

    /**
     * Called on an accelerometer event; only acts when motion input is
     * enabled and the game is running.
     * @param motionX The reported horizontal tilt.
     * @param motionY The reported vertical tilt.
     */
    public void accelerometer(int motionX, int motionY) {
    	
    	synchronized (mSurfaceHolder) {

	    	if (mInputMotion 
	    			&& mMode == STATE_RUNNING 
	    		  	&& !mAnimateFallingBlocks
					&& !mAnimateClearedBlocks) {
	    		
		    	// Landscape reverses the X tilt so left still means left.
		    	if (mLandscape) motionX *= -1; 
		    	// Tilts between 6 and 10 degrees nudge the piece once until it returns to neutral.
		    	// Beyond 10, the piece keeps a fast velocity, and under 6 it stops. Exactly 6 or
		    	// 10 changes nothing.
		    	if (motionX < -HORIZONTAL_ACCELEROMETER_SLOW_ANGLE && motionX > -HORIZONTAL_ACCELEROMETER_FAST_ANGLE && !mAccelerometerSmall) {
		    		piece.moveLeft(HORIZONTAL_ACCELEROMETER_VELOCITY_SLOW);
		    		mAccelerometerSmall = true;
		    	}
		    	else if (motionX < -HORIZONTAL_ACCELEROMETER_FAST_ANGLE) {
		    		piece.setHorizontalVelocity(-HORIZONTAL_ACCELEROMETER_VELOCITY_FAST);
		    		mAccelerometerLarge = true;
		    	}
		    	else if (motionX > HORIZONTAL_ACCELEROMETER_SLOW_ANGLE && motionX < HORIZONTAL_ACCELEROMETER_FAST_ANGLE && !mAccelerometerSmall) {
		    		piece.moveRight(HORIZONTAL_ACCELEROMETER_VELOCITY_SLOW);
		    		mAccelerometerSmall = true;
		    	}
		    	else if (motionX > HORIZONTAL_ACCELEROMETER_FAST_ANGLE) {
		    		piece.setHorizontalVelocity(HORIZONTAL_ACCELEROMETER_VELOCITY_FAST);
		    		mAccelerometerLarge = true;
		    	}
		    	else if ((mAccelerometerSmall || mAccelerometerLarge) && motionX > -HORIZONTAL_ACCELEROMETER_SLOW_ANGLE && motionX < HORIZONTAL_ACCELEROMETER_SLOW_ANGLE) {
		    		piece.stop();
		    		mAccelerometerSmall = false;
		    		mAccelerometerLarge = false;
		    	}
		    	
		    	// A max of -181 means no reading since the last reset, so the test is skipped.
		    	// Dropping 14 below the recent max speeds up, e.g. max 20 and reading 5. Rising 14
		    	// above the recent min slows down.
		    	if (mVerticalAccelerometerMaxAngle >= -180) {
		    		
			    	if (!mAccelerometerY && motionY < mVerticalAccelerometerMaxAngle - VERTICAL_ACCELEROMETER_ANGLE_DIFF) {
			    		piece.speedUp();
			    		mAccelerometerY = true;
			    		mVerticalAccelerometerMaxAngle = mVerticalAccelerometerMinAngle;
			    	}
			    	else if (mAccelerometerY && motionY > mVerticalAccelerometerMinAngle + VERTICAL_ACCELEROMETER_ANGLE_DIFF) {
			    		piece.slowDown();
			    		mAccelerometerY = false;
			    		mVerticalAccelerometerMinAngle = mVerticalAccelerometerMaxAngle;
			    	}
		    	}
		    	
		    	if (motionY < mVerticalAccelerometerMinAngle) mVerticalAccelerometerMinAngle = motionY;
		    	if (motionY > mVerticalAccelerometerMaxAngle) mVerticalAccelerometerMaxAngle = motionY;
		    	
		    	// Reset the min and max values every 1.5 seconds
		    	if (System.currentTimeMillis() - mVerticalAccelerometerReadTime > 1500) {
		    		mVerticalAccelerometerReadTime = System.currentTimeMillis();
		    		mVerticalAccelerometerMinAngle = 181;
		    		mVerticalAccelerometerMaxAngle = -181;
		    	}
	    	}
    	}
    }
    
    private void playSound(int id) {
    	playSound(id, 1);
    }
    
    private void playSound(int id, float speed) {

    	if (mSoundMode) {
	        AudioManager mgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	        int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	        
	        mSoundPool.play(id, streamVolume, streamVolume, 1, 0, speed);
    	}
    }
    
	@Override
	public void run() {

		while (mRun) {
			
			// Blocks here at the start of every frame while pauseThread is in effect.
			waitForResume();

			Canvas c = null;
			try {
				
				// We lock the surface so it can't be drawing and updating at the same time to avoid thrown exceptions
				c = mSurfaceHolder.lockCanvas(null);
				synchronized (mSurfaceHolder) {
					
					// Only do heavy calculations & updates if the score needs updating, or the state requires it.
					if (mMode == STATE_RUNNING || displayScore != score) {
						updateGame();
					}
					else if (mMode == STATE_PAUSE || mMode == STATE_LOSE || mMode == STATE_WIN || mMode == STATE_LEVEL_UP) {
						try {
							sleep(30);
						} catch (Exception e) { }
					}
					if (c != null) doDraw(c);
					else {
						try {
							sleep(30);
						} catch (Exception e) { }
					}
				}
				
				long now = System.currentTimeMillis();
				if ((now - mLastFrameCountTime) > 1000) {
					// FPS is measured over windows longer than one second. A negative or absurd
					// value, as after a clock jump, shows as 0.
					mFramesPerSecond = (int)((1000.0 * mFrameCount) / (now - mLastFrameCountTime));
					if (mFramesPerSecond < 0 || mFramesPerSecond > 1000) mFramesPerSecond = 0;
					mLastFrameCountTime = now;
					mFrameCount = 0;
				}
				mFrameCount++;
			}
			finally {
				// do this in a finally so that if an exception is thrown during
				// the above, we don't leave the Surface in an inconsistent state
				if (c != null) mSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
		// The loop ends only when the game screen is destroyed, so its sounds are released here.
		if (mSoundPool != null) mSoundPool.release();
	}
	
	/* Draws the game state based on the provided Canvas object.*/
	private void doDraw(Canvas canvas) {
		
		final Bitmap[] allBlockImages = mBlockImages;
		final int blockWidth = mBlockWidth;
		final int blockHeight = mBlockHeight;
		final int scoreTop = mScoreTop;
		final int scoreHeight = mScoreHeight;
		final int scoreRight = mScoreRight;
		final int bugLabelTop = mBugLabelTop;
		final Matrix matrix = mDrawMatrix;
		final Paint paint = mGameTextPainter;

		canvas.drawBitmap(mBackgroundImage, 0, 0, null);
		
		// draw the iPill
		for (GameBlock tmpBlock : mOccupiedPositions) {
			
			if (tmpBlock.isBug) continue;

			int renderX = getLeftPixelPositionForColumn(tmpBlock.column);
			int renderY = getTopPixelPositionForRow(tmpBlock.row);

			// Only non-bugs will come in here
			if (tmpBlock.isFalling) {
				// yOffset is a percentage of a block, so 50 draws the block half a block lower.
				int offset = (int) (((float)tmpBlock.yOffset / 100) * blockHeight);
				renderY += offset;
			}
			
			// A half with no sibling uses the square image (color + 3). A paired half uses the
			// rounded pill, turned by the matrix.
			if (tmpBlock.sibling == null) canvas.drawBitmap(allBlockImages[tmpBlock.color + NUM_COLORS], renderX, renderY, null);
			else {
				setDrawMatrix(tmpBlock.orientation, renderX, renderY);
				canvas.drawBitmap(allBlockImages[tmpBlock.color], matrix, null);
				// draw a shine over the iPill
				doDrawShine(canvas, tmpBlock.orientation, renderX, renderY);
			}
		}
		
		if (mMode == STATE_RUNNING && !mAnimateFallingBlocks) {
			
			// Draw the falling piece.
			int renderX = getLeftPixelPositionForColumn(piece.getColumnOfLeft());
			int yOffset = (int) ((piece.getRowOffset() / 100) * blockHeight);
			int renderY = getTopPixelPositionForRow(piece.getRow()) + yOffset;
			for (int i = 0; i < GamePiece.MAX_PIECE_SIZE; i++) {
				for (int j = 0; j < GamePiece.MAX_PIECE_SIZE; j++) {
					int color = piece.getColor(i, j);
					
					if (color >= 0) {
					
						int x = renderX + (blockWidth * i);
						// i steps one column right and j steps one row up, so y decreases as j
						// grows.
						int y = renderY - (blockHeight * j);
						int orientation = piece.getOrientation(i, j);
						setDrawMatrix(orientation, x, y);
						
						canvas.drawBitmap(allBlockImages[color], matrix, null);
						// draw a shine over the iPill
						doDrawShine(canvas, orientation, x, y);
					}
				}
			}
		}
		
		if (mAnimateClearedBlocks) {
	        
            long now = System.currentTimeMillis();
            // Blinks in 200 ms phases: shown for 0–199, hidden for 200–399, and so on. That gives
            // three shown phases within the 1000 ms animation.
            if (((now - mAnimationStartTime) / CLEAR_BLOCKS_BLINK_TIME) % 2 == 0) {
            	
		        for (GameBlock tmpBlock : mMarkedBlocks) {
					
					int renderX = getLeftPixelPositionForColumn(tmpBlock.column);
					int renderY = getTopPixelPositionForRow(tmpBlock.row);
					if (tmpBlock.isBug) {
						// color + NUM_COLORS + 3 is color + 6, the bug images.
						canvas.drawBitmap(allBlockImages[tmpBlock.color + NUM_COLORS + 3], renderX, renderY, null);
					}
					else if (tmpBlock.sibling == null) {
						canvas.drawBitmap(allBlockImages[tmpBlock.color + NUM_COLORS], renderX, renderY, null);
					}
					else {
						setDrawMatrix(tmpBlock.orientation, renderX, renderY);
						canvas.drawBitmap(allBlockImages[tmpBlock.color], matrix, null);
						// draw a shine over the iPill
						doDrawShine(canvas, tmpBlock.orientation, renderX, renderY);
					}
				}
            }
		}
		
		Paint.FontMetrics metrics = paint.getFontMetrics();
		canvas.drawText(String.valueOf(displayScore), scoreRight - 4, scoreTop + (metrics.ascent * 0.2f), paint);
		canvas.drawText(String.valueOf(bugCount), scoreRight - 4, bugLabelTop + (metrics.ascent * 0.2f), paint);
		
        // draw next droplet
        for (int column = 0; column < GamePiece.MAX_PIECE_SIZE; column++) {
            
            int color = piece.getPreviewColor(column, 0);
            if (color >= 0) {
            	
	            int previewLeft = previewX + (blockWidth * column);
	            // The preview pill is always shown horizontal: the left half uses orientation 4
	            // and the right half orientation 2.
	            int orientation = column == 0 ? GamePiece.EAST : GamePiece.WEST;
	            
	            setDrawMatrix(orientation, previewLeft, previewY);
	            canvas.drawBitmap(allBlockImages[color], matrix, null);
	            doDrawShine(canvas, orientation, previewLeft, previewY);
            }
        }

        // mGameTextPainter is shared with updateBackgroundImage. Its size, alignment and alpha are
        // changed here and restored at the end of doDraw.
        paint.setTextSize(mFontSize * 7 / 10);
        String fpsText = "FPS: " + String.valueOf(mFramesPerSecond);
        canvas.drawText(fpsText, mCanvasWidth - 10, blockHeight * 3 / 2, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        
        long scoreElapsed = System.currentTimeMillis() - lastScoreTime;
        long comboElapsed = System.currentTimeMillis() - lastComboTime;
        if (lastScoreTime > 0 && scoreElapsed < REPORTING_TIME_MILLIS) {
        	// gravitate to 15 pixels
        	double percentage = (double)scoreElapsed / REPORTING_TIME_MILLIS;
        	int pads = (int) (15.0f * percentage);
        	percentage = 1.0f - 2 * Math.abs(percentage - 0.5f);
        	paint.setAlpha((int)(percentage * 238));
        	canvas.drawText(lastScoreSize + " Virus Killed: " + String.valueOf(lastScore) + " Points", blockWidth + pads, blockHeight + pads, paint);
        }
        
        if (lastComboTime > 0 && System.currentTimeMillis() - lastComboTime < REPORTING_TIME_MILLIS) {
        	// gravitate to 15 pixels
        	double percentage = (double)comboElapsed / REPORTING_TIME_MILLIS;
        	int pads = (int) (15.0f * percentage);
        	percentage = 1.0f - 2 * Math.abs(percentage - 0.5f);
        	paint.setAlpha((int)(percentage * 238));
        	canvas.drawText(lastComboSize + " Total Virus Killed: " + String.valueOf(lastComboScore) + " Points", blockWidth + pads, blockHeight + scoreHeight + pads, paint);
        }
        
        paint.setAlpha(255);
        
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(mFontSize);
	}

	private void doDrawShine(Canvas canvas, int orientation, int x, int y) {

		synchronized (mSurfaceHolder) {
			
			if (orientation == GamePiece.EAST) {
				canvas.drawBitmap(mBlockShine[0], x, y, null);
			}
			else if (orientation == GamePiece.WEST) {
				canvas.drawBitmap(mBlockShine[1], x, y, null);
			}
			else if (orientation == GamePiece.SOUTH) {
				// Orientations 3 and 1 draw their shine through the x/y swap of orientation 1,
				// using the upper and lower shine images respectively.
				setDrawMatrix(GamePiece.NORTH, x, y);
	        	canvas.drawBitmap(mBlockShine[0], mDrawMatrix, null);
			}
			else if (orientation == GamePiece.NORTH) {
				setDrawMatrix(GamePiece.NORTH, x, y);
				canvas.drawBitmap(mBlockShine[1], mDrawMatrix, null);
			}
		}
	}
	
	private void setDrawMatrix(int orientation, int left, int top) {
		
		Matrix matrix = mDrawMatrix;
		matrix.reset();
		
		// Orientation 4 mirrors the image, then shifts it right by a block so it lands back in its
		// cell. Orientations 2 and -1 get no transform.
		if (orientation == GamePiece.EAST) {
			// flip horizontally
			matrix.setScale(-1, 1);
	        matrix.postTranslate(mBlockWidth + left, top);
		}
		else if (orientation == GamePiece.NORTH) {
			
			// rotate 90 and mirror horizontally
			matrix.setRotate(90);
	        matrix.postScale(-1, 1);
	        matrix.postTranslate(left, top);
		}
		else if (orientation == GamePiece.SOUTH) {
			
			// rotate -90
			matrix.setRotate(-90);
			matrix.postTranslate(left, mBlockHeight + top);
		}
		else {
			// rotate 0
			matrix.postTranslate(left, top);
		}
	}

	/* Figures out physics and game state stuff.*/
	private void updateGame() {
		
		synchronized (mSurfaceHolder) {
			long now = System.currentTimeMillis();

			// Do nothing if mLastTime is in the future.
			// This allows the game-start to delay the start of the physics
			// engine by a certain amount.
			if (mLastTime > now) return;

			double elapsed = now - mLastTime;
			// A stalled frame counts as at most 50 ms, so a long hitch cannot move pieces several
			// rows at once.
			if (elapsed > 50) elapsed = 50;
			
			// The display step is at least elapsed/10 points, or 10% of the total score per second
			// if that is larger. With elapsed 50 and score 10000 the step is (9995 * 0.1 * 0.05) =
			// 49 points. When the gap is smaller than the step, the display snaps to the score.
			int incrementalScoreUpdate = (int)elapsed / 10;
			// The step is based on the whole score, not on the gap that remains, so large scores
			// count up faster.
			if (incrementalScoreUpdate < (score - incrementalScoreUpdate) * 0.1 * elapsed / 1000) {
				incrementalScoreUpdate = (int)((score - incrementalScoreUpdate) * 0.1 * elapsed / 1000);
			}
			if (displayScore < score && score - displayScore > incrementalScoreUpdate) displayScore += incrementalScoreUpdate;
			else displayScore = score;

			if (mMode == STATE_RUNNING) {

				// Check to see if we're still animating the cleared blocks.
				if (mAnimateClearedBlocks) {
					// After the 1000 ms blink, a pair whose other half survived is unlinked. The
					// survivor then falls and draws as a single square half.
					if (now - mAnimationStartTime > CLEAR_BLOCKS_ANIMATION_TIME) {
						mAnimateClearedBlocks = false;
						for (GameBlock tmpBlock : mMarkedBlocks) {
							GameBlock sibling = tmpBlock.getSibling();
							if (sibling != null) {
								// Sibling was not cleared, detach the pair
								if (!mMarkedBlocks.contains(sibling)) {
									sibling.setSibling(null);
									tmpBlock.setSibling(null);
								}
							}
						}
						// Even when nothing falls, the board is analysed once more to end the chain.
						mAnimateFallingBlocks = true;
						checkFallingBlocks();
					}
				}
				else if (mAnimateFallingBlocks) {
					animateFallingBlocks(elapsed);
				}
				else {
					int speedUpFactor = (piecesDroppedThisLevel / 10) + ((difficulty - 1) * 3);
					piece.update(elapsed, speedUpFactor);
				}
			}
			mLastTime = now;
		}
	}
	
	// Moves the falling blocks down by a small increment and analyzes the
	// board once nothing is falling anymore.
	private void animateFallingBlocks(double elapsed) {
		
		synchronized (mSurfaceHolder) {

			boolean isAnimating = false;
			GameBlock[][] tmpGrid = mGameboardGrid;
			// Scans from row 0 (the bottom) upward, so a lower block moves before the block
			// resting on it.
			for (int i = 0; i < NUM_ROWS; i++) {
				for (int j = 0; j < NUM_COLUMNS; j++) {
					GameBlock curr = tmpGrid[j][i];
					if (curr != null) {
						GameBlock sibling = curr.getSibling();
						// A paired half falls only while its sibling is falling too. When one half
						// has landed, the other stops in the same pass.
						if (curr.isFalling && (sibling == null || sibling.isFalling)) {
							curr.update(this, elapsed);
							isAnimating = true;
						}
						else if (curr.isFalling && sibling != null && !sibling.isFalling) {
							curr.isFalling = false;
						}
					}
				}
			}
			// If we didn't do anything while animating then we aren't falling anymore.
			if (!isAnimating) analyzeBoard();
		}
	}
	
	// Rebuilds the grid and marks every non-bug block above a hole as falling.
	private void checkFallingBlocks() {
		
		synchronized (mSurfaceHolder) {

			// Clear grid
			GameBlock[][] tmpGrid = mGameboardGrid;
			for (int i = 0; i < NUM_COLUMNS; i++) {
				for (int j = 0; j < NUM_ROWS; j++) {
					tmpGrid[i][j] = null;
				}
			}

			// Repopulate grid
			for (GameBlock tmpBlock : mOccupiedPositions) {
				tmpGrid[tmpBlock.column][tmpBlock.row] = tmpBlock;
			}
			
			// In each column, every non-bug block above the lowest empty cell is set falling from
			// velocity 0, even if it rests on a bug. Bugs never fall, which is why they can be
			// drawn into the background.
			for (int i = 0; i < NUM_COLUMNS; i++) {
				
				boolean foundOpenSpot = false;
				for (int j = 0; j < NUM_ROWS; j++) {
					
					if (foundOpenSpot && tmpGrid[i][j] != null && !tmpGrid[i][j].isBug) {
						tmpGrid[i][j].isFalling = true;
						tmpGrid[i][j].velocity = 0;
						mAnimateFallingBlocks = true;
					}
					else if (!foundOpenSpot && tmpGrid[i][j] == null) {
						foundOpenSpot = true;
					}
				}
			}
		}
	}
	
	/* Returns the pixel position (X axis) of the left edge of the given column. */
	private int getLeftPixelPositionForColumn(int column) {

		return mGameAreaLeft + (mBlockWidth * column);
	}

	/* Returns the pixel position (Y axis) of the top edge of the given row. */
	private int getTopPixelPositionForRow(int row) {
		
		// Row 0 is the bottom row. Each higher row sits one block height further up.
		return (mGameAreaBottom - mBlockHeight) - (mBlockHeight * row);
	}
	
	/* Returns true if there is a block that is not falling at the requested position.
	* @param x The column.
	* @param y The row.*/
	public boolean isPositionOccupied(int x, int y) {
		
		boolean ret = false;
		synchronized (mSurfaceHolder) {
			// Cells left of, right of, or below the board report free. Falling blocks also count
			// as free. Rows above 18 fall through to getBlockAt and find nothing.
			if (y < 0 || x < 0 || x >= NUM_COLUMNS) return ret;
			GameBlock current = getBlockAt(x, y);
			ret = current != null && current.isFalling == false;
		}
		return ret;
	}
	
	/* Checks whether the game is over and sets the game mode to STATE_LOSE or STATE_WIN.*/
	private void checkGameOver() {

		synchronized (mSurfaceHolder) {

			boolean isGameOver = false;
			// Rows 16 to 18 lie above the visible 16 rows. Any settled block there ends the game.
			for (int row = GAME_AREA_ROWS; row < NUM_ROWS; row++) {
				for (int column = 0; column < NUM_COLUMNS; column++) {
					if (isPositionOccupied(column, row)) isGameOver = true;
				}
			}
			
			if (isGameOver) {
				
				boolean newHighScore = false;
				boolean newComboHighScore = false;
				SharedPreferences settings = mContext.getSharedPreferences(PriteNo.PREFS_NAME, Context.MODE_PRIVATE);
				// The default is 2, so a combo must reach 3 to count as a new combo record when
				// none is stored.
				int maxCombo = settings.getInt("max_combo", 2);
				if (biggestCombo > maxCombo) newComboHighScore = true;
				List<HighScoreContainer> highScoreList = HighScore.getLocalHighScores(settings);
				// HighScore.getLocalHighScores must return at least 10 entries. A score above any
				// one of them counts as a new high score.
				for (int i = 0; i < 10; i++) {
					HighScoreContainer container = highScoreList.get(i);
					if (score > container.score) {
						newHighScore = true;
						break;
					}
				}
				
				SharedPreferences.Editor editor = settings.edit();
				// With no record, stale new-high-score keys from an earlier game are removed and
				// stats are uploaded. With a record, the keys are kept for the HighScore screen.
				if (!newHighScore && !newComboHighScore) {
					setState(STATE_LOSE);
					// Remove keys from previous game
					editor.remove("new_high_score");
					editor.remove("new_high_score_combo");
					
					HighScore.uploadGameStats(mContext, score, biggestCombo);
				}
				else {
					setState(STATE_WIN);
					editor.putInt("new_high_score", score);
					editor.putInt("new_high_score_combo", biggestCombo);
				}
				editor.commit();
			}
		}
	}
	
	/* Add the points for the cleared bugs to the score and update mBugsKilled.*/
	private void addToScore(int numBugs) {
	
		synchronized (mSurfaceHolder) {

			// Each further bug in a cascade is worth twice the previous one.
			if (numBugs > 0) {
				
				int addPoints = 0;
				for (int i = 0; i < numBugs; i++) {
					mBugsKilled++;
					// Each bug in a chain is worth double the one before it. At difficulty 2, a
					// first clear of two bugs gives 200 + 400 = 600. A later clear of one more bug
					// in the same chain gives 800.
					addPoints += difficulty * BASE_SCORE * (int) Math.pow(2, (mBugsKilled - 1));
				}
				
				score += addPoints;
				bugCount -= numBugs;
				
				lastScore = addPoints;
				lastScoreSize = numBugs;
				lastScoreTime = System.currentTimeMillis();
				
				lastComboScore += addPoints;
			}
		}
	}
	
	/* Creates the bugs for the current level at random positions in the
	* lower rows of the board, avoiding three of a color in a line.*/
	private void initBugs(boolean completelyNew) {
		
		synchronized (mSurfaceHolder) {

			for (GameBlock tmpBlock : mOccupiedPositions) {
				mDeleteBlocksCache.add(tmpBlock);
			}
			mOccupiedPositions.clear();

			final int numToAdd = (level * 4) + 4;
			
			// The first bugs get one of each color
			int allBugColors = NUM_COLORS;
			int maxRow;
			// maxRow is exclusive. Below level 5 bugs go in rows 0 to 6, and from level 20 on in
			// rows 0 to 10.
			if (level < 5) maxRow = GAME_AREA_ROWS - 9;
			else if (level < 10) maxRow = GAME_AREA_ROWS - 8;
			else if (level < 15) maxRow = GAME_AREA_ROWS - 7;
			else if (level < 20) maxRow = GAME_AREA_ROWS - 6;
			else maxRow = GAME_AREA_ROWS - 5;
			
			int maxToAdd = (numToAdd > NUM_COLORS * NUM_COLUMNS * 3 ? NUM_COLORS * NUM_COLUMNS * 3 : numToAdd);
			
			int consecutiveFailures = 0;
			while (bugCount < maxToAdd) {
				
				int newColor = -1;
				// The forced color is used up even when the draw is rejected below. The next draw
				// moves on to the next color.
				if (allBugColors > 0) newColor = --allBugColors;
				else newColor = random.nextInt(NUM_COLORS);
				
				int newY;
				int newX;

				boolean success = true;
				
				newY = random.nextInt(maxRow);
				newX = random.nextInt(NUM_COLUMNS);
				
				// Make sure it will fit
				boolean isOccupied = isPositionOccupied(newX, newY);
				if (isOccupied) {
					success = false;
				}
				else {

					GameBlock block2 = getBlockAt(newX, newY + 2);
					GameBlock block1 = getBlockAt(newX, newY + 1);
					GameBlock block01 = getBlockAt(newX, newY - 1);
					GameBlock block02 = getBlockAt(newX, newY - 2);
					
					// Rejects a bug that would make three of its color in a column. continue draws
					// again without counting a failure.
					if ((block2 != null && block1 != null && block2.color == newColor && block1.color == newColor) || 
					    (block1 != null && block01 != null && block1.color == newColor && block01.color == newColor) ||
					    (block01 != null && block02 != null && block01.color == newColor && block02.color == newColor)) {
						// Draw again without counting a failure
						continue;
					}
					else {
						
						block2 = getBlockAt(newX - 2, newY);
						block1 = getBlockAt(newX - 1, newY);
						block01 = getBlockAt(newX + 1, newY);
						block02 = getBlockAt(newX + 2, newY);
						
						// Applies the same rule to three in a row.
						if ((block2 != null && block1 != null && block2.color == newColor && block1.color == newColor) ||
						    (block1 != null && block01 != null && block1.color == newColor && block01.color == newColor) ||
						    (block01 != null && block02 != null && block01.color == newColor && block02.color == newColor)) {
							continue;
						}
					}
				}
				
				GameBlock block = null;
				if (success) {
					
					block = addOccupiedPosition(newColor, -1, newX, newY, true);
					if (block != null) {
						bugCount++;
						consecutiveFailures = 0;
					}
				}
				
				if (block == null) {
					consecutiveFailures++;
				}
				
				// After more than 100 failed placements in a row, every placed bug is recycled and
				// placement starts over.
				if (consecutiveFailures > 100) {
					
					consecutiveFailures = 0;
					bugCount = 0;
					for (GameBlock tmpBlock : mOccupiedPositions) mDeleteBlocksCache.add(tmpBlock);
					mOccupiedPositions.clear();
				}
			}
			
			updateBackgroundImage();
		}
	}
	
	/* Adds the droplet to the collidable droplets.*/
	public void addOccupiedPositions(GamePiece droplet, int xPos, int yPos) {

		synchronized (mSurfaceHolder) {

			// All dropped shapes will have to add the occupied position 
			GameBlock[] iPill = new GameBlock[2];
			int iCount = 0;
			for (int i = 0; i < GamePiece.MAX_PIECE_SIZE; i++) {
				for (int j = 0; j < GamePiece.MAX_PIECE_SIZE; j++) {
					GameBlock block = addOccupiedPosition(droplet.getColor(i, j), droplet.getOrientation(i, j), xPos + i, yPos + j, false);
					if (block != null) iPill[iCount++] = block;
				}
			}
			
			// Link the two halves of the pill
			iPill[0].setSibling(iPill[1]);
			
			// mVibrator is set only by setSettings with vibration on, so mVibrationMode must not
			// be true before that.
			if (mVibrationMode) mVibrator.vibrate(BLOCK_LAND_VIBRATE_LENGTH);
			// A new landing starts a new chain, so the chain counters and the score banners reset
			// here.
			mBugsKilled = 0;
			comboSize = 0;
			
			lastScore = 0;
			lastScoreSize = 0;
			lastScoreTime = 0;
			
			lastComboScore = 0;
			lastComboSize = 0;
			lastComboTime = 0;

			// count the pieces dropped on this level
			piecesDroppedThisLevel++;

			analyzeBoard();
		}
	}
	
	/* Adds a new block to the list of occupied positions.*/
	private GameBlock addOccupiedPosition(int color, int orientation, int columnToAdd, int yPos, boolean isBug) {

		synchronized (mSurfaceHolder) {

			GameBlock tmpBlock = null;
			// Only add it if it stands a chance at being visible on the map
			if (color >= 0 && yPos >= 0 && columnToAdd < NUM_COLUMNS) {
				
				// Reuses recycled blocks to avoid allocation during play. init overwrites every
				// field.
				if (mDeleteBlocksCache.size() > 0) {
					tmpBlock = mDeleteBlocksCache.remove(0);
					tmpBlock.init(color, orientation, columnToAdd, yPos, isBug);
				}
				else {
					tmpBlock = new GameBlock(color, orientation, columnToAdd, yPos, isBug);					
				}
				
				mOccupiedPositions.add(tmpBlock);
			}

			return tmpBlock;
		}
	}
	
	private GameBlock getBlockAt(int x, int y) {
		
		GameBlock ret = null;
		synchronized (mSurfaceHolder) {
			
			// Linear search of the list. analyzeBoard calls it several times for each of the 152
			// cells.
			Iterator<GameBlock> iter = mOccupiedPositions.iterator();
			while (iter.hasNext()) {
				GameBlock b = iter.next();
				if (b.column == x && b.row == y) {
					ret = b;
					break;
				}
			}
		}
		
		return ret;
	}
	
	private boolean markBlock(GameBlock block) {
		
		boolean ret = false;
		synchronized (mSurfaceHolder) {
			// Deduplicates. A block in both a horizontal and a vertical run, or in overlapping
			// runs of five or more, is marked and counted once.
			if (!mMarkedBlocks.contains(block)) {
				ret = true;
				mMarkedBlocks.add(block);
			}
		}
		
		return ret;
	}
	
	/* Finds runs of four or more blocks of the same color, removes them and
	 * updates the score and game state.*/
	private void analyzeBoard() {
		
		synchronized (mSurfaceHolder) {

			// The next piece starts with fresh vertical tilt tracking and normal speed.
			mAccelerometerY = false;
	    	mVerticalAccelerometerMinAngle = 181;
	    	mVerticalAccelerometerMaxAngle = -181;
	    	
			int bugsCleared = 0;
	    	mMarkedBlocks.clear();
	        for (int i = 0; i < NUM_COLUMNS; i++) {
	        	for (int j = 0; j < NUM_ROWS; j++) {
	        		
	        		GameBlock originBlock = getBlockAt(i, j);
	        		if (originBlock == null) continue;
	        		int color = originBlock.color;
	        		if (color < 0) continue;

	        		// HORIZONTAL
	        		GameBlock block1 = getBlockAt(i + 1, j);
	        		GameBlock block2 = getBlockAt(i + 2, j);
	        		GameBlock block3 = getBlockAt(i + 3, j);
	        		if (block1 != null && block2 != null && block3 != null 
	        				&& color == block1.color
	        				&& color == block2.color
	        				&& color == block3.color)
	        		{
	        			if (markBlock(originBlock) && originBlock.isBug) bugsCleared++;
	        			if (markBlock(block1) && block1.isBug) bugsCleared++;
	        			if (markBlock(block2) && block2.isBug) bugsCleared++;
	        			if (markBlock(block3) && block3.isBug) bugsCleared++;
	        			GameBlock block4 = null;
	        			int offset = 4;
	        			while ((block4 = getBlockAt(i + offset, j)) != null && block4.color == color) {
	        				if (markBlock(block4) && block4.isBug) bugsCleared++;
	        				offset++;
	        			}
	        		}
	        		
	        		// VERTICAL
	        		block1 = getBlockAt(i, j + 1);
	        		block2 = getBlockAt(i, j + 2);
	        		block3 = getBlockAt(i, j + 3);
	        		if (block1 != null && block2 != null && block3 != null
	        				&& color == block1.color
	        				&& color == block2.color
	        				&& color == block3.color) 
	        		{
	        			if (markBlock(originBlock) && originBlock.isBug) bugsCleared++;
	        			if (markBlock(block1) && block1.isBug) bugsCleared++;
	        			if (markBlock(block2) && block2.isBug) bugsCleared++;
	        			if (markBlock(block3) && block3.isBug) bugsCleared++;
	        			GameBlock block4 = null;
	        			int offset = 4;
	        			while ((block4 = getBlockAt(i, j + offset)) != null && block4.color == color) {
	        				if (markBlock(block4) && block4.isBug) bugsCleared++;
	        				offset++;
	        			}
	        		}
	        	}
	        }

	        if (mMarkedBlocks.size() > 0) {
	        	for (GameBlock tmpBlock : mMarkedBlocks) mDeleteBlocksCache.add(tmpBlock);
	        	// Cleared blocks leave the board now. They stay in mMarkedBlocks only so doDraw
	        	// can blink them.
	        	mOccupiedPositions.removeAll(mMarkedBlocks);
	        }

	        int markedBlocksSize = mMarkedBlocks.size();
	        // Read before addToScore raises mBugsKilled, so this is the bug count of the chain
	        // before this clear. The sound speed follows it: 2 gives 1.1, up to 6 giving 1.5, and
	        // any other count plays at 1.
	        int chainBugsKilled = mBugsKilled;
	        if (markedBlocksSize > 0) {
	        	
	        	addToScore(bugsCleared);
	        	// Cleared bugs are drawn into the background bitmap, so it must be redrawn to
	        	// erase them.
	        	updateBackgroundImage();
	        	
	        	if (mVibrationMode) mVibrator.vibrate(CLEAR_BLOCKS_VIBRATE_LENGTH);
	        	
	        	if (mSoundMode) {
	        		
		        	float newSpeed = 1;
		        	if (chainBugsKilled == 2) newSpeed = 1.1f;
		        	else if (chainBugsKilled == 3) newSpeed = 1.2f;
		        	else if (chainBugsKilled == 4) newSpeed = 1.3f;
		        	else if (chainBugsKilled == 5) newSpeed = 1.4f;
		        	else if (chainBugsKilled == 6) newSpeed = 1.5f;
		        	
		        	if (bugsCleared > 0) {
		        		playSound(mSounds[SOUNDS_KILL_BUG], newSpeed);
		        	}
		        	else {
		        		playSound(mSounds[SOUNDS_CLEAR_BLOCKS], 1);
		        	}
		        }
	        	
	        	// Restarts the elapsed-time base so the first update after the clear doesn't count
	        	// the time spent analysing.
	        	mLastTime = System.currentTimeMillis();
	        	mAnimateClearedBlocks = true;
	        	mAnimationStartTime = System.currentTimeMillis();
	        	comboSize++;
	        }
	        else {

	        	// comboSize counts clears in this chain. The combo banner shows only when there
	        	// was more than one.
	        	if (comboSize > 1) {
	        		lastComboSize = chainBugsKilled;
	        		lastComboTime = System.currentTimeMillis();
	        	}
	        	
	        	// biggestCombo records the most bugs killed in one chain, and only chains of two
	        	// or more count.
	        	if (chainBugsKilled > 1 && chainBugsKilled > biggestCombo) biggestCombo = chainBugsKilled;
		        mBugsKilled = 0;
		        mTouchTime = 0;
		        mTouchOriginX = 0;
		        mTouchOriginY = 0;
	        	mAnimateFallingBlocks  = false;

	        	// Game over is checked first. If bugCount has also reached 0, STATE_LEVEL_UP is
	        	// set last and replaces the lose or win state.
	        	checkGameOver();
	        	
	            if (bugCount <= 0) {
	            	setState(STATE_LEVEL_UP);
		        	if (mSoundMode && mSounds != null) playSound(mSounds[SOUNDS_NEW_LEVEL]);
	            }
	        }
		}
	}
}
