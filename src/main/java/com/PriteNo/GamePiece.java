package com.PriteNo;

import java.io.Serializable;

/**
 * The falling piece of blocks
 * 
 */
class GamePiece implements Serializable {
	/**
	 * Colors are indexed [x][y], where x is the column right of columnOfLeft and y is the row
	 * above; -1 marks an empty cell. Only [0][0] plus either [1][0] or [0][1] hold a block.
	 */
	public static final int MAX_PIECE_SIZE = 2;

	public static final int NORTH = 1;
	public static final int WEST = 2;
	public static final int SOUTH = 3;
	public static final int EAST = 4;
	
	public static final int NORMAL_DROP_SPEED = 1;
	public static final int MEDIUM_DROP_SPEED = 6;
	public static final int FAST_DROP_SPEED = 8;
	public static final float TOUCH_DROP_SPEED = 6.5f;
	/**
	 * Level speed-up, e.g. base 1.0 at level 3: 1.0 + 0.1 * 3 * 1.0 = 1.3.
	 */
	private static final float VELOCITY_MULTIPLIER = 0.1f;
	
	private boolean disableUserInput;		// after pieces have settled into their rightful place, no more user interaction is allowed
	private boolean needPreviewPiece;
	private boolean stopAsSoonAsPossibleX;
	
	public float dy;
	private float dx;
	private int columnOfLeft = 0;			// position of falling piece in game board
	private int row = 0;
	private float yOffset;

	// for animation
	private double columnUpdateCountdown;
	/**
	 * Transient: null after deserialization until loadState re-attaches it.
	 */
	private transient GameboardThread gameboard;
	private float base_velocity;

	private int[][] colors;				// falling piece
	private int[][] nextColors;			// faded "preview" piece that is displayed next
	private int[][] colorsTmp;

	public GamePiece (GameboardThread gameboard, float initial_vertical_velocity) {
		this.gameboard = gameboard;
		
		colors = new int[MAX_PIECE_SIZE][MAX_PIECE_SIZE];
		nextColors = new int[MAX_PIECE_SIZE][MAX_PIECE_SIZE];
		colorsTmp = new int[MAX_PIECE_SIZE][MAX_PIECE_SIZE];
		
		base_velocity = initial_vertical_velocity;
		
		// The preview must exist first because createNewPiece copies its colors; the flag it then
		// raises makes the first update draw a fresh preview.
		createPreviewPiece();
		createNewPiece();
	}
	
	/*
	 * Re-attaches the transient gameboard reference after deserialization.
	 */
	public void loadState(GameboardThread gameboard) {
		this.gameboard = gameboard;
	}

	/*
	 * createNewPiece() starts new falling piece at top of grid based on the 
	 * preview piece's colors and considers the new piece the old previewed piece.
	 * Enables user input for the new piece.
	 * Raises flag to generate a new preview piece in the next update.
	 */
	public void createNewPiece() {
		columnOfLeft = 3;  // start position: horizontally centered on 8 column gameboard
		row = 17;  // start position: vertical below "level line" or just above gameboard
		yOffset = 0;
		dx = 0;		
		dy = 1;
		disableUserInput = false;		// allow user input for new piece  
		
		// copy color values from preview piece to the falling piece
		colors[0][0] = nextColors[0][0];
		colors[1][0] = nextColors[1][0];
		colors[0][1] = -1;
		colors[1][1] = -1;
		
		needPreviewPiece = true;		// flag for new preview piece creation in first game tick
	}
	
	
	public void createPreviewPiece() {
		// generate random colors
		nextColors[0][0] = gameboard.random.nextInt(GameboardThread.NUM_COLORS);
		nextColors[1][0] = gameboard.random.nextInt(GameboardThread.NUM_COLORS);
		nextColors[0][1] = -1;
		nextColors[1][1] = -1; 
				
		needPreviewPiece = false;
	}
	
	
	public int getColumnOfLeft() {
		return columnOfLeft;
	}
	
	public int getRow() {
		return row;
	}
	
	public float getRowOffset() {
		return yOffset;
	}

	public int getColor(int x, int y) {
		return colors[x][y];
	}

	public int getPreviewColor(int x, int y) {
		return nextColors[x][y];
	}

