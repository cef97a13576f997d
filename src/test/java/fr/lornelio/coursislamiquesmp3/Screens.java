package fr.lornelio.coursislamiquesmp3;

import java.util.Arrays;
import java.util.List;

/** The screens that are in: every job test runs on each of them. */
final class Screens {
	static List<Object[]> list() {
		return Arrays.asList(new Object[][] {
			{ Audio63370.class },
			{ Audio63378.class },
			{ Audio63428.class },
			{ Audio63527.class },
			{ Audio63575.class },
			{ Audio63585.class },
			{ Audio63753.class },
		});
	}
}
