package net.minecraft;

/** Stand-in for Minecraft's crash report: built for a title and the exception that crashed the game. */
public class CrashReport {

    /**
     * Keeps neither argument, unlike Minecraft's, which stores both for the report.
     */
    public CrashReport(String title, Throwable exception) {
    }
}
