import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   public static final byte MODE_IDLE = 0;
   public static final byte MODE_MENU = 1;
   public static final byte MODE_MAP = 2;
   public static final byte MODE_ATTACK = 3;
   public static final byte MODE_BATTLE = 4;
   public static final byte MODE_END_TURN = 5;
   public static final byte MODE_LOAD = 6;
   public static final byte MODE_CAPTURE = 9;
   public static final byte STATE_END = 12;
   public byte mode;
   public boolean active;
   public int screenWidth;
   public int screenHeight;
   public int offsetX;
   public Graphics graphics;
   public Image backBuffer;
   public int canvasWidth;
   public static final MenuItem TEXT_STYLE_TITLE;
   public static final MenuItem TEXT_STYLE_LABEL;
   public static final MenuItem TEXT_STYLE_VALUE;
   public static final MenuItem backLabel;
   public static final MenuItem TEXT_STYLE_HINT;
   public static final MenuItem TEXT_STYLE_NAME;
   public static final MenuItem TEXT_STYLE_STAT;
   public static final MenuItem TEXT_STYLE_DESC;
   public static final MenuItem TEXT_STYLE_BUTTON;
   public static final MenuItem TEXT_STYLE_ERROR;
   public static final MenuItem TEXT_STYLE_SCORE;
   public static final MenuItem TEXT_STYLE_TIP;
   public static final MenuItem TEXT_STYLE_WIN;
   public static final MenuItem FONT_MENU;
   public static final MenuItem TEXT_STYLE_LABEL2;
   public static final MenuItem TEXT_STYLE_LABEL3;
   public static final MenuItem TEXT_STYLE_LABEL4;
   public static final MenuItem TEXT_STYLE_LABEL5;
   public TextRenderer fontRenderer;
   public SpriteSheet arrowIcons;
   public SpriteSheet cardRenderer;
   public SpriteSheet hudIconE;
   public Image tileSheet;
   public Image bannerImage;
   public static byte[] descriptionBytes;
   public static byte[] statBytes;
   public static byte[] minHealthByType;
   public static MenuItem[] titleTexts;
   public static MenuItem[] slotTextsB;
   public static MenuItem[] slotTextsA;
   public static MenuItem[] slotTextsC;
   public static MenuItem[] slotTextsD;

   private void promoteToFront(Tile tile) {
      int found = -1;

      for(int idx = 0; idx < this.openCount; ++idx) {
         if (this.mapSpawns[idx] == tile) {
            found = idx;
            break;
         }
      }

      if (found == -1) {
         return;
      } else {
         Tile first = this.mapSpawns[0];
         this.mapSpawns[0] = this.mapSpawns[found];
         this.mapSpawns[found] = first;
         this.siftDown(0);
      }
   }

   private void resetOpenList() {
      this.mapSpawns = new Tile[this.mapCols * this.mapHeight2];
      this.openCount = 0;
   }

   // Best-first search over the tile grid; with weighUnits set, occupied tiles cost extra or block.
   public final byte findRoute(int startRow, int startCol, int goalRow, int goalCol, boolean weighUnits) {
      this.resetTiles();

      for(int idx = 0; idx < this.openCount; ++idx) {
         this.mapSpawns[idx] = null;
      }

      this.openCount = 0;
      Tile start = this.tiles[startRow][startCol];
      start.estimate = 0;
      start.cost = 0;
      start.parent = null;
      start.state = 1;
      this.pushOpenNode(start);

      while(this.openCount != 0) {
         Tile current = this.popOpenNode();
         current.state = 2;

         for(byte dir = 0; dir < 4; ++dir) {
            byte row = (byte)(current.row + dirOffsets[dir][0]);
            byte col = (byte)(current.col + dirOffsets[dir][1]);
            if (row >= 0 && row < this.mapHeight2 && col >= 0 && col < this.mapCols) {
               Tile next = this.tiles[row][col];
               boolean canEnter = true;
               int cost = current.cost + 1;
               if (weighUnits) {
                  if (!next.walkable) {
                     canEnter = false;
                  } else if (next.unit != null) {
                     if (next.unit.kind == 1) {
                        Player2 unit = (Player2)next.unit;
                        if (this.teams[unit.slotB].aggressive) {
                           cost += 5;
                        } else {
                           cost += 2;
                        }
                     } else if (next.unit.kind == 3) {
                        canEnter = next.row == goalRow && next.col == goalCol;
                     } else {
                        canEnter = false;
                     }
                  } else if (next.building != null) {
                     if (next.building.statusFlags == 1) {
                        canEnter = false;
                     } else if (next.building.sequence == 0) {
                        cost += 2;
                     }
                  }
               } else {
                  canEnter = next.isEmpty();
               }

               if (canEnter) {
                  if (next.state == 0) {
                     next.parent = current;
                     next.cost = cost;
                     next.state = 1;
                     next.estimateTo(goalRow, goalCol);
                     next.direction = dir;
                     this.pushOpenNode(next);
                     if (next.row == goalRow && next.col == goalCol) {
                        return this.tracePath(goalRow, goalCol, weighUnits);
                     }
                  } else if (next.state == 1 && cost < next.cost) {
                     next.parent = current;
                     next.cost = cost;
                     next.direction = dir;
                     next.estimateTo(goalRow, goalCol);
                     this.promoteToFront(next);
                  }
               }
            }
         }
      }

      return -1;
   }

   // Copies the found path into the list; with weighUnits set it is cut at the first occupied tile.
   private byte tracePath(int row, int col, boolean weighUnits) {
      Tile node = this.tiles[row][col];

      int length;
      for(length = 0; node != null; ++length) {
         node = node.parent;
      }

      this.openCount = length;
      node = this.tiles[row][col];

      for(int idx = length - 1; idx >= 0; --idx) {
         this.mapSpawns[idx] = node;
         node = node.parent;
      }

      for(int idx = 0; idx < this.openCount - 1; ++idx) {
         this.mapSpawns[idx].direction = this.mapSpawns[idx + 1].direction;
      }

      if (!weighUnits) {
         return 0;
      } else {
         for(int idx = 1; idx < this.openCount - 1; ++idx) {
            Tile step;
            if ((step = this.mapSpawns[idx]).walkable) {
               if (step.unit != null) {
                  if (step.unit.kind == 1) {
                     Player2 unit = (Player2)step.unit;
                     if (this.teams[unit.slotB].aggressive) {
                        this.openCount = idx + 1;
                        if (idx > 1) {
                           return 0;
                        }

                        return 3;
                     }

                     this.openCount = idx + 1;
                     if (idx > 1) {
                        return 0;
                     }

                     return 1;
                  }
               } else if (step.building != null && step.building.sequence == 0) {
                  this.openCount = idx + 1;
                  if (idx > 1) {
                     return 0;
                  }

                  return 2;
               }
            }
         }

         return 0;
      }
   }

   public final void resetTiles() {
      for(int row = 0; row < this.mapHeight2; ++row) {
         for(int col = 0; col < this.mapCols; ++col) {
            Tile tile;
            (tile = this.tiles[row][col]).cost = -1;
            tile.estimate = -1;
            tile.parent = null;
            tile.state = 0;
         }
      }

   }

   public final void spreadCosts(byte row, byte col, byte steps, byte maxSteps, boolean walkableOnly) {
      if (steps < maxSteps) {
         ++steps;

         for(byte dir = 0; dir < 4; ++dir) {
            byte nextRow = (byte)(row + dirOffsets[dir][0]);
            byte nextCol = (byte)(col + dirOffsets[dir][1]);
            if (nextRow >= 0 && nextRow < this.mapHeight2 && nextCol >= 0 && nextCol < this.mapCols) {
               Tile tile = this.tiles[nextRow][nextCol];
               boolean canEnter;
               if (walkableOnly) {
                  canEnter = tile.walkable;
               } else {
                  canEnter = tile.isEmpty();
               }

               if (canEnter && (tile.cost == -1 || steps < tile.cost)) {
                  tile.cost = steps;
                  this.spreadCosts(nextRow, nextCol, steps, maxSteps, walkableOnly);
               }
            }
         }

      }
   }

   public final void markReachable(byte row, byte col) {
      this.tiles[row][col].cost = 1;

      for(byte dir = 0; dir < 4; ++dir) {
         byte nextRow = (byte)(row + dirOffsets[dir][0]);
         byte nextCol = (byte)(col + dirOffsets[dir][1]);
         Tile tile;
         if (nextRow >= 0 && nextRow < this.mapHeight2 && nextCol >= 0 && nextCol < this.mapCols && (tile = this.tiles[nextRow][nextCol]).walkable && tile.cost == -1) {
            this.markReachable(nextRow, nextCol);
         }
      }

   }

   public final Actor findAdjacentTarget(int row, int col) {
      for(int dir = 0; dir < 4; ++dir) {
         int nextRow = row + dirOffsets[dir][0];
         int nextCol = col + dirOffsets[dir][1];
         if (nextRow >= 0 && nextRow < this.mapHeight2 && nextCol >= 0 && nextCol < this.mapCols) {
            Tile tile;
            if ((tile = this.tiles[nextRow][nextCol]).building != null && tile.unit == null) {
               return tile.building;
            }

            if (tile.unit != null) {
               if (tile.unit.kind == 3 && tile.unit.sequence == 0) {
                  return tile.unit;
               }

               if (tile.unit.kind == 7 && tile.unit.statusFlags != 0) {
                  return tile.unit;
               }
            }
         }
      }

      return null;
   }

   private int countPassable(int row, int col, int dirCount) {
      int count = 0;

      for(int dir = 0; dir < dirCount; ++dir) {
         int nextRow = row + dirOffsets[dir][0];
         int nextCol = col + dirOffsets[dir][1];
         if (nextRow >= 0 && nextRow < this.mapHeight2 && nextCol >= 0 && nextCol < this.mapCols && this.tiles[nextRow][nextCol].isEmpty()) {
            ++count;
         }
      }

      return count;
   }

   public AiPlayer activeTeam;
   public int activeTeamIndex;
   public ObjectList allUnits;
   public Player2 selectedUnit;
   public byte fadeTarget;
   public int canvasWidth2;
   public int canvasHeight2;
   public int visibleWidth;
   public int visibleHeight;
   public int viewCols;
   public int viewRows;
   public byte layoutMode;
   public int minTopY;
   public AiPlayer[] teams;
   public static byte[] playerTeams;
   public Tile[][] tiles;
   public int mapCols;
   public int mapHeight2;
   public int mapPixelWidth;
   public int mapPixelHeight;
   public static final byte[][] dirOffsets;
   public Tile[] mapSpawns;
   public int openCount;
   public byte cameraState;
   public int cameraPixelX;
   public int cameraPixelY;
   public int maxCameraX;
   public int maxCameraY;
   public int panStep;
   public int panSteps;
   public int panDx;
   public int panDy;
   public int panStartX;
   public int panStartY;
   public PathQueue cameraAnim;
   public int targetX;
   public int targetY;
   public Actor movingUnit2;
   public int tileRow;
   public int endRow;
   public int tileCol;
   public int endCol;
   public int tileOffsetX;
   public int tileOffsetY;
   public byte cursor2;
   public int groupIndex;
   public int walkSteps;
   public int maxWalkX;
   public int lastMoveId;
   public int lastTileId;
   public int mapWidth;
   public int cursorX2;
   public int cursorY2;
   public byte cursorCol;
   public byte cursorMapY;
   public boolean dirty;
   public int walkDirection;
   public boolean walking;
   public int itemWidth;
   public int itemHeight;
   public final int[] teamColors = {16711680, 255};
   public final int[] blinkColors = {16777215, 14540253, 12303291, 10066329};
   public int blinkIndex;
   public ObjectList[] miniGroups;
   public int[] miniGroupColors;
   public Image minimap;
   public byte menuPage;
   public int panelMaxWidth;
   public int menuPageCount;
   public int panelSlide;
   public int panelTargetX;
   public int panelX;
   public int panelTextX;
   public Player2 focusUnit;
   public MenuItem actionMenu;
   public Player2 focusTarget;
   public int tooltipTextX;
   public int tooltipTextY;
   public int tooltipTextWidth;
   public int tooltipTextHeight;
   public int tooltipLeft;
   public int tooltipTop;
   public int tooltipWidth;
   public int tooltipHeight;
   public int tooltipIconX;
   public int tooltipIconY;
   public int tooltipIconSize;
   public int tooltipArrow;
   public int idleTicks;
   public int idleLimit;
   public int scrollTime;
   public int scrollTarget;
   public int logoWidth;
   public int logoHeight;
   public boolean moveReady;
   public MenuItem tempText;
   public Player2 hoverTile;
   public MenuItem textBuffer;
   public byte arrowPadding;

   private void resetView() {
      this.movingUnit2 = null;
      this.cameraState = 0;
      this.cameraPixelY = 0;
      this.cameraPixelX = 0;
      this.cameraAnim = new PathQueue();
      this.clampCamera();
   }

   private void updateCamera() {
      switch(this.cameraState) {
      case 1:
         this.centerCameraOn(this.movingUnit2.posX, this.movingUnit2.posY, true);
         return;
      case 2:
         this.centerCameraOn(this.cursorX2, this.cursorY2, true);
         return;
      case 3:
         if (this.cameraAnim.position < this.cameraAnim.length) {
            int step;
            if ((step = (this.cameraAnim.length - this.cameraAnim.position >> 1) + 1) > 50) {
               step = 50;
            }

            this.cameraAnim.advance(step);
            this.cameraPixelX = this.cameraAnim.currentX;
            this.cameraPixelY = this.cameraAnim.currentY;
            this.clampCamera();
            return;
         }

         this.cameraState = 0;
         this.setWalkPosition(this.targetX, this.targetY);
         return;
      case 4:
         if (this.panStep < this.panSteps) {
            this.cameraPixelX = this.panStartX + this.randomInt(2) * this.panDx;
            this.cameraPixelY = this.panStartY + this.randomInt(2) * this.panDy;
            ++this.panStep;
         } else {
            this.cameraPixelX = this.panStartX;
            this.cameraPixelY = this.panStartY;
            this.cameraState = 0;
         }

         this.clampCamera();
         break;
      default:
         break;
      }

   }

   private void clampCamera() {
      this.maxCameraX = this.mapPixelWidth - this.visibleWidth;
      this.maxCameraY = this.mapPixelHeight - this.visibleHeight;
      if (this.cameraPixelX < 0) {
         this.cameraPixelX = 0;
      } else if (this.cameraPixelX > this.maxCameraX) {
         this.cameraPixelX = this.maxCameraX;
      }

      if (this.cameraPixelY < 0) {
         this.cameraPixelY = 0;
      } else if (this.cameraPixelY > this.maxCameraY) {
         this.cameraPixelY = this.maxCameraY;
      }

      this.tileRow = this.cameraPixelY / 24;
      this.tileCol = this.cameraPixelX / 24;
      this.tileOffsetX = -(this.cameraPixelX % 24);
      this.tileOffsetY = -(this.cameraPixelY % 24);
      this.endRow = this.tileRow + this.viewRows + (this.tileOffsetY == 0 ? 0 : 1);
      this.endCol = this.tileCol + this.viewCols + (this.tileOffsetX == 0 ? 0 : 1);
      if (this.endRow >= this.mapHeight2) {
         this.endRow = this.mapHeight2;
      }

      if (this.endCol >= this.mapCols) {
         this.endCol = this.mapCols;
      }

   }

   private void centerCameraOn(int x, int y, boolean tileCenter) {
      int viewHeight = this.layoutMode != 0 && this.layoutMode != 2 ? this.screenHeight : 172;
      this.cameraPixelX = x - (this.visibleWidth >> 1) + (tileCenter ? 12 : 0);
      this.cameraPixelY = y - (viewHeight >> 1) + (tileCenter ? 12 : 0);
      this.clampCamera();
      this.setWalkPosition(x, y);
   }

   private void scrollTo(int x, int y, boolean tileCenter) {
      int viewHeight = this.layoutMode != 0 && this.layoutMode != 2 ? this.screenHeight : 172;
      int destX = x - (this.visibleWidth >> 1) + (tileCenter ? 12 : 0);
      int destY = y - (viewHeight >> 1) + (tileCenter ? 12 : 0);
      if (destX < 0) {
         destX = 0;
      } else if (destX > this.maxCameraX) {
         destX = this.maxCameraX;
      }

      if (destY < 0) {
         destY = 0;
      } else if (destY > this.maxCameraY) {
         destY = this.maxCameraY;
      }

      this.cameraAnim.begin(this.cameraPixelX, this.cameraPixelY, destX, destY);
      if (this.cameraAnim.length > 0) {
         this.targetX = x;
         this.targetY = y;
         this.cameraState = 3;
      } else {
         this.setWalkPosition(x, y);
      }
   }

   private void scrollToCenterOf(int x1, int y1, int x2, int y2, boolean tileCenter) {
      this.scrollTo(x1 + x2 >> 1, y1 + y2 >> 1, tileCenter);
   }

   private boolean isNearViewport(int x1, int y1, int x2, int y2) {
      int dx = Math.abs(x2 - x1);
      int dy = Math.abs(y2 - y1);
      if (dx < this.canvasWidth2 - 24 && dy < this.canvasHeight2 - 24) {
         return true;
      } else {
         return false;
      }
   }

   private void startPanning(int steps, int dx, int dy) {
      this.panSteps = steps;
      this.panDx = dx;
      this.panDy = dy;
      this.panStep = 0;
      this.panStartX = this.cameraPixelX;
      this.panStartY = this.cameraPixelY;
      this.cameraState = 4;
   }

   private int toScreenX(int x) {
      return x + 12 - this.cameraPixelX;
   }

   private int toScreenY(int y) {
      return y + 12 - this.cameraPixelY;
   }

   private void resetScrollBounds() {
      this.maxWalkX = this.mapPixelWidth - 24;
      this.lastMoveId = this.mapPixelHeight - 24;
      this.lastTileId = this.cursorY2 = 0;
      this.mapWidth = this.cursorX2 = 0;
      this.cursorMapY = this.cursorCol = 0;
      this.dirty = true;
      this.walking = false;
   }

   private void startWalk(int direction) {
      if (this.walking) {
         while(this.walking) {
            this.stepWalk();
         }
      }

      this.walking = true;
      switch(direction) {
      case 0:
         this.walkDirection = 0;
         break;
      case 1:
         this.walkDirection = 1;
         break;
      case 2:
         this.walkDirection = 2;
         break;
      case 3:
         this.walkDirection = 3;
         break;
      default:
         this.walking = false;
      }

      if (this.walking) {
         this.walkSteps = 0;
      }

   }

   private void stepWalk() {
      if (this.walking) {
         int dx = 0;
         int dy = 0;
         if (this.walkSteps < 2) {
            this.cursorX2 += dirOffsets[this.walkDirection][1] * 12;
            this.cursorY2 += dirOffsets[this.walkDirection][0] * 12;
            ++this.walkSteps;
            if (this.cursorX2 < 0) {
               this.cursorX2 = 0;
            } else if (this.cursorX2 > this.maxWalkX) {
               this.cursorX2 = this.maxWalkX;
            }

            if (this.cursorY2 < 0) {
               this.cursorY2 = 0;
            } else if (this.cursorY2 > this.lastMoveId) {
               this.cursorY2 = this.lastMoveId;
            }

            this.lastTileId = this.toScreenX(this.cursorX2);
            this.mapWidth = this.toScreenY(this.cursorY2);
            if (this.lastTileId < 0) {
               dx = this.lastTileId;
            } else if (this.lastTileId + 10 > this.visibleWidth) {
               dx = this.lastTileId + 10 - this.visibleWidth;
            }

            if (this.mapWidth < 0) {
               dy = this.mapWidth;
            } else if (this.mapWidth + 10 > this.visibleHeight) {
               dy = this.mapWidth + 10 - this.visibleHeight;
            }

            if (dx != 0 || dy != 0) {
               this.cameraPixelX += dx;
               this.cameraPixelY += dy;
               this.clampCamera();
               this.lastTileId = this.toScreenX(this.cursorX2);
               this.mapWidth = this.toScreenY(this.cursorY2);
            }
         } else {
            this.walking = false;
         }

         this.cursorCol = (byte)(this.cursorY2 / 24);
         this.cursorMapY = (byte)(this.cursorX2 / 24);
      } else {
         this.lastTileId = this.toScreenX(this.cursorX2);
         this.mapWidth = this.toScreenY(this.cursorY2);
      }

   }

   private void setWalkPosition(int x, int y) {
      this.cursorX2 = x;
      this.cursorY2 = y;
      this.cursorCol = (byte)(this.cursorY2 / 24);
      this.cursorMapY = (byte)(this.cursorX2 / 24);
      this.lastTileId = this.toScreenX(x);
      this.mapWidth = this.toScreenY(y);
   }

   private void buildMinimap() {
      this.itemWidth = this.mapCols * 4;
      this.itemHeight = this.mapHeight2 * 4;
      this.minimap = Image.createImage(this.itemWidth, this.itemHeight);
      Graphics graphics = this.minimap.getGraphics();
      int y = 0;

      for(int row = 0; row < this.mapHeight2; ++row) {
         int x = 0;

         for(int col = 0; col < this.mapCols; ++col) {
            Tile tile = this.tiles[row][col];
            int sheetRow = tile.tileIndex >> 3;
            graphics.setClip(x, y, 4, 4);
            graphics.drawImage(this.tileSheet, x - 4 * (tile.tileIndex & 7), y - 4 * sheetRow, 20);
            if (tile.unit != null && tile.unit.kind == 6) {
               this.arrowIcons.drawFrame(graphics, 18, x, y);
            }

            x += 4;
         }

         y += 4;
      }

      this.miniGroups = new ObjectList[3];
      this.miniGroups[0] = this.teams[0].units;
      this.miniGroups[1] = this.teams[1].units;
      this.miniGroups[2] = this.allUnits;
      this.miniGroupColors = new int[3];
      this.miniGroupColors[0] = this.teamColors[playerTeams[0]];
      this.miniGroupColors[1] = this.teamColors[playerTeams[1]];
      this.miniGroupColors[2] = 16776960;
   }

   private void drawMinimap(Graphics graphics, int x, int y) {
      graphics.translate(x, y);
      graphics.setColor(7562071);
      graphics.drawRect(-1, -1, this.itemWidth + 1, this.itemHeight + 1);
      graphics.drawImage(this.minimap, 0, 0, 20);

      for(int group = 0; group < this.miniGroups.length; ++group) {
         ObjectList list = this.miniGroups[group];

         for(int idx = 0; idx < list.size; ++idx) {
            Actor actor;
            byte visibility;
            if ((actor = (Actor)list.items[idx]).kind != 6 && actor.kind != 5 && (visibility = actor.getDirBits(this.activeTeamIndex)) != 3) {
               switch(visibility) {
               case 0:
               case 1:
                  graphics.setColor(this.miniGroupColors[group]);
                  break;
               case 2:
                  graphics.setColor(16711935);
               }

               graphics.fillRect(actor.posX / 24 * 4, actor.posY / 24 * 4, 4, 4);
            }
         }
      }

      graphics.translate(-x, -y);
   }

   private void initMapView() {
      this.focusUnit = this.selectedUnit != null ? this.selectedUnit : this.activeTeam.findNextUnitIn((Actor)null, 1, false);
      this.blinkIndex = 0;
      this.menuPage = 0;
      this.panelMaxWidth = Math.max(this.itemWidth, 126);
      this.menuPageCount = this.panelMaxWidth;
      this.centerOnSelectedTile();
      this.panelX = this.panelTargetX;
      this.panelSlide = 0;
      onReturn(false);
      this.fadeTarget = 2;
   }

   private void centerOnSelectedTile() {
      this.openTooltip(this.focusUnit, false);
      this.scrollTime = 0;
      this.scrollTarget = 75 - (this.logoHeight >> 1);
      this.panelSlide = this.logoWidth;
      this.panelTextX = this.logoWidth - this.arrowIcons.getWidth(1) >> 1;
      this.panelTargetX = this.screenWidth - this.itemWidth;
      int markerX = this.focusUnit.posX / 24 * 4;
      int markerLeft;
      if (this.logoWidth > (markerLeft = this.panelTargetX + markerX) - 4) {
         this.panelTargetX = this.logoWidth + 4;
      }

   }

   private void drawSidePanel(Graphics graphics) {
      this.drawBuffer(graphics);
      int delta = this.panelTargetX - this.panelX;
      this.panelX += delta >> 1;
      int panelLeft = this.panelX;
      int top = 75 - (this.itemHeight >> 1);
      graphics.translate(panelLeft + this.menuPageCount, top);
      this.setViewport(this.itemWidth, this.itemHeight, 0);
      this.paintBackground(graphics, 0, 0);
      this.drawMinimap(graphics, 0, 0);
      ++this.blinkIndex;
      if (this.blinkIndex == this.blinkColors.length) {
         this.blinkIndex = 0;
      }

      graphics.setColor(this.blinkColors[this.blinkIndex]);
      graphics.fillRect(this.focusUnit.posX / 24 * 4, this.focusUnit.posY / 24 * 4, 4, 4);
      graphics.translate(-panelLeft - this.menuPageCount, -top);
      this.drawHud(graphics, false);
      graphics.translate(25, 144 + this.menuPageCount);
      this.setViewport(126, 76, 15645474);
      this.paintBackground(graphics, 0, 0);
      byte type = this.focusUnit.equipment[0];
      this.textBuffer.length = 0;
      this.textBuffer.append(titleTexts[type]);
      this.textBuffer.append('\n');
      this.textBuffer.append(TEXT_STYLE_LABEL2);
      this.textBuffer.append(minHealthByType[type]);
      this.textBuffer.append('\n');
      this.textBuffer.append(TEXT_STYLE_LABEL3);
      this.textBuffer.append(this.focusUnit.ammo);
      this.textBuffer.append('\n');
      this.textBuffer.append(TEXT_STYLE_LABEL4);
      this.textBuffer.append(statBytes[type]);
      this.textBuffer.append('\n');
      this.textBuffer.append(TEXT_STYLE_LABEL5);
      this.textBuffer.append(descriptionBytes[type]);
      this.fontRenderer.drawText(graphics, this.textBuffer, 3, 1, 20);
      this.cardRenderer.drawPortrait(graphics, type, 96, 18);
      graphics.setColor(7562071);
      graphics.fillRect(0, 37, 126, 1);
      graphics.fillRect(0, 57, 126, 1);
      graphics.fillRect(63, 38, 1, 38);
      byte slot = this.focusUnit.equipment[1];
      this.hudIconE.drawFrame(graphics, 0, 2, 40);
      this.fontRenderer.drawText(graphics, slot != -1 ? slotTextsB[slot] : FONT_MENU, 20, 41, 20);
      slot = this.focusUnit.equipment[2];
      this.hudIconE.drawFrame(graphics, 1, 66, 40);
      this.fontRenderer.drawText(graphics, slot != -1 ? slotTextsC[slot] : FONT_MENU, 84, 41, 20);
      slot = this.focusUnit.equipment[3];
      this.hudIconE.drawFrame(graphics, 2, 2, 59);
      this.fontRenderer.drawText(graphics, slot != -1 ? slotTextsA[slot] : FONT_MENU, 20, 60, 20);
      slot = this.focusUnit.equipment[4];
      this.hudIconE.drawFrame(graphics, 3, 66, 59);
      this.fontRenderer.drawText(graphics, slot != -1 ? slotTextsD[slot] : FONT_MENU, 84, 60, 20);
      graphics.translate(-25, -144 - this.menuPageCount);
      graphics.translate(-this.menuPageCount - this.panelSlide, 0);
      this.drawTooltip2(graphics);
      this.arrowIcons.drawFrame(graphics, 1, this.panelTextX, 54 - this.arrowPadding);
      this.arrowIcons.drawFrame(graphics, 2, this.panelTextX, 90 + this.arrowPadding);
      graphics.translate(this.menuPageCount + this.panelSlide, 0);
      switch(this.menuPage) {
      case 0:
         this.menuPageCount >>= 1;
         if (this.menuPageCount == 0) {
            this.menuPage = 1;
         }
         break;
      case 1:
         if (this.panelSlide > 0) {
            this.panelSlide >>= 1;
         }
         break;
      case 2:
         this.menuPageCount <<= 1;
         if (this.menuPageCount >= this.panelMaxWidth) {
            this.fadeTarget = 0;
         }
      }

   }

   private void initTooltip() {
      this.tooltipIconSize = this.arrowIcons.getHeight(6);
      this.idleTicks = 0;
      this.idleLimit = 0;
   }

   private void showTooltipFor(Player2 target, MenuItem text, int frames) {
      this.setupTooltip(this.toScreenX(target.posX), this.toScreenY(target.posY), text, frames);
      this.focusTarget = target;
   }

   private void setupTooltip(int x, int y, MenuItem text, int frames) {
      frames <<= 1;
      this.focusTarget = null;
      this.actionMenu = text;
      this.idleLimit = frames;
      this.idleTicks = 0;
      this.tooltipTextWidth = this.fontRenderer.textWidth(this.actionMenu);
      this.tooltipTextHeight = this.fontRenderer.textHeight(this.actionMenu);
      this.tooltipWidth = this.tooltipTextWidth + 8;
      this.tooltipHeight = this.tooltipTextHeight + 8;
      this.layoutTooltip(x, y);
   }

   // Places the bubble right of or left of the point and above or below it, picking the arrow frame to match.
   private void layoutTooltip(int x, int y) {
      byte gapX = 0;
      byte gapY = 0;
      byte below = 0;
      byte right = 0;
      if (x + gapX + this.tooltipWidth < this.canvasWidth2 - 5) {
         this.tooltipLeft = x + gapX;
         this.tooltipIconX = this.tooltipLeft + 10;
         right = 1;
      } else {
         this.tooltipLeft = x - gapX - this.tooltipWidth;
         this.tooltipIconX = this.tooltipLeft + this.tooltipWidth - 20;
      }

      if (y - gapY - this.tooltipHeight - this.tooltipIconSize > 5 + this.minTopY) {
         this.tooltipTop = y - this.tooltipIconSize - 1 - this.tooltipHeight - 5;
         this.tooltipIconY = this.tooltipTop + this.tooltipHeight;
      } else {
         this.tooltipIconY = y + 6;
         this.tooltipTop = this.tooltipIconY + this.tooltipIconSize - 1;
         below = 1;
      }

      this.tooltipTextX = this.tooltipLeft + (this.tooltipTextWidth >> 1) + 4;
      this.tooltipTextY = this.tooltipTop + 4;
      this.tooltipArrow = 6 + (below << 1 | right);
      ++this.idleTicks;
   }

   private boolean hasTooltipFrames() {
      if (this.idleTicks < this.idleLimit) {
         return true;
      } else {
         return false;
      }
   }

   private void drawTooltip(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRoundRect(this.tooltipLeft, this.tooltipTop, this.tooltipWidth, this.tooltipHeight, 12, 12);
      graphics.setColor(0);
      graphics.drawRoundRect(this.tooltipLeft, this.tooltipTop, this.tooltipWidth, this.tooltipHeight, 12, 12);
      this.arrowIcons.drawFrame(graphics, this.tooltipArrow, this.tooltipIconX, this.tooltipIconY);
      this.fontRenderer.drawText(graphics, this.actionMenu, this.tooltipTextX, this.tooltipTextY, 17);
   }

   private void initLogoSize() {
      this.tempText = new MenuItem();
      this.logoWidth = this.bannerImage.getWidth();
      this.logoHeight = this.bannerImage.getHeight();
      this.moveReady = false;
      this.hoverTile = null;
   }
}
