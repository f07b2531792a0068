/*
 * Events a permission flow reports to its caller; PermissionResultHandler turns each into a
 * Cordova plugin result, and only permissionResult and showMessage can keep that callback open.
 */
package it.torralin.hb.RSASecurIDManager;

public interface PermissionResultCallback {
	
	public void permissionResult(PermissionsManager m, boolean status, boolean shouldShow, boolean hasMore, boolean nextActionAskPermission, String errorMessage, boolean shouldNotCloseCtx, boolean shouldRunSoftToken);

	public void showMessage(PermissionsManager m,  String nextAction, boolean isError, String errorMessage);
	
	public void closeCallback(boolean status, String errorMessage,  boolean shouldNotCloseCtx, boolean shouldRunSoftToken);
	
	public void errorCallback();
	
}
