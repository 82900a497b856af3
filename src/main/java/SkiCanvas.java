import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen race canvas. A thread calls updateGame and repaints every frame. paint draws into
 * backBuffer, moves the skier and runs all collision tests, using 1-bit gray masks both for
 * drawing and for pixel tests.
 */
public class SkiCanvas extends FullCanvas implements Runnable
{

	//Display and Midlet references, required so the Canvas can go 'back'
	private Display display = null;
	private DownhillMIDlet game = null;

	private FinishBanner finishBanner = null;
	
	//Skier animation references
	private static final int POSE_STRAIGHT = 0;
	private static final int POSE_LEFT = 1;
	private static final int POSE_RIGHT  = 2;
	private static final int POSE_CRASH_LEFT = 3;
	private static final int POSE_CRASH_RIGHT = 4;

	private static final int POSE_TUCK = 5;
	private static final int POSE_BRAKE = 6;

	private static final int POSE_COUNT = 7;
 	/**
 	 * Mutable scratch cell sized to one skier frame. Its size sets skierWidth and skierHeight, and
 	 * pixelCollision redraws it on every test.
 	 */
 	private static Image skierCell = Image.createImage(12,12);
 
 	
 	/**
 	 * One row per pose 0 to 6.
 	 */
 	static byte[][] frameBits = new byte[POSE_COUNT][12*12];
 
 	// Obstacles this close above the finish are hidden
	private  static final int SPAWN_LIMIT = 160;
	
  	private  static final int ORIGIN_X = 0;

	private static final int TOP_MARGIN = 24;

	private  static final int COURSE_BEGINNER = 1600;
	
  	private   static Image[] skierFrames = new Image[POSE_COUNT];

	
	//Length of time the skier is 'stunned' after a collision (in milliseconds)
	private static final int STUN_MS = 3000;
	
	//Location on the Y axis of the skier
	private static int skierY;
	
	private static final int BEGINNER_GATES = 10;
	
	//Minimum number of pixel between spawned objects (skis, trees etc.)
	private static final int SPAWN_GAP = 20;
	
	private static final int BASE_SPEED = 50;
	private static final int RUN_SPEED = 6;
	
	private static final int ROW_COUNT = 30;
	
	//Scroll speed in pixels per frame when going straight
	private static final int STEP_SIZE = 3;
	
	//Rect object used to detect collisions between the skier and other graphic objects
	public Rect hitBox;
	
	private static final String PENALTY_TEXT = "Penalty +10";
	
	//Length of time the handset vibrates (millisecond)
	private static final long VIBRATE_MS = 500;

	//Positions of trees, moguls and flags on the course (x, y)
	private int[][] trees, moguls, flags;

	//Index of the first mogul and tree that may still be on screen
	private int mogulStart, treeStart;
	
	public Random random = new Random();
	
	//Total time taken for the skier to complete the race (including penalties)
	public long finalTime;
	
	public int extraPoints;
	
	//Penalty time in milliseconds accumulated from missed flags
	public int penaltyTime;
	
	//Y location where the finish animation starts
	public int crashY;
	
	//Movement delta for 'slide' after crossing the finish
	public int slideDx;
	
	//Time until which the skier stays stunned
	private long stunUntil;
	
	//Target time for the current level
	private long targetTime;

	//Contain collision or finish information
	private boolean stunned, crashed;
	
	//Stores the skier's canvas X location
	private int skierX;

	//Level information
	private int flagCount, treeCount, mogulCount;

	//Vertical offset of the skier during the finish animation
	private int fallOffset;
	
	//used to aid in collision detection
	private int mogulX, mogulY, treeX, treeY;

	//Offset used to remove the start image and position of the finish line
	private int finishOffset, finishY;
	
	//Length of the course in pixels
	private int courseLength;
	
	//Stores the speed of the canvas scroll rate
	private int scrollSpeed;

	
	//Flag-test margins and the skier's pose
	private int leftMargin, rightMargin, pose;

	
	//Information used to calculate the time elapsed on the current course
	private long pauseStart, now, elapsed, pausedTotal;
	
	//Level name shown during the countdown
	private static String levelName;
	private int unusedGate, spareCount, crashFrame, crashSide;
	
	//Images to apply to sprites when rendering
	private Image treeImage, mogulImage, flagImage, startImage, spareImage, treeBuffer, mogulBuffer, flagBuffer;
	
	//The buffer to draw upon before rendering to the screen
	public static Image backBuffer;
	
	//Used to hold binary data representing the sprite images
	private byte[] mogulMask, flagMask, treeMask;
	
	//Use to apply the above data to the screen
	private DirectGraphics treeGraphics, mogulGraphics, flagGraphics, spareGraphics;
	
	//Stores the width and height of the canvas
	private static int screenWidth, screenHeight;
	
	//Stores the width and height of the canvas images
	private int skierWidth, skierHeight, treeWidth, treeHeight, flagWidth, flagHeight, mogulWidth, mogulHeight;
	
	//Requests a vibration after a collision
	private boolean vibratePending;

	
	//Used to show or hide the finish line
	private boolean finishVisible;

	
	//Used to display the countdown sequence at the start of the race
	private long countdownStart;
	private String countdownText = "";
	
	//Used to initiate the countdown and start animation, and prevent rendering the finish prematurely
	private boolean startPending, countdownActive, startShown, finishShown;

	
	//Counts the number of frames elapsed during the penalty flashing sequence
	private int penaltyFrames;
	private int tickCounter, finishCountdown;
	private boolean penaltyFlash, raceStarted, finishPending;
	private Font font;
	private int penaltyWidth, penaltyHeight;
	private boolean paused;
	


