/*
 * A titled Form with a single Back command, and the form is its own listener. Pressing Back calls
 * midlet.restart, and any other command is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoForm extends Form implements CommandListener {
	
	private Command backCommand = new Command("Back",Command.BACK,1);
	private DownhillMIDlet midlet;
	
	public InfoForm(DownhillMIDlet midlet,String title) {
		super(title);
		this.midlet = midlet;
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	public void commandAction(Command command,Displayable d) {
		if(command == backCommand) {
			midlet.restart();
		}
	}

}