	public int getOrientation(int x, int y) {
		
		// Orientation points toward the other block of the piece
		// 0 = no orientation
		// 1 = 0-0 vertical: bottom part
		// 2 = 1-0 horiz: right part
		// 3 = 0-1 vertical: top part
		// 4 = 0-0 horiz: left part

		
		if (x == 0 && y == 1)
			return SOUTH;
		else if (x == 1 && y == 0)
			return WEST;
		else if (x == 0 && y == 0 && colors[1][0] >= 0)
			return EAST;
		else if (x == 0 && y == 0 && colors[0][1] >= 0)
			return NORTH;
		else
			return 0;
	}

	public void setHorizontalVelocity(float velocity) {
		if (disableUserInput || columnUpdateCountdown > 0)
			return;

		if (! disableUserInput && columnUpdateCountdown <= 0)
			dx = velocity;
	}

	public void moveRight(float velocity) {
		if ( disableUserInput || columnUpdateCountdown > 0)
			return;

		if (! disableUserInput && columnUpdateCountdown <= 0)
			dx = dx + velocity;
			stopAsSoonAsPossibleX = true;
	}

	public void moveLeft(float velocity) {
		if (disableUserInput || columnUpdateCountdown > 0)
			return;

		if (! disableUserInput && columnUpdateCountdown <= 0)
			dx = dx - velocity;
			stopAsSoonAsPossibleX = true;
	}

	public float getHorizontalVelocity() {
		return dx;
	}

	public void stop() {
		dx = 0;
		columnUpdateCountdown = 0;
	}

	public void speedUp() {
		if (! disableUserInput)
			dy = MEDIUM_DROP_SPEED;
	}

	public void touchSpeedUp() {
		if (! disableUserInput)
			dy = TOUCH_DROP_SPEED;
	}

	public void slowDown() {
		if (! disableUserInput)
			dy = NORMAL_DROP_SPEED;
	}


	public void drop() {
		if (! disableUserInput) {
			stop();
			disableUserInput = true;
			dy = FAST_DROP_SPEED;
		}
	}
	
	public void toggle() {
		if (! disableUserInput) {
			colorsTmp[0][0] = colors[0][0];
			colorsTmp[0][1] = colors[0][1];
			colorsTmp[1][0] = colors[1][0];
			colorsTmp[1][1] = colors[1][1];
			
			if (colorsTmp[1][0] >= 0) {  // horizontal
				colorsTmp[0][1] = colorsTmp[0][0];  // move bottom one to top
				colorsTmp[0][0] = colorsTmp[1][0];  // move right one to bottom
				colorsTmp[1][0] = -1;  // empty right
			}
			else {  // vertical
				colorsTmp[1][0] = colorsTmp[0][1];  // move top one to right
				colorsTmp[0][1] = -1;  // empty top
			}
			
			// If the turned piece collides, it is tried one column to the left; if that also
			// collides, the piece stays unchanged. The vibration fires either way.
			if (checkCollision(row,columnOfLeft, colorsTmp)) {
				if (!checkCollision(row,columnOfLeft - 1, colorsTmp)) {
					columnOfLeft  -= 1;
					colors[0][0] = colorsTmp[0][0];
					colors[0][1] = colorsTmp[0][1];
					colors[1][0] = colorsTmp[1][0];
					colors[1][1] = colorsTmp[1][1];
				}
			}
			else {
				colors[0][0] = colorsTmp[0][0];
				colors[0][1] = colorsTmp[0][1];
				colors[1][0] = colorsTmp[1][0];
				colors[1][1] = colorsTmp[1][1];
			}
			
			if (gameboard.mVibrationMode)
				gameboard.mVibrator.vibrate(GameboardThread.BLOCK_TOGGLE_VIBRATE_LENGTH);
		}
	}
	
