/*
 * Produces a swirl transition from a snapshot of the game view. captureSource renders the tiled
 * view and entities into srcPixels and allocates outPixels, and start arms the effect. Each
 * advance then darkens and blurs the previous output and draws the source, rotated and scaled
 * around the screen centre, on top. paint fills the screen black and blits outPixels. All state is
 * static, so advance needs captureSource to have run first, and only one effect exists at a time.
 * The other methods are standalone drawing helpers: an antialiased line, a fading slanted bar, a
 * directional blur over a row band, and outlined text with a vertical colour gradient.
 */
package unnamed;

import CE.Camera;
import CE.ResourceManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSwirl {

    private static Image sourceImage;

    private static int bufWidth;
    private static int bufHeight;

    /**
     * Output frame: one row plus one pixel larger than the screen, so the blur can read a row
     * below the last line.
     */
    private static int[] outPixels;

    private static int fadeAmount;

    private static boolean started;
    private static boolean circular;

    /**
     * Snapshot in ARGB, row-major with stride bufWidth.
     */
    private static int[] srcPixels;

    private static int amplitude;
    private static int shift;
    private static int halfWidth;
    private static int halfHeight;
    /**
     * Zoom for the current frame in fixed point, recomputed by each advance call.
     */
    private static long radiusScale;
    private static int minRadius;
    private static int maxRadius;
    private static int midRadius;
    private static int radiusRange;
    /**
     * Screen centre in 16.16 fixed point: 32768 is one half, so 32768·bufWidth is bufWidth/2 whole
     * pixels.
     */
    private static int centerXFixed;
    private static int centerYFixed;
    /**
     * Grows by angleStep per frame; the effect ends once it passes 3141, or 6283 when circular.
     */
    private static int angle;
    private static int angleStep;

    /**
     * Scratch for the two-pixel runs drawn by drawAntialiasedLine.
     */
    private static int[] lineBuffer = new int[100];

    public static Image image;

    public static byte phase = 0;

    /**
     * Row range processed by blurPixels; the end row is exclusive.
     */
    public static short startBand = 0;
    public static short endBand = 0;

    /**
     * 30% of the font height: the row where drawShadowedText's colour gradient begins.
     */
    private final static int textOffset = GameMain.fontHeight * 30 / 100;

    /**
     * Sets fixed parameters. With minRadius 1 and maxRadius 10, integer division gives radiusRange
     * (10−1)/2 = 4 and midRadius 5, so the zoom centres on 5 with a swing of 4.
     */
    public static void init(boolean circularArg, int argA, int argB, int argC, int argD, int argE) {
        circular = false;
        angle = 0;
        amplitude = 12;
        minRadius = 1;
        maxRadius = 10;
        angleStep = 60;
        fadeAmount = 4;
        radiusRange = (maxRadius - minRadius) / 2;
        midRadius = minRadius + radiusRange;
    }

    /**
     * After this, paint shows only the black fill, and captureSource must run again before
     * advance.
     */
    public static void clear() {
        outPixels = null;
        srcPixels = null;
    }

    public static void captureSource() {
        sourceImage = Image.createImage(Camera.screenWidth, Camera.screenHeight);
        Graphics graphics = sourceImage.getGraphics();

        // The negated view offsets from viewState draw the world as it is currently scrolled.
        TileView.drawTiledView(graphics, -ResourceManager.viewState[6], -ResourceManager.viewState[7]);
        TileView.drawEntities(graphics);

        bufWidth = sourceImage.getWidth();
        bufHeight = sourceImage.getHeight();

        srcPixels = new int[bufWidth * bufHeight];
        sourceImage.getRGB(srcPixels, 0, bufWidth, 0, 0, bufWidth, bufHeight);
        // Only the pixel array is kept; the image is released once read.
        sourceImage = null;

        outPixels = new int[bufWidth * bufHeight + bufWidth + 1];
        centerXFixed = 32768 * bufWidth;
        centerYFixed = 32768 * bufHeight;
        halfWidth = bufWidth >> 1;
        halfHeight = bufHeight >> 1;
    }

    /**
     * Arms drawing in advance and restarts the rotation from angle 0.
     */
    public static void start() {
        started = true;
        shift = 0;
        angle = 0;
    }

    /**
     * Steps one frame. Returns true once the angle passes its end, and false while running or
     * before start, when nothing is drawn though the angle still grows.
     */
    public static boolean advance() {
        if (circular) {
            if (angle > 6283) return true;
        } else if (angle > 3141) {
            shift = 0;
            return true;
        }
        angle += angleStep;
        // The angle is turned into degrees (·180/3141) and rescaled by 512/360. With angleStep 60,
        // the first frame gives (10800<<9)/3141/360 = 4.
        long radScale = GameMath.cosine((angle * 180 << 9) / 3141 / 360) * radiusRange;
        radiusScale = radScale + (midRadius << 12) << 16;
        shift = GameMath.cosine((angle * 180 << 9) / 3141 / 360) * amplitude + (amplitude << 12);

        int srcWidth = bufWidth;
        int srcHeight = bufHeight;
        int dstWidth = bufWidth;
        int dstHeight = bufHeight;
        int[] dst = outPixels;
        int[] src = srcPixels;

        long scale = (radiusScale >> 12);
        // A 16.16 vector set by the shift-derived rotation and scaled by the zoom: one destination
        // column moves the sample point by this amount.
        int colStepX = (int) (GameMath.cosine((shift * 180 << 9) / 12865 / 360) * scale >> 12);
        int colStepY = (int) (-GameMath.sine((shift * 180 << 9) / 12865 / 360) * scale >> 12);

        // per-row steps are the per-column steps turned by 90 degrees
        int rowStepX = -colStepY;
        int rowStepY = colStepX;

        // Starts the top-left sample half a screen of column and row steps away from the centre,
        // so the screen centre samples the source centre.
        int rowX = centerXFixed - halfWidth * colStepX - halfHeight * rowStepX;
        int rowY = centerYFixed - halfWidth * colStepY - halfHeight * rowStepY;

        int outIndex = 0;
        if (started) {
            // blur and darken the previous frame
            int[] lastLine = new int[bufWidth];
            int width = bufWidth;
            int rows = bufHeight + 1;

            int y = 0;

            int lineEnd = width - 1;

            int[] pixels = outPixels;

            int fade = fadeAmount;

            for (rows--; y < rows; y++) {
                // Carries the original value of the pixel to the left; it is 0 at each row start.
                int current = 0;
                int lineStart = y * width;
                int lineLast = lineStart + lineEnd;
                int pixel;

                for (pixel = lineStart; pixel < lineLast; pixel++) {
                    int left = current;
                    current = pixels[pixel];

                    // Averages the left, right, above and below neighbours; right and below still
                    // hold last frame's values. Masking with 0xFCFCFC before >>2 stops low bits
                    // spilling into the next channel, and four quarters of at most 63 sum to at
                    // most 252 per channel.
                    int sum = ((left & 0xFCFCFC) >> 2) + ((pixels[pixel + 1] & 0xFCFCFC) >> 2)
                            + ((lastLine[pixel - lineStart] & 0xFCFCFC) >> 2) + ((pixels[width + pixel] & 0xFCFCFC) >> 2);
                    int red = sum >> 16 & 255;
                    int green = sum >> 8 & 255;
                    int blue = sum & 255;
                    // Darkens each channel by fadeAmount, stopping at 0, so the trail fades out
                    // over successive frames.
                    int rGrad = red > fade ? red - fade : 0;
                    int gGrad = green > fade ? green - fade : 0;
                    int bGrad = blue > fade ? blue - fade : 0;
                    // -16777216 is 0xFF000000, so every blurred pixel is fully opaque.
                    pixels[pixel] = -16777216 | rGrad << 16 | gGrad << 8 | bGrad;
                    lastLine[pixel - lineStart] = current;
                }

                // The last column is not blurred; it is set to opaque black.
                pixels[pixel] = -16777216;
            }

            // After the loop y equals bufHeight, so this blackens the extra row under the frame
            // that the next blur reads.
            for (int i = y * width; i < y * width + width; i++) {
                pixels[i] = -16777216;
            }

            // draw the rotated and scaled source over the result
            for (int row = 0; row < dstHeight; row++) {
                int sampleX = rowX;
                int sampleY = rowY;

                for (int col = 0; col < dstWidth; col++) {
                    int px = sampleX >> 16;
                    int py = sampleY >> 16;
                    int p;
                    // Samples outside the source are skipped, as are opaque black source pixels,
                    // so the blurred trail shows through there.
                    if (px < srcWidth && py < srcHeight && px >= 0 && py >= 0
                            && (p = src[px + py * srcWidth]) != -16777216)
                        dst[outIndex] = p;

                    outIndex++;
                    sampleX += colStepX;
                    sampleY += colStepY;
                }

                rowX += rowStepX;
                rowY += rowStepY;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Fills the screen black first, so anything outside the buffer or transparent in it stays
     * black.
     */
    public static void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);

        if (outPixels != null) {
            graphics.setClip(0, 0, bufWidth, bufHeight);
            graphics.drawRGB(outPixels, 0, bufWidth, 0, 0, bufWidth, bufHeight, true);
        }
    }

    /**
     * Walks the major axis and, at each step, draws two adjacent pixels whose alphas split the
     * colour's alpha by the fractional minor coordinate.
     */
    public static final void drawAntialiasedLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        int alpha = color >>> 24;
        int startAlpha = alpha;
        int endAlpha = alpha;
        int colorRGB = color & 16777215;
        int yEnd = y2;
        int xEnd = x2;
        int yStart = y1;
        int xStart = x1;
        int spanX = xEnd - xStart;
        int spanY = yEnd - yStart;

        // Picks the x-major branch when the horizontal span is larger. The swaps put the start on
        // the left, so the loop always counts upward.
        if ((spanX < 0 ? -spanX : spanX) > (spanY < 0 ? -spanY : spanY)) {
            if (xEnd < xStart) {
                alpha = xStart;
                xStart = xEnd;
                xEnd = alpha;
                alpha = yStart;
                yStart = yEnd;
                yEnd = alpha;
                alpha = endAlpha;
                endAlpha = startAlpha;
                startAlpha = alpha;
            }

            int dx = xEnd - xStart;
            int dy = yEnd - yStart;
            int slope = 0;
            if (dx != 0)
                slope = (dy << 16) / dx;
            int first = xStart;
            // first − xStart is 0, so pos starts one slope past yStart; the loop stops before
            // xEnd.
            int pos = (yStart << 16) + slope * (first - xStart) + slope;
            int alphaStep = 0;
            if (dx != 0)
                alphaStep = (startAlpha - endAlpha << 16) / dx;
            int alphaFixed = endAlpha << 16;
            for (int x = first; x < xEnd; x++) {
                int y = pos >> 16;
                int frac = pos & '\uffff';
                // A weight of 0 to 255 times alpha<<16 holds alpha·weight/256 in bits 24 and up.
                // For frac 0x8000 and alpha 255, the upper pixel gets 127·255 → 126 and the lower
                // 128·255 → 127.
                int upper = ((0xFFFF - frac) >> 8) * alphaFixed & ~0xffffff;
                lineBuffer[0] = upper | colorRGB;
                lineBuffer[1] = (frac >> 8) * alphaFixed & ~0xffffff | colorRGB;
                // Draws a column one pixel wide and two tall: the rows on either side of the exact
                // position.
                graphics.drawRGB(lineBuffer, 0, 1, x, y, 1, 2, true);

                pos += slope;
                alphaFixed += alphaStep;
            }

        } else {
            if (yEnd < yStart) {
                alpha = xStart;
                xStart = xEnd;
                xEnd = alpha;
                alpha = yStart;
                yStart = yEnd;
                yEnd = alpha;
                alpha = endAlpha;
                endAlpha = startAlpha;
                startAlpha = alpha;
            }

            int dx = xEnd - xStart;
            int dy = yEnd - yStart;
            int slope = 0;
            if (dy != 0) {
                slope = (dx << 16) / dy;
            }

            int first = yStart;
            int pos = (xStart << 16) + slope * (first - yStart) + slope;
            int alphaStep = 0;
            if (dy != 0)
                alphaStep = (startAlpha - endAlpha << 16) / dy;
            int alphaFixed = endAlpha << 16;
            lineBuffer = new int[400];

            // If both spans are zero the loop never runs and nothing is drawn.
            for (int y = first; y < yEnd; y++) {
                int x = pos >> 16;
                int frac = pos & '\uffff';
                int upper = ((0xFFFF - frac) >> 8) * alphaFixed & ~0xffffff;
                lineBuffer[0] = upper | colorRGB;
                lineBuffer[1] = (frac >> 8) * alphaFixed & ~0xffffff | colorRGB;
                // Draws a row two pixels wide and one tall: the columns on either side of the
                // exact position.
                graphics.drawRGB(lineBuffer, 0, 2, x, y, 2, 1, true);

                pos += slope;
                alphaFixed += alphaStep;
            }
        }

    }

    /**
     * Draws a black run widthDiff−1 pixels wide (columns offset+1 to offset+widthDiff−1) that
     * slides from x1 at row y1 toward x2 at row y2. Its alpha rises from 0 at the top to
     * 255·(h−1)/h at the bottom. Nothing is drawn when y2 equals y1, and y2 below y1 gives a
     * negative array size.
     */
    public static final void drawFadeBar(Graphics graphics, int x1, int x2, int y1, int y2, int widthDiff, int color) {
        int w = Math.abs(x1 - x2) + widthDiff;
        int h = y2 - y1;
        int[] data = new int[w * h];
        int index = 0;

        for (int row = 0; row < y2 - y1; row++) {
            // Interpolates the run's left edge by row: row 0 gives x1, and row y2−y1 would give
            // x2. The 100 factors cancel out.
            int baseVal = 100 * (y1 + row - y2) * (x1 - x2) / (y1 - y2) / 100 + x2;
            // Makes the edge relative to min(x1, x2), where the buffer's first column lies.
            int offset = x1 - x2 > 0 ? baseVal - x2 : baseVal - x1;
            int[] rowData = new int[w];

            for (int col = 0; col < rowData.length; col++) {
                if (col > offset && col < widthDiff + offset) {
                    rowData[col] = 0 | (255 * row / (y2 - y1)) << 24;
                } else {
                    rowData[col] = 0;
                }
            }

            System.arraycopy(rowData, 0, data, row * w, w);
        }

        if (x1 - x2 > 0) {
            // x1 becomes min(x1, x2), the screen column of the buffer's first column.
            x1 = x2;
        }
        // MicroEmulator's drawRGB ignores the clip and throws outside the screen: clip here
        int cx = x1 < 0 ? 0 : x1, cy = y1 < 0 ? 0 : y1;
        int cw = Math.min(x1 + w, Camera.screenWidth) - cx, ch = Math.min(y2, Camera.screenHeight) - cy;
        if (cw > 0 && ch > 0) {
            // The offset skips the rows and columns clipped away at the top and left.
            graphics.drawRGB(data, (cy - y1) * w + cx - x1, w, cx, cy, cw, ch, true);
        }
    }

    /**
     * Averages each pixel of rows startBand to endBand−1, in an endX-wide ARGB buffer, with
     * samples along the line toward (x, y). The reach d is the Manhattan distance divided by 26,
     * so a pixel 52 away averages up to five samples.
     */
    public static void blurPixels(int startX, int startY, int endX, int endY,
            int x, int y) {
        // the pixel buffer is never set here
        int[] pixels = null;
        int count = 0;
        int colorSumA = 0, colorSumR = 0, colorSumG = 0, colorSumB = 0;
        int dx = 0, dy = 0, d = 0;
        int sx = 0, sy = 0;
        int minRow = 0, maxRow = 0;
        int minCol = 0, maxCol = 0;
        int cx = 0, cy = 0;
        int index = 0;
        int c = 0;

        for (int i = startBand; i < endBand; i++) {
            for (int j = 0; j < endX; j++) {
                index = i * endX + j;
                colorSumA = pixels[index];
                colorSumR = colorSumA >> 16 & 255;
                colorSumG = colorSumA >> 8 & 255;
                colorSumB = colorSumA & 255;
                count = 1;
                dx = Math.abs(j - x);
                dy = Math.abs(i - y);
                d = dx + dy;
                d = d / 26;
                if (d > 0) {
                    minRow = i - d;
                    maxRow = i + d;
                    if (minRow < 0) {
                        minRow = 0;
                    } else if (maxRow > endY) {
                        maxRow = endY;
                    }

                    minCol = j - d;
                    maxCol = j + d;
                    if (minCol < 0) {
                        minCol = 0;
                    } else if (maxCol > endX) {
                        maxCol = endX;
                    }

                    // Samples along whichever axis has the larger distance. sx is the column where
                    // the line through the pixel and (x, y) crosses row cy.
                    if (dy > dx) {
                        for (cy = minRow; cy <= maxRow; cy++) {
                            sx = j == x ? j
                                    : (y == i ? x : ((cy - i) * (x - j) + j * (y - i)) / (y - i));
                            if (sx >= j - d
                                    && sx <= j + d
                                    && (c = cy * endX + sx) >= 0
                                    && c < pixels.length) {
                                colorSumR += pixels[c] >> 16 & 255;
                                colorSumG += pixels[c] >> 8 & 255;
                                colorSumB += pixels[c] & 255;
                                count++;
                            }
                        }
                    } else {
                        for (cx = minCol; cx <= maxCol; cx++) {
                            sy = i == y ? i
                                    : (x == j ? y : ((cx - j) * (y - i) + i * (x - j)) / (x - j));
                            if (sy >= i - d
                                    && sy <= i + d
                                    && (c = sy * endX + cx) >= 0
                                    && c < pixels.length) {
                                colorSumR += pixels[c] >> 16 & 255;
                                colorSumG += pixels[c] >> 8 & 255;
                                colorSumB += pixels[c] & 255;
                                count++;
                            }
                        }
                    }
                }

                // count includes the centre pixel, so a lone pixel keeps its colour.
                if (count > 1) {
                    colorSumR /= count;
                    colorSumG /= count;
                    colorSumB /= count;
                }

                pixels[index] = 0;
                colorSumA = 255;
                // Writes the averaged colour back with alpha forced to 255.
                pixels[index] = colorSumA << 24
                        | colorSumR << 16
                        | colorSumG << 8 | colorSumB;
            }
        }

    }

    public static void drawShadowedText(String text, int x, int y, Graphics graphics,
            int fontWidth, int gradientStart, int gradientEnd, boolean useItalic, int anchor) {
        // The two adjustments together raise the text by 2 pixels.
        y += 2;
        y -= 4;
        int width = GameMain.font.stringWidth(text);
        int height = GameMain.font.getHeight();
        int yOffset = 0;
        int xOffset = -width / 2;

        graphics.setColor(0);
        // Anchor 17 is Graphics.TOP | HCENTER. The four offset black copies form a one-pixel
        // outline.
        graphics.drawString(text, x + 1, y + 1, 17);
        graphics.drawString(text, x - 1, y - 1, 17);
        graphics.drawString(text, x, y + 1, 17);
        graphics.drawString(text, x + 1, y, 17);

        int[] rgb = {255, 247, 49, 255, 178, 41};
        graphics.setColor(rgb[0], rgb[1], rgb[2]);
        graphics.drawString(text, x, y, 17);
        int[] result = new int[3];

        for (int i = 0; i <= 6; i++) {
            for (int channel = 0; channel < 3; channel++) {
                // Interpolates linearly between the two colours, e.g. at i=3 green becomes 247 +
                // (−69·3)/6 = 213.
                result[channel] = rgb[channel] + (rgb[3 + channel] - rgb[channel]) * i / 6;
            }

            // Each pass's clip starts one row lower, so row textOffset+k keeps pass k's colour and
            // lower rows keep the last. Rows above textOffset keep the first colour; xOffset
            // matches the HCENTER anchor.
            graphics.setClip(x + xOffset, y + textOffset + i, width, height - textOffset + i);
            graphics.setColor(result[0], result[1], result[2]);
            graphics.drawString(text, x, y, 17);
        }

        // Restores the full-screen clip that the gradient passes narrowed.
        graphics.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
    }
}
