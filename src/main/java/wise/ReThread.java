package wise;

/**
 * Runs the Runnable it is given in a thread of its own.
 */
public class ReThread extends Thread {

	public ReThread(Runnable target) {
		super(target);
	}

} // class
