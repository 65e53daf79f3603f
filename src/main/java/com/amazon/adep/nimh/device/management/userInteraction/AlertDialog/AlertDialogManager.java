package com.amazon.adep.nimh.device.management.userInteraction.AlertDialog;

/**
 * Manages alert dialog configurations.
 *
 * Pre-package dialogs, as represented by user interaction handlers, should be cataloged in this
 * manager to assist with building their configurations.
 */
public final class AlertDialogManager {

    /** Name of user interaction handler for the default alert dialogs. */
    public static final String DEFAULT_USER_INTERACTION_HANDLER = "DefaultUserInteractionHandler";

    /**
     * volatile is required for the double-checked locking below, so that another thread never sees
     * a partly constructed instance.
     */
    private static volatile AlertDialogManager sInstance;

    private AlertDialogManager() {}

    public static AlertDialogManager getInstance() {
        if (sInstance == null) {
            synchronized (AlertDialogManager.class) {
                // Re-checked under the lock so two threads that both passed the first check still
                // create only one instance.
                if (sInstance == null) {
                    sInstance = new AlertDialogManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Gets the alert dialog configuration to display for a user interaction request.
     *
     * @param userInteractionHandler name of the handler (family of dialogs) that contains the dialog
     * @param packageName name of package associated with the dialog
     * @return alert dialog configuration, appropriate for the received input
     */
    public DialogConfiguration getAlertDialogConfiguration(
            final String userInteractionHandler, final String packageName) {

        // Calling equals on the constant lets a null handler name reach the exception branch;
        // every name other than the default one is rejected.
        if (DEFAULT_USER_INTERACTION_HANDLER.equals(userInteractionHandler)) {
            return new ComponentDisableAlertDialog().getAlertDialogConfiguration(packageName);
        } else {
            throw new IllegalArgumentException("Invalid alertDialog " + userInteractionHandler);
        }
    }

    /**
     * Returns the default alert dialog configuration for a package.
     *
     * @param packageName name of the package associated with the dialog
     * @return alert dialog configuration
     */
    public DialogConfiguration getAlertDialogConfigurationFromDB(
            final String packageName) {
        // Takes no handler name and always builds the same configuration as the default-handler
        // path.
        return new ComponentDisableAlertDialog().getAlertDialogConfiguration(packageName);
    }
}
