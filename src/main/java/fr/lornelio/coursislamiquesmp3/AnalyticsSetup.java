package fr.lornelio.coursislamiquesmp3;

/** Stand-in for the analytics set-up: analytics is off in this app. */
final class AnalyticsSetup {
    static boolean isEnabled() {
        return false;
    }
}
