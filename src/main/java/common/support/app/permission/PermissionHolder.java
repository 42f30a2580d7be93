/*
 * Lets code that holds an activity reach its PermissionHelper without knowing the activity's
 * concrete class.
 */
package common.support.app.permission;

/**
 * An activity that asks for runtime permissions through its own PermissionHelper.
 */
public interface PermissionHolder {

    PermissionHelper getPermissionHelper();
}