	private boolean repaintPending = false;
	private boolean ready = false;
	//X positions of the slalom gate trees at the finish
	private int slalomOffsets[] = {0, 3, 7, 10, 14, 17, 21, 89, 85, 81, 77, 73, 69, 65};


	
	// Handle end of Play
	private boolean gameOver = false;
	// The canvas scollY location, used to render background images
   private int scrollY = 0;

   private int spareX;
   
   Random rand = new Random();

	//Delay between frames in milliseconds
	private  int frameDelay;
	//Master game thread
	private volatile Thread gameThread = null;

	public SkiCanvas(DownhillMIDlet midlet, Display disp)
	{


		display = disp;	//Display ref, for 'abandoning' canvas
		game = midlet;
		
		screenWidth = getWidth();
		screenHeight = getHeight();


		try 
		{
			backBuffer = Image.createImage(screenWidth, screenHeight);
			
			//Create the starting image
			startImage = Image.createImage("/start.png");
			
			//Create the skier's sprite image
				//Make image mutable img frames
				Image tmp = Image.createImage("/allskiers.png");
				// Frames are stacked vertically in allskiers.png, one cell height apart; frame 3
				// comes from rows 36 to 47. There is one frame per pose 0 to 6.
				for (int i = 0;i < frameBits.length;i++) 
				{
					skierFrames[i] = DirectUtils.createImage(skierCell.getWidth(), skierCell.getHeight(), 0x000000);
					DirectGraphics dg =  DirectUtils.getDirectGraphics(skierFrames[i].getGraphics());
					dg.setARGBColor(0x000000);
					dg.drawImage(tmp, 0, -i * skierCell.getHeight(),Graphics.TOP | Graphics.LEFT, 0);
					dg.getPixels(frameBits[i], null, 0, skierCell.getWidth(), 0, 0, skierCell.getWidth(), skierCell.getHeight(), DirectGraphics.TYPE_BYTE_1_GRAY);
					System.gc();
					
				}
				tmp = null;

				treeImage = Image.createImage("/tree.png");
				
				//Create the Mogul sprite
				mogulImage = Image.createImage("/mogul.png");
					
				//Create the flag sprite
				flagImage = Image.createImage("/flags.png");
		

			System.gc();
			
		} catch (Exception e) { System.out.println("Canvas :Could not create image "+e); }
		prepareSprites();
	}
	
	
	/**
	 * Copies each sprite into a mutable image, since getGraphics works only on mutable images.
	 * pixelCollision reads the tree and mogul copies, and the masks are taken from them.
	 */
	public void prepareSprites()
	{
		
		//Cache sprite sizes
		skierWidth = skierCell.getWidth();
		skierHeight = skierCell.getHeight();

		treeWidth = treeImage.getWidth();
		treeHeight = treeImage.getHeight();

		flagWidth = flagImage.getWidth();
		flagHeight = flagImage.getHeight();

		mogulWidth = mogulImage.getWidth();
		mogulHeight = mogulImage.getHeight();
		
		//Cache graphics objects for all sprites
		flagBuffer = Image.createImage(flagImage.getWidth(), flagImage.getHeight());

		//Flag
		flagBuffer.getGraphics().drawImage(flagImage,0,0,Graphics.TOP | Graphics.LEFT);
		flagGraphics = DirectUtils.getDirectGraphics(flagBuffer.getGraphics());

		//Tree
		treeBuffer = Image.createImage(treeImage.getWidth(), treeImage.getHeight());
		treeBuffer.getGraphics().drawImage(treeImage,0,0,Graphics.TOP | Graphics.LEFT);
		treeGraphics = DirectUtils.getDirectGraphics(treeBuffer.getGraphics());
		
		//Mogul
		mogulBuffer = Image.createImage(mogulImage.getWidth(), mogulImage.getHeight());
		mogulBuffer.getGraphics().drawImage(mogulImage,0,0,Graphics.TOP | Graphics.LEFT);
		mogulGraphics = DirectUtils.getDirectGraphics(mogulBuffer.getGraphics());
		
		//Create 1 bit-per-pixel masks for mogul, tree and flag
		mogulMask = new byte[((mogulHeight*mogulWidth) / 8)+((mogulHeight*mogulWidth) % 8)];
		// Example mask sizes: a 15x10 sprite gives 150 / 8 + 150 % 8 = 18 + 6 = 24 bytes; a 16x16
		// sprite gives 32.
		mogulGraphics.getPixels(mogulMask,null,0,mogulWidth,0,0,mogulWidth,mogulHeight,DirectGraphics.TYPE_BYTE_1_GRAY);
		
		treeMask = new byte[((treeHeight*treeWidth) / 8)+((treeHeight*treeWidth) % 8)];
		treeGraphics.getPixels(treeMask,null,0,treeWidth,0,0,treeWidth,treeHeight,DirectGraphics.TYPE_BYTE_1_GRAY);
		
		flagMask = new byte[((flagHeight*flagWidth) / 8)+((flagHeight*flagWidth) % 8)];
		flagGraphics.getPixels(flagMask,null,0,flagWidth,0,0,flagWidth,flagHeight,DirectGraphics.TYPE_BYTE_1_GRAY);
	}
	
