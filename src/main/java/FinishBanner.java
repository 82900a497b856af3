import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The finish banner. show() loads the banner image into the shared field that SkiCanvas draws
 * above the finish line and clears in releaseResources.
 */
public class FinishBanner {
	public static Image image = null;
	private String resource;

	public FinishBanner(String resource) {
		this.resource = resource;
	}

	public void show() {
		try {
			image = Image.createImage(resource);
		} catch (IOException e) {}
	}
}
