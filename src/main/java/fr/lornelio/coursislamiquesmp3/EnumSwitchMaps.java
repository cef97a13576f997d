package fr.lornelio.coursislamiquesmp3;

/** Ordinal lookup tables for switch statements over the player's enums. */
final class EnumSwitchMaps
{
	/**
	 * Each array maps an enum ordinal to a case number starting at 1, so PlaylistMode.SHUFFLE maps
	 * to 2. Ordinals not listed keep 0, which matches no case.
	 */
	static final int[] $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistStatus;
	static final int[] $SwitchMap$fr$lornelio$coursislamiquesmp3$PlayerState;
	static final int[] $SwitchMap$fr$lornelio$coursislamiquesmp3$RepeatMode;

	static
	{
		// Catching NoSuchFieldError lets a constant that is missing at run time leave its entry at
		// 0 instead of failing class initialization.
		try { $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistMode[ PlaylistMode.SEQUENTIAL.ordinal() ] = 1; } catch (NoSuchFieldError e_nsfe) {}
		try { $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistMode[ PlaylistMode.SHUFFLE.ordinal() ] = 2; } catch (NoSuchFieldError e_nsfe) {}

		// Sizing each array from values().length gives every ordinal an entry.
		$SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistStatus = new int[PlaylistStatus.values().length];
		try { $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistStatus[ PlaylistStatus.ERROR_SAVING.ordinal() ] = 1; } catch (NoSuchFieldError e_nsfe) {}
		try { $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistStatus[ PlaylistStatus.ERROR_LOADING.ordinal() ] = 2; } catch (NoSuchFieldError e_nsfe) {}
		try { $SwitchMap$fr$lornelio$coursislamiquesmp3$PlaylistStatus[ PlaylistStatus.ERROR_EXPANDING.ordinal() ] = 3; } catch (NoSuchFieldError e_nsfe) {}

		$SwitchMap$fr$lornelio$coursislamiquesmp3$PlayerState = new int[PlayerState.values().length];
		try { $SwitchMap$fr$lornelio$coursislamiquesmp3$PlayerState[ PlayerState.Preparing.ordinal() ] = 1; } catch (NoSuchFieldError e_nsfe) {}
		try { $SwitchMap$fr$lornelio$coursislamiquesmp3$PlayerState[ PlayerState.Stopped.ordinal() ] = 2; } catch (NoSuchFieldError e_nsfe) {}
		try { $SwitchMap$fr$lornelio$coursislamiquesmp3$PlayerState[ PlayerState.Playing.ordinal() ] = 3; } catch (NoSuchFieldError e_nsfe) {}
		try { $SwitchMap$fr$lornelio$coursislamiquesmp3$PlayerState[ PlayerState.Paused.ordinal() ] = 4; } catch (NoSuchFieldError e_nsfe) {}

		$SwitchMap$fr$lornelio$coursislamiquesmp3$RepeatMode = new int[RepeatMode.values().length];
		try { $SwitchMap$fr$lornelio$coursislamiquesmp3$RepeatMode[ RepeatMode.OFF.ordinal() ] = 1; } catch (NoSuchFieldError e_nsfe) {}
		try { $SwitchMap$fr$lornelio$coursislamiquesmp3$RepeatMode[ RepeatMode.ONE_TRACK.ordinal() ] = 2; } catch (NoSuchFieldError e_nsfe) {}
		try { $SwitchMap$fr$lornelio$coursislamiquesmp3$RepeatMode[ RepeatMode.ALL_TRACKS.ordinal() ] = 3; } catch (NoSuchFieldError e_nsfe) {}
	}
}
