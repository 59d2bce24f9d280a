/*
 * Runs the start and the title menu through key presses on a game started once but never played.
 * Tests run in name order, and the cursor stays where the last test left it, so DOWN counts are
 * relative: two steps reach help, then one more reaches about, and one more reaches exit.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the title menu as a player runs them: the menu order without a channel is new
 * game, load, help, about, exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
	}

	@Test
	public void a_startShowsLoadingThenTitle() {
		assertNotNull(GameUi.loadingImage1);
		assertTrue(GameHarness.inside("runTitleMenu"));
		assertFalse(MathUtil.hasChannel());
	}

	@Test
	public void b_helpOpensAndBackReturns() throws Exception {
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("showCreditsPage"));
		GameHarness.press(GameHarness.DOWN);
		// The help page is scrolled once before the right soft key returns to the title.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitUntilLeft("showCreditsPage"));
		assertTrue(GameHarness.inside("runTitleMenu"));
	}

	@Test
	public void c_aboutOpensAndBackReturns() throws Exception {
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("showCreditsPage"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitUntilLeft("showCreditsPage"));
	}

	@Test
	public void d_exitEndsTheProgram() throws Exception {
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		// Exit stops the game loop: running becomes false and the harness has no game thread left.
		GameHarness.waitUntilLeft("run");
		assertFalse(GameCore.running);
		assertNull(GameHarness.gameThread());
	}
}
