/*
 * Integer ids of data-binding variables; DataBinderMapperImpl maps these same numbers back to
 * their names.
 */
package com.pelvalin.integratech;

public class BR {
  public static final int _all = 0;

  public static final int notification = 1;

  public static final int itemListener = 2;
}
