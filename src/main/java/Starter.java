// runs clearFields on the profile form in a background thread
final class Starter extends Thread {

    private ProfileForm owner;

    Starter(ProfileForm f) {
        owner = f;
    }

    /**
     * clearFields runs on this thread, so the caller does not wait for it.
     */
    public final void run() {
        owner.clearFields();
    }
}
