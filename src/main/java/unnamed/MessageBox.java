/*
 * Shows a panel of text wrapped to the screen width. Style 0 is a plain message that hides itself
 * 2 seconds after its first unlocked paint. Style 1 shows an icon on each side and underlined
 * text. Style 2 shows one icon on the left. onBoundsChanged wraps the text and sizes the bounds,
 * which handleEvent uses for hit tests. In style 1, key and pointer input move selection between
 * the text (0) and the right icon (1). Activating the text calls
 * controller.view.onMessageActivated, and activating the icon calls controller.applySelection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Message panel.
 */
public final class MessageBox extends BaseScreen
{

	public byte style;
	/**
	 * -1 means nothing is selected, 0 means the text and 1 means the right icon.
	 */
	public byte selection;
	public boolean active;
	private Vector lines;
	private String text;
	private long pressTime;
	/**
	 * Set on a pointer press and acted on at release, but only if no drag happened in between.
	 */
	private byte pressedIndex;
	private SelectableList navigator;
	private BrowserPage controller;
	private boolean dragged;
	/**
	 * While true, paint does not start the 2-second timer, so a plain message stays until
	 * markPressTime is called.
	 */
	private boolean locked;

	public MessageBox(byte style, String text, SelectableList navigator, BrowserPage controller, boolean locked)
	{
		selection = -1;
		pressedIndex = -1;
		active = true;
		this.locked = locked;
		this.style = style;
		this.navigator = navigator;
		this.controller = controller;
		this.text = text;
		onBoundsChanged();
	}

	/* Rewraps the text into lines and recomputes the bounds for the screen width.
	 */
	public final void onBoundsChanged()
	{
		// Takes 2 px off each side. Style 1 also reserves two 14 px icons with 2 px gaps, so a 240
		// px screen leaves 240 - 4 - 32 = 204 px.
		int width = super.screen.getClipRect().width - 2 * 2;
		if (style == 1)
		{
			width -= 2 * (2 + 14);
		} else
		if (style == 2)
		{
			width -= 2 + 14;
		}
		Font font = DeviceUtil.getFont();
		lines = MiscUtils.wrapText(text, font, width, -1);
		int height = lines.size() * DeviceUtil.getFont().getHeight() + 2 * 2;
		bounds = new Rect(0, 0, super.screen.getClipRect().width, height);
	}

	public final void setScrollOffset(int scrollX, int scrollY)
	{
		// scrollX is ignored, so the panel always starts at x 0.
		bounds.x = 0;
		bounds.y = scrollY;
	}

	/* Handles a key or pointer event; returns true if it was consumed.
	 */
	public final boolean handleEvent(MessageEvent event)
	{
		boolean consumed = false;
		switch (event.getEventType())
		{
			case 257: // key press
				if (selection >= 0 && (event.lParam == 8 || !AppConfig.qqShortcuts && event.wParam == 53))
				{
					if (selection == 0)
					{
						controller.view.onMessageActivated();
					} else
					if (selection == 1)
					{
						controller.applySelection();
					}
					consumed = true;
				}
				break;
			case 261: // pointer drag
				consumed = bounds.contains(event.wParam, event.lParam);
				dragged = true;
				break;
			case 262: // pointer release
				consumed = bounds.contains(event.wParam, event.lParam);
				// A drag after the press cancels the action at release.
				if (!dragged && pressedIndex >= 0)
				{
					if (pressedIndex == 1)
					{
						controller.applySelection();
					} else
					if (pressedIndex == 0)
					{
						controller.view.onMessageActivated();
					}
				}
				break;
			case 260: // pointer press
				if (!(consumed = bounds.contains(event.wParam, event.lParam)))
				{
					selection = -1;
					pressedIndex = -1;
				} else
				if (event.wParam > bounds.width - 2 * 2 - 14)
				{
					selection = 1;
					pressedIndex = 1;
					SessionManager.getPainter().setFocusVisible(false);
					super.screen.repaintBounds();
				} else
				{
					// Only the first wrapped line is tested, between x 16 and its width plus 16.
					char[] cs = (char[]) lines.firstElement();
					int charsWidth = DeviceUtil.getFont().charsWidth(cs, 0, cs.length);
					if (event.wParam > 4 * 4 && event.wParam < charsWidth + 4 * 4)
					{
						selection = 0;
						pressedIndex = 0;
						SessionManager.getPainter().setFocusVisible(false);
						super.screen.repaintBounds();
					}
				}
				dragged = false;
				break;
		}
		return consumed;
	}

