/*
 * Checks and requests Android runtime permissions and interprets the arrays from a
 * permission-result callback. requestPermissions filters out permissions already held and asks
 * only for the rest, returning whether a request went out. The permissionsGranted and
 * permissionGranted overloads then read the parallel requested and result arrays, logging their
 * verdict through LogUtilities.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtilities {
		/**
		 * Returns true when a request was issued, so the answer arrives later in the activity's
		 * result callback; false means everything is already granted, including for an empty
		 * array.
		 */
		public static boolean requestPermissions (Activity activity, String[] permissions, int requestCode) {
			List<String> ungrantedPermissions = new ArrayList<>();
			for (String permission : permissions) {
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) ungrantedPermissions.add(permission);
			}
			if (!ungrantedPermissions.isEmpty()) {
				LogUtilities.show(PermissionUtilities.class, String.format("Requesting permission for %d not granted permission/s", ungrantedPermissions.size() ));
				activity.requestPermissions(ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]), requestCode);
				return true;
			} else {
				LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
				return false;
			}
		}
		
		public static boolean requestPermission (Activity activity, String permission, int requestCode) {
			return requestPermissions(activity, new String[] { permission }, requestCode);
		}
		
		/**
		 * Only a denial of a permission listed in requiredPermissions fails the check. Example:
		 * requested {CAMERA, AUDIO}, results {GRANTED, DENIED}, required {CAMERA} gives true. Null
		 * arrays, an empty required list or mismatched lengths skip the check and return true
		 * without logging.
		 */
		public static boolean permissionsGranted (String[] requestedPermissions, final String[] requiredPermissions, int[] grantedPermissions) {
			if ((requiredPermissions != null) && (requiredPermissions.length > 0) && (requestedPermissions != null) && (grantedPermissions != null) && (requestedPermissions.length == grantedPermissions.length)) {
				for (int i=0,l=requestedPermissions.length ; i<l ; i++) {
					if (grantedPermissions[i] != PackageManager.PERMISSION_GRANTED) {
						boolean required = false;
						// Linear search per denied entry, so cost grows with requested times
						// required.
						for (int j=0,k=requiredPermissions.length ; j<k ; j++) {
							if (requestedPermissions[i].equals(requiredPermissions[j])) {
								required = true;
								break;
							}
						}
						if (required) {
							LogUtilities.show(PermissionUtilities.class, String.format("%s required permission hasn't been granted", requestedPermissions[i]));
							return false;
						}
					}
				}
				LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
			}
			return true;
		}
		
		/**
		 * Any single denial returns false; null or mismatched arrays fall through to true and
		 * still log success.
		 */
		public static boolean permissionsGranted (String[] requestedPermissions, int[] grantedPermissions) {
			if ((requestedPermissions != null) && (grantedPermissions != null) && (requestedPermissions.length == grantedPermissions.length)) {
				for (int i=0,l=requestedPermissions.length ; i<l ; i++) {
					if (grantedPermissions[i] != PackageManager.PERMISSION_GRANTED) {
						LogUtilities.show(PermissionUtilities.class, String.format("%s required permission hasn't been granted", requestedPermissions[i]));
						return false;
					}
				}
			}
			LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
			return true;
		}
		
		/**
		 * Returns the result for the first matching entry, false when the permission is absent
		 * from the request, and true when the arrays are null or of different lengths.
		 */
		public static boolean permissionGranted (final String permission, String[] requestedPermissions, int[] grantedPermissions) {
			if ((requestedPermissions != null) && (grantedPermissions != null) && (requestedPermissions.length == grantedPermissions.length)) {
				for (int i=0,l=requestedPermissions.length ; i<l ; i++) {
					if (requestedPermissions[i].equals(permission)) {
						LogUtilities.show(PermissionUtilities.class, String.format("Permission %s %s granted", permission, ((grantedPermissions[i] == PackageManager.PERMISSION_GRANTED) ? "has" : "hasn't")));
						return grantedPermissions[i] == PackageManager.PERMISSION_GRANTED ? true : false;
					}
				}
				LogUtilities.show(PermissionUtilities.class, "Permission hasn't requested");
				return false;
			} else {
				return true;
			}
		}
		
		/**
		 * Reads the current grant state directly instead of relying on a result callback.
		 */
		public static boolean permissionGranted (Context context, String permission) {
			return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		}
	}
