/*
 * Holds the program name and version; APPLICATION_FULL joins them with one space.
 */
package kasa;

/**
 * Nazov a verzia programu.
 */
public class AppInfo {
  public static final String APPLICATION         = "Kasa";
  public static final String VERSION             = "1.0";
  public static final String APPLICATION_FULL    = APPLICATION + " " + VERSION;
  }
