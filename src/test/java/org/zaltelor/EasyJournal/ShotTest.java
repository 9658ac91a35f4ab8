/*
 * Tests drive a Shot frame through its child components: each test builds a fresh Shot, reaches
 * the image panel through the scroll pane's viewport and the button panel as the content pane's
 * second child, and disposes the frame afterwards. A marker window of known colour, shown once for
 * the whole class, lets tests check capture pixels at known screen coordinates. Mouse events go
 * straight to the panel, a polling helper thread closes modal dialogs, and grabbed files are
 * written to a temporary folder.
 */
package org.zaltelor.EasyJournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShotTest
{
	// A window of a known colour, placed beside the 800x600 Shot frame so that no frame hides it
	static final int X = 850, Y = 650;
	/**
	 * Pixels are compared after masking to 24 bits, so this carries no alpha.
	 */
	static final int COLOUR = 0x3366cc;
	static JWindow marker;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Shot shot;
	Shot.ImagePanel panel;
	JPanel buttons;

	@BeforeClass
	public static void showMarker() throws Exception
	{
		marker = new JWindow();
		marker.getContentPane().setBackground(new Color(COLOUR));
		marker.setBounds(X, Y, 100, 80);
		marker.setVisible(true);
		// Flushes the event queue, and the sleep gives the screen time to show the marker before
		// any Shot captures it.
		new Robot().waitForIdle();
		Thread.sleep(500);
	}

	@AfterClass
	public static void hideMarker()
	{
		marker.dispose();
	}

	@Before
	public void start()
	{
		shot = new Shot();
		// These casts fix the layout the tests rely on: buttons holds the path field, browse
		// button and grab button at indices 0, 1 and 2.
		panel = (Shot.ImagePanel) ((JScrollPane) shot.getContentPane().getComponent(0)).getViewport().getView();
		buttons = (JPanel) shot.getContentPane().getComponent(1);
	}

	@After
	public void close()
	{
		shot.dispose();
	}

	void mouse(int id, int x, int y)
	{
		panel.dispatchEvent(new MouseEvent(panel, id, 0, 0, x, y, 1, false));
	}

	int rgb(BufferedImage image, int x, int y)
	{
		// Dropping alpha lets images of any type compare by colour alone.
		return image.getRGB(x, y) & 0xffffff;
	}

	@Test
	public void startShowsCaptureOfTheScreen()
	{
		assertTrue(shot.isVisible());
		assertEquals("Shot", shot.getTitle());
		assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width, panel.getImage().getWidth());
		assertEquals(Toolkit.getDefaultToolkit().getScreenSize().height, panel.getImage().getHeight());
		assertEquals(COLOUR, rgb(panel.getImage(), X + 5, Y + 5));
	}

	@Test
	public void dragSelectsOnlyAfterPressAndClickClears()
	{
		// A drag with no prior press must leave getImage returning the whole capture itself.
		mouse(MouseEvent.MOUSE_DRAGGED, X + 10, Y + 10);
		assertSame(panel.image, panel.getImage());
		mouse(MouseEvent.MOUSE_PRESSED, X + 10, Y + 10);
		// Pressing at (X+10,Y+10) and dragging to (X-10,Y-20) gives a 20x30 selection with its
		// corner at (X-10,Y-20), so the marker's corner lands at (10,20) and the pixels one left
		// or above it fall outside.
		mouse(MouseEvent.MOUSE_DRAGGED, X - 10, Y - 20);
		BufferedImage selected = panel.getImage();
		assertEquals(20, selected.getWidth());
		assertEquals(30, selected.getHeight());
		assertEquals(COLOUR, rgb(selected, 10, 20));
		assertNotEquals(COLOUR, rgb(selected, 9, 20));
		assertNotEquals(COLOUR, rgb(selected, 10, 19));
		mouse(MouseEvent.MOUSE_CLICKED, X - 10, Y - 20);
		assertSame(panel.image, panel.getImage());
		// a drag past the capture's edge selects up to that edge; one back to its start selects nothing
		mouse(MouseEvent.MOUSE_PRESSED, 5, 6);
		// The negative end clamps to 0, leaving 5x6 from the origin.
		mouse(MouseEvent.MOUSE_DRAGGED, -20, -30);
		assertEquals(5, panel.getImage().getWidth());
		assertEquals(6, panel.getImage().getHeight());
		// A zero-sized selection falls back to the whole capture.
		mouse(MouseEvent.MOUSE_DRAGGED, 5, 6);
		assertSame(panel.image, panel.getImage());
	}

	@Test(timeout = 30000)
	public void browsePutsChosenFileInFieldAndCancelKeepsIt() throws Exception
	{
		JTextField field = (JTextField) buttons.getComponent(0);
		field.setText("kept");
		// A null directory and file stand for a cancelled dialog.
		browse(null, null);
		assertEquals("kept", field.getText());
		// The expected field text is this directory followed by the file name.
		browse(folder.getRoot() + File.separator, "picked.png");
		assertEquals(new File(folder.getRoot(), "picked.png").getPath(), field.getText());
	}

	void browse(String directory, String file) throws Exception
	{
		Thread helper = hideWhenShown(FileDialog.class, dialog -> {
			dialog.setDirectory(directory);
			dialog.setFile(file);
		});
		((JButton) buttons.getComponent(1)).doClick();
		helper.join();
	}

	// Waits up to 10 s for a dialog of the given type to show, then acts on it and hides it
	<T extends Window> Thread hideWhenShown(Class<T> type, Consumer<T> action)
	{
		Thread helper = new Thread(() -> {
			try
			{
				for (int tries = 0; tries < 20; tries++)
				{
					Thread.sleep(500);
					// If no dialog shows within the tries, the thread ends quietly and the test's
					// own assertions fail instead.
					for (Window window : Window.getWindows())
					{
						if (type.isInstance(window) && window.isShowing())
						{
							// gives the dialog time to enter its modal loop, so that hiding it ends that loop
							Thread.sleep(1000);
							action.accept(type.cast(window));
							window.setVisible(false);
							return;
						}
					}
				}
			}
			catch (InterruptedException e)
			{
			}
		});
		helper.start();
		return helper;
	}

	File grab(String name)
	{
		// Returns the file whether or not grab wrote it.
		File file = new File(folder.getRoot(), name);
		((JTextField) buttons.getComponent(0)).setText(file.getPath());
		((JButton) buttons.getComponent(2)).doClick();
		return file;
	}

	@Test
	public void grabWritesSelection() throws Exception
	{
		mouse(MouseEvent.MOUSE_PRESSED, X + 10, Y + 10);
		// A 30x20 selection lying wholly inside the 100x80 marker, so both of its corners have the
		// marker colour.
		mouse(MouseEvent.MOUSE_DRAGGED, X + 40, Y + 30);
		BufferedImage written = ImageIO.read(grab("part.png"));
		assertEquals(30, written.getWidth());
		assertEquals(20, written.getHeight());
		assertEquals(COLOUR, rgb(written, 0, 0));
		assertEquals(COLOUR, rgb(written, 29, 19));
	}

	@Test
	public void grabWritesWholeCaptureInTheExtensionsFormat() throws Exception
	{
		File file = grab("whole.bmp");
		// Checks the format actually written, not just the file's name.
		assertEquals("bmp", ImageIO.getImageReaders(ImageIO.createImageInputStream(file)).next().getFormatName());
		BufferedImage written = ImageIO.read(file);
		assertEquals(panel.image.getWidth(), written.getWidth());
		assertEquals(panel.image.getHeight(), written.getHeight());
		// The whole capture keeps screen coordinates, so the marker is still at (X,Y).
		assertEquals(COLOUR, rgb(written, X + 5, Y + 5));
		// a name with no image format tells the user so and writes nothing
		String[] message = new String[1];
		// The one-element array lets the helper thread hand the dialog's title back.
		Thread helper = hideWhenShown(JDialog.class, dialog -> message[0] = dialog.getTitle());
		assertFalse(grab("noextension").exists());
		helper.join();
		// Read only after join, so the helper's write is visible here.
		assertEquals("Grab", message[0]);
	}
}
