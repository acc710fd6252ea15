import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static String title = "";
	public CanvasTask task;
	public boolean running = true;
	public static int pressedKeys;
	public static int heldKeys;
	public static int releasedKeys;
	private static Font font;
	public static Random random;
	public static DataInputStream input;
	public static int timerOption;
	public static int counter;
	public static int secondaryCounter;
	public static boolean usePreflipped;
	public static boolean stopGame;
	public static boolean soundOn;
	public static String resourcePath;
	public static int levelIndex;
	public static final int[] levelDirection;
	private static int[][] tileMap;
	private static int[][] tileMapOverlay;
	public static byte[][] collisionMap;
	public static boolean hasOverlay;
	public static int mapWidth;
	public static int mapHeight;
	private static int tilesPerRow;
	public static int cameraX;
	public static int cameraY;
	public static int playerScreenX;
	public static int playerScreenY;
	public static byte[] objectCounts;
	public static int[][] objectX;
	public static int[][] objectY;
	public static int[][] objectActive;
	public Image tiles;
	public Image tilesFlipped;
	public Image spriteImage;
	public static long timerStart;
	public static int seconds;
	public static int minutes;
	public static int savedSeconds;
	public static int savedMinutes;
	public static int shownSeconds;
	public static boolean timerRunning;
	public static byte iMilli;
	public static byte lastState;
	public static byte resumeState;
	public static Resource[] resources;
	public static Entity[] entities13;
	public static Entity[] entities17;
	public static Entity[] entities19;
	public static Entity[] entities23;
	public static Entity[] entities16;
	public static int[][] entityData16;
	public static Entity[] entities1;
	public static Entity[] entities5;
	public static Entity[] entities14;
	public static Entity[] entities25;
	public static Entity[] entities27;
	public static Entity[] entities33;
	public DirectGraphics directGraphics;

	public final void run() { // main loop
		Thread.yield();
		iMilli = 0;
		while (!stopGame) {
			repaint();
			serviceRepaints();
		}
		stopMusic();
		uMIDlet.instance.notifyDestroyed();
	}

	public final void paint(Graphics graphics) {
		graphics.setFont(font);
		update();
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		long frameStart = System.currentTimeMillis();
		render(graphics);
		// hold each frame for at least 50 ms
		while (System.currentTimeMillis() - frameStart < 50L) {
			Thread.yield();
		}
		shownSeconds = seconds;
		if (timerRunning) {
			updateTimer();
		}
	}

	private static void resetTimer() {
		timerStart = 0L;
		seconds = 0;
		minutes = 0;
		timerRunning = false;
	}

	/**
	 * Unlike resetTimer, this also clears the saved time, so the next reading starts from 0:00.
	 */
	private static void startTimer() {
		timerStart = System.currentTimeMillis();
		seconds = 0;
		minutes = 0;
		savedSeconds = 0;
		savedMinutes = 0;
		timerRunning = true;
	}

	/**
	 * Pausing keeps the time so far. resumeTimer restarts the clock from now, and updateTimer adds
	 * the saved part back.
	 */
	private static void pauseTimer() {
		savedSeconds = seconds;
		savedMinutes = minutes;
		timerRunning = false;
	}

	private static void resumeTimer() {
		timerStart = System.currentTimeMillis();
		timerRunning = true;
	}

	/**
	 * Time since the last start or resume is added to the saved time. Example: saved 2:50 plus 25
	 * s elapsed gives 75 s, so 3 minutes and 15 seconds. If the clock goes backwards, the start is
	 * reset rather than allowing a negative elapsed time.
	 */
	private static void updateTimer() {
		long elapsed;
		if ((elapsed = System.currentTimeMillis() - timerStart) < 0L) {
			elapsed = 0L;
			timerStart = System.currentTimeMillis();
		}
		seconds = (int) (elapsed / 1000L);
		minutes = (seconds + savedSeconds) / 60 + savedMinutes;
		seconds = (seconds + savedSeconds) % 60;
	}

	/**
	 * Keys are cleared so none stays held while hidden. State 40 is left as it is. When already in
	 * state 1, lastState and resumeState keep their earlier values. State 18 also stops the timer
	 * and resumes into 38.
	 */
	public final void hideNotify() {
		pressedKeys = 0;
		heldKeys = 0;
		releasedKeys = 0;
		if (iMilli == 40) {
			return;
		}
		if (iMilli != 1) {
			lastState = iMilli;
			byte resume;
			if (iMilli == 18) {
				pauseTimer();
				timerOption = 0;
				timerRunning = false;
				resume = 38;
			} else {
				resume = iMilli;
			}
			resumeState = resume;
		}
		iMilli = 1;
		stopMusic();
	}

	public final void showNotify() {}

	/**
	 * Resource.prepare runs before the stream is read from "/<id>.o". Any exception is swallowed,
	 * leaving resources[id] as the new, unloaded Resource.
	 */
	private static void loadResource(int id) {
		resources[id] = new Resource();
		Resource.prepare(id);
		resourcePath = new StringBuffer("/").append(id).append(".o").toString();
		try {
			input = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
			resources[id].load(input);
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void unloadResource(int id) {
		resources[id] = null;
		Resource.release(id);
	}

	/**
	 * Strict comparisons mean boxes that only share an edge do not intersect, e.g. (0,0,10,10) and
	 * (10,0,10,10).
	 */
	private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		if (x1 < x2 + w2 && y1 < y2 + h2 && x2 < x1 + w1 && y2 < y1 + h1) {
			return true;
		}
		return false;
	}

	// little-endian 16-bit value
	public static short readShort(DataInputStream stream) {
		byte[] buffer = new byte[2];
		try {
			for (int n = 0; n < 2; n++) {
				buffer[n] = (byte) stream.read();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Example: bytes 0x34, 0x12 give 0x1234. Values of 32768 or more come out negative after
		// the short cast.
		return (short) ((buffer[0] & 0xff) + (buffer[1] & 0xff) * 256);
	}

	// little-endian 32-bit value
	private static int readInt(DataInputStream stream) {
		byte[] buffer = new byte[4];
		try {
			for (int n = 0; n < 4; n++) {
				buffer[n] = (byte) stream.read();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return (buffer[0] & 0xff) + (buffer[1] & 0xff) * 256 + (buffer[2] & 0xff) * 256 * 256
				+ (buffer[3] & 0xff) * 256 * 256 * 256;
	}

	/**
	 * Reads a little-endian 16-bit value from a byte array. The low byte is sign-corrected after
	 * adding, so {0xFF, 0x01} gives (1 << 8) - 1 + 256 = 511.
	 */
	public static final short getShort(byte[] bytes, int offset) {
		short high;
		if ((high = bytes[offset + 1]) < 0) {
			high += 256;
		}
		short value = (short) ((high << 8) + bytes[offset]);
		if (bytes[offset] < 0) {
			value += 256;
		}
		return value;
	}

	private static void clearLevel() {
		objectCounts = null;
		objectX = null;
		objectY = null;
		objectActive = null;
		entities13 = null;
		entities1 = null;
		entities5 = null;
		entities14 = null;
		entities25 = null;
		entities17 = null;
		entities23 = null;
		entities16 = null;
		entityData16 = null;
		entities33 = null;
		entities27 = null;
		tileMap = null;
		tileMapOverlay = null;
		collisionMap = null;
	}

	/**
	 * Map file layout: width and height in pixels, one int per 16x16 tile (row by row), the same
	 * again for the overlay when hasOverlay is set, one byte per 8x8 collision cell, then 50
	 * object types, each a count byte followed by that many cell indices. The returned count
	 * covers everything before the object section.
	 */
	private static int loadMap(DataInputStream stream) throws Exception {
		int bytesRead = 0;
		short width = readShort(stream);
		short height = readShort(stream);
		bytesRead += 4;
		mapWidth = width;
		mapHeight = height;
		tileMap = new int[width / 16][height / 16];
		collisionMap = new byte[width / 8][height / 8];
		if (hasOverlay) {
			tileMapOverlay = new int[width / 16][height / 16];
		}
		int tileCols = width / 16;
		int tileRows = height / 16;
		for (int row = 0; row < tileRows; row++) {
			for (int col = 0; col < tileCols; col++) {
				tileMap[col][row] = readInt(stream);
				bytesRead += 4;
			}
		}
		if (hasOverlay) {
			for (int row = 0; row < tileRows; row++) {
				for (int col = 0; col < tileCols; col++) {
					tileMapOverlay[col][row] = readInt(stream);
					bytesRead += 4;
				}
			}
		}
		int cellCols = width / 8;
		int cellRows = height / 8;
		for (int row = 0; row < cellRows; row++) {
			for (int col = 0; col < cellCols; col++) {
				collisionMap[col][row] = (byte) stream.readUnsignedByte();
				bytesRead++;
			}
		}
		objectCounts = new byte[50];
		objectX = new int[50][];
		objectY = new int[50][];
		objectActive = new int[50][];
		for (int type = 0; type < 50; type++) {
			// A count above 127 turns negative through the byte cast, so each count must stay at
			// or below 127.
			byte count = (byte) stream.readUnsignedByte();
			objectCounts[type] = count;
			if (count != 0) {
				objectX[type] = new int[count];
				objectY[type] = new int[count];
				objectActive[type] = new int[count];
				// Entity arrays are created before the position loop so that the per-object setup
				// below can fill them by index.
				if (type == 13) {
					entities13 = new Entity[objectCounts[type]];
				}
				if (type == 1) {
					entities1 = new Entity[objectCounts[type]];
				}
				if (type == 14) {
					entities14 = new Entity[objectCounts[type]];
				}
				if (type == 25) {
					entities25 = new Entity[objectCounts[type]];
				}
				if (type == 33) {
					entities33 = new Entity[objectCounts[type]];
				}
				if (type == 27) {
					entities27 = new Entity[objectCounts[type]];
				}
				if (type == 5) {
					entities5 = new Entity[objectCounts[type]];
				}
				if (type == 17) {
					entities17 = new Entity[objectCounts[type]];
				}
				if (type == 19) {
					entities19 = new Entity[objectCounts[type]];
				}
				if (type == 23) {
					entities23 = new Entity[objectCounts[type]];
				}
				if (type == 16) {
					entities16 = new Entity[objectCounts[type]];
					entityData16 = new int[objectCounts[type]][2];
				}
				for (int n = 0; n < count; n++) {
					int cell = readInt(stream);
					// cell index to the centre of an 8x8 cell
					objectX[type][n] = cell % (mapWidth / 8) * 8 + 4;
					objectY[type][n] = cell / (mapWidth / 8) * 8 + 4;
					objectActive[type][n] = 1;
					// These types start inactive. Later per-type setup may override this flag.
					if (type == 9 || type == 7 || type == 13 || type == 11) {
						objectActive[type][n] = 0;
					}
					if (type == 13) {
						entities13[n] = new Entity(2, n);
						entities13[n].setAnimation(0);
					}
					if (type == 18) {
						// place the camera around the start point, clamped to the map
						playerScreenX = levelDirection[levelIndex] == 1 ? 40 : 200;
						playerScreenY = 184;
						cameraX = objectX[type][n] - playerScreenX;
						cameraY = objectY[type][n] - playerScreenY;
						if (cameraX < 0) {
							playerScreenX += cameraX;
							cameraX = 0;
						}
						if (cameraX > mapWidth - 240) {
							playerScreenX += cameraX - (mapWidth - 240);
							cameraX = mapWidth - 240;
						}
						if (cameraY < 0) {
							playerScreenY += cameraY;
							cameraY = 0;
						}
						if (cameraY > mapHeight - 320) {
							playerScreenY += cameraY - (mapHeight - 320);
							cameraY = mapHeight - 320;
						}
						// Keeps the player at least 4 pixels inside the 240-wide screen.
						if (playerScreenX < 4) {
							playerScreenX = 4;
						}
						if (playerScreenX > 236) {
							playerScreenX = 236;
						}
					}
					if (type == 1) {
						entities1[n] = new Entity(3, n);
						entities1[n].x = objectX[type][n];
						entities1[n].y = objectY[type][n];
						initEntity(type, n);
					}
					if (type == 14) {
						entities14[n] = new Entity(13, n);
						entities14[n].x = objectX[type][n];
						entities14[n].y = objectY[type][n];
						entities14[n].setAnimation(0);
						objectActive[type][n] = 0;
						entities14[n].period = 10;
						entities14[n].facing = 1;
					}
					if (type == 25) {
						entities25[n] = new Entity(12, n);
						entities25[n].x = objectX[type][n];
						entities25[n].y = objectY[type][n];
						entities25[n].setAnimation(0);
						objectActive[type][n] = 1;
						entities25[n].period = 10;
						entities25[n].facing = 0;
					}
					if (type == 27) {
						entities27[n] = new Entity(10, n);
						entities27[n].x = objectX[type][n];
						entities27[n].y = objectY[type][n];
						entities27[n].setAnimation(0);
						objectActive[type][n] = 1;
					}
					if (type == 33) {
						entities33[n] = new Entity(0, n);
						entities33[n].mode = 1;
						entities33[n].x = objectX[type][n];
						entities33[n].y = objectY[type][n];
						entities33[n].setAnimation(0);
						objectActive[type][n] = 0;
						entities33[n].period = 10;
						entities33[n].facing = 0;
						entities33[n].range = 200;
					}
					if (type == 5) {
						entities5[n] = new Entity(3, n);
						entities5[n].x = objectX[type][n];
						entities5[n].y = objectY[type][n];
						initEntity(type, n);
					}
					if (type == 17) {
						entities17[n] = new Entity(8, n);
						entities17[n].setAnimation(0);
						objectActive[type][n] = 0;
					}
					if (type == 19) {
						entities19[n] = new Entity(5, n);
						entities19[n].setAnimation(0);
						objectActive[type][n] = 0;
					}
					if (type == 23) {
						entities23[n] = new Entity(9, n);
						entities23[n].setAnimation(4);
						entities23[n].x = objectX[type][n];
						entities23[n].y = objectY[type][n];
					}
					if (type == 16) {
						entities16[n] = new Entity(9, n);
						entities16[n].setAnimation(7);
						entities16[n].x = objectX[type][n];
						entities16[n].y = objectY[type][n];
						setupEntity16(n);
					}
				}
			}
		}
		return bytesRead;
	}

	private void drawTiles(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		int camX = cameraX;
		int camY = cameraY;
		// Recomputed every frame from the sheet width, which fixes how tile numbers map to sheet
		// rows.
		tilesPerRow = this.tiles.getWidth() / 16;
		int firstCol = camX / 16;
		int firstRow = camY / 16;
		int lastCol = (camX + 240) / 16;
		int lastRow = (camY + 320) / 16;
		if (firstCol < 0) {
			firstCol = 0;
		}
		if (firstRow < 0) {
			firstRow = 0;
		}
		if (lastCol > mapWidth / 16 - 1) {
			lastCol = mapWidth / 16 - 1;
		}
		if (lastRow > mapHeight / 16 - 1) {
			lastRow = mapHeight / 16 - 1;
		}
		for (int col = firstCol; col <= lastCol; col++) {
			for (int row = firstRow; row <= lastRow; row++) {
				int transform = 0;
				int tile;
				// A tile value of -1 leaves the cell as the black fill.
				if ((tile = tileMap[col][row]) != -1) {
					// the top bits of a tile hold its flip: 24576 both, 8192 horizontal, 16384 vertical
					if (tile >= 0x60000000) {
						transform = 24576;
						tile -= 0x60000000;
					} else if (tile >= 0x40000000) {
						transform = 8192;
						tile -= 0x40000000;
					} else if (tile >= 0x20000000) {
						transform = 16384;
						tile -= 0x20000000;
					}
					int srcX = tile % tilesPerRow * 16;
					int srcY = tile / tilesPerRow * 16;
					int width = this.tiles.getWidth();
					int height = this.tiles.getHeight();
					// The whole tile sheet is drawn, offset so that the wanted tile falls inside
					// this 16x16 clip.
					graphics.setClip(col * 16 - camX, row * 16 - camY, 16, 16);
					if (transform == 0) {
						graphics.drawImage(this.tiles, col * 16 - camX - srcX, row * 16 - camY - srcY, 0);
					} else if (transform == 8192) {
						if (usePreflipped) {
							// After a horizontal flip, the tile at srcX sits at width - 16 - srcX.
							// Example: a 128-wide sheet with srcX 32 puts the tile at 80, so the
							// sheet is drawn at cellX - 80.
							graphics.drawImage(tilesFlipped, col * 16 - camX + 16 - width + srcX, row * 16 - camY - srcY, 0);
						} else {
							this.directGraphics.drawImage(this.tiles, col * 16 - camX + 16 - width + srcX,
									row * 16 - camY - srcY, 0, transform);
						}
					} else if (transform == 16384) {
						this.directGraphics.drawImage(this.tiles, col * 16 - camX - srcX,
								row * 16 - camY + 16 - height + srcY, 0, transform);
					} else {
						this.directGraphics.drawImage(this.tiles, col * 16 - camX + 16 - width + srcX,
								row * 16 - camY + 16 - height + srcY, 0, transform);
					}
				}
			}
		}
	}

	private static int getCollision(int x, int y) {
		int cellX = x / 8;
		int cellY = y / 8;
		// x / 8 truncates toward zero, so x from -7 to 7 all give cell 0. Row 0 and column 0 are
		// rejected along with anything outside the map, returning -2.
		if (cellX > 0 && cellX < mapWidth / 8 && cellY > 0 && cellY < mapHeight / 8) {
			return collisionMap[cellX][cellY];
		}
		return -2;
	}
}
