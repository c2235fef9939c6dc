package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer to a password reset request: success (the e-mail went out), or the verdict on the e-mail.
 */
public class ForgotPasswordResponse {

    public boolean success;
    public ValidationResponse forgotPassword;
}
