import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Started with a channel id in the application properties, the title offers the links option,
 * which hands its address to the platform.
 */
public class ChannelTest {
	/**
	 * Static, so it gathers every message the emulator reports during the run.
	 */
	private static String reported = "";

	@Test
	public void linksOptionOpensTheAddress() throws Exception {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				reported += text;
			}
		});
		// The jad supplies Channel-Id. GameHarness.start runs only once per JVM, so these options
		// take effect only if this test starts the game first.
		GameHarness.start(new String[] { "--propertiesjad", "src/test/resources/channel.jad" });
		assertEquals("100", GameCore.instance.getAppProperty("Channel-Id"));
		// Four DOWNs from the top of the title menu reach the links option.
		GameHarness.press(GameHarness.DOWN, 4);
		GameHarness.press(GameHarness.FIRE);
		long end = System.currentTimeMillis() + GameHarness.LIMIT;
		while (reported.indexOf(MathUtil.getText((byte) 21)) < 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(reported, reported.indexOf(MathUtil.getText((byte) 21)) >= 0);
		// The title keeps running after the address is handed over.
		assertTrue(GameHarness.inside("runTitleMenu"));
	}
}
