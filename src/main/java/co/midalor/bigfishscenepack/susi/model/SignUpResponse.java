package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer to a sign-up: success, or the error's message and code ("3": an account with this e-mail exists).
 */
public class SignUpResponse {

    public boolean success;
    public Errors errors;

    public static class Errors {
        public String message;
        public String code;
    }
}
