package co.midalor.bigfishscenepack;

/**
 * What a sign-up learned: the birth year the user picked (where the age check applies), whether the user took
 * the newsletter, and whether the user is old enough.
 */
public class BigFishSignUpData {
	public String birthYear;
	public boolean acceptedNewsletter;
	public boolean passedCoppaCheck;
}
