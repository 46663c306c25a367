/*
 * Holds the static state of the scrolling world view and its screen effects. updateCamera eases
 * curX and curY toward a target chosen by the camera mode, then hands the result to
 * ResourceManager.scrollTo. The tile layer lives in an off-screen image two tiles larger than the
 * view that is used as a wrapping buffer. drawTiledView redraws only the newly exposed columns and
 * rows and copies the cache to the screen in up to four pieces. setupTiles must run first because
 * it creates that image and its Graphics, and releaseTiles forces the next setup to rebuild. The
 * remaining methods are per-frame overlays (shake, flash, blackout, bars, backdrop, fade, slide,
 * map-name caption) driven by counters that each draw call advances.
 */
package unnamed;

import CE.Camera;
import CE.ResourceManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileView {
    /**
     * -1 means no map is set up, so the next setupTiles always takes the map-change path.
     */
    private static byte mapId = -1;
    private static int viewX = 0;
    private static int viewY = 0;
    private static int lastViewX = 0;
    private static int lastViewY = 0;
    private static byte tileHeight = 16;
    private static byte tileWidth = 16;
    private static Image tileImage = null;
    private static Graphics tileGraphics = null;
    /**
     * Size of the wrapping tile cache in pixels; always whole tiles, two more than the view holds
     * in each direction.
     */
    private static short cacheWidth = 1;
    private static short cacheHeight = 1;
    private static short viewWidth;
    private static short viewHeight;
    private static short mapRows;
    private static short mapCols;
    /**
     * Tile range currently painted in the cache, in map columns and rows; drawTiledView compares
     * it with the new range to find exposed strips.
     */
    private static int firstCol;
    private static int lastCol;
    private static int firstRow;
    private static int lastRow;
    /**
     * When set, the next drawTiledView paints the whole visible range into the cache and does not
     * copy to the screen.
     */
    private static boolean firstFrame = true;
    private static int unusedCounter = 0;
    private static Enemy targetActor;
    /**
     * Camera mode read by updateCamera: 0 follows targetActor, 1 freezes, 2 eases to a fixed
     * target, 3 auto-scrolls right, and 4 follows the actor without moving back left.
     */
    protected static int mode = 0;
    protected static int targetX;
    protected static int targetY;
    protected static int curX;
    protected static int curY;
    /**
     * Per-call step in pixels, reloaded from scrollSpeed by modes 0, 2, 3 and 4.
     */
    private static int stepSize;
    public static short[] validTiles;
    public static int frameCounter = 0;
    public static int frameIndex = 0;
    public static int phaseIndex = 0;
    public static int phaseCount = 0;
    private static int scrollOffsetX = 0;
    private static int scrollOffsetY = 0;
    public static int scrollSpeed = 0;
    private static short shakeDuration;
    /**
     * Frames left to shake; -1 means endless, because applyShake only decrements positive values.
     */
    protected static short shakeTimer;
    private static byte shakeFlags;
    private static byte shakeX;
    private static byte shakeY;
    private static byte shakeAmplitude;
    private static byte shakeBaseAmplitude;
    protected static byte flashTimer;
    private static int flashColor = 0xffffff;
    protected static boolean blackout;
    protected static short barHeight;
    protected static byte barSpeed;
    protected static short barTarget;
    /**
     * The three scroll fields drive the tutorial backdrop's drifting sprite in drawBackdrop.
     */
    private static int scrollPos = 0;
    private static int scrollBase = 0;
    private static int scrollLast = 0;
    private static boolean resetFlag = true;
    public static boolean fadeActive = false;
    private static boolean fadeIn;
    private static int fadeTotal = 16;
    public static int fadeRemaining = 16;
    private static int fadeColor = 0;
    private static boolean slideActive = false;
    private static int slideStart = 4;
    private static int slideSpeed = 4;
    private static int slideWidth = 3;
    private static int slideHeight = 4;
    private static int slideColor = 0;
    public static int pendingEffect = 0;
    public static boolean textActive = false;
    public static short textTimer = 0;

    /**
     * Sets both stepSize and scrollSpeed, because modes 2 to 4 reload stepSize from scrollSpeed on
     * every update.
     */
    public static void setCameraTarget(int newMode, int newTargetX, int newTargetY, int newStep) {
        mode = newMode;
        targetX = newTargetX;
        targetY = newTargetY;
        stepSize = newStep;
        scrollSpeed = newStep;
    }

    /**
     * The camera step comes from the actor's moveSpeed; newTargetActor must not be null.
     */
    public static void setTargetActor(int newMode, Enemy newTargetActor) {
        mode = newMode;
        targetActor = newTargetActor;
        scrollSpeed = stepSize = newTargetActor.moveSpeed;
    }

    /**
     * Returns true when the camera moved or is frozen by mode 1, and false once curX and curY
     * equal the target. Mode 1 returns before any movement, so the view stays where it is.
     */
    public static boolean updateCamera() {
        switch (mode) {
            case 0:
                if (targetActor != null) {
                    int offset = 0;
                    int spare = 0;
                    // Of the three state checks only state[9] == 2 can pass, and then the camera
                    // aims 90 pixels above the actor.
                    if (GameMain.isTutorialMode() && targetActor.state[9] != 0 && targetActor.state[9] != 1 && targetActor.state[9] == 2) {
                        offset = -90;
                    }
                    targetX = targetActor.pos[0];
                    targetY = targetActor.pos[1] + offset;
                    stepSize = scrollSpeed;
                }
                break;
            case 1:
                return true;
            case 2:
                stepSize = scrollSpeed;
                break;
            case 3:
                // Mode 3 pushes the target right by scrollSpeed every call and needs a non-null
                // targetActor. Y follows the actor only when state[9] is 0 or 2, shifted by that
                // direction's row times the tile height.
                targetX += scrollSpeed;
                stepSize = scrollSpeed;
                if (2 != targetActor.state[9] && targetActor.state[9] != 0) {
                    break;
                }
                targetY = targetActor.pos[1]
                        + GameMain.DIRECTIONS[targetActor.state[9]][1] * ResourceManager.tileSize[1];
                break;
            case 4:
                if (targetActor != null) {
                    // The target only advances rightward. Each advance with nonzero speed also
                    // shifts the backdrop offsets left.
                    if (targetX < targetActor.pos[0]) {
                        targetX = targetActor.pos[0];
                        if (scrollSpeed != 0) {
                            scrollOffsetX--;
                            scrollOffsetY -= 2;
                        }
                    }
                    // Clamps the actor so pos[0] never goes below -viewState[6].
                    if (targetActor.pos[0] + ResourceManager.viewState[6] < 0) {
                        targetActor.pos[0] = (short) -ResourceManager.viewState[6];
                    }
                    targetY = targetActor.pos[1];
                    stepSize = scrollSpeed;
                }
                break;
            default:
                break;
        }
        if (curX == targetX && curY == targetY) {
            return false;
        }
        int step;
        // In end mode the vertical step becomes Player2.steerSpeed while the horizontal step stays
        // at stepSize.
        int stepY = step = stepSize;
        if (GameMain.isEndMode()) {
            stepY = Player2.steerSpeed;
        }
        // Snaps when one step covers the gap; otherwise it moves one step toward the target. For
        // example, cur 90, target 100, step 4 gives 94, and step 12 snaps to 100.
        if (step >= Math.abs(targetX - curX)) {
            curX = targetX;
        } else if (Math.abs(targetX - curX) >= tileWidth << 1) {
            if (targetX > curX) {
                curX += stepSize;
            } else {
                curX -= stepSize;
            }
        } else if (targetX > curX) {
            curX += step;
        } else {
            curX -= step;
        }
        // Gaps of two tiles or more still move by stepSize; only nearer gaps use steerSpeed.
        if (stepY >= Math.abs(targetY - curY)) {
            curY = targetY;
        } else if (Math.abs(targetY - curY) >= tileHeight << 1) {
            if (targetY > curY) {
                curY += stepSize;
            } else {
                curY -= stepSize;
            }
        } else if (targetY > curY) {
            curY += stepY;
        } else {
            curY -= stepY;
        }
        ResourceManager.scrollTo(curX, curY, false, true);
        // Bit 1 of the repaint flags asks GameMain for a redraw after the scroll.
        GameMain.repaintFlags |= 1;
        return true;
    }

    /**
     * A new map id resets tile size, map size and the cache. The cache is then rebuilt if it is
     * missing or the view size changed. For example, a 176x208 view with 16-pixel tiles gives a
     * cache of (11+2)*16 = 208 by (13+2)*16 = 240.
     */
    protected static void setupTiles(byte newMapId, short newViewWidth, short newViewHeight, int newTileWidth, int newTileHeight, short extraA, short extraB, short newMapRows, short newMapCols) {
        if (mapId != newMapId) {
            mapId = newMapId;
            tileWidth = (byte) newTileWidth;
            tileHeight = (byte) newTileHeight;
            mapRows = newMapRows;
            mapCols = newMapCols;
            firstFrame = true;
            viewWidth = newViewWidth;
            viewHeight = newViewHeight;
            tileImage = null; // a new map has its own tile size: a new cache
        }
        if (tileImage == null || viewWidth != newViewWidth || viewHeight != newViewHeight) {
            // the cache holds the view plus a margin of two tiles in each direction
            viewWidth = newViewWidth;
            viewHeight = newViewHeight;
            cacheWidth = (short) ((viewWidth / tileWidth + 2) * tileWidth);
            cacheHeight = (short) ((viewHeight / tileHeight + 2) * tileHeight);
            tileImage = Image.createImage(cacheWidth, cacheHeight);
            tileGraphics = tileImage.getGraphics();
            // Draws into the cache's own Graphics. After a map change firstFrame is set, so this
            // call only fills the cache and copies nothing.
            drawTiledView(tileGraphics, -ResourceManager.viewState[6], -ResourceManager.viewState[7]);
        }
    }

    /**
     * Clearing mapId makes the next setupTiles rebuild even for the same map.
     */
    public static void releaseTiles() {
        tileImage = null;
        tileGraphics = null;
        mapId = -1;
        validTiles = null;
    }

    // Updates the wrapping tile cache for the new view position and copies it to the screen.
    public static void drawTiledView(Graphics graphics, int newViewX, int newViewY) {
        viewX = newViewX;
        viewY = newViewY;
        if (firstFrame) {
            lastViewX = viewX;
            lastViewY = viewY;
        }
        if (lastViewX != viewX || lastViewY != viewY) {
            lastViewX = viewX;
            lastViewY = viewY;
        }
        int newFirstCol;
        // Column range of the view. For example, viewX 40 with 16-pixel tiles and a 176-pixel view
        // gives columns 2 to 14. That is 13 columns, exactly what a 208-pixel cache holds.
        int newLastCol = (newFirstCol = viewX / tileWidth) + viewWidth / tileWidth + 1;
        int newFirstRow;
        int newLastRow = (newFirstRow = viewY / tileHeight) + viewHeight / tileHeight + 1;
        if (firstFrame) {
            firstFrame = false;
            drawTileRange(tileGraphics, newFirstCol, newFirstRow, newLastCol, newLastRow);
            firstCol = newFirstCol;
            firstRow = newFirstRow;
            lastCol = newLastCol;
            lastRow = newLastRow;
        } else {
            // Scrolling right paints the columns past the old lastCol, and scrolling left paints
            // the ones before the old firstCol. Only rows in the new range are painted, and each
            // painted cell overwrites the cell that left the view.
            if (firstCol != newFirstCol) {
                int from;
                int to;
                if (firstCol < newFirstCol) {
                    from = lastCol + 1;
                    to = newLastCol;
                } else {
                    from = newFirstCol;
                    to = firstCol - 1;
                }
                drawTileRange(tileGraphics, from, newFirstRow, to, newLastRow);
                firstCol = newFirstCol;
                lastCol = newLastCol;
            }
            // The row strip spans the new column range, so a diagonal move also repaints the
            // corner where both strips meet.
            if (firstRow != newFirstRow) {
                int from;
                int to;
                if (firstRow < newFirstRow) {
                    from = lastRow + 1;
                    to = newLastRow;
                } else {
                    from = newFirstRow;
                    to = firstRow - 1;
                }
                drawTileRange(tileGraphics, newFirstCol, from, newLastCol, to);
                firstRow = newFirstRow;
                lastRow = newLastRow;
            }
            // The view's corner maps into the wrapping cache by modulo. If it runs past the
            // cache's right or bottom edge, the copy splits into two or four pieces. For example,
            // cacheWidth 208, viewX 100 and viewWidth 176 give srcX 100 and endX 68. The cache x
            // range 100 to 208 lands at screen x 0, and 0 to 68 lands at screen x 108.
            int srcX = viewX % cacheWidth;
            int srcY = viewY % cacheHeight;
            int endX = (viewX + viewWidth) % cacheWidth;
            int endY = (viewY + viewHeight) % cacheHeight;
            if (endX > srcX) {
                if (endY > srcY) {
                    drawCachedPart(graphics, srcX, srcY, viewWidth, viewHeight, 0, 0);
                } else {
                    drawCachedPart(graphics, srcX, srcY, viewWidth, viewHeight - endY, 0, 0);
                    drawCachedPart(graphics, srcX, 0, viewWidth, endY, 0, 0 + viewHeight - endY);
                }
            } else if (endY > srcY) {
                drawCachedPart(graphics, srcX, srcY, viewWidth - endX, viewHeight, 0, 0);
                drawCachedPart(graphics, 0, srcY, endX, viewHeight, viewWidth - endX, 0);
            } else {
                drawCachedPart(graphics, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0);
                drawCachedPart(graphics, srcX, 0, viewWidth - endX, endY, 0, 0 + viewHeight - endY);
                drawCachedPart(graphics, 0, srcY, endX, viewHeight - endY, viewWidth - endX, 0);
                drawCachedPart(graphics, 0, 0, endX, endY, viewWidth - endX, 0 + viewHeight - endY);
            }
        }
        // drawCachedPart leaves a small clip behind, so the full-screen clip is restored here.
        graphics.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
    }

    /**
     * Clips to the destination rectangle and draws the whole cache shifted so that cache point
     * (srcX, srcY) lands at (dstX, dstY); anchor 0 is top-left in MIDP.
     */
    private static void drawCachedPart(Graphics graphics, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, w, h);
        graphics.drawImage(tileImage, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Clamps the range to the map, then paints each cell at its position in the wrapping cache,
     * stepping and wrapping the pixel coordinates instead of recomputing the modulo per cell.
     */
    private static void drawTileRange(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow > mapRows - 1) {
            endRow = mapRows - 1;
        }
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol > mapCols - 1) {
            endCol = mapCols - 1;
        }
        int rowPx = startRow * tileHeight % cacheHeight;
        for (int row = startRow; row <= endRow; row++) {
            int colPx = startCol * tileWidth % cacheWidth;
            for (int col = startCol; col <= endCol; col++) {
                // Masking gives 0 to 255, so only code 0 or a code beyond mapShorts draws a black
                // cell. Any other code selects image mapShorts[code-1], centred in the cell.
                int cellCode = GameMain.tileMap[row][col] & 0xFF;
                if (cellCode <= 0 || cellCode > ResourceManager.mapShorts.length) {
                    graphics.setClip(colPx, rowPx, tileWidth, tileHeight);
                    graphics.setColor(0);
                    graphics.fillRect(colPx, rowPx, tileWidth, tileHeight);
                } else {
                    graphics.setClip(colPx, rowPx, tileWidth, tileHeight);
                    ResourceManager.drawImage(graphics,
                            ResourceManager.headerInts[ResourceManager.mapShorts[cellCode - 1]],
                            colPx + (tileWidth >> 1), rowPx + (tileHeight >> 1), 0, cacheWidth, cacheHeight, 0);
                }
                // Counts every cell painted, black ones included.
                GameMain.tilesDrawn++;
                if ((colPx += tileWidth) >= cacheWidth) {
                    colPx -= cacheWidth;
                }
            }
            if ((rowPx += tileHeight) >= cacheHeight) {
                rowPx -= cacheHeight;
            }
        }
    }

    public static void drawEntities(Graphics graphics) {
        // drawList must hold an even count; an unpaired last element is skipped because the loop
        // runs to size/2.
        ResourceManager.computeTilePos(ResourceManager.viewState[4] - 1,
                ResourceManager.viewState[3], ResourceManager.viewState);
        // the list holds pairs of (kind, object)
        for (int index = 0; index < GameMain.drawList.size() >> 1; index++) {
            byte kind;
            if ((kind = ((Byte) GameMain.drawList.elementAt(index << 1)).byteValue()) == 2) {
                Enemy enemy;
                (enemy = (Enemy) GameMain.drawList.elementAt((index << 1) + 1)).draw(graphics);
                enemy.drawProjectile(graphics);
                GameMain.actorsDrawn++;
            } else if (kind == 1) {
                SceneObject sprite = (SceneObject) GameMain.drawList.elementAt((index << 1) + 1);
                // This viewport clip is not reset, so later items in the same pass draw with it.
                ResourceManager.setClip(graphics, ResourceManager.viewport[0], ResourceManager.viewport[1],
                        ResourceManager.viewport[2], ResourceManager.viewport[3]);
                sprite.paint(graphics);
                GameMain.objectsDrawn++;
            } else if (kind == 5) {
                ActorSprite actorSprite;
                (actorSprite = (ActorSprite) GameMain.drawList.elementAt((index << 1) + 1)).draw(graphics);
            } else if (kind == 6) {
                // Kinds other than 1, 2, 5 and 6 are skipped without drawing.
                GameMain.drawCursorItem(graphics, (short[]) GameMain.drawList.elementAt((index << 1) + 1));
            }
        }
    }

    // Builds a 49x36 map image with two by two pixels per tile; the image is not kept.
    protected static void buildMapImage(int unusedA, int unusedB) {
        // Builds an image of 2*viewState[10] by 2*viewState[11] pixels, so tileData must not
        // exceed viewState[10]*viewState[11] entries.
        int stride = (ResourceManager.viewState[10] << 1);
        int[] pixels = new int[stride * (ResourceManager.viewState[11] << 1)];
        for (int idx = 0; idx < GameMain.tileData.length; idx++) {
            int base = (idx % ResourceManager.viewState[10] << 1)
                    + (idx / ResourceManager.viewState[10] << 1) * stride;
            pixels[base] = 1924509356;
            pixels[base + 1] = 1924509356;
            pixels[base + stride] = 1924509356;
            pixels[base + stride + 1] = 1924509356;
            // Bits 1, 2, 4 and 8 of a tile switch its top-left, top-right, bottom-left and
            // bottom-right pixel to the second colour.
            if ((GameMain.tileData[idx] & 1) == 1) {
                pixels[base] = 1913983504;
            }
            if ((GameMain.tileData[idx] & 2) == 2) {
                pixels[base + 1] = 1913983504;
            }
            if ((GameMain.tileData[idx] & 4) == 4) {
                pixels[base + stride] = 1913983504;
            }
            if ((GameMain.tileData[idx] & 8) == 8) {
                pixels[base + stride + 1] = 1913983504;
            }
        }
        int bufH = 36;
        int bufW = 49;
        int[] src = pixels;
        int srcStride = ResourceManager.viewState[10] << 1;
        int srcRows = ResourceManager.viewState[11] << 1;
        int[] dst = new int[bufW * bufH];
        // Nearest-neighbour scaling writes every source pixel to its scaled spot, and later pixels
        // overwrite earlier ones that land on the same spot. For example, a stride of 98 maps srcX
        // to srcX*49/98, which is srcX/2. When the source is smaller, gaps stay 0, which is
        // transparent because alpha processing is on.
        for (int p = 0; p < src.length; p++) {
            int srcX = p % srcStride;
            int srcY = p / srcStride;
            int dstX = srcX * bufW / srcStride;
            int dstY = srcY * bufH / srcRows;
            dst[dstX + dstY * bufW] = src[p];
        }
        Image rgbImage = Image.createRGBImage(dst, bufW, bufH, true);
        Image target = Image.createImage(bufW, bufH);
        Graphics targetGraphics = target.getGraphics();
        targetGraphics.drawImage(rgbImage, 0, 0, 0);
    }

    /**
     * A negative colour skips that part. The fill is drawn before the outline so the outline stays
     * visible, and the loop draws the outline once.
     */
    public static void fillRoundRectPair(Graphics graphics, int x, int y, int unused, int outlineColor, int fillColor, int width, int height, int arcWidth, int arcHeight) {
        if (fillColor >= 0) {
            graphics.setColor(fillColor);
            graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
        if (outlineColor >= 0) {
            graphics.setColor(outlineColor);
            for (int k = 0; k >= 0; k--) {
                graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
            }
        }
    }

    /**
     * Passing -1 as duration makes the shake endless.
     */
    protected static void setShake(int duration, int flags, int amplitude) {
        shakeTimer = shakeDuration = (short) duration;
        shakeFlags = (byte) flags;
        shakeAmplitude = shakeBaseAmplitude = (byte) amplitude;
    }

    // Flags: 1 shakes horizontally, 2 vertically, 4 lets the amplitude fade with the timer.
    protected static void applyShake(Graphics graphics, boolean reverse) {
        // Call with reverse false before drawing to shift, and with reverse true afterwards to
        // undo it. A timer of 0 means no shift is in force, so there is nothing to undo.
        if (shakeTimer == 0) {
            return;
        }
        if (reverse) {
            if (shakeTimer > 0 || shakeTimer == -1) {
                graphics.translate(-shakeX, -shakeY);
            }
        } else {
            if ((shakeFlags & 4) != 0 && shakeTimer != -1) {
                // With flag 4 the amplitude shrinks in proportion to the timer. For example,
                // duration 20, base 8 and timer 10 give 4.
                shakeAmplitude = (byte) (shakeTimer * shakeBaseAmplitude / shakeDuration);
            }
            if (shakeAmplitude > 0) {
                if ((shakeFlags & 1) != 0) {
                    // Subtracting half the amplitude centres the random offset around zero.
                    shakeX = (byte) (GameMath.nextRandom(shakeAmplitude) - (shakeAmplitude >> 1));
                }
                if ((shakeFlags & 2) != 0) {
                    shakeY = (byte) (GameMath.nextRandom(shakeAmplitude) - (shakeAmplitude >> 1));
                }
            } else {
                // An amplitude of zero ends the shake at once.
                shakeTimer = 0;
            }
            if (shakeTimer > 0) {
                shakeTimer--;
            }
            if (shakeTimer == 0) {
                // On the last frame the offsets are zeroed, so the translate below is a no-op and
                // the later reverse call returns early.
                shakeY = (shakeX = 0);
            }
            graphics.translate(shakeX, shakeY);
        }
    }

    public static void flash(byte unused, int color) {
        flashColor = color;
        // Ten frames. drawFlash pre-decrements and fills on even counts, so it fills on counts 8,
        // 6, 4, 2 and 0: five lit frames alternating with clear ones.
        flashTimer = 10;
    }

    protected static boolean drawFlash(Graphics graphics) {
        if (flashTimer <= 0) {
            return false;
        }
        if (--flashTimer % 2 == 0) {
            graphics.setColor(flashColor);
            graphics.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
            return true;
        }
        return false;
    }

    /**
     * Covers the view size set by setupTiles, not the full screen size.
     */
    protected static boolean drawBlackout(Graphics graphics) {
        if (blackout) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            return true;
        }
        return false;
    }

    public static void drawBars(Graphics graphics) {
        if (barHeight > 0) {
            // Any negative speed is forced to -3, so bars always close at 3 pixels per frame.
            if (barSpeed < 0) {
                barSpeed = -3;
            }
            // Snaps to the target once within one step. For example, height 30 closing at -3 to 0
            // goes 27, 24 and so on, then 3 snaps to 0.
            if (Math.abs((barHeight += barSpeed) - barTarget) <= Math.abs(barSpeed)) {
                barHeight = barTarget;
                barSpeed = 0;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewWidth, barHeight);
            graphics.fillRect(0, viewHeight - barHeight, viewWidth, viewHeight);
        }
    }

    public static void drawBackdrop(Graphics graphics) {
        if (GameMain.isTutorial()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
            ResourceManager.uiSprites[14].drawFrame(graphics, Camera.screenWidth >> 1,
                    (Camera.screenHeight >> 1) - 40, 0, -1, 20);
            ResourceManager.uiSprites[21].drawFrame(graphics, ResourceManager.viewState[6] / 2,
                    Camera.screenHeight >> 1, 0, -1, 20);
            // scrollBase absorbs the camera's x movement since the last frame, while scrollPos
            // drifts 2 pixels left per frame.
            scrollBase -= scrollLast - ResourceManager.viewState[6];
            scrollPos -= 2;
            int scrollSum;
            // Once the sprite is 343 pixels past the left edge it restarts at 343 with animation
            // 1, or at 226 with animation 2 when randomUpTo(2) returns 1. The draw below still
            // uses this frame's old position.
            if ((scrollSum = scrollBase + scrollPos) + 343 < 0) {
                scrollPos = 0;
                scrollBase = 343;
                resetFlag = true;
                if (1 == GameUtil.randomUpTo(2)) {
                    scrollBase = 226;
                    resetFlag = false;
                }
            }
            ResourceManager.uiSprites[14].drawFrame(graphics, scrollSum, 200, (resetFlag ? 1 : 2), -1, 20);
            scrollLast = ResourceManager.viewState[6];
            return;
        }
        if (GameMain.isEndMode()) {
            if (3 == mode && UiManager.phase == 2) {
                // Java's remainder keeps the sign, so as scrollOffsetX falls the x position runs
                // from 0 down to -(screenWidth+24) and then jumps back to 0.
                ResourceManager.uiSprites[15].drawFrame(graphics,
                        scrollOffsetX % (Camera.screenWidth + 25),
                        ResourceManager.viewState[7], 0, -1, 20);
                if (scrollSpeed != 0) {
                    scrollOffsetX -= 2;
                    return;
                }
            } else {
                ResourceManager.uiSprites[15].drawFrame(graphics,
                        ResourceManager.viewState[6],
                        ResourceManager.viewState[7], 0, -1, 20);
            }
        }
    }

    /**
     * Always 16 frames. colorMode 0 selects black, 1 selects white, and any other value keeps the
     * previous colour. instant 0 clears GameMain.blackScreen.
     */
    public static void startFade(boolean fadeInFlag, int colorMode, int instant) {
        fadeIn = fadeInFlag;
        fadeActive = true;
        fadeTotal = 16;
        fadeRemaining = 16;
        switch (colorMode) {
            case 0:
                fadeColor = 0;
                break;
            case 1:
                fadeColor = 0xffffff;
                break;
            default:
                break;
        }
        if (instant == 0) {
            GameMain.blackScreen = false;
        }
    }

    public static void drawFade(Graphics graphics) {
        if (!fadeActive) {
            return;
        }
        fadeRemaining--;
        // Alpha goes in the top byte. A fade-in runs from 16*255/16 = 255 down to 1*255/16 = 15,
        // and a fade-out runs from 15 up to 255.
        int alpha = (fadeIn ? fadeRemaining + 1 : fadeTotal - fadeRemaining) * 255 / fadeTotal << 24 | fadeColor;
        TextUtil.fillAlphaRect(graphics, 0, 0, Camera.screenWidth, Camera.screenHeight, alpha);
        if (fadeRemaining <= 0) {
            fadeActive = false;
        }
    }

    /**
     * Its arguments are not read; each call restarts the same opening with black borders.
     */
    public static void startSlide(boolean unusedFlag, int unusedA, int unusedB, int unusedC, int unusedD) {
        slideActive = true;
        slideStart = 4;
        slideWidth = 3;
        slideHeight = 4;
        slideSpeed = slideStart;
        slideColor = 0;
    }

    public static void drawSlide(Graphics graphics) {
        if (!slideActive) {
            return;
        }
        // Each frame the hole grows 16 pixels taller and 12 wider at speed 4. The frame that finds
        // it full height still draws before the effect ends.
        if (slideHeight < Camera.screenHeight) {
            slideHeight += slideSpeed << 2;
            slideWidth += slideSpeed * 3;
        } else {
            slideActive = false;
        }
        graphics.setColor(slideColor);
        // The four rectangles are the areas above, below, left and right of the central hole.
        graphics.fillRect(0, 0, Camera.screenWidth, (Camera.screenHeight / 2) - (slideHeight / 2));
        graphics.fillRect(0, (Camera.screenHeight / 2) + (slideHeight / 2), Camera.screenWidth, (Camera.screenHeight / 2) - (slideWidth / 2));
        graphics.fillRect(0, (Camera.screenHeight / 2) - (slideHeight / 2), (Camera.screenWidth / 2) - (slideWidth / 2), slideHeight);
        graphics.fillRect((Camera.screenWidth / 2) + (slideWidth / 2), (Camera.screenHeight / 2) - (slideHeight / 2), (Camera.screenWidth / 2) - (slideWidth / 2), slideHeight);
    }

    public static void setPendingEffect(int effect) {
        pendingEffect = effect;
    }

    // Shows the map name: it waits, rises into view, holds, sinks again and then ends.
    public static void drawText(Graphics graphics) {
        if (textActive) {
            String label = ResourceManager.mapName;
            int showing;
            show: {
                if (label.equals("")) {
                    showing = 0;
                } else {
                    int textX = (Camera.screenWidth - GameMain.font.stringWidth(ResourceManager.mapName)) / 2;
                    // For a 176-pixel screen: it waits through frame 4, rises over frames 5 to 15
                    // (alpha 0 to 20), holds at 22 through frame 37, sinks over frames 38 to 48,
                    // waits again, and ends at frame 54.
                    int phaseStart = (Camera.screenWidth / 2) / 16;
                    int phase1 = phaseStart + 11;
                    int phase2 = phase1 + 22;
                    int phase3 = phase2 + 11;
                    int phaseEnd = phase3 + phaseStart;
                    int alpha = 0;
                    // The 23-pixel clip band from y 120 hides the text while alpha is small, so it
                    // appears to slide up from below.
                    graphics.setClip(0, 120, Camera.screenWidth, 23);
                    if (textTimer >= phaseStart) {
                        if (textTimer < phase1) {
                            alpha = 2 * (textTimer - phaseStart);
                        } else if (textTimer < phase2) {
                            alpha = 22;
                        } else if (textTimer < phase3) {
                            alpha = 2 * (11 - (textTimer - phase2));
                        } else if (textTimer >= phaseEnd) {
                            graphics.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
                            showing = 0;
                            break show;
                        }
                    }
                    graphics.setColor(0);
                    // A black copy one pixel up and left acts as a shadow under the white text.
                    graphics.drawString(label, textX - 1, 120 + 22 - alpha - 1, 20);
                    graphics.setColor(0xffffff);
                    graphics.drawString(label, textX, 120 + 22 - alpha, 20);
                    graphics.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
                    showing = 1;
                }
            }
            if (showing != 0) {
                textTimer++;
                return;
            }
            // An empty name or a finished run resets the timer, so the next activation starts from
            // the beginning.
            textTimer = 0;
            textActive = false;
        }
    }
}
