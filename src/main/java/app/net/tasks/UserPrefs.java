package app.net.tasks;

/**
 * The id of the user being registered, set by TwoFactor when the OTP is verified and sent by
 * SetPasswordTask.
 */
public class UserPrefs {
    public static String userId;
}
