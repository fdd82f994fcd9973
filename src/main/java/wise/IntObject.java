/*
 * Wraps one int in an object whose public field can be changed in place.
 */
package wise;

public class IntObject {

	public int i = 0;

	public IntObject(int i) {
		this.i = i;
	}

	/**
	 * Leaves i at zero.
	 */
	public IntObject() {
	}

} // class