	// Synchronized with updateGame, which clears levelName and releases the images.
	public synchronized void paint(Graphics g)
	{
		//Clear the screen while no race is running
		if (gameThread == null)
		{
			g.setColor(0xffffff);
			g.fillRect(0,0,screenWidth, screenHeight);
			return;
		}
		
	
		Graphics bg = backBuffer.getGraphics();
		if(startShown)
		{
			bg.drawImage(startImage,0,0-scrollY, Graphics.TOP | Graphics.LEFT);
		}

		//Draw moguls, check for collisions
		for (int m = mogulStart; m < moguls.length; m++)
		{
			// checkMogulCollision reads mogulX and mogulY, so it must run right after they are set.
			// Negative x marks a hidden object and skips the start and break checks.
			mogulX = moguls[m][0];
			mogulY = moguls[m][1]-scrollY;
			if(mogulX < 0 || mogulX > screenWidth)
				continue;
			if (mogulY < -mogulHeight)
				mogulStart = m;
			// Breaking here relies on moguls being sorted by y.
			if(mogulY > screenHeight + 30)
				break;
			if (moguls[m][1] > 0 && mogulY > -mogulHeight && mogulY < screenHeight)
			{
					drawMogul(bg, mogulX, mogulY);
					checkMogulCollision();
				}
		}

		//Draw trees, check for collisions
		for (int t = treeStart; t < trees.length; t++)
		{
			treeX = trees[t][0];
			treeY = trees[t][1]-scrollY;
			if(treeX < 0 || treeX > screenWidth)
					continue;
			if (treeY < -treeHeight)
					treeStart = t;
			if(treeY > screenHeight + 30)
				break;
			if (trees[t][1] > 0 && treeY > -treeHeight && treeY < screenHeight)
			{
					drawTree(bg, treeX, treeY);
					checkTreeCollision();

			}
		}
		
		for (int f = 0; f < flags.length; f++)
		{
			if (flags[f][1] > 0)
			{
				int fx = flags[f][0];
				int fy = flags[f][1]-scrollY;
				if (fy > -flagHeight && fy < screenHeight)
					drawFlag(bg, fx, fy);
			}
			//Test if the skier passed the flag while it was on-screen. If so
			//apply a penalty.
			if (flags[f][1] - scrollY <= skierY - skierHeight && flags[f][1] - scrollY > skierY - skierHeight - scrollSpeed)
			{
				// The outer test is true in one frame per flag: the frame in which the flag's top
				// crosses the skier's top within the last scrollSpeed pixels. Example: skierY 24,
				// height 12 and speed 3 give flag screen y 10 to 12. With scrollSpeed 0 that range
				// is empty. There is no penalty only if the skier, trimmed by the pose margins,
				// lies strictly inside the flag image's width. Each miss adds 10000 ms and 15
				// flash frames.
				if ((skierX + leftMargin <= flags[f][0] || skierX + skierWidth - rightMargin >= flags[f][0]+flagImage.getWidth()) && !stunned)
				{
					penaltyFlash = true;
					penaltyFrames = 15;
					penaltyTime += 10 * 1000;
				}
			}
		}
		
	
		if (finishShown)
				{
			bg.drawImage(FinishBanner.image, 0, finishY-25, Graphics.TOP | Graphics.LEFT);
			//Build slalom gates (single pairs of trees)
			int gy = 105;
			// Seven rows of tree pairs, 16 px apart, from 105 to 9 px above finishY; entry gi
			// pairs with gi + 7. The x values are fixed pixels, not scaled to the screen width.
			for (int gi = 0; gi < 7; gi++)
			{
				drawTree(bg, slalomOffsets[gi], finishY-gy);
				drawTree(bg, slalomOffsets[gi+7], finishY-gy);
				checkTreeAt(slalomOffsets[gi],finishY-gy);
				checkTreeAt(slalomOffsets[gi+7],finishY-gy);
				gy-=16;
				}
	
		}

		//Draw the skier if the finish animation hasn't started
		if(!crashed)
			drawSkier(bg);
		
		g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);

		//Draw the 'pause' cover and text
		if (paused)
		{
			// for centering the paused text
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			g.setFont(f);
			g.setColor(0x000000);
			//Cover the screen
			g.fillRect((screenWidth-(f.stringWidth("Paused")+10))/2,(screenHeight/2)-((f.getHeight()+4)/2),f.stringWidth("Paused")+10,f.getHeight()+4);
			g.setColor(0xffffff);
			g.drawString("Paused",screenWidth/2,(screenHeight/2)-(f.getHeight()/2),Graphics.HCENTER | Graphics.TOP);
			
			f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(f);
			g.setColor(0x000000);
			g.fillRect(0, screenHeight-f.getHeight()-4,screenWidth,screenHeight-f.getHeight()-4);
			g.setColor(0xffffff);
			g.drawString("Resume",2,screenHeight-f.getHeight()-2,Graphics.LEFT | Graphics.TOP);
			g.drawString("Quit",screenWidth-2,screenHeight-f.getHeight()-2,Graphics.RIGHT | Graphics.TOP);
		}
		
		//Draw a 3, 2, 1 countdown after the running start image
		if (countdownActive)
		{
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(0x000000);
			g.drawString(levelName, screenWidth/2, 40, Graphics.HCENTER | Graphics.TOP);
			g.drawString(countdownText, screenWidth/2, 55, Graphics.HCENTER | Graphics.TOP);
		}
		//Draw the timer
		// Don't display timer on startline
		if (scrollY > 0 && !crashed && !paused)
			drawTimer(g, false);
		
