/*
 * Describes one Android runtime permission the plugin may request. It holds which permission it
 * is, its description and denial texts, and whether it is mandatory, plus granted and
 * not-ask-again flags that can be changed through setters. Perms values map by ordinal onto the
 * PermissionType array, so both lists must keep the same order and length.
 */
package it.torralin.hb.RSASecurIDManager;

import android.Manifest;

public class PermissionsManager {
	
	/**
	 * Indexed by Perms.ordinal() in the four-argument constructor; reordering either list pairs an
	 * enum value with the wrong Android permission.
	 */
	public static String[] PermissionType = new String[]
            {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.READ_CONTACTS,
		Manifest.permission.WRITE_CONTACTS,
		Manifest.permission.GET_ACCOUNTS,
		Manifest.permission.CAMERA
            };
	
	/**
	 * Each constant's toString returns its own name, which getPermString supplies as the
	 * permission name in plugin results.
	 */
	public enum Perms{
		WRITE_EXTERNAL_STORAGE{
			@Override
			public String toString() {
				return "WRITE_EXTERNAL_STORAGE";
			}
		},
		READ_PHONE_STATE{
			@Override
			public String toString() {
				return "READ_PHONE_STATE";
			}
		},
		ACCESS_FINE_LOCATION{
			@Override
			public String toString() {
				return "ACCESS_FINE_LOCATION";
			}
		},
		READ_CONTACTS{
			@Override
			public String toString() {
				return "READ_CONTACTS";
			}
		},
		WRITE_CONTACTS{
			@Override
			public String toString() {
				return "WRITE_CONTACTS";
			}
		},
		GET_ACCOUNTS{
			@Override
			public String toString() {
				return "GET_ACCOUNTS"; 
			}
		},
		CAMERA{
			@Override
			public String toString() {
				return "CAMERA";
			}
		}
	}
	
	public enum Mode{NONE,LIST,TORRALIN,SINGLE}

	private boolean isMandatory = false;
	private boolean granted = false;
	private boolean notaskagain = false;
	private Perms perm;
	private final int perms;
	private String permissionDescriprion;
	private String permissionString;
	private String messaggioPermissionNegata;
	

	public boolean isGranted() {
		return granted;
	}


	public void setGranted(boolean granted) {
		this.granted = granted;
	}


	public boolean isNotaskagain() {
		return notaskagain;
	}


	public void setNotaskagain(boolean notaskagain) {
		this.notaskagain = notaskagain;
	}


	public boolean isMandatory() {
		return isMandatory;
	}

	public String getPermissionString() {
		return permissionString;
	}



	public int getPerms() {
		return perms;
	}


	public Perms getPerm() {
		return perm;
	}



	public String getPermString() {
		return perm.toString();
	}



	public String getPermissionDescriprion() {
		return permissionDescriprion;
	}

	public String getMessaggioPermissionNegata() {
		return messaggioPermissionNegata;
	}

	
	public PermissionsManager(Perms perm, String permissionDescriprion, String permissionString, boolean isMandatory, String messaggioPermissionNegata) {
		super();
		this.perm = perm;
		// perm must not be null because ordinal() is called on it; perms keeps that index, for
		// example 6 for CAMERA.
		this.perms = perm.ordinal();
		this.permissionDescriprion = permissionDescriprion;
		this.permissionString = permissionString;
		this.isMandatory = isMandatory;
		this.messaggioPermissionNegata = messaggioPermissionNegata;
	}

	public PermissionsManager(Perms perm, String permissionDescriprion, boolean isMandatory, String msg) {
		// Looks up the Android permission string by ordinal, so READ_PHONE_STATE at index 1 yields
		// Manifest.permission.READ_PHONE_STATE.
		this(perm, permissionDescriprion, PermissionType[perm.ordinal()], isMandatory, msg);
	}

}
