package Norlania.FurryLegends;

/**
 * Debug switches. mode other than 0 arms the debug keys of the menus (left loads the debug sprite,
 * '7' shows the debug list); it is 0 in play.
 */
public class Debug {
    public static int mode = 0;
}
