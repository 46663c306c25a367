package CE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The shipped data loaded through ResourceManager in GameMain's order: header, UI maps, data sets, files, map, tile maps, images. */
public class ResourceLoadTest {

	private static void loadAll(byte mode, int weight) {
		ResourceManager.startLoading(mode, weight);
		// load() returns true once everything asked is loaded; the cap fails a stuck loader
		// instead of hanging the test
		for (int calls = 0; !ResourceManager.load(); calls++)
			assertTrue("load() finishes", calls < 100000);
	}

	/** a MicroEmulator device without a window, so that lcdui.Image works */
	private static void device() throws Exception {
		// the display needs the context and the context hands out the display, so it is filled in
		// after
		final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
		final J2SEFontManager fonts = new J2SEFontManager();
		final J2SEInputMethod input = new J2SEInputMethod();
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(context);
		// a global device: lcdui.Image in this JVM uses it from here on
		DeviceFactory.setDevice(DeviceImpl.create(context, ResourceLoadTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}

	@Test
	public void loadsTheTutorialEndToEndAndGivesBackWhatTheGameReads() throws Exception {
		device();
		ResourceManager.requestHeader(); // state 0 with state 1's data set 4
		ResourceManager.requestDataSet(4);
		loadAll((byte) 1, -1);
		assertTrue(ResourceManager.texts.length >= 14);
		assertEquals(161, ResourceManager.images.length);
		assertEquals(52, ResourceManager.uiSprites.length);
		assertEquals(0, ResourceManager.globalOperands[0] >> 26); // new game: the global script changes to map 0
		assertEquals(1, ResourceManager.globalOpHeaders[0] & 0xff);

		ResourceManager.requestUi(0); // state 6: main menu and all data sets
		ResourceManager.loadTables(0, 8);
		loadAll((byte) 0, 100);
		assertNotNull(ResourceManager.uiSprites[0]);
		// 3 entries, then 2 a row: 21 * 2 + 3 = 45 entries
		assertEquals(21, (ResourceManager.tables[1].size() - 3) / 2); // skills
		// 37 * 2 + 3 = 77 entries
		assertEquals(37, (ResourceManager.tables[4].size() - 3) / 2); // missions
		assertEquals(12, ResourceManager.readField(ResourceManager.tables[4], 36, 0, 0, null, false));
		String[] s = new String[1];
		ResourceManager.readField(ResourceManager.tables[5], 0, 16, 0, s, false);
		assertEquals("0:0", s[0]);

		ResourceManager.requestMap((byte) 0); // state 7: map 0, its tile maps, a palette-linked group
		for (int f = 0; f < 4; f++)
			ResourceManager.requestFile(f);
		ResourceManager.linkPalette(1, 0);
		loadAll((byte) 0, 90);
		assertEquals(0, ResourceManager.mapId);
		assertEquals(20, ResourceManager.viewState[10]);
		assertEquals(16, ResourceManager.tileSize[0]);
		// the count sits in bits 4 to 10
		assertEquals(1, ResourceManager.models[ResourceManager.classTable[1][0]].cellCount >> 4 & 0x7f); // the hero
		Image hero = ResourceManager.images[1][0];
		int[] px = new int[1];
		hero.getRGB(px, 0, 1, 3, 3, 1, 1);
		assertEquals(0x3060E0, px[0] & 0xffffff); // colour from palette file 0

		// only this image is missing, so this load reads it alone
		ResourceManager.images[1][0] = null; // only an image to load again, shown with progress
		loadAll((byte) 0, 100);
		assertNotNull(ResourceManager.images[1][0]);
	}

	@Test
	public void aTileMapCountsTheRectanglesOfTheCellAsked() {
		TileMap model = new TileMap(1); // cells of layer 0: lists 0, 1 and 2, with 1, 2 and no rectangles
		// the rectangle list's index sits from bit 22 up: cell 1 uses list 1, cell 2 list 2
		model.cells = new int[][] { { 0, 1 << 22, 2 << 22 } };
		model.partRects = new short[][] { { 0 }, { 0, 1 }, null };
		assertEquals(2, model.getRectCount(0, 1));
		// a null list counts no rectangles
		assertEquals(0, model.getRectCount(0, 2));
	}
}
