/*
 * Runs a downhill skiing game on a MIDP device. One Display switches between a splash and message
 * canvas, a menu, the race canvas and text forms. startApp shows a title splash at first launch
 * and returns to the menu on resume. restart loads saved data once and then shows the root menu,
 * from which handleCommand sends each command to a screen or setting. Best times per level, the
 * chosen level, a fifth value and the sound setting live in static fields. They are saved together
 * as one newline-separated text record in a record store, so saveScores and loadScores must agree
 * on the field order.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class DownhillMIDlet
  extends MIDlet {

  // state values
  private static final int STATE_MENU = 0;
  private static final int STATE_PLAY = 1;
  private static final int STATE_RESULT = 2;

  /**
   * getAppProperty returns null when the attribute is absent, and initialize copies only non-null
   * values into the static licensee.
   */
  public String licenceeName = getAppProperty("Atatio-Licencee-Name");

  public String appVersion = getAppProperty("MIDlet-Version");

  /**
   * Passed to the menu through setExpired only when showScreen first creates the menu.
   */
  public boolean showInfo = false;

  private SkiCanvas gameScreen = null;
  private MenuController menuScreen = null;
  private InfoForm helpScreen = null;
  private InfoForm aboutScreen = null;

  /**
   * Both statics are set only in initialize; showAbout reads them, so before initialize the about
   * text takes the non-licensed branch and the version concatenates as "null".
   */
  public static String licensee = null;
  public static String gameVersion = null;

  Image titleImage = null;
  Image winnerImage = null;
  Image loserImage = null;
  private AnimationCanvas messageCanvas = null;
  boolean firstStart = true;
  private Display display = null;
  /**
   * Stored as 0 for on and 1 for off through getSoundState and setSoundOn.
   */
  public static boolean soundOn = true;

