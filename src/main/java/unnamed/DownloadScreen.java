/*
 * Shows a save dialog anchored to the bottom of the screen, where the user edits a file name,
 * picks a target folder, and then saves, installs or cancels a download or page snapshot. The
 * constructor resolves the static folder, derives the file name from the given name and URL, and
 * sizes the panel by mode. It then calls layoutControls, which fixes the absolute rectangles that
 * both paint and handleInput rely on. Key and pointer events move selectedIndex or scrollOffset.
 * performAction then opens a TextBox, opens a FileBrowser, or runs save or startDownload. Errors
 * from these become an AlertPanel, which takes every input event while it is set.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DownloadScreen extends BaseScreen implements CommandListener, FileItem {
	/**
	 * Folder shared by every instance. It is resolved only while still null, and fileName is
	 * appended to it directly to form the connection URL and fullPath.
	 */
	private static String savePath;

	/**
	 * Folder last used for a page save (mode 4). The empty string means none yet, and then the
	 * constructor keeps the current savePath.
	 */
	private static String pageSaveDir = "";
	/**
	 * Folder last used by the other modes. performAction and save update it, and a later dialog
	 * starts there.
	 */
	private static String lastSaveDir = "";

	/**
	 * Shared by every TextBox this screen opens. commandAction tells them apart by equals.
	 */
	private static javax.microedition.lcdui.Command backCommand = new javax.microedition.lcdui.Command(Strings.get("qtj_game_back"), javax.microedition.lcdui.Command.BACK, 2);
	private static javax.microedition.lcdui.Command okCommand = new javax.microedition.lcdui.Command(Strings.get("qtj_game_ok"), javax.microedition.lcdui.Command.OK, 1);

	// positions of the dialog's controls
	static final byte FILENAME = 0;
	static final byte DIRPATH = 1;
	/**
	 * Index 2 is reachable by keys only when installable, because up and down navigation both step
	 * over it otherwise.
	 */
	private static final byte INSTALL = 2;
	private static final byte SAVE = 3;
	private static final byte CANCEL = 4;
	/**
	 * Modes 1, 5 and 6 give a short panel with only the name, folder and size. Modes 2, 3 and 4
	 * fill the screen and add Install, Save and Cancel buttons plus tips. Mode 4 saves a page.
	 */
	public byte mode = 1;

	/**
	 * Index of the focused control, from 0 to optionCount - 1, using the constants above.
	 */
	private int selectedIndex = 0;

	/**
	 * 5 for the full dialog and 2 for the short one. It bounds the wrap-around in key navigation.
	 */
	private int optionCount = 5;

	/**
	 * Set once a drag has moved at least one row height. It stops the release from triggering an
	 * action.
	 */
	private boolean dragged;
	/**
	 * Pointer y of the press, reset after every scroll step so that each step measures only new
	 * movement.
	 */
	private int dragStartY;

	private String title = "";

	/**
	 * Absolute coordinates in content space, before the scroll translation applied in paint.
	 */
	private Rect filenameRect = new Rect();
	private Rect pathRect = new Rect();
	private Rect chooseRect = new Rect();
	private Rect saveRect = new Rect();
	private Rect installRect = new Rect();
	private Rect cancelRect = new Rect();

	private BrowserMain callback;
	private int tipsY = 0;

	private String fileName;
	private int fileNameY = 0;
	private int sizeY = 0;
	private int pathY = 0;

	/**
	 * visibleRows, totalRows and scrollOffset all count rows of font height + 3 pixels.
	 */
	private int visibleRows;
	private int totalRows;
	private int scrollOffset;

	/**
	 * True when the file type code is 17. It adds the Install button and an extra tip line.
	 */
	private boolean installable = false;
	public String url;
	public long fileSize;
	public AlertPanel alert;

	/**
	 * Backs isVisible and setVisible. redraw clears it.
	 */
	private boolean finished = false;

	/**
	 * Each element is a char[] line from MiscUtils.wrapText, and paint casts it as such.
	 */
	private Vector tipLines;
	private byte[] pageData = null;
	public Hashtable headers;
	/**
	 * Page index handed to snapshotPage when mode 4 saves.
	 */
	public int pageIndex = -1;

	/**
	 * Builds the dialog for one file. name and url give the file name, and callback receives
	 * downloads, link opening and page messages.
	 */
	public DownloadScreen(final byte mode, final AppContext context,
			final String name, String url, final BrowserMain callback) {
		this.mode = mode;
		this.callback = callback;
		this.url = url;
		// Runs once per process. It tries the stored folder record first, then the file root
		// directory, then the empty string, so savePath is never null afterwards.
		if (DownloadScreen.savePath == null) {
			char[] chars = RecordCache.getDb3Instance().getCharArray(524316);

			if (chars != null && chars.length > 0) {
				try {
					savePath = new String(chars);
				} catch (Exception e) {
					//
				}
			}
			if (savePath == null) {
				savePath = MiscUtils.getFileRootDir();
			}
			if (savePath == null) {
				savePath = "";
			}
		}
		// A remembered folder overrides the stored one. Mode 4 falls back to lastSaveDir when no
		// page folder has been used yet.
		if (mode == 4 && !pageSaveDir.equals("")) {
			savePath = pageSaveDir;
		} else if (!lastSaveDir.equals("")) {
			savePath = lastSaveDir;
		}
		String urlName = MiscUtils.getFileNameFromUrl(UrlUtil.normalizeUrl(
				url, true));
		// Page saves join both names, e.g. name "news" and URL name "index.html" give
		// "news_index.html".
		if (this.mode == 4) {
			if (urlName != null && urlName.length() > 0) {
				fileName = name + "_" + urlName;
			} else {
				fileName = name;
			}
		} else {
			// Other modes prefer the given name. fileName stays null when both the name and the
			// URL name are null.
			if (name != null && name.length() > 0) {
				fileName = name;
			} else if (urlName != null) {
				fileName = urlName;
			}
			// 17: installable package type
			int typeCode = MiscUtils.getFileTypeCode(fileName);
			if (typeCode == 17) {
				installable = true;
			} else {
				installable = false;
			}

		}
		// Modes 1, 5 and 6 get the image title and two options. The rest get a save title and five
		// options.
		if (this.mode != 1 && this.mode != 5 && this.mode != 6) {
			title = Strings.get("qtj_save");
			if (this.mode == 2) {
				title += " " + Strings.get("qtj_ibg_file");
			} else if (this.mode == 3) {
				title += " " + Strings.get("qtj_ibg_full_image");
			} else if (this.mode == 4) {
				title = " " + Strings.get("qtj_save_page");
			}
			optionCount = 5;
		} else {
			title = Strings.get("qtj_save_image");
			optionCount = 2;
		}

		// The panel starts as the screen clip rectangle, and only its height and position change
		// below.
		bounds = new Rect(screen.getClipRect());
		int itemCount = 0;
		int y = 0;
		
		if (this.mode == 1 || this.mode == 5 || this.mode == 6) {
			// Fits five text rows plus header and footer, e.g. a 16px font gives 5 * 16 + 15 = 95
			// plus the two bar heights.
			int dy = 5 * AppConfig.getFontForSize(AppConfig.fontSize).getHeight() + 15;
			bounds.height = dy + UiPainter.footerHeight + UiPainter.itemHeight;
			visibleRows = 5;
		} else {
			y = screen.getHeight();
			bounds.height = y;
			// Rows that fit between header and footer, e.g. 320 high with 30px bars and a 16px
			// font gives 260 / 19 = 13.
			itemCount = (y - UiPainter.footerHeight - UiPainter.itemHeight)
					/ (AppConfig.getFontForSize(AppConfig.fontSize).getHeight() + 3);
			visibleRows = itemCount;
			// The full dialog starts focused on Install when available, otherwise on Save (index
			// 3).
			if (installable) {
				selectedIndex = INSTALL;
			} else {
				selectedIndex = 3;
			}
		}

		bounds.x = 0;
		// Anchors the panel to the bottom of the screen. Rect positions are absolute, so this must
		// be set before layoutControls.
		bounds.y = ((Displayable) screen).getHeight() - bounds.height;
		layoutControls();
	}

	/**
	 * Stacks a label row and a field row for the name, then for the folder, each row font height +
	 * 3 high, starting below the title bar. It is called again by put, so every position is
	 * recomputed from bounds.
	 */
	private void layoutControls() {
		Font font = DeviceUtil.getFont();
		int x = 3;
		int y = bounds.y + 2 + UiPainter.itemHeight;
		fileNameY = y;
		y += font.getHeight() + 3;
		filenameRect.x = x;
		filenameRect.y = y;
		// Leaves a 3px margin on the left and 6px on the right.
		filenameRect.width = bounds.width - (x << 1) - 3;
		filenameRect.height = font.getHeight() + 3;
		y += filenameRect.height;

		pathY = y;
		y += font.getHeight() + 3;
		int chooseWidth = font.stringWidth(Strings
				.get("qtj_download_choose_path"))
				+ 6;
		pathRect.x = x;
		// The folder field shrinks to leave room for the Choose button, which starts exactly at
		// the field's right edge.
		pathRect.width = bounds.width - 12 - chooseWidth + 3;
		pathRect.y = y;
		pathRect.height = font.getHeight() + 3;

		chooseRect.x = pathRect.x + pathRect.width;
		chooseRect.y = y;
		chooseRect.width = chooseWidth;
		chooseRect.height = font.getHeight() + 3;

		y += 3;
		// The short dialog only needs a y for the size line, and its row count is fixed at 5.
		if (mode == 1 || mode == 5 || mode == 6) {
			sizeY = y + font.getHeight() + 3;
			totalRows = 5;
		} else if (mode == 2 || mode == 3 || mode == 4) {
			y += font.getHeight() + 3;

			installRect.x = x;
			installRect.y = y;
			int rowCount = 1;
			String saveText = "";
			// Without Install, installRect keeps zero width, so placeButton puts Save at the left
			// margin.
			if (!installable) {
				saveText = Strings.get("qtj_save");
			} else {
				saveText = Strings.get("qtj_save");
				installRect.width = font.stringWidth(Strings
						.get("qtj_mi_open"))
						+ 6;
				installRect.height = font.getHeight() + 3;
			}
			saveRect.width = font.stringWidth(saveText) + 6;
			saveRect.height = font.getHeight() + 3;

			// Save goes after Install, then Cancel after Save. Only whether Cancel wrapped adds a
			// row to rowCount.
			boolean head = placeButton(installRect, saveRect);

			cancelRect.width = font.stringWidth(Strings
					.get("qtj_game_cancel"))
					+ 6;
			cancelRect.height = font.getHeight() + 3;
			head = placeButton(saveRect, cancelRect);

			if (head) {
				y += cancelRect.height + 3;
				++rowCount;
			}

			y += font.getHeight() + 3;
			tipsY = y;
			// 3 buttons and a text label
			StringBuffer buffer = new StringBuffer();
			String tip = "";
			if (installable) {
				tip = Strings.get("qtj_install");
			} else {
				tip = Strings.get("qtj_mi_open");
			}
			buffer.append(Strings.get("qtj_tips"));
			// The tips are numbered in order, so with Install they run 1 to 4, and without it 1 to
			// 3.
			int rank = 1;
			if (installable) {
				buffer.append(rank).append(".").append(
						Strings.get("qtj_download_and"));
				rank++;
			}
			buffer.append(rank).append(".").append(
					Strings.get("qtj_download_and_save"));
			rank++;
			buffer.append(rank).append(".").append(
					Strings.get("qtj_phone_limit"));
			rank++;
			buffer.append(rank).append(".").append(
					Strings.get("qtj_sure_notroot"));
			String tips = buffer.toString();
			// Wraps to the panel width less a 3px margin on each side. The line count feeds
			// totalRows and scrolling.
			tipLines = MiscUtils.wrapText(tips, font, bounds.width - 3 * 2,
					-1);

			// Button rows, plus the four label and field rows, plus one row per tip line.
			totalRows = rowCount + 4 + tipLines.size();
		}
	}

	/**
	 * Puts button 15px right of previous, or at the left margin when previous has no width. If
	 * that would cross bounds.width - 3, button moves to a new row 3px below previous. Returns true
	 * when it wrapped.
	 */
	private boolean placeButton(Rect previous, Rect button) {
		// first cell -> button
		boolean head = false;
		int x = 3;
		// E.g. previous at x 3 with width 40 gives x 58, and a 60-wide button fits when 118 <=
		// bounds.width - 3.
		if (previous.width != 0) {
			x = previous.x + previous.width + 15;
		}
		if (x + button.width > bounds.width - 3) {
			head = true;
			// Head
			button.x = 3;
			// The wrapped button starts a new row 3px under the previous one.
			button.y = previous.y + previous.height + 3;

		} else {
			button.y = previous.y;
			button.x = x;
		}
		return head;
	}

	/**
	 * Draws the title, then the scrolled content clipped between title and footer, then the scroll
	 * thumb, any alert and the soft key bar. Each element is drawn only if its vertical span meets
	 * the visible content window.
	 */
	protected final void paint(Graphics graphics) {
		// Clear the background first
		graphics.setColor(SessionManager.getInstance().getBackgroundColor());
		graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

		Font font = DeviceUtil.getFont();
		graphics.setFont(DeviceUtil.getFont());
		UiPainter.drawListItem(title, bounds.x, bounds.y, bounds.width,
				UiPainter.alignCenter, graphics);

		int fontHeight = (AppConfig.getFontForSize(AppConfig.fontSize))
				.getHeight();
		// Scroll offset in pixels, e.g. 2 rows with a 16px font gives 38.
		int translateY = scrollOffset * (fontHeight + 3);
		Rect r = MiscUtils.getClipRect(graphics);
		graphics.clipRect(bounds.x, bounds.y + UiPainter.itemHeight,
				bounds.width, bounds.height - UiPainter.itemHeight
						- UiPainter.footerHeight);
		graphics.translate(0, -translateY); // start drawing offset from first
		// line
		int top = translateY + bounds.y;
		int bottom = translateY + bounds.y + bounds.height
				- UiPainter.footerHeight;

		if (fileNameY + fontHeight > top && fileNameY < bottom) {
			graphics.setColor(DeviceUtil.palette[1]);
			int x = 3;
			graphics.drawString(Strings.get("qtj_download_filename"), x,
					fileNameY, Graphics.LEFT | Graphics.TOP);
		}
		if (filenameRect.y + filenameRect.height > top
				&& filenameRect.y < bottom) {
			UiPainter.drawTextField(fileName, null, font, 3, filenameRect.y,
					filenameRect.width, filenameRect.height, 0, false, true,
					true, false, graphics);
			if (selectedIndex == FILENAME) {
				UiPainter.drawFrame(3, filenameRect.y,
						filenameRect.width, filenameRect.height, graphics);
			}
		}

		if (pathY + fontHeight > top && pathY < bottom) {
			graphics.setColor(DeviceUtil.palette[1]);
			graphics.drawString(Strings.get("qtj_download_path"),
					3, pathY, Graphics.LEFT | Graphics.TOP);
		}

		if (pathRect.y + pathRect.height > top && pathRect.y < bottom) {
			UiPainter.drawTextField(savePath, null, font, 3, pathRect.y,
					pathRect.width, pathRect.height, 0, false, true,
					true, false, graphics);
			if (selectedIndex == DIRPATH) {
				// The folder frame takes its height from filenameRect, and layoutControls gives
				// both rectangles the same height.
				UiPainter.drawFrame(3, pathRect.y,
						pathRect.width, filenameRect.height, graphics);
			}
		}

		if (chooseRect.y + chooseRect.height > top && chooseRect.y < bottom) {
			// Draw [Choose] button
			UiPainter.drawButton(selectedIndex == DIRPATH, chooseRect.x,
					chooseRect.y, chooseRect.width, chooseRect.height,
					Strings.get("qtj_download_choose_path"), graphics);
		}

		String softLeft = "";
		String softRight = "";
		if (mode == 1 || mode == 5 || mode == 6) {
			if (sizeY + fontHeight > top && sizeY < bottom) {
				graphics.setColor(DeviceUtil.palette[1]);
				String sizeStr;

				// E.g. 2048 shows "2K", exactly 1024 shows "1024 B", and zero or negative shows
				// the unknown-size text.
				if (fileSize > 1024) {
					sizeStr = (fileSize / 1024) + "K";
				} else if (fileSize > 0) {
					sizeStr = fileSize + " B";
				} else {
					sizeStr = Strings.get("qtj_download_unknown_size");
				}

				String m = Strings.get("qtj_download_size") + ": "
						+ sizeStr;
				graphics.drawString(m, 3, sizeY, Graphics.LEFT
						| Graphics.TOP);
			}
			softLeft = Strings.get("qtj_game_ok");
			softRight = Strings.get("qtj_game_cancel");
		} else if (mode == 2 || mode == 3 || mode == 4) {

			String saveText = "";
			String installText = "";
			// All buttons are drawn together, gated on the row of installRect. Page mode shows no
			// Install button.
			if (installRect.y + installRect.height > top
					&& installRect.y < bottom) {
				if(mode == 4) {
					saveText = Strings.get("qtj_save");
				}else {
					if (installable) {
						installText = Strings.get("qtj_mi_install");
						UiPainter.drawButton(selectedIndex == INSTALL,
								installRect.x, installRect.y,
								installRect.width, installRect.height, installText,
								graphics);
					}
					saveText = Strings.get("qtj_save");
				}
				UiPainter.drawButton(selectedIndex == SAVE,
						saveRect.x, saveRect.y, saveRect.width,
						saveRect.height, saveText, graphics);
				UiPainter.drawButton(selectedIndex == CANCEL,
						cancelRect.x, cancelRect.y, cancelRect.width,
						cancelRect.height, Strings
								.get("qtj_game_cancel"), graphics);
			}
			graphics.setColor(0xF11616);
			// Tip lines are laid out one row apart from tipsY and are culled one by one.
			for (int i = 0; i < tipLines.size(); ++i) {
				int y = tipsY + i * (fontHeight + 3);
				if (y + fontHeight > top && y < bottom) {
					char[] line = (char[]) tipLines.elementAt(i);
					graphics.drawChars(line, 0, line.length, 3, y,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			softRight = Strings.get("qtj_game_back");
		}
		// Undoes the translation and clip so the thumb and bars use screen coordinates.
		graphics.translate(0, translateY); // restore the translation
		MiscUtils.setClipRect(r, graphics);
		UiPainter.drawScrollThumb(translateY, totalRows * (fontHeight + 3), this.bounds.width,
				bounds.y + UiPainter.itemHeight, this.bounds.height - UiPainter.itemHeight - UiPainter.footerHeight, graphics
		);

		// An open alert is painted on top and takes over the soft key labels. Cancel is shown only
		// for the overwrite confirmation.
		if (alert != null) {
			alert.invalidate(false);
			alert.paint(screen.getClipRect().height - UiPainter.footerHeight, graphics);

			softLeft = Strings.get("qtj_game_ok");
			softRight = alert.getId() == BrowserMain.downloadConfirmId ? Strings.get("qtj_game_cancel") : "";
		}
		UiPainter.drawBottomBar(this.bounds, softLeft, softRight, graphics);
	}

	/**
	 * Handles key and pointer events and always reports them as consumed. An open alert receives
	 * every event instead.
	 */
	public final boolean handleInput(final MessageEvent message) {

		if (alert != null) {
			alert.handleEvent(message);
			return true;
		}
		switch (message.getEventType()) {
			case 257: // key pressed
			{
				DownloadScreen screen = this;
				int keyCode = message.wParam;
				int gameAction = screen.screen.getGameAction(keyCode);

				// The left soft key only clears the flag and repaints. The right soft key leaves
				// the screen.
				if (screen.screen.isLeftSoftKey(keyCode)) {
					screen.redraw();
				}

				if (screen.screen.isRightSoftKey(keyCode)) {
					screen.screen.goBack();
				} else {
					// Game action 8 runs the focused control's action.
					if (gameAction == 8) {
						screen.performAction(screen.selectedIndex);
					} else if (gameAction == 1 || gameAction == 2) {

						// key up
						if (screen.scrollOffset > 0) {
							--screen.scrollOffset;
						} else {
							screen.selectedIndex += screen.optionCount - 1;
							screen.selectedIndex %= screen.optionCount;
							// Skips Install, e.g. moving up from Save lands on the folder control.
							if (!screen.installable
									&& screen.selectedIndex == 2) {
								screen.selectedIndex--;
							}
						}
						screen.screen.markDirty(screen.bounds.x, screen.bounds.y, screen.bounds.width, screen.bounds.height);
					} else if (gameAction == 6 || gameAction == 5) {

						// At the last option, down scrolls to the end first, then wraps focus and
						// scroll back to the top.
						if (screen.selectedIndex == screen.optionCount - 1) {
							// scroll down to end first
							if (screen.scrollOffset < screen.totalRows
									- screen.visibleRows) {
								++screen.scrollOffset;
							} else {
								screen.selectedIndex = 0;
								screen.scrollOffset = 0;
							}
						} else {
							// Jumps from the folder control straight to Save when Install is
							// hidden.
							if (!screen.installable && screen.selectedIndex == 1)
								screen.selectedIndex++;
							screen.selectedIndex++;// in case 1 just skip it
						}
						screen.screen.repaint();
					}
				}
				break;
			}
			case 0x104: // pointer pressed
			case 0x105: // pointer dragged
			case 0x106: // pointer released
			{
				MessageEvent evt = message;
				DownloadScreen screen = this;
				// Converts the pointer y into content coordinates by adding the scrolled pixels.
				int y = evt.lParam
						+ screen.scrollOffset
						* (AppConfig.getFontForSize(AppConfig.fontSize)
								.getHeight() + 3);
				if (0x104 == evt.getEventType()) {
					// Hit-tests the press. savedSelection becomes -1 on a miss, otherwise the hit
					// control's index.
					screen.savedSelection = screen.selectedIndex;

					if (screen.filenameRect.contains(evt.wParam, y)) {
						screen.selectedIndex = FILENAME;
					} else if (screen.pathRect.contains(evt.wParam, y)
							|| screen.chooseRect.contains(evt.wParam, y)) {
						screen.selectedIndex = DIRPATH;
					} else if (screen.installRect.contains(evt.wParam, y)) {
						screen.selectedIndex = INSTALL;
					} else if (screen.saveRect.contains(evt.wParam, y)) {
						screen.selectedIndex = SAVE;
					} else if (screen.cancelRect.contains(evt.wParam, y)) {
						screen.selectedIndex = CANCEL;
					} else {
						screen.savedSelection = -1;
					}
					if (screen.savedSelection != -1)
						screen.savedSelection = screen.selectedIndex;
					screen.dragStartY = evt.lParam;
					screen.screen.markDirty(screen.bounds.x, screen.bounds.y, screen.bounds.width, screen.bounds.height);
				} else if (0x105 == evt.getEventType()) {
					int fontHeight = AppConfig
							.getFontForSize(AppConfig.fontSize)
							.getHeight() + 3;
					// Scrolling starts only after the pointer moves a full row, e.g. from 200 to
					// 160 with 19px rows gives delta 2. The offset is clamped to between 0 and
					// totalRows - visibleRows.
					if (Math.abs(evt.lParam - screen.dragStartY) >= fontHeight) {
						screen.dragged = true;

						if (screen.totalRows > screen.visibleRows) {
							int delta = (screen.dragStartY - evt.lParam)
									/ fontHeight;
							screen.scrollOffset += delta;

							if (screen.scrollOffset + screen.visibleRows > screen.totalRows) {
								screen.scrollOffset = screen.totalRows - screen.visibleRows;
							}

							if (screen.scrollOffset < 0) {
								screen.scrollOffset = 0;
							}
							screen.dragStartY = evt.lParam;
							screen.screen.markDirty(screen.bounds.x,
									screen.bounds.y, screen.bounds.width,
									screen.bounds.height);
						}
					}
				} else if (0x106 == evt.getEventType()) {
					// A tap runs the pressed control. A miss passes -1, which matches no case.
					if (!screen.dragged) {
						screen.performAction(screen.savedSelection);
					}
					screen.savedSelection = -1;
					screen.dragged = false;
				}
				break;
			}
			default:
				break;
		}
		return true;
	}

	private int savedSelection;

	/**
	 * Runs the action for a control index. Except on page saves, it then records savePath as the
	 * last folder, even for an index with no case.
	 */
	private void performAction(final int id) {
		switch (id) {
			case FILENAME: {
				String text = fileName;
				// Allows the current name plus 100 more characters, or 100 when there is no name.
				int maxSize = 100;
				if (text != null) {
					maxSize = 100 + text.length();
				}
				TextBox box = new TextBox(
						Strings.get("qtj_download_filename"), text,
						maxSize, TextField.ANY);
				box.addCommand(okCommand);
				box.addCommand(backCommand);
				box.setCommandListener(this);
				// The edited text comes back through commandAction.
				screen.showDisplayable(box, true);
				break;
			}
			case DIRPATH: {
				// Opens the folder browser with this screen passed as its receiver.
				FileBrowser browser = new FileBrowser(screen);
				browser.startUpload(this, Strings.get("otj_directory_browsing"));
				break;
			}
			case INSTALL:
				// Has no break, so it continues into the CANCEL case and repaints after asking to
				// open the URL.
				callback.askOpenLink(url);
			case CANCEL:
				redraw();
				break;
			case SAVE: {
				boolean validName = FileUtil.isValidName(fileName);
				if (!validName) {
					// A blank or null name gets its own message. Other names that FileUtil rejects
					// get the generic error.
					if (fileName == null || fileName.trim().equals("")) {
						alert = new AlertPanel(
								screen,
								Strings
										.get("otj_download_filename_invaild"),
								1, BrowserMain.downloadInfoId, true);
					} else {
						alert = new AlertPanel(
								screen,
								Strings
										.get("otj_download_filename_error"),
								1, BrowserMain.downloadInfoId, true);
					}
				}
				if (!validName) {
					break;
				}
				// Page mode writes the snapshot at once with save. A result of 0 means it
				// succeeded.
				if (mode == 4) {
					int res = save();
					if (res == 0) {
						finished = false;
						screen.repaint();
						callback.pageList.showMessage(Strings
								.get("qtj_save_page_success"), false);
					} else {
						alert = new AlertPanel(screen, Strings
								.get("qtj_ibg_image_save_fail"), 1,
								BrowserMain.downloadInfoId, true);
					}
					break;
				}
				// A URL already known to the download manager gets an overwrite confirmation
				// instead of a new download.
				if (DownloadManagerScreen.containsUrl(url)) {
					alert = new AlertPanel(screen, Strings
							.get("otj_download_override_info"), 1,
							BrowserMain.downloadConfirmId, true);
					break;
				}
				startDownload();
			}
			default:
				break;
		}
		if (mode != 4) { // not save page
			lastSaveDir = savePath;
		}
	}

	public final void redraw() {
		finished = false;
		screen.markDirty(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public final boolean isVisible() {
		return finished;
	}

	public final void setVisible(boolean finish) {
		finished = finish;
	}

	/**
	 * OK copies the TextBox text into fileName, and both commands return to the previous display.
	 * The parameter shadows the screen field, hence super.screen.
	 */
	public final void commandAction(final Command command,
			final Displayable screen) {
		if (command.equals(okCommand)) {
			TextBox pop = (TextBox) screen;
			// Get the filename string
			String filename = pop.getString();
			this.fileName = filename;
		}

		super.screen.goBack();
	}

	/**
	 * Replaces fileName with a name unique within savePath. It runs just before a file is created.
	 */
	private void updateFileName() {
		fileName = FileUtil.uniqueName(fileName, savePath);
	}

	/**
	 * Builds the bytes for the mode and writes them to savePath + fileName through a
	 * FileConnection. It returns 0 on success. On failure it returns a negative code for the step
	 * that failed, or -1 when there is no data or the connection cannot be opened.
	 */
	public final int save() {
		/* get data */
		byte[] data = null;
		if (mode == 5) {
			data = AppConfig.getSplashData();
		} else if (mode == 6) {
			// Mode 6 supplies no data, so the result stays -1.
			data = null;
		} else if (mode == 4) {
			data = callback.snapshotPage(pageIndex);
			// The capacity check uses the raw snapshot size, before the 8 header bytes are added.
			int errCode = FileUtil.checkCapacity(fileName, savePath,
					data.length);
			if (reportError(errCode)) {
				return -1;
			}
			/* create data */
			byte[] fileFlag = new byte[4];
			fileFlag[0] = 1;
			fileFlag[1] = 47;
			fileFlag[2] = 10;
			fileFlag[3] = -4;
			byte[] dataSize = new byte[4];
			// the int takes 4 bytes, one byte each
			int size = data.length;
			// Big-endian length, e.g. 300 = 0x12C is stored as 0, 0, 1, 44.
			dataSize[0] = (byte) (size >> 24);
			dataSize[1] = (byte) ((size >> 16) & 0xFF);
			dataSize[2] = (byte) ((size >> 8) & 0xFF);
			dataSize[3] = (byte) (size & 0xFF);
			byte[] tmp = new byte[size + 8];
			// joins the file marker, the content length and the content
			System.arraycopy(fileFlag, 0, tmp, 0, 4);
			System.arraycopy(dataSize, 0, tmp, 4, 4);
			System.arraycopy(data, 0, tmp, 8, data.length);
			data = tmp;
		} else {
			data = SessionManager.fetchBytes(url);
		}
		/* save */
		int result = -1; // error code
		// Null or empty data skips writing and keeps -1.
		if (data != null && data.length > 0) {
			javax.microedition.io.Connection conn = null;
			java.io.DataOutputStream dos = null;
			String typedName = fileName;
			try {
				if (mode == 4) {
					// The extension is added before uniqueness is checked, so the unique name
					// keeps it.
					fileName += ".rob";
				}
				updateFileName();
				conn = javax.microedition.io.Connector.open(savePath
						+ fileName, javax.microedition.io.Connector.READ_WRITE);
				// Each code is set before the step it names, so an exception leaves the code of
				// the step that threw, e.g. a failing create returns -6.
				result = -5; // open file error
				if (((javax.microedition.io.file.FileConnection) conn)
						.exists())
					((javax.microedition.io.file.FileConnection) conn)
							.delete();
				result = -6; // create file failed
				((javax.microedition.io.file.FileConnection) conn).create();
				result = -7; // open output stream error
				dos = ((javax.microedition.io.file.FileConnection) conn)
						.openDataOutputStream();
				result = -8; // write data exception
				dos.write(data);
				result = -9; // flush stream exception
				dos.flush();
				dos.close();
				conn.close();
				result = 0; // write successful
			} catch (SecurityException e) {
				//
			} catch (Exception e1) {
				//
			} finally {
				// A failed save closes what it opened and keeps the name as it was, so Save
				// again adds the suffix once.
				if (result != 0) {
					fileName = typedName;
					try {
						if (dos != null)
							dos.close();
						if (conn != null)
							conn.close();
					} catch (Exception e2) {
					}
				}
			}
		}
		// Remembers the folder by mode even when writing failed.
		if (mode == 4) {
			pageSaveDir = savePath;
		} else {
			lastSaveDir = savePath;
		}
		// Stores pageSaveDir under a record key different from the one savePath is read from.
		RecordCache.getDb3Instance().putCharArray(
				524310, pageSaveDir.toCharArray());

		return result;
	}

	protected final void onPause() {
	}

	/**
	 * Uses the same concatenation that save passes to Connector.open.
	 */
	public final String fullPath() {
		return savePath + fileName;
	}

	/**
	 * Builds a folder URI from the chosen entry. Only a change, compared ignoring case, is stored
	 * under the key the constructor reads, and it triggers a new layout.
	 */
	public final void put(final String name, final String folder) {
		String newPath = FileUtil.buildUri(name, folder);
		if (newPath.equalsIgnoreCase(savePath) == false) {
			savePath = newPath;
			RecordCache.getDb3Instance().putCharArray(524316,
					savePath.toCharArray());
			layoutControls(); // re-layout after changing path
		}
	}

	public final boolean startDownload() {
		// a saved page always gets the .txt type
		if (mode == 4) {
			// Case is ignored, e.g. "Page.TXT" stays unchanged, and an empty or null name gets no
			// extension.
			if (fileName != null && !fileName.equals("")
					&& !fileName.toLowerCase().endsWith(".txt")) {
				fileName += ".txt";
			}
		}
		updateFileName();
		DownloadFile download = new DownloadFile();
		download.url = url;
		download.rootUrl = savePath;
		download.fileName = fileName;
		// The size is cast to int for the download record and the capacity check.
		download.totalBytes = (int) fileSize;
		if (headers != null) {
			download.referer = (String) headers.get("Referer");
		}
		// Returns false with an alert set when space or support is lacking. Otherwise it creates
		// the file and hands the download to the callback.
		int errCode = FileUtil.checkCapacity(download.fileName,
				download.rootUrl, download.totalBytes);
		if (reportError(errCode)) {
			return false;
		}
		FileUtil.createFile(download.fileName, download.rootUrl);
		callback.addDownload(download);
		redraw();
		return true;
	}

	/**
	 * Maps codes 3, 4, 5 and 6 to alerts and returns true. Every other code, including 0, returns
	 * false and sets no alert.
	 */
	private boolean reportError(int errcode) {
		if (errcode == 5) {
			alert = new AlertPanel(screen, Strings
					.get("otj_download_no_support_file"), 1,
					BrowserMain.downloadInfoId, true);
			return true;
		}
		// Code 3 shows a page-specific message in mode 4 and a download message otherwise.
		if (errcode == 3) {
			String text = "";
			if (mode == 4) {
				text = Strings.get("otj_save_page_no_space");
			} else {
				// NO SPACE or fail to create file
				text = Strings
						.get("otj_download_manager_download_can_not_save");
			}
			alert = new AlertPanel(screen, text, 1, BrowserMain.downloadInfoId,
					true);
			return true;
		}
		if (errcode == 6) {
			alert = new AlertPanel(
					screen,
					Strings.get("otj_download_manager_download_error_securityexception"),
					1, BrowserMain.downloadInfoId, true);
			return true;
		}
		if (errcode == 4) {
			alert = new AlertPanel(screen, Strings
					.get("otj_download_manager_download_error"), 1,
					BrowserMain.downloadInfoId, true);
			return true;
		}
		return false;
	}
}
