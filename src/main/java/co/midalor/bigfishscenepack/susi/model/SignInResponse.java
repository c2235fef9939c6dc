package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer to a sign-in: the account's token, e-mail and user name, or the verdicts on the e-mail and password.
 */
public class SignInResponse {

    public boolean success;
    public String usertoken;
    public String useremail;
    public String username;
    public ValidationResponse email_login;
    public ValidationResponse pass;

    /**
     * @return the verdicts on the e-mail and the password, one a line
     */
    public String getValidationText() {
        StringBuilder text = new StringBuilder();
        for (ValidationResponse validation : new ValidationResponse[] { email_login, pass }) {
            if (validation != null && validation.msg != null && !validation.msg.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(validation.msg);
            }
        }
        return text.toString();
    }
}
