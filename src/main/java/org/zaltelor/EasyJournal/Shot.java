/*
 * Captures the whole screen once, when the frame is built, and shows it in a scrollable panel
 * where a mouse drag marks a rectangle in red. The Browse button fills the file name field from a
 * save dialog. Grab writes the marked part, or the whole capture if nothing is marked, to that
 * file. If the capture fails, the constructor returns before building any controls and the frame
 * is never shown.
 */
package org.zaltelor.EasyJournal;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class Shot extends JFrame implements ActionListener
{
	private JTextField filename;
	private JButton grab;
	private JButton choose;
	private ImagePanel imagePanel;
	
	// Shows the captured screen and lets the user drag out a region to save
	static class ImagePanel extends JPanel implements MouseListener, MouseMotionListener
	{
		BufferedImage image;
		/**
		 * Drag start point; stays set after release, so later drags always start from the last
		 * press.
		 */
		Point origin;
		/**
		 * Null means no region is marked and getImage returns the full capture; when set, it is
		 * already clipped to the image and has area.
		 */
		Rectangle selection;
		final Shot shot;
		
		public ImagePanel(Shot shot, BufferedImage image)
		{
			this.shot = shot;
			this.image = image;
			this.origin = null;
			selection = null;

			addMouseListener(this);
			addMouseMotionListener(this);
		}
		
		public Dimension getPreferredSize()
		{
			return new Dimension(image.getWidth(), image.getHeight());
		}
		
		protected void paintComponent(Graphics g)
		{
			g.drawImage(image, 0, 0, null);
			if (selection != null)
			{
				g.setColor(Color.RED);
				g.drawRect(selection.x, selection.y, selection.width, selection.height);
			}
		}

		public void mouseClicked(MouseEvent me)
		{
			// A press and release with no drag lands here, so a plain click clears the mark and
			// restores the full-image state.
			selection = null;
			repaint();
		}

		public void mousePressed(MouseEvent me)
		{
			origin = me.getPoint();
			selection = null;
		}

		public void mouseReleased(MouseEvent me)
		{
		}

		public void mouseEntered(MouseEvent me)
		{
			
		}

		public void mouseExited(MouseEvent me)
		{
			
		}

		public void mouseMoved(MouseEvent me)
		{
			
		}

		public void mouseDragged(MouseEvent me)
		{
			if (origin == null) {
				return;
			}
			
			// A drag past the capture's edge selects up to that edge; one with no area selects nothing.
			selection = makeRect(origin, me.getPoint()).intersection(new Rectangle(image.getWidth(), image.getHeight()));
			if (selection.isEmpty()) {
				selection = null;
			}
			repaint();
		}

		/**
		 * Normalises two corners in any order into a rectangle with non-negative size, e.g. origin
		 * (50,40) and point (20,70) give width -30 then 30, height 30, top-left (20,40).
		 */
		public Rectangle makeRect(Point origin, Point point)
		{
			int width, height, x, y;
			
			width = point.x - origin.x;
			height = point.y - origin.y;
			
			x = origin.x < point.x ? origin.x : point.x;
			y = origin.y < point.y ? origin.y : point.y;
			
			if (width < 0) {
				width *= -1;
			}
			if (height < 0) {
				height *= -1;
			}

			return new Rectangle(x, y, width, height);
		}
		
		public BufferedImage getImage()
		{
			if (selection == null)
				return image;
			
			// The selection is clipped to the image in mouseDragged, so getSubimage stays in
			// bounds; the result shares pixel data with the capture rather than copying it.
			return image.getSubimage(selection.x, selection.y, selection.width, selection.height);
		}
	}

	public Shot()
	{
		super("Shot");
		
		BufferedImage image = null;
		try {
			Robot robot = new Robot();
			// Covers one rectangle from (0,0) sized by the default toolkit's screen size.
			image = robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
		} catch (AWTException e) {
			e.printStackTrace();
		}
		
		if (image == null) {
			return;
		}
		
		getContentPane().setLayout(new BorderLayout());

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		grab = new JButton("Grab");
		filename = new JTextField();
		choose = new JButton("Browse");
		
		buttonPanel.add(filename);
		buttonPanel.add(choose);
		buttonPanel.add(grab);
		choose.addActionListener(this);
		grab.addActionListener(this);
		
		imagePanel = new ImagePanel(this, image);
		getContentPane().add(new JScrollPane(imagePanel), BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		// The frame opens at 800 by 600; a larger capture is reached through the scroll pane.
		setPreferredSize(new Dimension(800, 600));
		pack();
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setVisible(true);
	}

	public static void main(String[] args)
	{
		new Shot();
	}

	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == grab)
		{
			String filename = this.filename.getText();
			RenderedImage img = imagePanel.getImage();
			
			try {
				// the image format is taken from the file extension
				if (!ImageIO.write(img, filename.substring(filename.lastIndexOf(".") + 1), new File(filename))) {
					JOptionPane.showMessageDialog(this, "No image format for " + filename, "Grab", JOptionPane.ERROR_MESSAGE);
				}
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, "Could not save " + filename + ": " + e.getMessage(), "Grab", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (ae.getSource() == choose)
		{
			FileDialog fd = new FileDialog(this, "Save to file:", FileDialog.SAVE);
			fd.setVisible(true);
			// getFile is null when the dialog is cancelled, so the field keeps its old text.
			if (fd.getFile() != null) {
				filename.setText(fd.getDirectory() + fd.getFile());
			}
		}
	}
}