	/**
	 * Physics engine for the falling piece.
	 *
	 * @param elapsedTime the elapsed time (in milliseconds)
	 * @param level factor for the speed of the piece (higher = faster)
	 */
	public synchronized void update(double elapsedTime, int level) {
				
		
		if (needPreviewPiece)
			createPreviewPiece();
		
		// adjust drop speed for level
		float velocity = base_velocity;
		if (level > 0)
			velocity = velocity + (VELOCITY_MULTIPLIER * level * velocity);		// (3x level should be a speed increase of about 30%)
		
		
		// adjust current vertical position
		yOffset += dy * velocity * elapsedTime / 1000 * 100;
		
		boolean changedColumn = false;
		
		if (columnUpdateCountdown > 0)
			columnUpdateCountdown -= elapsedTime;
		
		if (dx != 0 && columnUpdateCountdown <= 0) {
			if (dx > 0 && ! checkCollision(row,columnOfLeft + 1, colors, true)) {
				columnOfLeft += 1;
				changedColumn = true;
			}
			else if (dx < 0 && ! checkCollision(row,columnOfLeft - 1, colors, true)) {
				columnOfLeft -= 1;
				changedColumn = true;
			}
			
			// After a sideways step, the next one is blocked for 1000 / |dx| ms, e.g. dx 4 gives
			// 250 ms.
			if (dx > 0)
				columnUpdateCountdown = Math.abs(1000.0f/dx);
			else if (dx < 0)
				columnUpdateCountdown = Math.abs(-1000.0f/dx);
			
			// Set by moveLeft and moveRight, so each of them steps one column only.
			if (stopAsSoonAsPossibleX) {
				dx = 0;
				stopAsSoonAsPossibleX = false;
			}
		}
		
		// Clamped so the piece descends at most one row per update.
		if (yOffset > 199)
			yOffset = 199;
		
		if (yOffset >= 100) {
			if (! checkCollision(row - 1, columnOfLeft, colors)) {
				row -= 1;
				yOffset -= 100;
			} else {
				// With a positive offset the piece already reaches into the row below, so it is
				// fixed at row - 1.
				gameboard.addOccupiedPositions(this, columnOfLeft, row-1);
				createNewPiece();
			}
		} else if (changedColumn && yOffset == 0) {
			if (checkCollision(row - 1, columnOfLeft, colors) ) {
				gameboard.addOccupiedPositions(this, columnOfLeft, row);
				createNewPiece();
			}
		}
	}
		
		
	private boolean checkCollision (int row, int columnOfLeft, int[][] colors) {
		return checkCollision (row, columnOfLeft, colors, yOffset);
	}

	/**
	 * used on moving piece to determine if move would collide with other pieces
	 * if piece would overlap but the y-offset is still below 40, the piece is
	 * tested again as if it were on the row and snapped to it if that fits.
	 * 
	 * @param row				row of new position
	 * @param columnOfLeft		column new position
	 * @param colors			colors to check
	 * @param considerYOffset	true to retry without the y-offset when it is small
	 * @return					collison
	 */
	private boolean checkCollision(int row, int columnOfLeft, int[][] colors, boolean considerYOffset) {
		boolean collision = checkCollision (row, columnOfLeft, colors, yOffset);
		// Sideways moves forgive an offset under 40: if the piece fits on the row itself, it snaps
		// up to offset 0.
		if (considerYOffset && collision &&  yOffset > 0 && yOffset < 40) {
			collision  = checkCollision (row, columnOfLeft, colors, 0);
			if (! collision)
				yOffset = 0;
		}
		return collision;
	}


	private boolean checkCollision(int row, int columnOfLeft, int[][] colors, float yOffset) {
		for (int x = 0; x < MAX_PIECE_SIZE; x++) {
			for (int y = 0; y < MAX_PIECE_SIZE; y++) {

				int color = colors[x][y];
				int column = columnOfLeft + x;
				
				int tempRow = row + y;
				// A positive offset means the piece reaches into the next row down, so that row is
				// tested.
				if (yOffset > 0)
					tempRow --;
				
				if (color < 0)
					continue;
				
				if (column < 0) {
					return true;
				}
				else if (tempRow < 0) {
					return true;					
				}
				else if (column >= GameboardThread.NUM_COLUMNS) {
					return true;
				}
				else if (gameboard.isPositionOccupied(column, tempRow)) {
					return true;
				}
				else if (yOffset > 0 && yOffset < 65 && gameboard.isPositionOccupied(column, tempRow+1)) {
					return true;
				}
			}
		}

		return false;
	}
}
