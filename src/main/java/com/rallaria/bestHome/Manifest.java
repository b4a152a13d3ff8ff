/*
 * Holds this package's custom permission names as string constants, nested under a permission
 * class so code can refer to them as Manifest.permission fields.
 */
package com.rallaria.bestHome;

public final class Manifest {
  public static final class permission {
    public static final String PROCESS_PUSH_MSG = "com.rallaria.bestHome.permission.PROCESS_PUSH_MSG";
    public static final String PUSH_PROVIDER = "com.rallaria.bestHome.permission.PUSH_PROVIDER";
    public static final String PUSH_WRITE_PROVIDER = "com.rallaria.bestHome.permission.PUSH_WRITE_PROVIDER";
  }
}
