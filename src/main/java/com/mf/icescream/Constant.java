package com.mf.icescream;

/**
 * The ids that the ad service issued for this game: the app id and one id per ad placement.
 */
public class Constant {
    /**
     * The app id. The ids below are per placement, all kept as strings.
     */
    public static final String oppoID = "30000001";
    public static final String oppoBannerID = "300001";
    public static final String oppoInit = "300002";
    public static final String oppoNativeID = "300003";
    public static final String oppoVideoID = "300004";
}
