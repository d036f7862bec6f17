/*
 * Checks the text widgets by painting them into images on a MicroEmulator device with no UI and no
 * MIDlet. Each painted image starts black, and litColumns measures the span of non-black columns,
 * so widths and centring are checked against real pixels. One bitmap font, loaded once, serves the
 * label and name-entry tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Fonts, text layout, numbers and name entry, drawn on MicroEmulator's device without the MIDlet. */
public class TextTest {
	private static Font2 font;

	@BeforeClass
	public static void setUpDevice() throws Exception {
		// A minimal context that gives MicroEmulator its display, input and fonts, with resources
		// from the test class path; platformRequest always answers false.
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent component = new NoUiDisplayComponent();
			private InputMethod input = new J2SEInputMethod();
			private DeviceDisplay display = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return TextTest.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		// The device has to be set before any Image or Font2 is made.
		DeviceFactory.setDevice(DeviceImpl.create(context, TextTest.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
		font = new Font2("/TeachersPetBold8px.gfnt");
	}

	/** Columns holding a text pixel (the text is white on black), as {first, last}, or null. */
	private static int[] litColumns(Image image) {
		// Scans every pixel, keeping the smallest and largest x whose RGB is not black; a blank
		// image yields null.
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		int[] span = null;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0) {
				int x = i % w;
				span = span == null ? new int[] {x, x} : new int[] {Math.min(span[0], x), Math.max(span[1], x)};
			}
		}
		return span;
	}

	/**
	 * A black start, so only drawn text counts as lit.
	 */
	private static Image blank(int w, int h) {
		Image image = Image.createImage(w, h);
		image.getGraphics().setColor(0);
		image.getGraphics().fillRect(0, 0, w, h);
		return image;
	}

	@Test
	public void longTextWrapsToTheWidthAndIsDrawnCentredOnItsAnchor() {
		MessageLabel label = new MessageLabel(font, new Container(-1, 2, 34, 60), "the quick brown fox jumps over the lazy dog", null);
		int[] bounds = label.getBounds();
		assertTrue("wrapped to 60 px: " + bounds[2], bounds[2] <= 60);
		// The height is lines × fontHeight plus 2 px between lines. With fontHeight 8 and 4 lines
		// it is 38, and (38 + 2) / 10 gives 4 back.
		int lines = (bounds[3] + 2) / (font.fontHeight + 2);
		assertTrue("several lines", lines >= 4);
		assertEquals(lines * font.fontHeight + (lines - 1) * 2, bounds[3]);
		// bounds[0] is -width/2, so the text is centred on the anchor at x 0.
		assertEquals(0 - bounds[2] / 2, bounds[0]);

		Image image = blank(100, bounds[3]);
		// Drawn at x 50 and shifted down by -bounds[1], so the top line starts at row 0.
		label.paint(image.getGraphics(), 50, 0 - bounds[1]);
		int[] lit = litColumns(image);
		assertTrue("drawn inside its bounds", lit[0] >= 50 + bounds[0] && lit[1] < 50 + bounds[0] + bounds[2]);
		assertTrue("centred on x = 50", Math.abs((lit[0] + lit[1]) / 2 - 50) <= 3);

		// With 33 instead of 34, the right edge lands on the anchor: x + width = 0.
		MessageLabel right = new MessageLabel(font, new Container(-1, 2, 33, 60), "the quick brown fox jumps over the lazy dog", null);
		assertEquals(0, right.getBounds()[0] + right.getBounds()[2]);

		// system-font text: emptied after wrapping, it draws nothing
		WrappedText wrapped = new WrappedText("the quick brown fox jumps over the lazy dog");
		wrapped.wrap(60);
		wrapped.setText("");
		image = blank(100, 100);
		wrapped.paint(image.getGraphics(), 50, 50);
		assertNull(litColumns(image));
	}

	@Test
	public void numberIsZeroPaddedAndRedrawnWhenItChanges() {
		// digit d is a filled block d + 1 px wide and 5 px high
		Animation digits = new Animation(false);
		for (int d = 0; d < 10; d++) {
			EmptyFrame frame = new EmptyFrame(0, 0, d + 1, 5);
			frame.setColor(new int[] {255, 255, 255});
			digits.addFrame(frame);
		}
		Effect number = new Effect(20, 10, 4, digits);
		number.setSpacing(1);
		number.setHorizontalAlign(Graphics.HCENTER);
		number.setValue(7);
		// Value 7 is drawn as four digits, 0007: widths 1 + 1 + 1 + 8 plus three 1-px gaps make
		// 14.
		assertEquals(1 + 1 + 1 + 8 + 3, number.getBounds()[2]);
		Image image = blank(40, 20);
		number.updateAndDraw(0, 0, image.getGraphics());
		// Centred on x 20: 20 - 14/2 = 13.
		assertEquals(20 - 14 / 2, litColumns(image)[0]);

		number.setValue(12);
		// 0012: 1 + 1 + 2 + 3 plus three gaps make 10, so the left edge is at 15.
		assertEquals(1 + 1 + 2 + 3 + 3, number.getBounds()[2]);
		image = blank(40, 20);
		number.updateAndDraw(0, 0, image.getGraphics());
		assertEquals(20 - 10 / 2, litColumns(image)[0]);
	}

	@Test
	public void nameIsTypedWithThePhoneKeysAndDeletedBackToEmpty() {
		// A field that holds at most 3 characters.
		TextEntry name = new TextEntry(null, font, new Container(-1, 1, 34, 100), new int[] {6, 0, 80}, 3, null);
		name.setText("");
		for (int i = 0; i < 8; i++) {
			name.onKeyPressed(-1); // up: A, B, ... H
		}
		name.onKeyPressed(-4); // right: next character
		name.onKeyPressed(6); // down (auto-repeat sends the game action): 9
		name.onKeyPressed(6); // 8
		name.onKeyPressed(-4);
		name.onKeyPressed(1); // A
		name.onKeyPressed(-4); // the field is full: stays on the last character
		name.onKeyPressed(1); // B
		assertEquals("H8B", name.getText());
		name.onKeyPressed(-8); // clear
		name.onKeyPressed(-3); // left
		// From H8B, clear and then left leave one character, and one more left empties the field.
		assertEquals("H", name.getText());
		name.onKeyPressed(-3);
		assertEquals("", name.getText());
	}
}
