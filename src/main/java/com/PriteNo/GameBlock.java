package com.PriteNo;

import java.io.Serializable;

/**
 * State and actions for a single gameboard block.
 */
class GameBlock implements Serializable { 	
	/**
	 * Velocity grows by 0.55 * ms / 1000 * 100 per update, e.g. 20 ms adds 1.1 offset units.
	 */
	public static final float GRAVITY_ACCELERATION = 0.55f;
	
	public int color;						// color as integer identifier (0...2) or -1 for no block present
	public boolean isBug;					// if block is a virus
	public int column;						// column (x)
	public int row;							// row (y)
	public int orientation;					// direction of the block within its piece
	
	/**
	 * Offset below the row in hundredths of a row, kept between 0 and 199.
	 */
	public int yOffset;						// used for animation
	public float velocity;					// used for animation
	public boolean isFalling;				// used on pieces recently dropped, initiates the block to drop to it's lowest position
	
	/**
	 * Transient: the link is lost on serialization and must be restored with setSibling, while
	 * siblingDiffY survives.
	 */
	protected transient GameBlock sibling;	// sibling is the other block of the same piece
	private int siblingDiffY;
	
	/**
	 * initializer at constructor / restore time
	 * @param color
	 * @param orientation
	 * @param column
	 * @param row
	 * @param isBug
	 */
	public GameBlock (int color, int orientation, int column, int row, boolean isBug) {
		init(color, orientation, column, row, isBug);
	}
	
	/*
	 * init defaults
	 */
	public void init(int color, int orientation, int column, int row, boolean isBug) {
		this.color = color;
		this.column = column;
		this.row = row;
		this.isBug = isBug;
		this.orientation = orientation;
			
		this.sibling = null;
		this.siblingDiffY = 0;
		this.isFalling = false;
		this.yOffset = 0;
		this.velocity = 0;
	}
	
	/**
	 * Animates individual block and float it down
	 * 
	 * @param gameboard			reference to gameboard
	 * @param elapsedTime		animation time from gameboard update
	 */
	public void update(GameboardThread gameboard, double elapsedTime) {
		if (isBug)		// bugs can't float
			return;

		if (!isFalling)	// don't float unless activated
			return;
		
		// add to the velocity
		velocity += GRAVITY_ACCELERATION * elapsedTime / 1000 * 100;
		yOffset += velocity;

		// The clamp plus a single subtraction moves a block at most one row per update; an offset
		// of exactly 100 waits for the next update.
		if (yOffset > 199)
			yOffset = 199;
		
		if (yOffset > 100) {
			row --;
			yOffset -= 100;
		}
		
		// check if block has landed
		if (row <= 0 || gameboard.isPositionOccupied(column, row - 1 )) {
			isFalling = false;
			velocity = 0;
			yOffset = 0;
			
			if (sibling != null) {
				sibling.isFalling = false;
				sibling.velocity = 0;
				sibling.yOffset = 0;
				sibling.row = row - siblingDiffY;	// make sure sibling fits to new row position
			}
		}
	}
	
	/**
	 * Marriage of two blocks that belong to the same piece
	 * @param sibling
	 */
	public void setSibling (GameBlock sibling) {
		this.sibling = sibling;
		if (sibling != null) {
			// Linking is mutual; the recursive call stops once the other block already points back
			// here. Passing null clears only this side.
			siblingDiffY = row - sibling.row;
			if (sibling.sibling != this)
				sibling.setSibling(this);
		}
	}
	
	/**
	 * @return the other block of the same piece, or null if there is none
	 */
	public GameBlock getSibling() {
		return sibling;
	}

}
