/*
 * Drives a nested menu through one IMPLICIT List that is rebuilt for the current level or for the
 * expired state. Each selection becomes an integer action code sent to the midlet: the position of
 * the chosen string in items, found by comparing references. Every rebuild creates a new List, so
 * callers must fetch getList again after setLevel or setExpired.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MenuController implements CommandListener {

	private Display display = null;
	private DownhillMIDlet midlet = null;
	private List mainMenu = null;

	//level constants
	public static final int LEVEL_ROOT = 0;
	public static final int LEVEL_OPTIONS = 1;
	public static final int LEVEL_VIBRATION = 2;
	public static final int LEVEL_DIFFICULTY = 3;
	public static final int LEVEL_BEST_TIMES = 4;
	public static final int LEVEL_QUIT = 5;

	private String[] titles = {
		"",
		"Options",
		"Vibration",
		"Difficulty",
		"Best Times",
		"Quit"
	};

	/**
	 * Order matters: an item's index here is the action code passed to handleCommand, e.g.
	 * "Quit" is 6 and "Expired" is 13.
	 */
	private String[] items = {
		"New Game","Options",
		"Difficulty","Best Times",
		"Instructions","About","Quit",
		"Vibration","Vibration On","Vibration Off",
		"Beginner","Intermediate","Advanced",
		"Expired"
	};

	private int level = LEVEL_ROOT;

	/**
	 * Holds one remembered cursor for each level constant from 0 to 4. buildMenu uses the stored
	 * value and then resets it to 0.
	 */
	private int[] selections = new int[5];
	
	//commands
	private Command backCommand = new Command("Back",Command.BACK,1);
	
	private boolean expired = false;

	public MenuController(DownhillMIDlet midlet, Display display) {
		this.display = display;
		this.midlet = midlet;
		titles[0] = this.midlet.getTitle();

		for(int i=0;i<selections.length;i++) {
			selections[i] = 0;
		}

		//build the menu
		buildMenu();
	}
	
	public void setExpired(boolean expired) {
		this.expired = expired;
		buildMenu();
	}

	private void buildMenu() {

		// selection stays -1 through the switch, so the check below always takes the remembered
		// index.
		int selection = -1;
		mainMenu = new List(titles[level],List.IMPLICIT);

		// Expired mode ignores level. It lists only "Expired" (code 13) and "Quit" (code 6) and
		// adds no Back command.
		if(expired) {
			mainMenu.append(items[13],null);
			mainMenu.append(items[6],null);
		} else {

			switch(level) {
			case LEVEL_ROOT:
				mainMenu.append(items[0],null);
				mainMenu.append(items[1],null);
				mainMenu.append(items[3],null);
				mainMenu.append(items[4],null);
				mainMenu.append(items[5],null);
				mainMenu.append(items[6],null);
				break;
	
			case LEVEL_OPTIONS:
				mainMenu.append(items[2],null);
				mainMenu.append(items[7],null);
				mainMenu.addCommand(backCommand);
				break;
	
			case LEVEL_VIBRATION:
				mainMenu.append(items[8],null);
				mainMenu.append(items[9],null);
				mainMenu.addCommand(backCommand);
				break;
	
			case LEVEL_DIFFICULTY:
				mainMenu.append(items[10],null);
				mainMenu.append(items[11],null);
				mainMenu.append(items[12],null);
				mainMenu.addCommand(backCommand);
				break;
				
			// Best Times reuses the difficulty strings. Picking "Beginner" here sends code 10 with
			// flag false, while picking it on the Difficulty level sends code 10 with flag true.
			case LEVEL_BEST_TIMES:
				mainMenu.append(items[10],null);
				mainMenu.append(items[11],null);
				mainMenu.append(items[12],null);
				mainMenu.addCommand(backCommand);
				break;
	
			default:
	
			}
	
			if(selection == -1) {
				selection = selections[level];
				selections[level] = 0;
			}
	
			// The Difficulty and Vibration lists preselect the midlet's current setting instead of
			// the remembered cursor. Those values must be valid indexes into the three-entry or
			// two-entry list.
			if(level == LEVEL_DIFFICULTY) {
				mainMenu.setSelectedIndex(midlet.getCurrentLevel(),true);
			} else {
				if(level == LEVEL_VIBRATION) {
					mainMenu.setSelectedIndex(midlet.getSoundState(),true);
				} else {
					mainMenu.setSelectedIndex(selection,true);
				}
			}
		}

		mainMenu.setCommandListener(this);
		System.gc();
	}

	public void setLevel(int level) {
		this.level = level;
		buildMenu();
	}

	public List getList() {
		return mainMenu;
	}

	public void commandAction(Command command,Displayable d) {

		if(!d.isShown()) return;

		List selected = (List)display.getCurrent();
		String text = selected.getString(selected.getSelectedIndex());

		if(command != backCommand) {
			
			//record the selection
			selections[level] = selected.getSelectedIndex();

			for(int i=0;i<items.length;i++) {
				String item = items[i];
				if(text == item) {
					if(level == LEVEL_DIFFICULTY) {
						midlet.handleCommand(i,true);
					} else {
						midlet.handleCommand(i,false);
					}
					break;
				}
			}
		} else {
			//send some actions when a back command is executed
			if((level == MenuController.LEVEL_OPTIONS) || (level == MenuController.LEVEL_BEST_TIMES)) {
				midlet.restart();
			}
			// Back from Difficulty or Vibration sends code 1, the "Options" action, with flag
			// true. Back from Options or Best Times restarts the midlet instead.
			if(level == MenuController.LEVEL_DIFFICULTY) {
				midlet.handleCommand(1,true);
			}
			if(level == MenuController.LEVEL_VIBRATION) {
				midlet.handleCommand(1,true);
			}
		}
	}

}
