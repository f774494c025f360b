package mmd.struct;

public interface IMorph {
	/**
	 * Names identify a morph to the caller.
	 */
	public String getName();

	public String getEnglishName();

	public int getControlType();

}