// Scores and sound state
  private static RecordStore scoreStore = null;
  /**
   * The store is expected to hold exactly one record, id 1, with all saved fields.
   */
  private static final String SCORES_STORE_NAME = "Downhill_SCORES";
  /**
   * Kept between calls, so a failed read in loadStoredValue returns the previous value.
   */
  private static int storedValue = 0;

  /**
   * Best times in milliseconds, indexed by level as showResult uses them: gold for level 0 and any
   * unknown level, silver for 1, bronze for 2.
   */
  private static long goldTime = 0;
  private static long silverTime = 0;
  private static long bronzeTime = 0;
  private static int level = 0;
  /**
   * Written as the fifth field of the saved record.
   */
  private static long lastScore = -1;
  private static int resetCount = 0;
  public static long elapsedTime = -1;
  private static String timeText = null;
  /**
   * Fixed in the constructor; drawTime right-aligns its text against screenWidth, which is static
   * so the static drawTime can use it.
   */
  private static int screenWidth = 0;
  private static int screenHeight = 0;

  public DownhillMIDlet() {
    releaseResources();
    display = Display.getDisplay(this);
    screenWidth = 96;
    screenHeight = 65;
    System.gc();

  }

  /**
   * Get the game title.
   * @return The game title.
   */
  public String getTitle() {
    return GAME_TITLE;
  }

  /**
   * The game title.
   */
  private static final String GAME_TITLE = "Downhill";

  /**
   * Show the game screen.
   */
  public void showGame() {
    if (menuScreen != null) {
      menuScreen = null;
    }
    System.gc();

    // releaseResources clears gameScreen, so a game started after a menu visit builds a fresh
    // canvas; the menu is dropped first, before the gc call.
    if (gameScreen == null) {
      gameScreen = new SkiCanvas(this, display);
    }
    display.setCurrent(gameScreen);
    // The race starts only after the canvas is made current.
    gameScreen.startRace();
  }

  /**
   * Show the help screen.
   */
  public void showHelp() {
    // Create the info screen.
    helpScreen = new InfoForm(this, GAME_TITLE);
    helpScreen.
        append(
        "Guide the skier through the flags, avoiding the moguls and trees. Hold 4 to send the skier left, and 6 to send the skier right.");
    // Show the info.
    display.setCurrent(helpScreen);
  }

  /**
   * Draw a time at the top right of the screen.
   * @param g
   * @param time in milliseconds
   * @param withoutBox
   */
  public static void drawTime(Graphics g, long time, boolean withoutBox) {
    // Example: 75430 ms gives tenths 4 and seconds 75, then minutes 1 and seconds 15, shown as
    // "1'15.4"; 9870 ms has no minutes and shows "9.8".
    int tenths = (int) (time % 1000) / 100;
    int seconds = (int) time / 1000;
    int minutes = 0;
    if (seconds >= 60) {
      minutes = seconds / 60;
      seconds %= 60;
    }
    // Any exception while formatting or drawing is swallowed, so that frame may show no time.
    try {
      String secondsText = String.valueOf(seconds);
      String tenthsText = String.valueOf(tenths);
      if (minutes > 0) {
        String minutesText = String.valueOf(minutes);
        // Seconds are zero-padded only when minutes are shown, so 65000 ms reads "1'05.0".
        if (secondsText.length() == 1) {
          secondsText = "0" + secondsText;
        }
        timeText = minutesText + "'" + secondsText + "." + tenthsText;
      }
      else {
        timeText = secondsText + "." + tenthsText;
      }
      // Small plain system font in both modes. withoutBox only decides whether the black backing
      // box is drawn. Without it the text is black on whatever is underneath.
      Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont(f);
      g.setColor(0x000000);
      if (!withoutBox) {
        // The box spans the text width plus 4 pixels and ends at the right screen edge; the text
        // is right-aligned 2 pixels in and 1 pixel down, leaving a margin inside the box.
        g.fillRect(screenWidth - f.stringWidth(timeText) - 4,
                   0,
                   f.stringWidth(timeText) + 4,
                   f.getHeight() + 2);
        g.setColor(0xFFFFFF);
        g.drawString(timeText,
                     screenWidth - 2,
                     1,
                     Graphics.TOP | Graphics.RIGHT);
      }
      else {
        g.drawString(timeText, screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
      }

    }
    catch (Exception ex) {}
  }

  /**
   * Show the about screen;
   */
  public void showAbout() {
    String s = "Copyright Example Games Ltd. 2002. All rights reserved.";
    // licensee is only non-null after initialize found a licensee property, so the licensed
    // wording needs both conditions.
    if (licensee == null) {
      s += " For non-commercial use only. info@games.example";
    }
    else {
      s += " Distributed under licence by " + licenceeName + ".";
    }
    aboutScreen = new InfoForm(this, GAME_TITLE);
    aboutScreen.append(GAME_TITLE + " (" + gameVersion + ")\n");
    aboutScreen.append(s);
    display.setCurrent(aboutScreen);
  }

  /**
   * Crop an image.
   * @param img The input source image.
   * @param x The starting x position.
   * @param y The starting y position.
   * @param width The width of the cropped image.
   * @param height The height of the cropped image.
   */
  public static Image cropImage(Image img, int x, int y, int width, int height) {
    // Drawing the source at the negated offset puts source pixel (x, y) at (0, 0). Example: x=10,
    // y=5 keeps the region starting at (10, 5).
    Image cImg = Image.createImage(width, height);
    Graphics g = cImg.getGraphics();
    // Parts of the new image not covered by the source keep the white fill MIDP gives a new
    // mutable image.
    g.drawImage(img, -x, -y, Graphics.LEFT | Graphics.TOP);
    return cImg;
  }

  /**
   * Set the sound state, save it and show a confirmation.
   */
  public void showMessage(boolean sound) {
    // soundOn is set before saveScores so the new setting is what gets written as the sixth field.
    soundOn = sound;
    messageCanvas = new AnimationCanvas(this, display);
    String s = "Done";
    messageCanvas.addText(2, 2, s, Graphics.TOP | Graphics.LEFT);
    saveScores();
    messageCanvas.setDelay(2000);
    messageCanvas.start();
    display.setCurrent(messageCanvas);

  }

  /**
   * Get the value of the sound state.  0 = ON, 1 = OFF.
   */
  public static int getSoundState() {
    if (soundOn) {
      return 0;
    }
    else {
      return 1;
    }
  }

  /**
   * Process commands.
   */
  public void handleCommand(int command, boolean fromMenu) {
    // For the level commands 10 to 12, fromMenu picks between choosing that level and showing its
    // best time.
    switch (command) {
      case 0:
        showGame();
        break;
      // Commands 7, 1, 2 and 3 open submenus. Unlisted commands are ignored.
      case 7:
        showScreen(MenuController.LEVEL_VIBRATION);
        break;
      case 1:
        showScreen(MenuController.LEVEL_OPTIONS);
        break;
      case 8: // Sound on
        showMessage(true);
        break;
      case 9: // Sound off
        showMessage(false);
        break;
      case 13: // Exit
      case 6: // Exit
        quit();
        break;
      case 2:
        showScreen(MenuController.LEVEL_DIFFICULTY);
        break;
      case 3:
        showScreen(MenuController.LEVEL_BEST_TIMES);
        break;
      case 4: // Help
        showHelp();
        break;
      case 5: // About
        showAbout();
        break;
      case 10: // Beginner
        if (fromMenu) {
          selectLevel(0);
        }
        else {
          showLevelWinner(0);
        }
        break;
      case 11: // Intermediate
        if (fromMenu) {
          selectLevel(1);
        }
        else {
          showLevelWinner(1);
        }
        break;
      case 12: // Advanced
        if (fromMenu) {
          selectLevel(2);
        }
        else {
          showLevelWinner(2);
        }
        break;

    }
  }

  /**
   * Start (or restart) the game.
   */
  public void restart() {

// Initialize if necessary
    if (firstStart) {
      // firstStart is cleared inside initialize, so saved data is loaded only on the first
      // restart.
      initialize();
    }

// Reset the game.
    showScreen(MenuController.LEVEL_ROOT);

// All done.
    System.gc();
  }

  /**
   * Show the menu.
   */
  public void showScreen(int newState) {

// Release the other resources.
    releaseResources();

// Create the menu.
    if (menuScreen == null) {
      // The menu is built once and reused; releaseResources leaves it alone, while showGame drops
      // it.
      menuScreen = new MenuController(this, display);
      // Display the info graphics
      menuScreen.setExpired(showInfo);
    }
    // The level constant decides which menu page the same controller shows.
    menuScreen.setLevel(newState);
    display.setCurrent(menuScreen.getList());
    System.gc();
  }

  /**
   * Initialize the game.
   */
  public void initialize() {

// Initialize ...
    releaseResources();

    // Loading runs before firstStart is cleared; a failed load still leaves the default values
    // set.
    loadScores();

    firstStart = false;

// Set licensee and version supplied via properties
    if (licenceeName != null) {
      licensee = licenceeName;
    }
    if (appVersion != null) {
      gameVersion = appVersion;
    }

  }

  /**
   * Release the game resources.
   */
  public void releaseResources() {

// Release the resources ...
    if (titleImage != null) {
      // Clearing these references lets the following gc call reclaim images and canvases that are
      // no longer current.
      titleImage = null;
    }
    if (winnerImage != null) {
      winnerImage = null;
    }
    if (loserImage != null) {
      loserImage = null;
    }
    if (gameScreen != null) {
      gameScreen = null;
    }
    if (messageCanvas != null) {
      messageCanvas = null;
    }
    // Flush.
    System.gc();
  }

  public void showWinner(long time) {
    try {
      // A missing or unreadable image is swallowed by the catch, and the current screen stays as
      // it was.
      winnerImage = Image.createImage("/winner.png");
      System.gc();
      messageCanvas = new AnimationCanvas(this, display);
      messageCanvas.setImage(0, 0, winnerImage, Graphics.LEFT | Graphics.TOP);
      messageCanvas.setTime(time, true);
      messageCanvas.setDelay(2000);
      // The time is shown on result screens and hidden on the title splash.
      messageCanvas.hideTimer = false;
      messageCanvas.start();
      display.setCurrent(messageCanvas);
    }
    catch (Exception e) {}
    // The field is cleared whether or not loading succeeded.
    if (winnerImage != null) {
      winnerImage = null;
    }
  }

  public void showStoredWinner() {
    // The value returned by loadStoredValue is passed on as the time to display.
    showWinner(loadStoredValue());
  }

  /**
   * Quit the game.
   */
  public void quit() {
    try {
      // destroyApp has an empty body, but the catch is required because it declares the exception;
      // notifyDestroyed then ends the MIDlet.
      destroyApp(false);
    }
    catch (MIDletStateChangeException e) {}
    notifyDestroyed();
  }

  /**
   * Show the result of a race, storing it if it beats the level's best time.
   */
  public void showResult(long time) {
    long best;
    // Maps the current level to its best time the same way as the setter switch below.
    switch (getCurrentLevel()) {
      case 1:
        best = getSilverTime();
        break;
      case 2:
        best = getBronzeTime();
        break;
      default:
        best = getGoldTime();
        break;
    }
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    // Only a strictly faster time counts. Example: on level 0 with gold at 120000, 119500 becomes
    // the new gold and is saved, while 120000 shows the loser screen.
    if (time < best) {
      switch (getCurrentLevel()) {
        case 1:
          setSilverTime(time);
          break;
        case 2:
          setBronzeTime(time);
          break;
        default:
          setGoldTime(time);
          break;
      }
      saveScores();
      try {
        winnerImage = Image.createImage("/winner.png");
        System.gc();
        messageCanvas = new AnimationCanvas(this, display);
        messageCanvas.setImage(0, 0, winnerImage, Graphics.LEFT | Graphics.TOP);
        messageCanvas.setTime(time, true);
        messageCanvas.setDelay(2000);
        messageCanvas.hideTimer = false;
        messageCanvas.start();
        display.setCurrent(messageCanvas);
      }
      catch (Exception e) {}
      if (winnerImage != null) {
        winnerImage = null;
      }
    }
    else {
      try {
        loserImage = Image.createImage("/loser.png");
        System.gc();
        messageCanvas = new AnimationCanvas(this, display);
        messageCanvas.setImage(0, 0, loserImage, Graphics.LEFT | Graphics.TOP);
        // false marks the time as not a record on the loser screen.
        messageCanvas.setTime(time, false);
        messageCanvas.setDelay(2000);
        messageCanvas.hideTimer = false;
        messageCanvas.start();
        display.setCurrent(messageCanvas);
      }
      catch (Exception e) {}
      if (loserImage != null) {
        loserImage = null;
      }
    }
  }

  /**
   * Select a level.
   */
  public void selectLevel(int newLevel) {
    String levelText = "";
    switch (newLevel) {
      case 1:
        levelText = "Intermediate";
        break;
      case 2:
        levelText = "Advanced";
        break;
      default:
        levelText = "Beginner";
    }
    messageCanvas = new AnimationCanvas(this, display);
    String s = "Done";
    messageCanvas.addText(2, 2, s, Graphics.TOP | Graphics.LEFT);
    messageCanvas.setDelay(2000);
    messageCanvas.start();
    display.setCurrent(messageCanvas);
    // The level is changed after the confirmation appears, and saveScores stores it as the fourth
    // field.
    setLevel(newLevel);
    saveScores();
  }

  public static int getCurrentLevel() {
    return getLevel();
  }

  public void showLevelWinner(int theLevel) {
    switch (theLevel) {
      case 1:
        showWinner(getSilverTime());
        break;
      case 2:
        showWinner(getBronzeTime());
        break;
      default:
        showWinner(getGoldTime());
    }
  }

  /**
   * Called when this MIDlet is started.
   */
  protected void startApp() throws MIDletStateChangeException {
    // Nothing is current only at first launch; after a pause some screen is current, so the MIDlet
    // goes back to the menu instead.
    if (display.getCurrent() == null) {
      try {
        titleImage = Image.createImage("/downhill.png");
        System.gc();
        messageCanvas = new AnimationCanvas(this, display);
        messageCanvas.setImage(0, 0, titleImage, Graphics.LEFT | Graphics.TOP);
        messageCanvas.setDelay(2000);
        // The splash hides the timer, unlike the result screens.
        messageCanvas.hideTimer = true;
        messageCanvas.start();
        display.setCurrent(messageCanvas);
      }
      catch (Exception e) {}
    }
    else {
      // resume at the menu
      restart();
    }
    // This clears only the fields; the canvas already handed to the Display stays shown.
    releaseResources();
  }

  protected void pauseApp() {
    // Only a running game canvas needs pausing; menus and forms have no pause state.
    if (gameScreen != null) {
      gameScreen.setPaused(true);
    }
  }

  protected void destroyApp(boolean unconditional) throws
      MIDletStateChangeException {
  }

  /**
   * Load the high scores from the device's persistence.
   *
   *  Default values given
   */
  public static void loadScores() {
    RecordStore r = null;
    byte[] b = null;
    try {
      // Passing true creates the store when missing; a new store has no records and falls into
      // resetScores.
      r = RecordStore.openRecordStore(SCORES_STORE_NAME, true);
      if (r.getNumRecords() != 1) {
        resetScores();
      }
      else {
        b = r.getRecord(1);
        String s = new String(b);
        // Each field runs up to the next newline, for example
        // "120000\n180000\n240000\n0\n-1\n0\n". A missing newline makes indexOf return -1,
        // substring throws, and the catch restores defaults.
        int n1 = s.indexOf('\n');
        setGoldTime(Long.
                    parseLong(s.substring(0, n1)));
        int n2 = s.indexOf('\n', n1 + 1);
        setSilverTime(Long.
                      parseLong(s.substring(n1 + 1, n2)));
        int n3 = s.indexOf('\n', n2 + 1);
        setBronzeTime(Long.
                      parseLong(s.substring(n2 + 1, n3)));
        int n4 = s.indexOf('\n', n3 + 1);
        setLevel(Integer.parseInt(s.substring(n3 + 1, n4)));
        int n5 = s.indexOf('\n', n4 + 1);
        // The fifth field is read into elapsedTime.
        setElapsedTime(Long.parseLong(s.substring(n4 + 1, n5)));
        int n6 = s.indexOf('\n', n5 + 1);
        setSoundOn(Integer.parseInt(s.substring(n5 + 1, n6)));
        b = null;
        s = null;
        System.gc();
      }
      r.closeRecordStore();
    }
    catch (Exception e) {
      // Any failure, including a failed open, resets to defaults; closing a null store then throws
      // and is swallowed.
      resetScores();
      try {
        r.closeRecordStore();
      }
      catch (Exception x) {}
    }
    r = null;
    System.gc();
  }

  /**
   * Save the high scores to the device's persistence.
   */
  public static void saveScores() {
    RecordStore r = null;
    try {
      r = RecordStore.openRecordStore(SCORES_STORE_NAME, true);
      byte[] b = null;
      String s = null;
      // Each field, the last one included, ends with a newline because loadScores looks for the
      // newline after the sixth field.
      s = new StringBuffer().append(goldTime).append("\n").
          append(silverTime).
          append("\n").append(bronzeTime).append("\n").append(level).append("\n").
          append(lastScore).append("\n").append(getSoundState())
          .append("\n").toString();
      b = s.getBytes();
      // The first record added to a new store gets id 1, the id every reader uses.
      if (r.getNumRecords() < 1) {
        r.addRecord(b, 0, b.length);
      }
      else {
        r.setRecord(1, b, 0, b.length);
      }
      r.closeRecordStore();
      r = null;
      b = null;
      s = null;
      System.gc();
    }
    catch (Exception e) {
      // A failed save leaves the in-memory values unchanged; only closing is tried.
      try {
        r.closeRecordStore();
      }
      catch (Exception x) {}
    }
    System.gc();
  }

  /**
   * Reset the scores to their defaults.
   */
  public static void resetScores() {
    // Defaults are 2, 3 and 4 minutes. The sound setting and elapsedTime are not reset.
    goldTime = 120000;
    silverTime = 180000;
    bronzeTime = 240000;
    level = 0;
    lastScore = -1;
    resetCount = 0;
  }

  public static long getGoldTime() {
    return goldTime;
  }

  public static long getSilverTime() {
    return silverTime;
  }

  public static long getBronzeTime() {
    return bronzeTime;
  }

  public static int getLevel() {
    return level;
  }

  public static long getLastScore() {
    return lastScore;
  }

  public static int getSoundMode() {
    return getSoundState();
  }

  public static void setSoundOn(int soundState) {
    // Any value other than 0 turns sound off.
    if (soundState == 0) {
      soundOn = true;
    }
    else {
      soundOn = false;
    }
  }

  public static void setGoldTime(long gold) {
    goldTime = gold;
  }

  public static void setSilverTime(long silver) {
    silverTime = silver;
  }

  public static void setBronzeTime(long bronze) {
    bronzeTime = bronze;
  }

  public static void setLevel(int lev) {
    level = lev;
  }

  public static void setElapsedTime(long time) {
    elapsedTime = time;
  }

  public static int loadStoredValue() {
    scoreStore = null;
    try {
      scoreStore = RecordStore.openRecordStore(SCORES_STORE_NAME, true);
      if (scoreStore.getNumRecords() != 1) {
        resetScores();
      }
      else {
        byte[] b = scoreStore.getRecord(1);
        // Record 1 holds the six fields that saveScores writes; the stored value is the level, the
        // fourth.
        String s = new String(b);
        // Nested searches find the third newline. Example: "120000\n180000\n240000\n1\n..." gives
        // n3 = 20, and the text up to the next newline is "1".
        int n3 = s.indexOf('\n', s.indexOf('\n', s.indexOf('\n') + 1) + 1);
        storedValue = Integer.parseInt(s.substring(n3 + 1, s.indexOf('\n', n3 + 1)));
      }
      scoreStore.closeRecordStore();
      scoreStore = null;
      System.gc();
    }
    catch (Exception e) {
      // On failure storedValue keeps its previous value, which is what gets returned.
      resetScores();
      try {
        scoreStore.closeRecordStore();
      }
      catch (Exception x) {}
    }
    System.gc();
    return storedValue;

  }

  /**
   * Unlike drawTime, minutes and padded seconds always appear: 65300 gives "1'05.3" and 9870 gives
   * "0'09.8".
   */
  public static String formatTime(long ms) {
    // tenths of a second
    String s = (ms % 1000) / 100 + "";
    // For non-negative ms the tenths value is 0 to 9, so this keeps its single digit.
    s = s.substring(0, 1);
    int psecs = (int) ms / 1000;
    int pmin = 0;
    if (psecs >= 60) {
      pmin = psecs / 60;
      psecs %= 60;
    }
    String secs = "" + psecs;
    if (secs.length() == 1) {
      secs = "0" + secs;
    }
    return pmin + "'" + secs + "." + s;
  }

  public static void saveLevel(int value) {
    // Record 1 holds the six fields that saveScores writes; the value goes in as the level, the
    // fourth.
    setLevel(value);
    // saveScores rewrites every field, not only the level, using the current in-memory values.
    saveScores();
  }
}
