package fr.lornelio.coursislamiquesmp3;

/**
 * Tables from enum ordinal to a fixed case number, counted from 1 in the order filled below.
 * Sizing from values() gives every ordinal an entry, and an entry left at 0 matches no case.
 */
final class StreamEnumSwitchMaps {
    static final int[] $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistStatus;
    static final int[] $SwitchMap$fr$lornelio$coursislamiquesmp3$PlayerState;
    static final int[] $SwitchMap$fr$lornelio$coursislamiquesmp3$RepeatMode;

    StreamEnumSwitchMaps() {
    }

    static {
        // Every store has its own try, so a constant missing at run time leaves its entry at 0
        // without breaking class initialization or skipping the later entries.
        try {
            $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$fr$lornelio$coursislamiquesmp3$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$fr$lornelio$coursislamiquesmp3$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$fr$lornelio$coursislamiquesmp3$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$fr$lornelio$coursislamiquesmp3$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$fr$lornelio$coursislamiquesmp3$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        // Example: RepeatMode.ONE_TRACK always maps to 2, whatever its ordinal, so reordering the
        // enum leaves the chosen case unchanged.
        $SwitchMap$fr$lornelio$coursislamiquesmp3$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$fr$lornelio$coursislamiquesmp3$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$fr$lornelio$coursislamiquesmp3$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$fr$lornelio$coursislamiquesmp3$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
