package hma.farmcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hma.device.Device;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * Start-up builds map 1 behind the main menu. On the 1280x720 stand-in a menu row is 42 dp
	 * (84 px) high and the rows start at y 186, right of x 650: "New Game" is the first row until a
	 * farm exists.
	 */
	@Test
	public void launchShowsMenuWhoseNewGameRowOpensTheMapChooser() {
		Device d = Device.launch();
		d.settle();
		AppRenderer r = d.renderer;
		assertEquals(1, r.mapNumber);
		assertNotNull(r.save.chunks);
		assertTrue(r.form instanceof FormMenu);

		d.tap(800, 228);
		assertTrue(r.form instanceof FormNew);
	}
}