	/* Handles a key press while the panel has a selection.
	 */
	public final boolean handleKey(int keyCode)
	{
		boolean handled = true;
		if (selection < 0)
		{
			return false;
		}
		switch (keyCode)
		{
			// These keys add one here and one more after the switch, so they step two. The keys
			// below fall through and subtract two, and key 25 subtracts one. For example, key 20
			// from 0 gives -2, which hands control to the navigator.
			case 19:
			case 21:
			case 24:
				selection++;
				break;
			case 20:
			case 22:
			case 23:
				selection--;
				// fall through
			case 25:
				selection--;
				if (selection < 0)
				{
					navigator.setMode(3);
					return handled;
				}
				super.screen.markDirty(bounds.x, bounds.y, bounds.width, bounds.height);
				return handled;
			case 26:
				break;
			case 144:
				return handled;
			default:
				return false;
		}
		selection++;
		// Stepping past the icon clears the selection and dismisses the popup; for example, key 19
		// from 0 gives 2.
		if (selection > 1)
		{
			selection = -1;
			controller.dismissPopup();
			super.screen.repaintBounds();
		} else
		{
			super.screen.markDirty(bounds.x, bounds.y, bounds.width, bounds.height);
		}
		return handled;
	}

	/* Draws the panel: background, icons and text lines. A plain message hides after 2 seconds.
	 */
	public final void paint(Graphics g)
	{
		Font font = DeviceUtil.getFont();
		int y = 0;
		if (style == 0)
		{
			y = bounds.y;
			if (!locked)
			{
				markPressTime();
			}
			long currentTime = System.currentTimeMillis();
			// Once 2000 ms have passed since the first timed paint, the panel turns inactive and
			// is not drawn.
			if (pressTime > 0L && currentTime - pressTime >= 2000L)
			{
				active = false;
				super.screen.markDirty(bounds.x, bounds.y, bounds.width, bounds.height);
				return;
			}
			super.screen.requestFullRepaint(locked);
		}
		g.setColor(DeviceUtil.palette[5]);
		g.fillRect(0, y, super.screen.getClipRect().width, bounds.height);
		int textColor = DeviceUtil.palette[6];
		int textX = 2 * 1;
		if (style == 1 || style == 2)
		{
			int iconY = (bounds.height - 14) / 2;
			textX += 2 * 8;
			// The image is a strip of 14×14 cells at x 0, 15 and 30. Style 1 uses 15 on the left
			// and 30 on the right, and style 2 uses 0.
			Image icon = MiscUtils.loadImage("/safe_icon.png");
			if (style == 1)
			{
				UiPainter.drawImageClipped(icon, 2 * 1, iconY, 15, 0, 14, 14, g);
				UiPainter.drawImageClipped(icon, bounds.width - 2 * 1 - 14, iconY, 30, 0, 14, 14, g);
				if (selection == 1)
				{
					UiPainter.drawFrame(bounds.width - 2 * 1 - 14, iconY, 14, 14, g);
				}
			} else
			{
				UiPainter.drawImageClipped(icon, 2 * 1, iconY, 0, 0, 14, 14, g);
			}
			g.setColor(DeviceUtil.palette[59]);
			g.drawLine(bounds.x, y + bounds.height - 1, bounds.x + bounds.width, y + bounds.height - 1);
			if (selection == 0)
			{
				textColor = DeviceUtil.palette[9];
			} else
			{
				textColor = DeviceUtil.palette[60];
			}
		}
		g.setFont(font);
		for (int lineNum = 0; lineNum < lines.size(); ++lineNum)
		{
			int lineY = y + 2 + lineNum * font.getHeight();
			char[] chars = (char[]) lines.elementAt(lineNum);
			int charsWidth = 0;
			if (style == 1)
			{
				charsWidth = font.charsWidth(chars, 0, chars.length);
				if (selection == 0)
				{
					g.setColor(DeviceUtil.palette[49]);
					g.fillRect(textX, lineY, charsWidth, font.getHeight());
				}
			}
			g.setColor(textColor);
			g.drawChars(chars, 0, chars.length, textX, lineY, Graphics.TOP | Graphics.LEFT);
			if (style == 1)
			{
				// The underline sits 2 px above the bottom of the line and spans the width
				// measured above.
				g.drawLine(textX, lineY + font.getHeight() - 2, textX + charsWidth, lineY + font.getHeight() - 2);
			}
		}
	}

	public final void markPressTime()
	{
		// Only the first call records the time, so the 2-second count is never restarted.
		if (pressTime <= 0L)
		{
			pressTime = System.currentTimeMillis();
		}
	}

}
