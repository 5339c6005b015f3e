import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable
{
  public static final byte MODE_IDLE = 0;
  public static final byte MODE_MENU = 1;
  public static final byte MODE_MAP = 2;
  public static final byte MODE_ATTACK = 3;
  public static final byte MODE_LOAD = 6;
  public static final byte MODE_BUILD = 8;
  public static final byte MODE_CAPTURE = 9;
  public static final byte STATE_END = 12;
  public byte mode;
  public int screenWidth;
  public int screenHeight;
  public int centerX;
  public int offsetX;
  public Graphics graphics;
  public Image backBuffer;
  public static final int BACKGROUND_COLOR = 15645474;
  public int cursorIndex;
  public static final MenuItem FONT_TITLE;
  public static final MenuItem FONT_BODY;
  public static final MenuItem FONT_SMALL;
  public static final MenuItem FONT_HINT;
  public static final MenuItem FONT_LABEL;
  public static final MenuItem FONT_ACCENT;
  public static final MenuItem FONT_MENU;
  public static final MenuItem FONT_ALERT;
  public static final MenuItem ICON_BACK;
  public static final MenuItem ICON_NEXT;
  public FontRenderer textRenderer;
  public SpriteSheet arrowIcons;
  public SpriteSheet choiceIcons;
  public SpriteSheet tileSetBorder;
  public Image fontImageA;
  public Image fontImageB;
  public Image fontImageC;
  public Image imageCache;
  public static boolean musicEnabled;
  public static boolean optionMusicOn;
  public static byte bonusLevel;
  public AiPlayer activeTeam;
  public int currentTeamIndex;
  public ObjectList allUnits;
  public byte lastDirection;
  public byte actionState;
  public byte fadeStep;
  public byte fadeTarget;
  public static MenuItem[] icons;
  public int inputMode;
  public int menuRow;
  public boolean allowAutoAttack;
  public Tile[][] tiles;
  public int mapCols;
  public int mapHeight2;
  public byte cursor2;
  public boolean dirty;
  public int itemWidth;
  public int itemHeight;
  public MenuItem currentIcon;
  public MenuItem[] items;
  public MenuItem pendingItems;
  public byte itemIndex;
  public byte pageType;
  public boolean busy2;
  public int panelHeight;
  public int panelX2;
  public int panelY;
  public int contentY;
  public int arrowLeftX;
  public int arrowRightX;
  public int busyTimer;
  public int fillColor;
  public int tileWidthPx;
  public int scrollY;
  public int stepX;
  public int stepY;
  public MenuItem textBuffer;
  public Player player;
  public byte arrowPadding;
  public byte pulseDirection;
  public byte pulseLimit;
  public byte pulseTicks;
  public byte pulsePeriod;
  public static Random random;

  /** Display a popup page (dialog) above the current screen. */
  private void openPage(MenuItem[] newItems, byte newPageType, boolean reset)
  {
    // change type of page
    items = newItems;
    itemIndex = 0;
    busy2 = true;
    pageType = newPageType;

    // reset popup anim and timer
    if (reset)
    {
      actionState = 15;
      fadeStep = 0;
      fadeTarget = (this.allowAutoAttack ? (byte) 8 : (byte) 0);
      dirty = false;
    }

    // calculate popup bounds
    int newHeight = textRenderer.getLineHeight() + 3 + 7;
    switch (pageType)
    {
    case 3:
      currentIcon = ICON_NEXT;
      newHeight += textRenderer.measureWrappedHeight(items[0], 125);
      break;

    case 4:
      currentIcon = ICON_BACK;
      newHeight += itemHeight;
      break;

    case 2:
      currentIcon = null;
      newHeight = busyTimer + textRenderer.getLineHeight() + 3 + 9 + textRenderer.measureWrappedHeight(items[0], 125);
      break;

    default:
      int tmp = 0;
      int w = 125;
      if (pageType == 1 || pageType == 6) w = 1000;
      for (int i = 0; i < items.length; i++)
      {
        int itemHeightPx = textRenderer.measureWrappedHeight(items[i], w);
        if (itemHeightPx > tmp) tmp = itemHeightPx;
      }
      newHeight += tmp;

      if (inputMode == 2)
        currentIcon = new MenuItem(FONT_BODY);
      else
      {
        int index = (inputMode != 0 ? currentTeamIndex : 0);
        currentIcon = icons[index];
      }
      break;
    }
    newHeight += 6 + arrowIcons.getHeight(2);
    setViewport(144, newHeight, 0);
    panelHeight = scrollY;

    // find popup top-left corner
    panelX2 = (screenWidth - 144) >> 1;
    panelY = (screenHeight - panelHeight) >> 1;

    // find vertical arrows top-left corner (for next/back)
    contentY = panelY + 3;
    arrowLeftX = (panelX2 + 144) - arrowIcons.getWidth(2) - 3;
    arrowRightX = (panelY + panelHeight) - arrowIcons.getHeight(2) - 3;
  }

  /* Check whether the current menu action must be done. */
  private void updatePage()
  {
    // check if current page ended
    if (busy2) return;
    switch (pageType)
    {
    case 7:
      try
      {
        // load screen image
        DataInputStream in = openResource(2, this);
        Image screen = readImage(in);
        in.close();

        // open map resource
        in = openResource(3 + menuRow, this);

        // read tiles data
        byte[] data = readBytes(in);

        // read texts
        MenuItem[] texts = readItems(in);
        in.close();

        // set next state for popup
        startStory(screen, data, texts, (byte)MODE_LOAD);
      }
      catch (IOException e) {}
      break;

    case 6:
      advancePage();
      break;

    case 8:
      setState(MODE_ATTACK, true);
      break;

    case 2:
    case 5:
      // all texts are read: do the most recent action
      resetSelection(true);
      break;

    case 0:
    case 1:
      resetSelection(false);
      break;
    }
  }

  /* Display next item (when a page has several items). */
  private void advanceItem()
  {
    // check no more items can be displayed
    if (itemIndex < items.length - 1)
    {
      // show next item from page
      itemIndex++;
      return;
    }

    // no more items can be displayed
    busy2 = false;
  }

  /* Draw the current popup and its content above the screen. */
  private void paintPanel(Graphics g)
  {
    if (!busy2) return;

    // draw popup background
    int y = contentY;
    setViewport(144, panelHeight, 12294519);
    paintBackground(g, panelX2, panelY);

    // draw team icon and label
    if (pageType == 2)
    {
      int bodyY = panelY + 3;
      int power = bodyY + (busyTimer + 3);
      choiceIcons.drawFrame(g, activeTeam.difficulty, centerX - (busyTimer >> 1), bodyY);
      textRenderer.drawStringAligned(g, activeTeam.settings, centerX, power, 17);
      y = power;
    }
    else
      // draw popup title
      textRenderer.drawStringAligned(g, currentIcon, centerX, contentY, 17);

    // draw separation
    y += textRenderer.getLineHeight();
    g.setColor(7562071);
    g.fillRect(panelX2, y, 144, 2);

    // draw stuff inside popup
    y += 6;
    switch (pageType)
    {
    case 1:
    case 2:
    case 6:
    case 8:
      textRenderer.drawLinesAligned(g, items[itemIndex], centerX, y, 17);
      break;

    case 3:
      textRenderer.drawWrappedText(g, items[0], (panelX2 + 5), y, (panelX2 + 140));
      break;

    case 4:
      drawMinimap(g, centerX - (itemWidth >> 1), y);
      break;

    default:
      textRenderer.drawWrappedText(g, items[itemIndex], (panelX2 + 5), y, (panelX2 + 144 - 4));
      break;
    }

    // draw next items arrow (if any)
    if (itemIndex < items.length - 1)
      arrowIcons.drawFrame(g, 2, arrowLeftX, arrowRightX + arrowPadding);
  }

  /* Delete all menu items. */
  private void clearItems()
  {
    // free memory
    currentIcon = null;
    items = null;
    pendingItems = null;
  }

  /* Create new units around actors that still have units to release. */
  private void spawnUnits()
  {
    // let each matching actor spawn
    for (int k=0; k<allUnits.count; k++)
    {  
      Actor spawnTile = (Actor) allUnits.elements[k];
      if (spawnTile.kind == 4 && spawnTile.dataA > 0 && spawnTile.sequence == 2)
      {
        // get spawnTile position in tiles
        int r = spawnTile.posY / 24;
        int c = spawnTile.posX / 24;

        // how many units may spawnTile create ?
        int newActors = (spawnTile.dataC != 0 ? randomIndex((int)spawnTile.dataC) : 0) + bonusLevel;

        // give a slim chance of spawning
        if (newActors == 0 && spawnTile.dataC == 0 && bonusLevel == 0 && randomIndex(100) < 25)
          newActors = 1;

        // compute maximum number of units which can spawn
        newActors = Math.min(newActors, countPassable(r, c, 8));

        // try to place enough units nearby
        // may not succeed if too close to border or too many units nearby
        int countTry = 0;
        while (newActors > 0 && countTry < 100)
        {
          // new unit tries to start near the actor
          int posY = r + randomInt(2);
          int posX = c + randomInt(2);

          // check if free tile nearby
          if (!(posY < 0 || posY >= mapHeight2 || posX < 0 || posX >= mapCols) && tiles[posY][posX].isFree())
          {
            // spawn new unit !
        	createUnit(posY, posX, 1, spawnTile.dataB + randomInt(1), true);
            spawnTile.dataA--;
            newActors--;
          }

          // try again later
          countTry++;
        }
      }
    }
  }

  /* Change the active tile set. */
  private void setTileSet(SpriteSheet newSpriteSheet)
  {
    // change tile set
    tileSetBorder = newSpriteSheet;

    // prepare textures for quick access
    stepX = tileSetBorder.getWidth(0);
    stepY = tileSetBorder.getHeight(2);
  }

  /* Set dimensions of the tiled texture drawn. */
  private void setViewport(int newWidth, int newHeight, int fillColor)
  {
    // round dimensions to be exact multiples
    this.fillColor = fillColor;
    if (newWidth % stepX > 0) newWidth += stepX - newWidth % stepX;
    if (newHeight % stepY > 0) newHeight += stepY - newHeight % stepY;

    // save dimensions of background
    tileWidthPx = newWidth;
    scrollY = newHeight;
  }

  /* Draw a background around the panel. */
  private void paintBackground(Graphics g, int startX, int startY)
  {
    // use background color if any
    g.translate(startX, startY);
    g.setColor(fillColor);
    g.fillRect(0, 0, tileWidthPx, scrollY);

    // paint center part of background
    for (int i = 0; i < tileWidthPx; i += stepX)
    {
      tileSetBorder.drawFrame(g, 0, i, -4);
      tileSetBorder.drawFrame(g, 1, i, scrollY);
    }

    for (int i = 0; i < scrollY; i += stepY)
    {
      tileSetBorder.drawFrame(g, 2, -4, i);
      tileSetBorder.drawFrame(g, 3, tileWidthPx, i);
    }

    // paint panel corners
    tileSetBorder.drawFrame(g, 4, -4, -4);
    tileSetBorder.drawFrame(g, 5, tileWidthPx, -4);
    tileSetBorder.drawFrame(g, 6, -4, scrollY);
    tileSetBorder.drawFrame(g, 7, tileWidthPx, scrollY);
    g.translate(-startX, -startY);
  }

  /* Draw centered menu item on a background rectangle. */
  private void paintCentered(Graphics g, MenuItem menuItem, int backColor, int x, int y, int minWidth, int anchor)
  {
    // prepare whole text popup
    setViewport(Math.max(textRenderer.measureWidth(menuItem) + 2, minWidth), textRenderer.getLineHeight(), backColor);

    // get top-left corner from center of item
    if (anchor == 17)
    {
      x -= tileWidthPx >> 1;
      y -= scrollY >> 1;
    }

    // draw whole popup
    paintBackground(g, x, y);
    textRenderer.drawStringAligned(g, menuItem, (x + (tileWidthPx >> 1)), (y + (scrollY >> 1)) - (textRenderer.getLineHeight() >> 1) + 1, 17);
  }

  /* Prepare resources and Java ME stuff used by the game. */
  private void initResources()
  {
    // create single instances
    random = new Random(System.currentTimeMillis());
    textBuffer = new MenuItem();

    // create text engine
    textRenderer = new FontRenderer();
  }

  /* Open the packed resource file, positioned at the given entry. */
  private static DataInputStream openResource(int filePos, Object owner)
  {
    // open resource
    DataInputStream in = null;
    try
    {
      // make sure file is inside resources
      in = new DataInputStream(owner.getClass().getResourceAsStream("/res1.dat"));
      int total = in.readInt();
      if (filePos >= 0 && filePos < total)
      {
        // skip useless data from file
        in.skipBytes(filePos << 2);
        int tmp = in.readInt();
        in.skipBytes(tmp);
      }
    }
    catch (IOException e) {}
    return in;
  }

  public static void readFully(DataInputStream in, byte[] b) throws IOException
  {
    readFully(in, b, 0, b.length);
  }

  /* Fill an array with bytes from a file. */
  public static void readFully(DataInputStream in, byte[] b, int offset, int len) throws IOException
  {
    int total = offset + len;
    while (offset < total)
    {
      int read = in.read(b, offset, total - offset);
      if (read == -1) throw new IOException();
      offset += read;
    }
  }

  /* Load a PNG image from a file. */
  public static Image readImage(DataInputStream in) throws IOException
  {
    byte[] tmp = new byte[in.readShort()];
    readFully(in, tmp);
    return Image.createImage(tmp, 0, tmp.length);
  }

  /* Load an array from a file. */
  public static byte[] readBytes(DataInputStream in) throws IOException
  {
    byte[] tmp = new byte[in.read()];
    readFully(in, tmp);
    return tmp;
  }

  /* Load an array of integers from a file. */
  public static int[] readIntArray(DataInputStream in) throws IOException
  {
    int total = in.read();
    int[] tmp = new int[total];
    for (int i = 0; i < total; i++) tmp[i] = in.readInt();
    return tmp;
  }

  /* Read texts from a file. */
  private static MenuItem[] readItems(DataInputStream in) throws IOException
  {
    int total = in.read();
    MenuItem[] items = new MenuItem[total];
    for (int i = 0; i < total; i++)
      items[i] = new MenuItem(in);
    return items;
  }

  private void stopMusic()
  {
    try
    {
      // stop music
      if (player != null)
      {
        player.stop();
        player.deallocate();
      }
    }
    catch (Exception e)
    {}
  }

  private void playMusic(byte musicId)
  {
    try
    {
      // if we have sound, play music with given id
      if (musicEnabled)
      {
    	stopMusic();
        player = Manager.createPlayer(getClass().getResourceAsStream('/' + "m" + musicId), "audio/midi");
        player.setLoopCount(1);
        player.prefetch();
        player.start();
      }
    }
    catch (Exception e)
    {}
  }

  public final void shutdown()
  {
	  stopMusic();
  }

  private static void vibrate2(int d)
  {
    if (optionMusicOn)
    {
      try {  Display.getDisplay(Main.a).vibrate(d * 50);  }
      catch (Exception e)
      {}
    }
  }

  private void initPulse(int limit, int ticks)
  {
	this.arrowPadding = 0;
	this.pulseDirection = 1;
	this.pulseLimit = (byte) limit;
	this.pulsePeriod = (byte)ticks;
	this.pulseTicks = 0;
  }
  
  private void tickPulse()
  {
	pulseTicks++;
	if (pulseTicks == pulsePeriod)
	{
      if (Math.abs(arrowPadding) == pulseLimit) pulseDirection = (byte) - pulseDirection;
      arrowPadding += pulseDirection;
      pulseTicks = 0;
    }
  }

  public static int randomIndex(int totalNeeded)
  {
    return (random.nextInt() >>> 1) % totalNeeded;
  }

  public static int randomInt(int limit)
  {
    return random.nextInt() % limit;
  }

  private void buildBuffer()
  {
    // create image
    imageCache = Image.createImage(screenWidth, screenHeight);
    Graphics g = imageCache.getGraphics();
    drawBackdrop(g);
    fillTiled(g, 0, 0, screenWidth, screenHeight);
  }

  private void drawBackdrop(Graphics g)
  {
    int opImageHeight = fontImageA.getHeight();
    g.drawImage(fontImageA, 0, 0, 20);
    g.setColor(0);
    g.fillRect(0, opImageHeight, screenWidth, screenHeight - opImageHeight);
    g.drawImage(fontImageB, screenWidth - fontImageB.getWidth() - 2, screenHeight - fontImageB.getHeight() - 1, 20);
  }

  private void drawBuffer(Graphics g)
  {
    // check screen images available ?
    if (imageCache == null)
    {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      return;
    }

    // draw image
    g.drawImage(imageCache, 0, 0, 20);
  }

  /* Fill a rectangular area with a repeated texture. */
  private void fillTiled(Graphics g, int x, int y, int width, int height)
  {
    // keep gfx clip bounds
    int clipx = g.getClipX();
    int clipy = g.getClipY();
    int clipw = g.getClipWidth();
    int cliph = g.getClipHeight();

    // restrict clip area
    g.setClip(x, y, width, height);

    // now draw without problem outside area
    for (int x1 = x; x1 < width; x1 += 32)
    {
      for (int y1 = y; y1 < height; y1 += 32)
      {
        g.drawImage(this.fontImageC, x1, y1, 20);
      }
    }

    // restore clip area
    g.setClip(clipx, clipy, clipw, cliph);
  }
}
