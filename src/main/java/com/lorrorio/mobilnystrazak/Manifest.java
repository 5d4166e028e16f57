package com.lorrorio.mobilnystrazak;

/**
 * Application-defined permission names.
 */
public final class Manifest {

	/**
	 * Nested lowercase class follows the naming of android.Manifest.permission.
	 */
	public static final class permission {

		/**
		 * The permission name for receiving GCM messages.
		 */
		public static final String C2D_MESSAGE = "com.lorrorio.mobilnystrazak.permission.C2D_MESSAGE";

	}

}
