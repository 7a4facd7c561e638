/*
 * Exposes one custom permission name as a string constant under Manifest.permission.
 */
package com.quamerex.cwacer;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.quamerex.cwacer.permission.JPUSH_MESSAGE";
  }
}
