package co.midalor.bigfishscenepack;

public interface BigFishYearSelectionListener {

	/**
	 * called when a year is selected
	 * @param year selected
	 */
	public void onYearSelected(int year);
}
