/*
 * Holds the app's permission names as string constants for code to reference.
 */
package com.selvevik.go.lollipoplinkmatch;

public final class Manifest {
  /** Permissions for this app. */
  public static final class permission {
    /**
     * The permission name is prefixed with the app's package name.
     */
    public final static java.lang.String C2D_MESSAGE="com.selvevik.go.lollipoplinkmatch.permission.C2D_MESSAGE";
  }
}
