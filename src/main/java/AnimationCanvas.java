/*
 * Shows a timed full-screen result screen. paint fills the screen white, draws an optional image,
 * then positioned text lines in a bold medium system font, and the midlet's time readout when an
 * image is set and hideTimer is false. Callers set the image, texts, delay and time first, then
 * call start. run paints once synchronously, waits out the delay, clears the image, stops the
 * thread and hands control back through midlet.restart.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationCanvas extends FullCanvas implements Runnable {
	private Display display = null;
	private DownhillMIDlet midlet = null;
	private Image backgroundImage = null;
	private int imageX;
	private int imageY;
	private int imageAnchor;
	
	//vector to hold and display text
	private Vector texts = new Vector();
	/**
	 * xs, ys and anchors run parallel to texts: addText appends one entry to each, and paint reads
	 * index i from all four, so the vectors must stay the same length.
	 */
	private Vector xs = new Vector();
	private Vector ys = new Vector();
	private Vector anchors = new Vector();
	
	private int delayMs = 2500;
	
	private long time;
	private boolean won = false;
	public boolean hideTimer = false;

	//animation logic
	private volatile Thread thread = null;


	public AnimationCanvas(DownhillMIDlet midlet,Display display) {
		this.display = display;
		this.midlet = midlet;
		
	}
	
	public void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0x000000);		
		if(backgroundImage != null) {
			g.drawImage(backgroundImage,imageX,imageY,imageAnchor);
		}

		Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
		
		g.setFont(font);

		for(int i=0;i<texts.size();i++) {
			String text = (String)texts.elementAt(i);
			int x = ((Integer)xs.elementAt(i)).intValue();
			int y = ((Integer)ys.elementAt(i)).intValue();
			int anchor = ((Integer)anchors.elementAt(i)).intValue();
			g.drawString(text,x,y,anchor);
		}

		if((!hideTimer) && (backgroundImage != null)) {
			midlet.drawTime(g,time,won);
		}

	}

	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		thread = null;
	}

	public void setDelay(int delayMs) {
		this.delayMs = delayMs;
	}

	public void setImage(int x, int y,Image image,int anchor) {
		imageX = x;
		imageY = y;
		backgroundImage = image;
		imageAnchor = anchor;
	}

	public void addText(int x,int y,String text,int anchor) {
		xs.addElement(new Integer(x));
		ys.addElement(new Integer(y));
		texts.addElement(text);
		anchors.addElement(new Integer(anchor));
	}

	public void run() {
		// The delay is read once here, so calling setDelay after start does not change the current
		// run.
		int interval = delayMs;

		Thread me = Thread.currentThread();
		try {
			while (me == thread)
			{
				long t = System.currentTimeMillis();
				
				repaint();
				serviceRepaints();

				// The wait is the full interval, not the remainder: with the default 2500 ms and a
				// 100 ms paint, the screen stays about 2500 ms more. If painting alone took 2500
				// ms or longer, the wait is skipped.
				if((System.currentTimeMillis() - t) < interval)
				{
					synchronized (this)
					{
						wait(interval);
					}
				}

				//loop stops and starts main menu after show winner image returns
				backgroundImage = null;
				// Clearing thread makes me == thread false, so the loop ends after this single
				// pass. Because the image is already null, the timer readout stops being drawn as
				// well.
				stop();
				midlet.restart();
				
			}
		} catch (InterruptedException e) {};
	}

	public void setTime(long time,boolean won) {
		this.time = time;
		this.won = won;
	}

}
