/*
 * Plays an 8 by 8 match-three board of 40-pixel cells. run calls logic and invalidate every delay
 * milliseconds, and logic steps a state machine of falling (isDown), clearing (isClear), swapping
 * (isExchange) and swapping back (isReExchange), each step lasting 8 frames. body holds cell types
 * 1 to 8 with 0 for empty, tempMove holds where each cell's block slides in from, and clear marks
 * cells to remove. Touches pick a cell and then one of its eight neighbours, and a swap stays only
 * if the board then holds a line of three. Removed cells add 10 points each and spawn a shrinking
 * Bomb image.
 */
package com.pelvelia.mofashousi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class GameView extends View implements Runnable{
	//游戏状态
	static final int ST_PLAYING = 2;		
	/**
	 * Static, so it is shared by every GameView; onDraw only draws the ST_PLAYING case.
	 */
	static int gameState = ST_PLAYING;
	//游戏中的数据
	public static int SCREEN_W = 320;
	public static int SCREEN_H = 455;
	private int delay = 10;		//帧延迟
	Paint paint = new Paint();//画笔
	GameActivity context;//Activity上下文
	//游戏使用的资源
	private Bitmap bg;
	private Bitmap bmBottom;
	private Bitmap bmTop;
	private Bitmap cursor1;
	private Bitmap cursor2;
	private Bitmap imgScore;
	private Bitmap imgCurrScore;
	private Bitmap block[] = new Bitmap[8];
	int scoreSpace;
	final int caseWidth = 40;
	final int BODY_W = 8;
	final int BODY_H = 8;
	Bomb bomb;
	Random random = new Random();
	int beginDrawX;
	int beginDrawY;
	int gameScore;
	/**
	 * moveSpeed times moveFrameMax is 5 * 8 = 40, one caseWidth, so a sliding block ends exactly
	 * on its cell after the last frame.
	 */
	final int moveSpeed = 5;
	final int clearFrameMax = 8;
	final int moveFrameMax = 8;
	final int cursorW = 36;
	final int clearW = 30;
	final int blockCount = 8;
	int topScore = 0;
	/**
	 * True at start because body begins all zero, so the first logic frames drop random blocks in
	 * to fill the board.
	 */
	boolean isDown = true;
	boolean isExchange;
	boolean isReExchange;
	boolean isSelected;
	boolean isClear;
	/**
	 * -1 until the first tap, so the cursor is drawn one cell up and left of the board, at (-40,
	 * 27).
	 */
	int currentX = -1;
	int currentY = -1;
	int selectedX;
	int selectedY;
	int moveFrame;
	int clearFrame;
	int body[][] = new int[BODY_W][BODY_H];
	/**
	 * Per-cell slide codes laid out like a keypad around 5: 1 up-left, 2 above, 3 up-right, 4
	 * left, 6 right, 7 down-left, 8 below, 9 down-right, naming the neighbour the block starts
	 * from; 0 draws it at rest.
	 */
	int tempMove[][] = new int[BODY_W][BODY_H];
	int clear[][] = new int[BODY_W][BODY_H];
	private boolean themeState;
	private boolean newTheme;
	public GameView(GameActivity con,int w,int h) {
		super(con);
		context = con;
		this.setFocusable(true);
		paint.setColor(Color.GRAY);
		paint.setTextSize(22);
		// With these sizes the board origin is ((320-320)>>1, (455-320)>>1) = (0, 67).
		this.beginDrawX = (SCREEN_W - 320) >> 1;
		this.beginDrawY = (SCREEN_H - 320) >> 1;
		
		SharedPreferences sp = context.getSharedPreferences("data",Context.MODE_PRIVATE);
		themeState = sp.getBoolean("themeState", true);
		newTheme = sp.getBoolean("newTheme", false);
		loadImages(themeState,newTheme);
		// Bomb shares the block images, so a bomb of index type - 1 shows the removed block.
		bomb = new Bomb(block,SCREEN_W,SCREEN_H);
		setKeepScreenOn(true);
		
	}
	public Bitmap createImage(Drawable tile, int w, int h)
	{
		Bitmap bitmap=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(bitmap);
		tile.setBounds(0, 0, w, h);
		tile.draw(canvas);
		return bitmap;
	}
	//初始化游戏资源
	public void loadImages(boolean themeState,boolean newTheme){
		Resources r = this.getResources();
		bg = BitmapFactory.decodeResource(r, R.drawable.bg);
		bmTop = BitmapFactory.decodeResource(r, R.drawable.top3);
		bmBottom = BitmapFactory.decodeResource(r, R.drawable.bottom3);
		cursor1 = BitmapFactory.decodeResource(r, R.drawable.cursor1);
		cursor2 = BitmapFactory.decodeResource(r, R.drawable.cursor2);
		imgScore = BitmapFactory.decodeResource(r, R.drawable.topscore);
		imgCurrScore = BitmapFactory.decodeResource(r, R.drawable.currscore);
		// Score text is drawn 2 pixels right of this label width.
		scoreSpace = imgScore.getWidth();
		
			block[0] = BitmapFactory.decodeResource(r, R.drawable.cake1);
			block[1] = BitmapFactory.decodeResource(r, R.drawable.cake2);
			block[2] = BitmapFactory.decodeResource(r, R.drawable.cake3);
			block[3] = BitmapFactory.decodeResource(r, R.drawable.cake4);
			block[4] = BitmapFactory.decodeResource(r, R.drawable.cake5);
			block[5] = BitmapFactory.decodeResource(r, R.drawable.cake6);
			block[6] = BitmapFactory.decodeResource(r, R.drawable.cake7);
			block[7] = BitmapFactory.decodeResource(r, R.drawable.cake8);
			
		}
	
	public void toState(int state){
		gameState = state;
	}
	/**
	 * Order matters. After 8 clear frames doDown starts the fall, and every further 8 frames runs
	 * doDown again until no gap is left; then checkClear looks for cascades. After a swap's 8
	 * frames, a match keeps it. Otherwise doExchange runs again on the same two cells, swapping
	 * the blocks back with the same slide codes, which still point at the other cell.
	 */
	public void logic(){		
		bomb.move();
		if(isClear){
			clearFrame ++;
			if(clearFrame >= this.clearFrameMax){
				clearFrame = 0;
				isClear = false;
				isDown = doDown();
			}
		}
		if(isDown || isExchange || isReExchange){
			moveFrame ++;
		}
		if(isDown && moveFrame >= this.moveFrameMax){
			moveFrame = 0;
			isDown = doDown();
			if(!isDown){
				isClear = checkClear();
			}
		}
		if(isExchange && moveFrame >= this.moveFrameMax){
			moveFrame = 0;
			isExchange = false;
			// A fresh array is all zeros, so every cell draws at rest again.
			tempMove = new int[BODY_W][BODY_H];
			isClear = checkClear();
			if(!isClear){
				isReExchange = true;
				doExchange();
			}
		}
		if(isReExchange && moveFrame >= this.moveFrameMax){
			tempMove = new int[BODY_W][BODY_H];
			moveFrame = 0;
			isReExchange = false;
		}
	}
	protected void onDraw(Canvas canvas) {
		switch(gameState){
		case ST_PLAYING:
			paintPlaying(canvas);
			break;
		}
	}

	private void paintPlaying(Canvas canvas){
		canvas.drawColor(Color.WHITE);
		canvas.clipRect( 0, 0, SCREEN_W, SCREEN_H );
		
		canvas.drawBitmap(bmTop, 0, 0, paint);
		canvas.drawBitmap(bmBottom, 0, SCREEN_H-bmTop.getHeight(), paint);

		canvas.drawBitmap(bg, beginDrawX, beginDrawY, paint);
		// Each slide offsets the block by one cell toward its source and closes at moveSpeed
		// pixels per frame; for code 1 at moveFrame 3 the block sits at ((i-1)*40+15,
		// (j-1)*40+15).
		for(int i=0 ; i<tempMove.length ; i++){
			for(int j=0 ; j<tempMove[i].length ; j++){
				switch( tempMove[i][j])
				{
				default:
					if(clear[i][j] == 0){
						paintBlock(canvas, body[i][j],  i*caseWidth, j*caseWidth);
					}
					break;
				case 1:
					paintBlock(canvas, body[i][j],  (i-1)*caseWidth+moveFrame*moveSpeed, (j-1)*caseWidth+moveFrame*moveSpeed);
					break;
				case 2:
					paintBlock(canvas, body[i][j],  i*caseWidth, (j-1)*caseWidth+moveFrame*moveSpeed);
					break;
				case 3:
					paintBlock(canvas, body[i][j],  (i+1)*caseWidth-moveFrame*moveSpeed, (j-1)*caseWidth+moveFrame*moveSpeed);
					break;
				case 4:
					paintBlock(canvas, body[i][j],  (i-1)*caseWidth+moveFrame*moveSpeed, j*caseWidth);
					break;
				case 6:
					paintBlock(canvas, body[i][j],  (i+1)*caseWidth-moveFrame*moveSpeed, j*caseWidth);
					break;
				case 7:
					paintBlock(canvas, body[i][j],  (i-1)*caseWidth+moveFrame*moveSpeed, (j+1)*caseWidth-moveFrame*moveSpeed);
					break;
				case 8:
					paintBlock(canvas, body[i][j],  i*caseWidth, (j+1)*caseWidth-moveFrame*moveSpeed);
					break;
				case 9:
					paintBlock(canvas, body[i][j],  (i+1)*caseWidth-moveFrame*moveSpeed, (j+1)*caseWidth-moveFrame*moveSpeed);
					break;
				}
			}
		}
		canvas.drawBitmap(imgCurrScore, 0, 3, paint);
		canvas.drawBitmap(imgScore, 160, 3, paint);
		paint.setColor(Color.RED);
		paint.setTextSize(18);
		canvas.drawText(String.valueOf(gameScore), scoreSpace + 2, 20, paint);
		canvas.drawText(String.valueOf(topScore), 160 + scoreSpace + 2, 20, paint);
		// cursor1 marks an active selection, cursor2 the plain cursor.
		canvas.drawBitmap(isSelected ? cursor1 : cursor2, beginDrawX + currentX*caseWidth, beginDrawY + currentY*caseWidth, paint);
		bomb.paint(canvas, paint);

	}
	/**
	 * For each column, scans upward to the lowest empty cell, shifts every cell above it down one
	 * row with code 2 and puts a random type in row 0; cells below keep code 0. Only one gap per
	 * column moves per call, so a column with two gaps needs two calls, 8 frames apart.
	 * Math.abs(rnd % 8) + 1 stays in 1 to 8: for rnd = -13, -13 % 8 is -5, giving 6.
	 */
	private boolean doDown(){
		boolean hasGap = false;
		for(int i=0 ; i<body.length ; i++){
			for(int j = body[i].length-1 ; j>=0 ; j--){
				tempMove[i][j] = 0;
				if(body[i][j] == 0){
					hasGap = true;
					for(int k = j ; k>=0 ; k--){
						tempMove[i][k] = 2;
						if(k == 0){
							int rnd = random.nextInt();
							body[i][k] = Math.abs(rnd%blockCount)+1;
							continue;
						}
						body[i][k] = body[i][k-1];
					}
					break;
				}
			}
		}
		return hasGap;
	}
	/**
	 * Codes come from the cursor's offset to the selected cell. For example, cursor (3,4) and
	 * selected (2,4) give the cursor 4, since its new block slides from the left, and the selected
	 * cell 6.
	 */
	private void doExchange(){
		if(currentX - selectedX == -1){
			if(currentY - selectedY == -1){			//右下/左上
				tempMove[currentX][currentY] = 9;
				tempMove[selectedX][selectedY] = 1;
			}else if(currentY - selectedY == 0){	//右/左
				tempMove[currentX][currentY] = 6;
				tempMove[selectedX][selectedY] = 4;
			}else if(currentY - selectedY == 1){	//右上/左下
				tempMove[currentX][currentY] = 3;
				tempMove[selectedX][selectedY] = 7;
			}
		}else if(currentX - selectedX == 0){
			if(currentY - selectedY == -1){	//上/下
				tempMove[currentX][currentY] = 8;
				tempMove[selectedX][selectedY] = 2;
			}else if(currentY - selectedY == 1){
				tempMove[currentX][currentY] = 2;
				tempMove[selectedX][selectedY] = 8;
			}
		}else if(currentX - selectedX == 1){
			if(currentY - selectedY == -1){			//左下/右上
				tempMove[currentX][currentY] = 7;
				tempMove[selectedX][selectedY] = 3;
			}else if(currentY - selectedY == 0){	//左/右
				tempMove[currentX][currentY] = 4;
				tempMove[selectedX][selectedY] = 6;
			}else if(currentY - selectedY == 1){	//左上/右下
				tempMove[currentX][currentY] = 1;
				tempMove[selectedX][selectedY] = 9;
			}
		}
		int temp = body[selectedX][selectedY];
		body[selectedX][selectedY] = body[currentX][currentY];
		body[currentX][currentY] = temp;
	}
	/**
	 * Marks every cell in a horizontal or vertical run of three equal values. A longer run is
	 * covered by overlapping triples, and crossing lines are both marked before anything is
	 * removed. The second pass empties each marked cell, spawns its bomb and adds 10 points, so a
	 * run of four scores 40.
	 */
	private boolean checkClear(){
		for(int i=0 ; i<body.length ; i++){
			for(int j=0 ; j<body[i].length ; j++){
				if(j > 0 && j < body[i].length - 1){
					if(body[i][j] == body[i][j-1] && body[i][j] == body[i][j+1]){
						clear[i][j+1] = clear[i][j] = clear[i][j-1] = 1;
					}
				}
				if(i > 0 && i < body.length - 1){
					if(body[i][j] == body[i-1][j] && body[i][j] == body[i+1][j]){
						clear[i+1][j] = clear[i][j] = clear[i-1][j] = 1;
					}
				}
			}
		}
		boolean clearBlock = false;
		for(int i=0 ; i<BODY_W ; i++){
			for(int j=0 ; j<BODY_H ; j++){
				if(clear[i][j] == 1){
					clearBlock = true;
					this.bomb.add(beginDrawX+i*caseWidth, beginDrawY+j*caseWidth, body[i][j]-1);
					body[i][j] = clear[i][j] = 0;
					gameScore += 10;
				}
			}
		}
		return clearBlock;
	}
	private void paintBlock(Canvas canvas,int type,int x,int y){
		if(type == 0){
			return;
		}
		type --;
		if(type >= block.length || type < 0){
			return;
		}
		canvas.save();
		// Clipping to the board hides blocks sliding in from above row 0, which start at y = -40.
		canvas.clipRect( beginDrawX , beginDrawY , beginDrawX+320 , beginDrawY+320 );
		canvas.drawBitmap(block[type], x + beginDrawX, y + beginDrawY, paint);
		canvas.restore();
	}
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Taps are ignored while any fall, clear or swap is animating.
			if(isDown || isClear || isExchange || isReExchange || moveFrame != 0){
				return super.onTouchEvent(event);
			}
			// Cells come from integer division: a tap at (95, 150) is cell ((95-0)/40,
			// (150-67)/40) = (2, 2). A first tap selects it. A second tap on one of its eight
			// neighbours swaps via the matching move method, and any other tap drops the
			// selection.
			if(event.getX() > beginDrawX && event.getX() < beginDrawX + BODY_W*caseWidth 
					&& event.getY() > beginDrawY && event.getY() < beginDrawY + BODY_H*caseWidth){
				int tempX;
				int tempY;
				if(this.isSelected){
					tempX = (int)((event.getX()-beginDrawX) / caseWidth);
					tempY = (int)((event.getY()-beginDrawY) / caseWidth);
					if(tempX == (selectedX+1)){
						if(tempY == (selectedY+1)){
							moveRightDown();
						}else if(tempY == selectedY){
							moveRight();
						}else if(tempY == (selectedY-1)){
							moveRightUp();
						}else{
							isSelected = false;
						}
					}else if(tempX == selectedX){
						if(tempY == (selectedY+1)){
							moveDown();
						}else if(tempY == selectedY){
							isSelected = false;
						}else if(tempY == (selectedY-1)){
							moveUp();
						}else{
							isSelected = false;
						}
					}else if(tempX == (selectedX-1)){
						if(tempY == (selectedY+1)){
							moveLeftDown();
						}else if(tempY == selectedY){
							moveLeft();
						}else if(tempY == (selectedY-1)){
							moveLeftUp();
						}else{
							isSelected = false;
						}
					}else{
						isSelected = false;
					}
				}else{
					isSelected = true;
					currentX = (int)((event.getX()-beginDrawX) / caseWidth);
					currentY = (int)((event.getY()-beginDrawY) / caseWidth);
					selectedX = currentX;
					selectedY = currentY;
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
	/**
	 * Does nothing unless a selection is active, so an edge guard that cleared isSelected blocks
	 * the swap.
	 */
	public void setExchange(){
		if(isSelected){
			isExchange = true;
			isSelected = false;
			doExchange();
		}
	}
	private void moveRightDown(){
		// At the edge the cursor still wraps by modulo, but the cleared selection makes
		// setExchange skip the swap.
		if(currentX ==7 || currentY ==7){
			isSelected = false;
		}
		currentX ++;
		currentX = currentX%BODY_W;
		currentY ++;
		currentY = currentY%BODY_H;
		setExchange();
	}
	private void moveLeftDown(){
		if(currentX == 0 || currentY == 7){
			isSelected = false;
		}
		currentX --;
		currentX = (currentX + BODY_W)%BODY_W;
		currentY ++;
		currentY = currentY%BODY_H;
		setExchange();
	}
	private void moveRightUp(){
		if(currentY == 0 || currentX ==7){
			isSelected = false;
		}
		currentX ++;
		currentX = currentX%BODY_W;
		currentY --;
		currentY = (currentY + BODY_H)%BODY_H;
		setExchange();
	}
	private void moveLeftUp(){
		if(currentX == 0 || currentY == 0){
			isSelected = false;
		}
		currentX --;
		currentX = (currentX + BODY_W)%BODY_W;
		currentY --;
		currentY = (currentY + BODY_H)%BODY_H;
		setExchange();
	}
	private void moveUp(){
		if(currentY == 0){
			isSelected = false;
		}
		currentY --;
		currentY = (currentY + BODY_H)%BODY_H;
		setExchange();
	}
	private void moveDown(){
		if(currentY == 7){
			isSelected = false;
		}
		currentY ++;
		currentY = currentY%BODY_H;
		setExchange();
	}
	private void moveLeft(){
		if(currentX == 0 ){
			isSelected = false;
		}
		currentX --;
		currentX = (currentX + BODY_W)%BODY_W;
		setExchange();
	}
	private void moveRight(){
		if(currentX == 7 ){
			isSelected = false;
		}
		currentX ++;
		currentX = currentX%BODY_W;
		setExchange();
	}
	/**
	 * One frame; posting itself again keeps the loop on the main thread until onPause removes the
	 * callback.
	 */
	public void run() {
		logic();
		invalidate();
		postDelayed(this, delay);
	}
}
