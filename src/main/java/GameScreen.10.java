import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen
    extends GameCanvas
    implements Runnable {
    public static final byte MODE_IDLE = 0;
    public static final byte MODE_MENU = 1;
    public static final byte MODE_MAP = MODE_MENU + 1;
    public static final byte MODE_END_TURN = 4;
    public static final byte MODE_LOAD = (byte)(MODE_END_TURN + 1);
    public static final byte MODE_SAVE = MODE_LOAD + 1;
    public static final byte MODE_BUILD = MODE_SAVE + 1;
    public static final byte MODE_EXTRA = 8;
    public static final byte STATE_END = 12;
    public byte mode;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int frameCounter;
    public Graphics graphics;
    public Image backBuffer;
    public int runState;
    public boolean compactMode = false;

    public boolean needsUpdate;
    public boolean needsReload;
    public static final int BACKGROUND_COLOR = 0xEEBB22;
    public static final MenuItem SPRITE_TALK;
    public static final MenuItem SPRITE_ATTACK;
    public static final MenuItem SPRITE_DEFEND;
    public static final MenuItem SPRITE_ITEM;
    public static final MenuItem SPRITE_MAGIC;
    public static final MenuItem TEXT_PREFIX;
    public static final MenuItem TEXT_SEPARATOR;
    public static final MenuItem TEXT_HEADER;
    public static final MenuItem TEXT_FOOTER;
    public static final MenuItem TEXT_NAME;
    public static final MenuItem TEXT_LEVEL;
    public static final MenuItem TEXT_HP;
    public static final MenuItem TEXT_MP;
    public FontRenderer textRenderer;
    public BitmapFont fontRenderer;
    public SpriteSheet arrowIcons;
    public SpriteSheet fontLarge;
    public SpriteSheet fontEffect;
    public SpriteSheet choiceIcons;
    public Sprite cursorSprite2;
    public Image bannerImage;
    public MenuItem[] hintNames;
    public static byte[] tileDataD;

    public AiPlayer activeTeam;

    public int activeTeamIndex;
    public boolean inBattle;
    public int effectX;
    public int effectY;
    public int effectW;
    public int effectH;
    public boolean hasMoves;
    public Player2 selectedUnit;
    public byte actionState;
    public int canvasWidth2;

    public byte layoutMode;
    public int minTopY;
    public boolean allowAutoAttack;
    public Tile[][] tiles;
    public static final byte[][] dirOffsets;
    public int cameraPixelX;
    public int cameraPixelY;
    public byte lastCursor;
    public int lastFrame;
    public byte cursorCol;
    public byte cursorMapY;
    public boolean dirty;
    public int scrollTime;
    public int scrollTarget;
    public int logoWidth;
    public int logoHeight;
    public boolean moveReady;
    public MenuItem tempText;
    public Player2 hoverTile;

    public byte[] actionScript;

    public boolean[] menuSelectedFlags;

    public int[] menuWidths;
    public int menuCursor;
    public int actionCount;
    public int menuRowHeight;

    public int listX;
    public int listY;
    public int listW;
    public int listH;

    public int listTextOffset;
    public int listScrollX;
    public int listScrollY;
    public int listContentW;
    public int listContentH;

    public boolean[] itemVisible;
    public int listCursor;
    public MenuItem listTitle2;
    public MenuItem[] listItems2;
    public boolean listOpening;
    public int listOpenHeight;

    public ObjectList effects;
    public byte[][] effectFrames;

    public byte[] spawnTableA;
    public byte[] spawnTableB;
    public PathQueue[] shotSprites;
    public int shotIndex;
    public int shotCount;
    public ObjectList pathEffects;

    public PathQueue projectile;
    public boolean effectsActive;
    public MenuItem[] items;
    public MenuItem pendingItems;
    public byte pageType;

    public boolean busy2;
    public int busyTimer;
    public int barHeight;

    private void openTooltip(Player2 unit, boolean center) {
        tempText.length = 0;
        tempText.append(TEXT_PREFIX);

        tempText.append(unit.health);
        tempText.append('/');
        tempText.append(unit.maxHealth);
        tempText.append(TEXT_SEPARATOR);
        tempText.append(unit.energy);
        tempText.append('/');
        tempText.append(unit.power);

        if (center) {

            int screenX = toScreenX(unit.posX);
            int screenY = toScreenY(unit.posY);
            scrollTime = screenX - (logoWidth >> 1);

            if (scrollTime < 0) {
                scrollTime = screenX;
            } else if (scrollTime + logoWidth > canvasWidth2) {
                scrollTime = screenX - logoWidth - 12;
            }

            scrollTarget = screenY - logoHeight - 12;
            if (scrollTarget < minTopY) {
                scrollTarget = screenY + 12;
            }
        }
        hoverTile = unit;
    }

    private void updateHoverTip() {
        moveReady = false;
        if (actionState == 0 || actionState == 4
            || actionState == 5 || actionState == 6) {
            Actor occupant = tiles[cursorCol][cursorMapY].occupant;

            if (dirty && !hasMoves && (!inBattle || allowAutoAttack)
                    && occupant != null && occupant != selectedUnit
                    && occupant.kind == 1 && occupant.getDirBits(activeTeamIndex) <= 1
                    && !activeTeam.aggressive) {
                openTooltip((Player2)occupant, true);
                moveReady = true;
            }
        }
    }

    private void drawTooltip2(Graphics graphics) {
        graphics.translate(scrollTime, scrollTarget);
        drawUnit(graphics, hoverTile, 3, 3);
        graphics.drawImage(bannerImage, 0, 0, 20);
        textRenderer.drawStringAligned(graphics, hoverTile.route, 59, 3,
                                       17);

        fontRenderer.drawLines(graphics, tempText, 35, 16, 20);
        graphics.translate( -scrollTime, -scrollTarget);
    }

    private void initMenu() {
        actionScript = new byte[7];

        menuSelectedFlags = new boolean[7];

        menuWidths = new int[7];
        for (int index = 0; index < 7; index++) {
            menuWidths[index] = fontRenderer.measureWidth(hintNames[index]);
        }

        menuRowHeight = arrowIcons.getWidth(15);

        listTextOffset = 11 - fontRenderer.lineHeight >> 1;

        menuCursor = 0;
        actionCount = 0;

        listY = 0;
        listX = 0;
    }

    private void addMenuItem(byte item) {
        if (actionCount < 7) {
            actionScript[actionCount] = item;
            actionCount++;
        }
    }

    private boolean layoutMenu(Player2 unit, boolean first, boolean preferLeft) {

        int screenX = toScreenX(unit.posX);
        int screenY = toScreenY(unit.posY);

        int maxWidth = 0;
        for (int index = 0; index < actionCount; index++) {
            int width;

            if ( (width = menuWidths[actionScript[index]]) > maxWidth) {
                maxWidth = width;
            }
        }

        listW = maxWidth + 11 + 11;
        // round the width to whole border tiles
        listW = (listW - 8) / menuRowHeight * menuRowHeight + 8;

        listH = 8 + actionCount * 12 + 1;

        boolean leftFits = listW + 10 < screenX - 12;

        boolean rightFits = screenX + listW + 10 < screenWidth;
        boolean placeLeft = preferLeft;
        if ( (!leftFits || !placeLeft) && (!rightFits || placeLeft)) {
            placeLeft = leftFits;
        }

        if (placeLeft) {
            listX = screenX - listW - 12 - 5;
        } else {
            listX = screenX + 12 + 5;
        }
        listY = screenY - (listH >> 1);
        if (listY < minTopY) {
            listY = minTopY + 5;
        }
        int bottom = layoutMode != 1 ? 172 : screenHeight;
        if (listY + listH > bottom) {
            listY = bottom - listH - 5;
        }

        if (first) {
            menuCursor = 0;
            menuSelectedFlags[0] = true;
        }
        if (placeLeft == preferLeft) {
            return true;
        } else {
            return false;
        }
    }

    private void moveMenuCursor(int direction) {
        menuSelectedFlags[menuCursor] = false;
        switch (direction) {
            case 0:
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = actionCount - 1;
                }
                break;

            case 1:
                if (menuCursor < actionCount - 1) {
                    menuCursor++;
                } else {
                    menuCursor = 0;
                }
                break;

            case 2:
            case 3:
                if (!layoutMenu(selectedUnit, false,
                                direction == 2)) {
                    vibrate2(barHeight);
                }
                break;
        }

        menuSelectedFlags[menuCursor] = true;
    }

    private void drawMenu(Graphics graphics) {
        graphics.translate(listX, listY);

        graphics.setColor(0xBB9977);
        graphics.fillRect(0, 4,
                          listW, listH - 8);
        graphics.setColor(0x000000);
        graphics.drawLine(0, 4, 0,
                          listH - 4);
        graphics.drawLine(listW - 1, 4, listW - 1,
                          listH - 4);

        for (int x = 4; x < listW - 4;
             x += menuRowHeight) {
            arrowIcons.drawFrame(graphics, 15, x, 0);
            arrowIcons.drawFrame(graphics, 16, x, listH - 4);
        }

        arrowIcons.drawFrame(graphics, 11, 0, 0);
        arrowIcons.drawFrame(graphics, 12, listW - 4, 0);
        arrowIcons.drawFrame(graphics, 13, 0, listH - 4);
        arrowIcons.drawFrame(graphics, 14, listW - 4,
                             listH - 4);

        int rowY = 5;
        for (int row = 0; row < actionCount; row++) {
            if (row == menuCursor) {
                graphics.setColor(0xEEDDDD);
                graphics.fillRect(1, rowY - 1, listW - 2, 13);
            }

            cursorSprite2.setFrame(actionScript[row]);
            ((Layer)cursorSprite2).setPosition(2, rowY);
            cursorSprite2.paint(graphics);

            fontRenderer.drawText(graphics, hintNames[actionScript[row]],
                                  16,
                                  rowY + listTextOffset, 20);
            rowY += 12;
        }

        graphics.translate( -listX, -listY);
    }

    private void setListItems(MenuItem title, MenuItem[] titles) {
        initList(title, titles.length);
        for (int index = 0; index < titles.length; index++) {
            setListItem(index, titles[index], false);
        }
        layoutList();
    }

    private void initList(MenuItem title, int count) {
        listTitle2 = new MenuItem(title);
        listItems2 = new MenuItem[count];

        itemVisible = new boolean[count];

        resetList();
    }

    private void resetList() {
        for (int index = 0; index < itemVisible.length; index++) {
            itemVisible[index] = true;
        }

        listCursor = 0;

        listOpening = true;
        listOpenHeight = 0;

        listScrollY = centerY;
    }

    private void setListItem(int index, MenuItem item, boolean layout) {
        listItems2[index] = new MenuItem(item);
        itemVisible[index] = true;

        if (layout) {
            layoutList();
        }
    }

    private void layoutList() {
        int length = listItems2.length;

        listContentH = (length + 1) * textRenderer.getLineHeight();
        listContentH += length * 1;
        listContentH += 2;
        listContentH += 13;

        int maxWidth = textRenderer.measureWidth(listTitle2);
        for (int index = 0; index < length; index++) {
            int width;

            if ( (width = textRenderer.measureWidth(listItems2[index])) >
                maxWidth) {
                maxWidth = width;
            }
        }

        maxWidth += 12;
        listContentW = Math.max(100, maxWidth);

        listScrollX = screenWidth - listContentW >> 1;

        listScrollY = listOpenHeight == 0 ? centerY : screenHeight - listOpenHeight >> 1;
    }

    private void scrollList(int step) {
        boolean visible = false;

        do {
            listCursor += step;
            if (listCursor < 0) {
                listCursor = listItems2.length - 1;
            } else if (listCursor > listItems2.length - 1) {
                listCursor = 0;
            }

            if (itemVisible[listCursor]) {
                visible = true;
            }
        } while (!visible);
    }

    private void drawList(Graphics graphics) {
        int scrollY = listScrollY;
        graphics.translate(listScrollX, listScrollY);

        fillTiled(graphics, 0, 0, listContentW, listOpenHeight);

        graphics.setColor(0xC0C0C0);
        graphics.drawRect(0, 0, listContentW, listOpenHeight);

        if (!listOpening) {

            int unused = 0;

            textRenderer.selectFont(0xC0C0C0);
            textRenderer.drawStringAligned(graphics, listTitle2,
                                           listContentW >> 1, 5, 17);
            int y = 5 + (4 + textRenderer.getLineHeight());

            graphics.setColor(0xC0C0C0);
            graphics.drawLine(10, y, listContentW - 10, y);
            y += 5;

            for (int index = 0; index < listItems2.length; index++) {
                textRenderer.selectFont(itemVisible[index] ?
                                        index == listCursor ? 0xFFFFFF :
                                        0xFF0000 : 0xFF0000);
                textRenderer.drawStringAligned(graphics, listItems2[index],
                    listContentW >> 1, y, 17);
                y += textRenderer.getLineHeight();
                if (index < listItems2.length - 1) {
                    y++;
                }
            }

        } else {

            // grow the box by half the remaining height each frame
            int step = listContentH - listOpenHeight >> 1;
            listOpenHeight += step == 0 ? 1 : step;
            if (listOpenHeight >= listContentH) {
                listOpenHeight = listContentH;
                listOpening = false;
            }

            listScrollY = screenHeight - listOpenHeight >> 1;
        }

        textRenderer.selectFont(0);

        graphics.translate( -listScrollX, -scrollY);
    }

    private void clearList() {
        itemVisible = null;
        listTitle2 = null;
        listItems2 = null;
    }

    private void readEffectData(DataInputStream stream) throws IOException {

        effectFrames = new byte[10][];
        for (int index = 0; index < 10; index++) {
            effectFrames[index] = readBytes(stream);
        }

        effects = new ObjectList();
        pathEffects = new ObjectList();

        shotSprites = new PathQueue[15];
        for (int index = 0; index < 15; index++) {
            shotSprites[index] = new PathQueue();
        }
        projectile = new PathQueue();
    }

    private void resetEffectTimers() {
        for (int index = 0; index < effects.size; index++) {
            ( (Effect)effects.items[index]).life = 0;
        }
    }

    private void updateEffects() {

        if (shotIndex < shotCount) {
            fireShot(10);
        }
        for (int index = 0; index < effects.size; index++) {
            Effect effect;

            if ( (effect = (Effect)effects.items[index]).life > 0) {
                switch (effect.kind) {
                    case 0:
                        byte[] frames;

                        int frameIndex =
                            (frames = effectFrames[effect.param]).length - effect.life;

                        // each byte packs an x step (low nibble) and a y step (high nibble)
                        byte offsetX = (byte) ( (frames[frameIndex] & 0xf) - 8);
                        byte offsetY = (byte) ( (frames[frameIndex] >> 4 & 0xf) -
                                               8);

                        effect.x += offsetX + (byte) randomInt(4);
                        effect.y += offsetY + (byte) randomInt(4);

                        break;

                    case 1:
                        effect.x2 = effect.x;
                        effect.y2 = effect.y;

                        PathQueue queue;

                        queue = shotSprites[effect.param];
                        queue.advance(20);

                        effect.x = (short) queue.x;
                        effect.y = (short) queue.y;

                        break;

                    case 2:
                        effect.x2 = effect.x;
                        effect.y2 = effect.y;

                        projectile.advance(20);

                        effect.x = (short) projectile.x;
                        effect.y = (short) projectile.y;
                        break;

                    case 3:
                        effect.x2 += (short) randomInt(5);
                        effect.y2 += (short) randomInt(5);

                        if (effect.param != 0) {
                            Effect linked;

                            (linked = (Effect)pathEffects.items[effect.param - 1]).x =
                                effect.x2;
                            linked.y = effect.y2;
                        }

                        effect.frame = (byte) randomInt(64);
                        break;

                    case 4:
                        effect.x = (short) (effect.x2 + randomInt(3));
                        effect.y = (short) (effect.y2 + randomInt(3));
                        break;

                    case 5:
                        projectile.advance(20);

                        effect.x = (short) projectile.x;
                        effect.y = (short) projectile.y;
                        break;

                    case 6:
                        effect.frame++;
                        if (randomIndex(5) <= 1) {
                            addFlashEffect(effect.x + randomInt(12),
                                           effect.y + randomInt(12),
                                           effect.param - 1);
                        }
                        break;

                    case 7:
                        effect.frame++;

                        if (effect.life == 1) {
                            addSpinEffect(effect.x, effect.y, effect.param - 1);
                        }
                        break;

                    case 8:
                        effect.y -= randomIndex(3) + 1;

                        if ( (effect.life & 0x3) == 1) {
                            addRiseEffect(effect.x2, effect.y2, effect.param - 1);
                        }
                        break;

                    case 9:
                        effect.frame++;
                        break;

                    case 10:
                    case 11:
                        // cycle through the eight frames starting at 41
                        effect.frame -= 41;
                        effect.frame = (byte)( (effect.frame + 1) % 8);
                        effect.frame += 41;

                        boolean fire = effect.kind == 10;

                        if (effect.param-- > 0 && randomIndex(100) < 25) {
                            addBlastEffect(effect.x2, effect.y2, 1, effect.param,
                                           fire, 20);
                        }

                        if (fire && effect.life == 1 && randomIndex(100) < 25) {
                            addRingEffect(effect.x, effect.y, 20);
                        }

                        break;

                    case 12:
                        effect.frame -= 49;

                        if (effect.param == 0) {

                            effect.frame++;
                            if (effect.frame == 7) {
                                effect.frame = 4;
                            }
                        } else {
                            effect.frame--;
                        }

                        if (effect.life == 1 && effect.param == 0) {
                            effect.param = 1;
                            effect.life = 4;
                        }
                        effect.frame += 49;
                        break;
                }

                effect.life--;
            }
        }
    }

    private boolean hasActiveEffects() {
        effectsActive = false;
        for (int index = 0; index < effects.size; index++) {

            if ( ( (Effect)effects.items[index]).life > 0) {
                effectsActive = true;
                return true;
            }
        }

        return false;
    }

    private void triggerTileEvent(Player2 unit) {

        byte kind = unit.equipment[0];

        if (tileDataD[kind] == 1) {
            addBurstEffect(effectX - 12, effectY - 12,
                           unit.variant);
        }

        effectX += dirOffsets[unit.variant][1] * 12;
        effectY += dirOffsets[unit.variant][0] * 12;

        switch (kind) {
            case 0:
                shotIndex = 0;
                shotCount = 1;
                fireShot(6);
                break;

            case 1:

                shotCount = 5;
                shotIndex = 0;
                for (int index = 0; index < 5; index++) {
                    fireShot(11);
                }
                break;

            case 2:
                shotIndex = 0;
                shotCount = 15;
                fireShot(10);
                break;

            case 3:
                startProjectileEffect();
                break;

            case 4:
                startPathEffect();
                break;

            case 5:
                startRingEffect();
                break;

            case 6:
                startIconEffect(unit.directionTo(effectW, effectH, 8));
                break;
        }

        refreshNearbyUnits(effectY / 24, effectX / 24, 1);
        effectsActive = true;
    }

    private void addBurstEffect(int x, int y, int dir) {
        Effect effect;

        (effect = obtainEffect()).kind = 9;
        effect.life = 5;

        switch (dir) {
            case 0:
                y -= 13;
                effect.frame = 0;
                break;

            case 1:
                x += 4;
                y += 7;
                effect.frame = 5;
                break;

            case 2:
                x -= 12;
                y += 2;
                effect.frame = 10;
                break;

            case 3:
                x += 19;
                y += 2;
                effect.frame = 15;
                break;
        }
        effect.x = (short) x;
        effect.y = (short) y;
    }

    private void addFootprints(int x, int y) {
        spawnParticles(x, y, spawnTableA, 0, 8);
        refreshNearbyUnits(y / 24, x / 24, 1);
    }

    private void addSmoke(int x, int y) {
        spawnParticles(x, y, spawnTableB, 8, 8);
    }

    // table[i] gives how many particles follow motion pattern i
    private void spawnParticles(int x, int y, byte[] table, int frameBase,
                                int range) {
        for (int index = 0; index < effectFrames.length; index++) {
            for (int count = 0; count < table[index]; count++) {
                Effect effect;

                (effect = obtainEffect()).x = (short) x;
                effect.y = (short) y;
                effect.param = (byte) index;
                effect.kind = 0;

                effect.frame = (byte) (frameBase + randomIndex(range));
                effect.life = (byte) effectFrames[effect.param].length;

                effectsActive = true;
            }
        }
    }

    private void startProjectileEffect() {
        projectile.start(effectX, effectY, effectW, effectH);

        Effect effect;
        (effect = obtainEffect()).x = (short) effectX;
        effect.y = (short) effectY;
        effect.x2 = (short) projectile.x;
        effect.y2 = (short) projectile.y;

        effect.kind = 2;

        effect.frame = 17;
        effect.life = (byte) (projectile.length / 20 + 1);
    }

    private void startPathEffect() {
        projectile.start(effectX, effectY, effectW, effectH);

        pathEffects.size = 0;

        int index = 0;
        while (projectile.position < projectile.length) {
            Effect effect;

            (effect = obtainEffect()).kind = 3;
            effect.life = 10;
            effect.frame = 0;
            effect.param = (byte) index;
            effect.x2 = (short) projectile.x;
            effect.y2 = (short) projectile.y;

            projectile.advance(10);

            effect.x = (short) projectile.x;
            effect.y = (short) projectile.y;

            pathEffects.add(effect);

            index++;
        }
    }

    private void fireShot(int spread) {

        PathQueue queue;

        (queue = shotSprites[shotIndex]).start(effectX, effectY,
                                           effectW + randomInt(spread),
                                           effectH + randomInt(spread));

        Effect effect;

        (effect = obtainEffect()).x = effect.x2 = (short) effectX;
        effect.y = effect.y2 = (short) effectY;

        effect.kind = 1;
        effect.param = (byte) shotIndex;
        effect.frame = 16;
        effect.life = (byte) (queue.length / 20 + 1);

        shotIndex++;
    }

    private void startRingEffect() {
        projectile.start(effectX, effectY, effectW, effectH);

        int count = projectile.length / 25;
        if (projectile.length % 25 > 0) {
            count++;
        }
        if (count == 0) {
            count = 1;
        }

        for (int index = 0; index < 25; index++) {
            Effect effect;
            (effect = obtainEffect()).frame = (byte) (19 + index / 6);
            if(effect.frame>22)effect.frame=22;
            effect.x = (short) (projectile.
                                x - (fontLarge.getWidth(effect.frame) >> 1));
            effect.y = (short) (projectile.
                                y - (fontLarge.getHeight(effect.frame) >> 1));
            effect.x2 = effect.x;
            effect.y2 = effect.y;
            effect.kind = 4;
            effect.life = 20;

            projectile.advance(count);
        }
    }

    private void startIconEffect(int icon) {
        projectile.start(effectX, effectY, effectW, effectH);

        Effect effect;
        (effect = obtainEffect()).x = (short) effectX;
        effect.y = (short) effectY;
        effect.kind = 5;
        effect.frame = (byte) (33 + icon);
        effect.life = (byte) (projectile.length / 20 + 1);
    }

    private void addSpinEffect(int x, int y, int index) {
        if (index >= 0) {

            Effect effect;

            (effect = obtainEffect()).x = (short) x;
            effect.y = (short) y;
            effect.x2 = effect.x;
            effect.y2 = effect.y;
            effect.kind = 7;

            effect.frame = 27;
            effect.life = 6;
            effect.param = (byte) index;

            effectsActive = true;
        }
    }

    private void addRiseEffect(int x, int y, int index) {
        if (index >= 0) {
            Effect effect;

            (effect = obtainEffect()).x2 = (short) x;
            effect.y2 = (short) y;
            effect.x = (short) (x + randomInt(12));
            effect.y = (short) y;
            effect.kind = 8;

            effect.frame = 18;
            effect.life = (byte) (10 + randomInt(5));
            effect.param = (byte) index;

            effectsActive = true;
        }
    }

    private void addFlashEffect(int x, int y, int index) {
        if (index >= 0) {
            Effect effect;

            (effect = obtainEffect()).x = (short) x;
            effect.y = (short) y;
            effect.kind = 6;

            effect.frame = 23;
            effect.life = 4;
            effect.param = (byte) index;

            effectsActive = true;
        }
    }

    private void addBlastEffect(int x, int y, int count, int index,
                                boolean fire, int life) {
        if (life <= 0) {
            return;
        }

        for (int blast = 0; blast < count; blast++) {

            Effect effect;

            (effect = obtainEffect()).x = (short) (x + randomInt(10));
            effect.y = (short) (y + randomInt(8));
            effect.x2 = (short) x;
            effect.y2 = (short) y;
            effect.kind = fire ? (byte) 10 : (byte) 11;

            effect.frame = (byte) (41 + randomIndex(8));
            effect.life = (byte) life;
            effect.param = (byte) index;

            effectsActive = true;
        }
    }

    private void addRingEffect(int x, int y, int life) {

        Effect effect;
        (effect = obtainEffect()).x = (short) x;
        effect.y = (short) y;
        effect.kind = 12;
        effect.frame = 49;
        effect.life = (byte) life;
        effect.param = 0;

        effectsActive = true;
    }

    // reuses a finished effect before growing the pool
    private Effect obtainEffect() {
        for (int index = 0; index < effects.size; index++) {
            Effect effect;
            if ( (effect = (Effect)effects.items[index]).life <= 0) {
                return effect;
            }
        }

        Effect effect = new Effect();
        effects.add(effect);
        return effect;
    }

    private void drawEffects(Graphics graphics) {
        graphics.translate( -cameraPixelX, -cameraPixelY);

        for (int index = 0; index < effects.size; index++) {
            Effect effect;

            if ( (effect = (Effect)effects.items[index]).life > 0) {

                switch (effect.kind) {
                    case 0:
                    case 4:
                    case 8:
                        fontLarge.drawFrame(graphics, effect.frame,
                                            effect.x, effect.y);
                        break;

                    case 1:
                        graphics.setColor(0xFFFFFF);
                        graphics.drawLine(effect.x, effect.y, effect.x2,
                                          effect.y2);
                        fontLarge.drawFrameCentered(graphics, effect.frame,
                            effect.x, effect.y);
                        break;

                    case 2:
                        graphics.setColor(0x0000C0);
                        graphics.drawLine(effect.x, effect.y, effect.x2,
                                          effect.y2);
                        fontLarge.drawFrameCentered(graphics, effect.frame,
                            effect.x, effect.y);
                        break;

                    case 3:
                        graphics.setColor(64 + effect.frame, 64 + effect.frame,
                                          0xFF);
                        graphics.drawLine(effect.x, effect.y, effect.x2,
                                          effect.y2);
                        graphics.drawLine(effect.x + 1, effect.y + 1,
                                          effect.x2, effect.y2);
                        graphics.drawLine(effect.x, effect.y, effect.x2 + 1,
                                          effect.y2 + 1);
                        break;

                    case 5:
                    case 6:
                    case 7:
                        fontLarge.drawFrameCentered(graphics, effect.frame,
                            effect.x, effect.y);
                        break;

                    case 9:
                        fontEffect.drawFrame(graphics, effect.frame, effect.x,
                                             effect.y);
                        break;

                    case 10:
                    case 11:
                    case 12:
                        fontLarge.drawFrame(graphics, effect.frame,
                                            effect.x -
                                            (fontLarge.getWidth(effect.frame) >> 1),
                                            effect.y -
                                            fontLarge.getHeight(effect.frame));

                        break;
                }
            }
        }

        graphics.translate(cameraPixelX, cameraPixelY);
    }

    private void resetBusyState() {
        busy2 = false;
        busyTimer = choiceIcons.getHeight(0);

        pageType = 0;
        pendingItems = new MenuItem();
    }

    private void showSingleItem(MenuItem item, byte pageType, boolean flag) {
        if (item != null) {
            pendingItems.length = 0;
            pendingItems.append(item);
        }

        items = new MenuItem[1];
        items[0] = pendingItems;

        openPage(items, pageType, flag);
    }
}
