/*
 * Static fields, so the values last set are shared across the app until overwritten.
 */
package ru.elvodex.lockfree.ui;

/**
 * What the sign-up form filled in, for ServerAPI.signUp when no saved profile is given.
 */
public class ProfileInfo {
    public static String birthday;
    public static String cityName;
    public static String countryName;
    public static String sex;
}