		if (crashed)
		{
			if (!paused)
				drawTimer(g, true);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			//Draw the finish animation as the countdown decreases
			if (finishCountdown > 0)
			{
				if (finishCountdown <= 20 && finishCountdown >= 18)
				{
					fallOffset += 3;
					dg.drawPixels(frameBits[POSE_STRAIGHT],frameBits[POSE_STRAIGHT],0,skierWidth,skierX,crashY + fallOffset,skierWidth,skierHeight,0,DirectGraphics.TYPE_BYTE_1_GRAY);
				} else if (finishCountdown <= 17 && finishCountdown >= 15) {
					fallOffset += 2;
					skierX += slideDx;
					dg.drawPixels(frameBits[crashSide],frameBits[crashSide],0,skierWidth,skierX,crashY+fallOffset,skierWidth,skierHeight,0,DirectGraphics.TYPE_BYTE_1_GRAY);
				} else if (finishCountdown <= 14 && finishCountdown >= 12) {
					fallOffset += 2;
					skierX += slideDx / 2;
					dg.drawPixels(frameBits[crashFrame],frameBits[crashFrame],0,skierWidth,skierX,crashY+fallOffset,skierWidth,skierHeight,0,DirectGraphics.TYPE_BYTE_1_GRAY);
				} else
					dg.drawPixels(frameBits[crashFrame],frameBits[crashFrame],0,skierWidth,skierX,crashY+fallOffset,skierWidth,skierHeight,0,DirectGraphics.TYPE_BYTE_1_GRAY);
		}
			// Counted down in paint. Frames 20 to 18 fall 3 px each; 17 to 15 slide by slideDx; 14
			// to 12 slide by half of it; then the skier holds. With slideDx 2 that is 21 px down
			// and 9 px sideways in total.
			finishCountdown--;
			// Returning here skips the clear, so the frozen course stays in the back buffer while
			// the skier is drawn straight onto the screen.
			return;
		} else {
			//Clear the back buffer for the next frame
			bg.setColor(0xffffff);
			bg.fillRect(0,0,screenWidth, screenHeight);
		}
		}
	

	//Render the skier and update its movement for the current frame
	void drawSkier(Graphics g)
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// Movement below takes effect in the next frame, after this one is drawn.
		dg.drawPixels(frameBits[pose],frameBits[pose],0,skierWidth,skierX,skierY-skierHeight,skierWidth, skierHeight,0,DirectGraphics.TYPE_BYTE_1_GRAY);
	
		

		if (paused)
		{
			scrollSpeed = 0;
			return;
		}
		
		switch(pose)
		{
			case POSE_STRAIGHT:
				// Straight runs at 3 px per frame; turning runs at 2 px down and 2 px sideways.
				scrollSpeed = STEP_SIZE;
				break;
			case POSE_RIGHT:
				// At an edge the turn is cancelled and the skier steps 3 px back inside.
				if (skierX >= getWidth() - skierWidth)
				{
					pose = POSE_STRAIGHT;
					scrollSpeed = STEP_SIZE;
				skierX -= scrollSpeed;
				} else {
					scrollSpeed = STEP_SIZE - 1;
					skierX += scrollSpeed;
				}
				break;
			case POSE_LEFT:
				//cannot go past the left edge
				if (skierX <= 1)
				{
					pose = POSE_STRAIGHT;
					scrollSpeed = STEP_SIZE;
				skierX += scrollSpeed;
				} else {
					scrollSpeed = STEP_SIZE - 1;
				skierX -= scrollSpeed;
				}
				break;
			// Tree collisions set these poses, so the course stops until the stun ends and
			// updateGame restores POSE_STRAIGHT.
			case POSE_TUCK:
				scrollSpeed = 0;
				break;
			case POSE_BRAKE:
				scrollSpeed = 0;
				break;
		}
	}

	//Check if the current mogul image lies-over the Skier.hitBox
	void checkMogulCollision()
	{
		// True only in the frame in which the mogul's top crosses the skier's bottom, so each
		// mogul is tested once as it passes.
		if (mogulY <= skierY && mogulY >= skierY-scrollSpeed)
				{
			Rect r1 = new Rect(mogulX, mogulY, mogulX+mogulWidth, mogulY+mogulHeight);

			//If the hit-box overlaps the mogul, check for actual collision
			if (r1.intersects(hitBox))
					{
				// On a hit, randomInt(3) picks pose 0 to 2: straight, left or right.
				if (!stunned && pixelCollision(hitBox.intersection(r1), pose, mogulBuffer, mogulX, mogulY) != -1)
				{
						//Knock the skier into a random pose
						setPose(randomInt(3));
					}
				}
			}
	}
	

	//Check if the current tree image lies-over the Skier.hitBox
	void checkTreeCollision()
	{
			Rect r1 = new Rect(treeX, treeY, treeX+treeWidth, treeY+treeHeight);
			//If the hit-box overlaps the tree, check for actual collision
			if (r1.intersects(hitBox) && pixelCollision(hitBox.intersection(r1), pose, treeBuffer, treeX, treeY) != -1)
			{
				//Start the vibrate 'collision' sequence and enter stunned state
				vibratePending = true;
				// The stun is measured on elapsed, the race clock with penalties included. It ends
				// only once drawTimer has moved that clock 3000 ms past this point.
				stunUntil = elapsed + STUN_MS;
			// tree is right of the skier
			if (treeX + treeWidth / 2 > skierX + skierWidth/2)
					{
						// The skier is pushed clear of the tree with a 1 px gap. It goes left if
						// the tree lies right of its centre and there is room, else right. Left
						// placement uses POSE_TUCK and right uses POSE_BRAKE; drawSkier stops
						// scrolling for both.
						if (treeX - skierWidth > 0)
				{
					// place skier to the left
					skierX = treeX - skierWidth - 1;
					pose = POSE_TUCK;
				}
						else
				{
					// place skier to the right
					skierX = treeX + treeWidth + 1;
					pose =  POSE_BRAKE;
				}
									} 
						else 
				{
						pose = POSE_BRAKE;
						if (treeX + treeWidth + skierWidth + 1 < screenWidth) {
					skierX = treeX + treeWidth + 1;
							pose = POSE_BRAKE;
				} else {
					skierX = treeX - skierWidth - 1;
							pose =  POSE_TUCK;
				}
			}
		}
	}

	
	//Check if the tree at the given position lies-over the Skier.hitBox
	void checkTreeAt(int x, int y)
	{
			Rect r1 = new Rect(x, y, x+treeWidth, y+treeHeight);
			//If the hit-box overlaps the tree, check for actual collision
			if (r1.intersects(hitBox) && pixelCollision(hitBox.intersection(r1), pose, treeBuffer, x, y) != -1)
			{
				//Start the vibrate 'collision' sequence and enter stunned state
				vibratePending = true;
				stunUntil = elapsed + STUN_MS;
				// Here the pose follows the tree's side, not where the skier ends up.
				if (x + treeWidth / 2 > skierX + skierWidth/2)
				{
				//Place the skier left of the tree, or right if there is no room
							pose = POSE_TUCK;
						if (x - skierWidth > 0)
				{
					skierX = x - skierWidth - 1;
				}
						else
				{
					skierX = x + treeWidth + 1;
				}
						
			} else {
					pose = POSE_BRAKE;
					if (x + treeWidth + skierWidth + 1 < screenWidth)
						skierX = x + treeWidth + 1;
					else
						skierX = x - skierWidth - 1;
				}
		}
	}
	//Draw the elapsed time; when the race is over the timer is frozen and the
	//final time stored
	void drawTimer(Graphics g, boolean frozen)
	{
		if (!frozen)
		{
			now = System.currentTimeMillis(); 
			// pauseStart marks the start of the current running stretch, and pausedTotal holds the
			// run time of stretches closed by a pause. Example: 10 s running, a pause, then 5 s
			// running gives 10000 + 5000 ms, plus 10000 per missed flag.
			elapsed = (now - pauseStart) + penaltyTime + pausedTotal;
		}
		// With frozen set the clock is not advanced, so the time stays frozen at the finish and is
		// stored as finalTime.
		DownhillMIDlet.drawTime(g, elapsed, false);
		
		//Store the total elapsed time to transfer to the high score subsys
		if (frozen)
				finalTime = elapsed;
	}
	

	// Draw the tree image
	void drawTree(Graphics g, int x, int y)
	{
		
   		DirectUtils.getDirectGraphics(g).drawPixels(treeMask,treeMask,0,treeWidth,x,y,treeWidth, treeHeight,0,DirectGraphics.TYPE_BYTE_1_GRAY);

	}
		
	//Draw the mogul image
	void drawMogul(Graphics g, int x, int y)
	{
	
   		DirectUtils.getDirectGraphics(g).drawPixels(mogulMask,mogulMask,0,mogulWidth,x,y,mogulWidth, mogulHeight,0,DirectGraphics.TYPE_BYTE_1_GRAY);

	}

	//Draw the flag image
	void drawFlag(Graphics g, int x, int y)
	{
   		DirectUtils.getDirectGraphics(g).drawPixels(flagMask,flagMask,0,flagWidth,x,y,flagWidth, flagHeight,0,DirectGraphics.TYPE_BYTE_1_GRAY);
	}
	
	void setPose(int newPose)
	{
		pose = newPose;
	}

	/**
	 * max must be positive, otherwise the remainder throws ArithmeticException. The spawn ranges
	 * therefore need the screen wider than each sprite.
	 */
	public int randomInt(int max)
	{
			int r = rand.nextInt();
			if (r < 0)
				r *= -1;
		return r % max;
		}

	public void setPaused(boolean newVal)
	{
		// Pausing banks the stretch just run into pausedTotal; resuming starts a new stretch, so
		// time spent paused is not counted. A pause while already paused banks nothing.
		if (newVal)
		{
			if (!paused)
					accumulatePause();
		}
		else
			markPauseStart();
		paused = newVal;
	}

	public void markPauseStart()
	{
		pauseStart = System.currentTimeMillis();
		}


	public void accumulatePause()
	{
		pausedTotal += System.currentTimeMillis() - pauseStart;
		
	}

	public void hideNotify()
	{
		//Pause the canvas when the applications is hidden
		setPaused(true);
	}

	//Resets all game state variables than starts the main thread
	public void startRace()
	{
		// A race that is already running is left untouched.
		if (gameThread != null)
					return;
	
		//Use current level Id to select the starting sprite population
		switch (DownhillMIDlet.getCurrentLevel())
		{
			case 1:
				flagCount = 14;
				treeCount = 90;
				mogulCount = 80;
				finishY = 1900;
				levelName = "Intermediate";
			targetTime = DownhillMIDlet.getSilverTime();
			break;
				case 2:
				flagCount = 18;
				treeCount = 130;
				mogulCount = 100;
			finishY = 2050;
				levelName = "Advanced";
			targetTime = DownhillMIDlet.getBronzeTime();
			break;
			default:
				flagCount = BEGINNER_GATES;
			treeCount = 50;
			mogulCount = 30;
			finishY = COURSE_BEGINNER;
				levelName = "Beginner";
			targetTime = DownhillMIDlet.getGoldTime();
			break;
		}
		
		frameDelay = 40;
		
		skierY = TOP_MARGIN;
		finishCountdown = 20;

		trees = new int[treeCount][2];
		moguls = new int[mogulCount][2];
		flags = new int[flagCount][2];

		//Initialize all the level status variables
		fallOffset = 0;
		finishVisible = false;
		countdownActive = startPending = true;
		startShown = true;
		finishShown = false;
		vibratePending = false;

		//Clear all time-tracking variables
		pauseStart = now = elapsed = pausedTotal = stunUntil = penaltyTime = 0;
		stunned = false;
		finishOffset = TOP_MARGIN;
		courseLength = finishY;
		raceStarted = crashed = paused = false;
		//Create the 'hit-box' used in collision detection
		hitBox = new Rect(0, 0, 0, 0);
		
		//Allow the finish sequence to be triggered once
		finishPending = true;
		
		//Set the skier in default straight position and scroll speed
		scrollSpeed = STEP_SIZE;
		pose = POSE_STRAIGHT;
		scrollY = 0;
		// The course span is split into one equal slot per object. Beginner example: (1600 - 24) /
		// 51 = 30 px per tree, / 31 = 50 px per mogul, / 11 = 143 px per flag.
		int treeGap = (finishY - TOP_MARGIN) / (treeCount + 1);
		int mGap = (finishY - TOP_MARGIN) / (mogulCount + 1);
		int fGap = (finishY - TOP_MARGIN) / (flagCount + 1);
		// define pixel sizes here
		skierWidth = skierCell.getWidth();
		skierHeight = skierCell.getHeight();

		treeWidth = treeImage.getWidth();
		treeHeight = treeImage.getHeight();

		flagWidth = flagImage.getWidth();
		flagHeight = flagImage.getHeight();

		mogulWidth = mogulImage.getWidth();
		mogulHeight = mogulImage.getHeight();
		// start in the horizontal centre
		skierX = (screenWidth / 2) - (skierWidth / 2);

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        	penaltyWidth = font.stringWidth(PENALTY_TEXT)+4;
        	penaltyHeight = font.getHeight()+2;

       	int fx,fy;

		//Add flags. Place them alternately in the left and right half of the screen
		for(int i = 0; i < flagCount; i++)
		{
			// Even indexes land in the left half and odd ones in the right. Example: screen 96 and
			// sprite 16 give x 0 to 39 or 40 to 79.
			if (i%2 == 0)
				fx = randomInt((screenWidth-flagWidth)/2);
			else
				fx = randomInt((screenWidth-flagWidth)/2) + ((screenWidth-flagWidth)/2);
			fy = TOP_MARGIN + (i+1)*fGap;
			flags[i][0] = fx;
			flags[i][1] = fy;
		}	

		int tx, ty;

		//Add trees in two regions
		for(int i = 0; i < treeCount; i++)
		{
			if(i%2 == 0)
				tx = randomInt((screenWidth-treeWidth)/2);
			else
				tx = randomInt((screenWidth-treeWidth)/2)+((screenWidth-treeWidth)/2);
			// Each y stays inside its own slot of treeGap pixels, so trees come out sorted by y.
			// The draw loops and resolveOverlaps depend on that order.
			ty = TOP_MARGIN+30+randomInt(treeGap) + i*treeGap;
			// Objects within SPAWN_LIMIT of the finish get a negated x, which the draw loops skip,
			// keeping the gate area clear. Beginner example: any tree with ty over 1440 is hidden.
			if (ty > finishY - SPAWN_LIMIT)
				// use negative for non-render
				tx = -tx;
			trees[i][0] = tx;
			trees[i][1] = ty+6;
			}
		
		int mx, my;

		//Add moguls in two regions
		for(int i=0;i<mogulCount;i++)
		{
			if (i%2 == 0)
				mx = randomInt((screenWidth-mogulWidth)/2);
			else
				mx = randomInt((screenWidth-mogulWidth)/2)+((screenWidth-mogulWidth)/2);
			my = TOP_MARGIN+30+randomInt(mGap) + i*mGap;
			if (my > finishY - SPAWN_LIMIT)
				mx = -mx;
			
			moguls[i][0] = mx;
			moguls[i][1] = my+3;
			}

		resolveOverlaps(flags,trees,0);
		resolveOverlaps(flags,moguls,1);
		resolveOverlaps(trees,moguls,2);

		resolveOverlaps(trees,trees,3);
		resolveOverlaps(moguls,moguls,4);

		gameThread = new Thread(this);
		gameThread.start();
		mogulStart = treeStart = 0;
		countdownStart = System.currentTimeMillis();
	}

	//Ensure that no object overlaps another, to prevent impossible collision scenarios;
	//overlapping objects of the second array are moved off the course
	public void resolveOverlaps(int[][] array, int[][] compare, int mode)
	{
		int width1, width2, height1, height2;
		Rect r1 = new Rect(0,0,0,0);
		Rect r2 = new Rect(0,0,0,0);
		switch (mode)
		{
			case 0:
				width1 = flagWidth;
				height1 = flagHeight + SPAWN_GAP;
				width2 = treeWidth;
				height2 = treeHeight + SPAWN_GAP;
				break;
			case 1:
				width1 = flagWidth;
				height1 = flagHeight;
				width2 = mogulWidth;
				height2 = mogulHeight;
				break;
			case 2:
				width1 = treeWidth;
				height1 = treeHeight;
				width2 = mogulWidth;
				height2 = mogulHeight;
				break;
			case 3:
				width2 = width1 = treeWidth + skierWidth + 4;
				height2 = height1 = treeHeight + skierHeight + 2;
				break;
			
			case 4:
				width2 = width1 = mogulWidth + SPAWN_GAP / 6;
				height2 = height1 = mogulHeight + SPAWN_GAP / 6;
				break;
			default:
				width1 = flagWidth;
				height1 = flagHeight + SPAWN_GAP;
				width2 = treeWidth;
				height2 = treeHeight + SPAWN_GAP;
				break;
		}
	
		// Entries of compare before nextAvailable are not tested again for later entries of array.
		// This window works only because every array built in startRace has y rising with its
		// index.
		int nextAvailable = 0;
		for (int i = 0; i < array.length; i++)
		{
			// Both rectangles get y where the left edge goes and x where the top edge goes. Since
			// both are transposed the same way, intersects and contains give the same answer as
			// for the upright boxes.
			r1.set(array[i][1], array[i][0], array[i][1] + height1, array[i][0] + width1);
			// Only compare entries down to 40 px below the current object are tested; the loop
			// stops at the first one further down.
			for (int j = nextAvailable; j < compare.length && compare[j][1] <= array[i][1] + (SPAWN_GAP * 2); j++)
			{
					r2.set(compare[j][1], compare[j][0], compare[j][1] + height2, compare[j][0] + width2);
					if (r2.contains(r1))
						nextAvailable = j + 1;
					else if (r2.intersects(r1))
					{
						nextAvailable = j + 1;
						// An overlapping object of compare moves to x = -1000, which the draw
						// loops skip, so it is neither drawn nor hit. Containment alone leaves it
						// in place.
						compare[j][0] = -1000;
					}  else {
						if (compare[j][1] < array[i][1] - (SPAWN_GAP * 2))
							nextAvailable = j + 1;
					}
			}
		}
		
		r1 = r2 = null;

		//Request garbage collection
		System.gc();
	}
	
	//Release any resources that are not guaranteed to be freed and shut down thread
	//as appropriate
	public void releaseResources()
	{
		// run compares its thread against gameThread, so nulling it stops the loop, and paint then
		// only fills white.
		gameThread = null;
		backBuffer = null;
		FinishBanner.image = null;
		finishBanner = null;

		startImage = null;
		treeImage = mogulImage = flagImage = null;
		
		//Request memory collection to keep memory footprint as small as possible
		System.gc();
	}


	public void run()
	{
		//Get the current thread
		Thread tickThread = Thread.currentThread();
	
		// The loop ends at its next pass once gameThread is cleared or replaced.
		try {
			//See if the current thread is the primary thread, if so, continue to process and redraw
			while (tickThread == gameThread)
			{
				//Store the start time to implement frame rate
				long start = System.currentTimeMillis();
		
					//Contains all the calculation code
					if (!paused)
						updateGame();
					
					//Draw the backbuffer with the updated view
					repaint(0,0,screenWidth,screenHeight);

					// Forces the paint queued after updateGame to run now. Each frame therefore
					// draws the updated state and tests collisions against the new hit-box.
					serviceRepaints();
					long end = System.currentTimeMillis() - start;
					// Pads each frame to frameDelay, 40 ms or 25 frames per second; after a slow
					// frame the next one runs at once.
					if (end < frameDelay)
					{
						synchronized (this)
						{
							wait(frameDelay - end);
						}
					}
				} // end of while
			} catch (InterruptedException ex) {
			} // end of run
	}

	public synchronized void updateGame()
	{
		//When the finish animation is over, release resources and show the results screen
		if (finishCountdown <= 0)
		{
			// Reached once the finish countdown in paint hits 0.
			releaseResources();
			game.showResult(finalTime);
			return;
		}
		
		//Handle vibrate requests
		if (DownhillMIDlet.soundOn && vibratePending)
		{
			try {
				int volume = 100;
 				DeviceControl.startVibra(volume, VIBRATE_MS);
			} catch (Exception e) {
			}
			vibratePending = false;
		}
	
		//Start timing the countdown on the first frame
		if (startPending)
		{
			countdownStart = System.currentTimeMillis();
			startPending = false;
		}
		
		if (countdownActive)
		{
			// "3", "2" and "1" each show for one second; after 3 s the race starts.
			if (System.currentTimeMillis() >= countdownStart + 3000)
			{
				//Countdown sequence is finished; start the race
				levelName = null;

				System.gc();
				raceStarted = true;
				countdownActive = false;
			} else if (System.currentTimeMillis() > countdownStart + 2000) {
				countdownText = "1";
			} else if (System.currentTimeMillis() > countdownStart + 1000) {
				countdownText = "2";
			} else {
				countdownText = "3";
			}
		}
		
		// From here the course stops scrolling, and the skier moves down the screen to the line
		// instead.
		if (finishY < screenHeight - 55)
			finishVisible = true;

		// drawSkier resets scrollSpeed from the pose on the next paint, so this stop holds only
		// because tree hits set a zero-speed pose.
		if (stunUntil > elapsed)
		{
			//Completely stop the skier's motion
			scrollSpeed = 0;
			stunned = true;
		} else if (stunned) {
			stunned = false;
			pose = POSE_STRAIGHT;
		}
		
		//Margins of the skier sprite used when passing flags
		switch(pose)
		{
			// leftMargin and rightMargin trim the skier's left and right edges for the flag test. A
			// turning skier has 7 px trimmed on one side.
			case POSE_LEFT:
				leftMargin = 0;
				rightMargin = 7;
				break;
			case POSE_RIGHT:
				leftMargin = 7;
				rightMargin = 0;
				break;
			default:
				leftMargin = 2;
				rightMargin = 1;
				break;
		}
		
		//Update the hit-box for pixel collision detect with onscreen objects
		hitBox.set(skierX, skierY - skierHeight, skierX + skierWidth, skierY);	
		
		//Animate the scrolling display
		if (raceStarted && !crashed)
		{
			if (!finishVisible) {
				finishY -= scrollSpeed;
				finishOffset -= scrollSpeed;
				scrollY += scrollSpeed;
		} else {
				//When the skier is near the finish line start to move towards the finish
				skierY = skierY + scrollSpeed;
				
				}
			}
		
		// Until the course first scrolls, the stretch start is pushed to the present every frame,
		// so the countdown is not timed.
		if (scrollY < 1)
			markPauseStart();
		
		//Remove the start image from the display when scrolling past the top
		if (scrollY > finishOffset + skierY && startShown)
		{
			// finishOffset falls as scrollY rises, both by scrollSpeed. With skierY 24 the test is
			// scrollY > (24 - scrollY) + 24, so this is reached once scrollY is over 24.
			startShown = false;
			startImage = null;
			System.gc();
			
			//Make the finish banner showing
			if (finishBanner == null)
				finishBanner = new FinishBanner("/finish.png");
			finishBanner.show();
			
			System.gc();
		}
	
		//Show the finish line when near enough the bottom edge of the display
		if (!finishShown && finishY < screenHeight + 105)
		{
			// The gates reach 105 px above finishY, so from here they start to enter from the
			// bottom edge.
			finishShown = true;
		}
		
		//Start the finish sequence when the skier reaches the finish line
		if (finishY <= skierY && finishPending)
		{
			//Slide towards the centre of the screen
			if (skierX < (screenWidth / 2) - (skierWidth / 2))
					{
				// The skier slides toward the centre.
				slideDx = 2;
				crashSide = POSE_RIGHT;
				crashFrame = POSE_CRASH_RIGHT;
					} else {
				slideDx = -2;
				crashSide = POSE_LEFT;
				crashFrame = POSE_CRASH_LEFT;
					}
			// The finish animation draws the skier from one skier height above the line.
			crashY = finishY - skierHeight;
			crashed = true;
			finishPending = false;
		}	
		
		//Flash the penalty notice shortly after missing a gate
		if (penaltyFlash && penaltyFrames >= 0)
		{
			// Drawn into the back buffer's top-left corner with colours inverted on alternate
			// frames. Counting 15 down to 0 gives 16 frames.
			Graphics penaltyGraphics = backBuffer.getGraphics();
			penaltyGraphics.setFont(font);
			if (penaltyFrames % 2 == 0)
					{
				penaltyGraphics.setColor(0xffffff);
				penaltyGraphics.fillRect(0,0,penaltyWidth,penaltyHeight);
				penaltyGraphics.setColor(0x000000);
			} else {
				penaltyGraphics.setColor(0x000000);
				penaltyGraphics.fillRect(0,0,penaltyWidth,penaltyHeight);
				penaltyGraphics.setColor(0xffffff);
			}
			penaltyGraphics.drawString(PENALTY_TEXT,2,1,Graphics.TOP|Graphics.LEFT);

			//Remove the sequence when the frame counter runs out
			if (penaltyFrames == 0)
					penaltyFlash = false;
			penaltyFrames--;
		}

        }	


	public void keyPressed(int keyCode)
	{
	
		// Either softkey pauses. While paused, softkey 1 resumes and softkey 2 quits, reporting
		// 300000 ms. Other keys are ignored while paused, stunned or before the countdown ends.
		if (keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY2)
		{
			if (!paused)
				setPaused(true);
			else if (keyCode == KEY_SOFTKEY1)
				setPaused(false);
			else if (keyCode == KEY_SOFTKEY2)
			{
				releaseResources();
				game.showResult(300000);
			}
			return;
		} else if (paused) {
		} else if (stunned) {
		} else if (raceStarted) {
			if (keyCode == KEY_NUM4 || keyCode == getKeyCode(LEFT))
			{
				// Pressing the opposite direction while turning first returns the skier to
				// straight.
				if (pose == POSE_LEFT || pose == POSE_STRAIGHT)
				{
					pose = POSE_LEFT;	
				}
				else
				{
					pose = POSE_STRAIGHT;
				}
			} else if (keyCode == KEY_NUM6 || keyCode == getKeyCode(RIGHT)) {
				if (pose == POSE_RIGHT || pose == POSE_STRAIGHT)
				{
					pose = POSE_RIGHT;
				}
				else
				{
					pose = POSE_STRAIGHT;
				}
		    } 
		}
	}


	protected void keyReleased(int keyCode)
	{}

	//Test for a pixel collision between the skier sprite and an obstacle image.
	//Returns 1 if any pixels overlap, otherwise (-1).
	public int pixelCollision(Rect r, int skierFrame,
			Image img, int imgX, int imgY)
		{

			try
			{
				int h = r.bottom-r.top;
				int w = r.right-r.left;
				int size = Math.abs(w*h);
			
				//Initialize storage buffers of sufficient size
				byte[] imgBuffer = new byte[size];
				byte[] skierBuffer = new byte[size];
				
				//Draw the current skier frame into the scratch cell
				Graphics tempG = skierCell.getGraphics();
				// The shared cell is overwritten here with the pose being tested.
				tempG.drawImage(skierFrames[skierFrame],0,0,Graphics.TOP|Graphics.LEFT);

				DirectGraphics imgDG = DirectUtils.getDirectGraphics(img.getGraphics());
				DirectGraphics skierDG = DirectUtils.getDirectGraphics(skierCell.getGraphics());

				//Calculate overlapping area (defined by the Rect object) of each sprite
				int px1,py1,px2,py2;

				// Offsets of the overlap inside each sprite. The skier's top on screen is skierY -
				// skierHeight.
				px1 = r.left - imgX;
				py1 = r.top - imgY;
				px2 = r.left - skierX;
				py2 = r.top-(skierY-skierHeight);
										

				imgDG.getPixels(imgBuffer,null,0,w,px1,py1,w,h,DirectGraphics.TYPE_BYTE_1_GRAY);
				skierDG.getPixels(skierBuffer,null,0,w,px2,py2,w,h,DirectGraphics.TYPE_BYTE_1_GRAY);
				// One byte per pixel of overlap; any pixel set in both buffers counts as a hit.
				for (int a=0;a<imgBuffer.length;a++)
				{
	 				if ((imgBuffer[a] & skierBuffer[a]) != 0)
					{
						return 1;
					}	
				}
				return -1;
			} catch (Exception wE) { }
			// Any exception is reported as no collision.
			return -1;
		}	
}
