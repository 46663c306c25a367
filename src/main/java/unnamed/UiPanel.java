/*
 * Draws and drives a focusable grid panel in one of two modes. If Drawable entries were added,
 * each visible cell renders its entry. If no entries were added, the panel draws an inventory grid
 * from the items Vector, with item icons and a tooltip. Entries are stored in pairs, so cell index
 * i uses entries slots 2i (the kind tag) and 2i+1 (the entry). setGrid should run after the
 * entries are added, because it marks cells past the last entry as unselectable. The select
 * methods move the cursor over valid cells, scroll the visible window and pass focus to linked
 * neighbor panels. isAlive moves the cursor to a touched widget and clears focus on the other
 * panels.
 */
package unnamed;

import CE.Camera;
import CE.ResourceManager;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class UiPanel implements Drawable {
  /**
   * Current screen position and size, used for cell layout, the scroll bar and tooltips.
   */
  public int x;

  public int y;

  public int width;

  public int height;

  /**
   * Geometry captured at construction; highlight and setTitleImage read these rather than the
   * current x/y/width/height.
   */
  public int baseX;

  public int baseY;

  public int baseWidth;

  public int baseHeight;

  /**
   * Bit set read by render: 0x1 draws the rectangle, 0x2 draws the icon, 0x4 draws the children
   * and 0x8 draws sheet 26 at the screen center.
   */
  private int flags;

  private short rectX;

  private short rectY;

  private int borderColor;

  private int fillColor;

  private short rectWidth;

  private short rectHeight;

  private short iconX;

  private short iconY;

  private int iconAnchor;

  private byte iconSheet;

  private byte iconAnimation;

  private byte iconFrame;

  private int panelId;

  public byte arrowMask;

  public byte arrowSheet;

  public byte arrowAnimation;

  /**
   * One row per direction in the order up, down, left, right; each row holds {switch, x, y,
   * anchor}, and -1 in the switch slot hides that arrow.
   */
  public int[][] arrowBounds;

  /**
   * Full grid size; cellValid is allocated with these dimensions.
   */
  private int rowCount;

  private int columnCount;

  private short cellWidth;

  private short cellHeight;

  private int padX;

  private int padY;

  /**
   * Size of the scrolled window, clamped by setGrid to between 1 and the full grid size.
   */
  private int visibleRows;

  private int visibleColumns;

  /**
   * Cursor position in full-grid coordinates, not relative to firstRow/firstColumn.
   */
  public int cursorRow;

  public int cursorColumn;

  /**
   * Top-left cell of the visible window; the select methods scroll it by one when the cursor
   * leaves the window.
   */
  public int firstRow;

  public int firstColumn;

  /**
   * Item list drawn in inventory mode, indexed with the same row-major cell index as the grid.
   */
  public Vector items;

  // Stored as pairs: (Byte kind, Drawable entry)
  public Vector entries;

  /**
   * Read in pairs like entries: render only draws the odd positions, casting each to BoxWidget.
   */
  public Vector children;

  /**
   * False marks a cell that the cursor skips and that render does not draw.
   */
  private boolean[][] cellValid;

  /**
   * Slots 0 to 3 are the up, down, left and right panels that take focus when the cursor leaves
   * this grid; slot 4 is the target of advance.
   */
  private UiPanel[] neighbors;

  /**
   * Whether this panel has focus; only a focused panel moves its cursor or shows the entry-mode
   * socket tooltip.
   */
  public boolean selected;

  public boolean showIdleCursor;

  public boolean layoutCells;

  public boolean showScrollBar;

  private boolean visible;

  /**
   * When a row runs past the last entry, true stops only that row and keeps going, while false
   * ends render and isAlive at once.
   */
  public boolean clipped;

  /**
   * Inventory-mode layout: pixel offset of the first cell and spacing between cells.
   */
  private int offsetX;

  private int offsetY;

  private int stepX;

  private int stepY;

  private UiWidget overlay = null;

  /**
   * The base* fields copy the starting geometry; the cursor starts at cell (0,0) because int
   * fields default to zero.
   */
  public UiPanel(
      int x, int y, int width, int height, byte flags, int panelId, boolean selected) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.baseX = x;
    this.baseY = y;
    this.baseWidth = width;
    this.baseHeight = height;
    this.panelId = panelId;
    this.selected = selected;
    this.flags = flags;

    this.entries = new Vector();
    this.children = new Vector();
    this.neighbors = new UiPanel[5];

    this.visible = true;
    this.clipped = false;
    this.showIdleCursor = true;
  }

  public final void enableScrollBar() {
    this.showScrollBar = true;
  }

  public final void enableCellLayout() {
    this.layoutCells = true;
  }

  public final void link(
      UiPanel up,
      UiPanel down,
      UiPanel left,
      UiPanel right,
      UiPanel reserved) {
    this.neighbors[0] = up;
    this.neighbors[1] = down;
    this.neighbors[2] = left;
    this.neighbors[3] = right;
    this.neighbors[4] = null;
  }

  /**
   * Takes effect only while no entries exist, so entry mode and inventory mode do not mix; it also
   * resets the offset and the default 22x21 cell spacing.
   */
  public final void setItems(Vector items) {
    if (this.entries.size() == 0) {
      this.items = items;
      this.offsetX = 0;
      this.offsetY = 0;
      this.stepX = 22;
      this.stepY = 21;
    }
  }

  public final void setDrawRect(
      int px, int py, int w, int h, int borderColor, int color) {
    this.rectX = 0;
    this.rectY = 0;
    this.rectWidth = (short) w;
    this.rectHeight = (short) h;
    this.borderColor = 0;
    this.fillColor = color;
  }

  /**
   * Sets the rectangle to cover the base geometry; it is drawn only when flag 0x1 is set.
   */
  public final void highlight(int borderColor, int fillColor) {
    this.rectX = (short) this.baseX;
    this.rectY = (short) this.baseY;
    this.rectWidth = (short) this.baseWidth;
    this.rectHeight = (short) this.baseHeight;
    this.borderColor = borderColor;
    this.fillColor = fillColor;
  }

  public final void setIcon(
      int iconX, int iconY, int sheet, int animation, int frame, int anchor) {
    this.iconX = (short) iconX;
    this.iconY = (short) iconY;
    this.iconSheet = 26;
    this.iconAnimation = (byte) animation;
    this.iconFrame = (byte) -1;
    this.iconAnchor = anchor;
  }

  /**
   * Places the icon at the center of the base rectangle; anchor 20 is Graphics.TOP|LEFT in MIDP.
   */
  public final void setTitleImage(
      int sheet, int animation, int frame, int anchor) {
    this.iconX = (short) (this.baseX + (this.baseWidth >> 1));
    this.iconY = (short) (this.baseY + (this.baseHeight >> 1));
    this.iconSheet = 27;
    this.iconAnimation = (byte) animation;
    this.iconFrame = (byte) -1;
    this.iconAnchor = 20;
  }

  /**
   * Cell size is width divided by visible columns, rounded up, minus the padding. Example: width
   * 100 with 3 visible columns gives 100%3 = 1, so 33+1 = 34; padX 4 then leaves a cellWidth of
   * 30.
   */
  public final void setGrid(
      int rowCount,
      int columnCount,
      int visibleRows,
      int visibleColumns,
      int padX,
      int padY) {
    this.rowCount = rowCount;
    this.visibleColumns = visibleColumns;
    this.visibleRows = visibleRows;
    this.columnCount = columnCount;

    // Clamp to the grid size first, then raise to at least 1, so an empty grid still has a
    // one-cell window and the divisions below never divide by zero.
    if (this.visibleRows > this.rowCount) {
      this.visibleRows = this.rowCount;
    }
    if (this.visibleColumns > this.columnCount) {
      this.visibleColumns = this.columnCount;
    }
    if (this.visibleRows <= 0) {
      this.visibleRows = 1;
    }
    if (this.visibleColumns <= 0) {
      this.visibleColumns = 1;
    }

    this.padX = padX;
    this.padY = padY;

    this.cellWidth =
        (short)
            (this.width % this.visibleColumns == 0
                ? this.width / this.visibleColumns
                : this.width / this.visibleColumns + 1);
    this.cellHeight =
        (short)
            (this.height % this.visibleRows == 0
                ? this.height / this.visibleRows
                : this.height / this.visibleRows + 1);
    this.cellWidth -= this.padX;
    this.cellHeight -= this.padY;

    this.cellValid = new boolean[rowCount][columnCount];
    // Here x walks rows and y walks columns. With no entries, every cell stays valid, which
    // inventory mode depends on.
    for (int x = 0; x < this.cellValid.length; x++) {
      for (int y = 0; y < this.cellValid[x].length; y++) {
        this.cellValid[x][y] = true;
        // Cells past the last added entry cannot be selected
        if (this.entries.size() != 0
            && (cellIndex(x, y) << 1) + 1 > this.entries.size() - 1) {
          this.cellValid[x][y] = false;
        }
      }
    }
  }

  /**
   * Adds the kind tag before the entry, keeping the pair layout that cellIndex-based lookups
   * expect.
   */
  public final void addWidget(Drawable entry) {
    this.entries.addElement(new Byte(entry.getType()));
    this.entries.addElement(entry);
  }

  /**
   * index is a cell index; both of its slots must already exist, because Vector.setElementAt
   * throws for positions past the end.
   */
  public final void replaceWidget(int index, Drawable entry) {
    this.entries.setElementAt(new Byte(entry.getType()), index << 1);
    this.entries.setElementAt(entry, (index << 1) + 1);
  }

  /**
   * Draw order: scroll bar, flagged rectangle, icons, children, then the cells in entry or
   * inventory mode, then the scroll arrows.
   */
  public final void render(Graphics g) {
    if (!this.visible) {
      return;
    }

    // Vertical scroll bar to the right of the grid
    if (this.showScrollBar) {
      // The bar sits just right of the grid; it needs a nonzero rowCount, because the thumb step
      // divides by it.
      int barWidth = 5;
      int barX = this.x + this.width;
      int barY = this.y;
      int barHeight = this.height - 9;
      int total = this.rowCount;
      int current = this.cursorRow;
      int thumbHeight = 11;

      g.setColor(11695674);
      g.fillRect(barX, barY, barWidth, barHeight);

      // Example: height 100 gives barHeight 91; minus the thumb (11) leaves 80, and 8 rows make
      // step 10, so cursor row 3 puts the thumb 30 pixels down.
      int step = (barHeight - thumbHeight) / total;
      int thumbX = barX + 2 - 2;
      int thumbY = barY + current * step;
      // The last row pins the thumb to the bottom, since integer division can leave a gap below
      // the computed position.
      if (current == total - 1) {
        thumbY = barY + barHeight - thumbHeight;
      }
      g.setColor(0);
      g.fillRect(thumbX, thumbY, 5, thumbHeight);
    }

    if ((this.flags & 0x1) != 0) {
      g.setColor(this.borderColor);
      g.drawRect(
          this.rectX,
          this.rectY,
          this.rectWidth,
          this.rectHeight);
      g.setColor(this.fillColor);
      g.fillRect(
          this.rectX,
          this.rectY,
          this.rectWidth,
          this.rectHeight);
    }

    if ((this.flags & 0x8) != 0) {
      ResourceManager.uiSprites[26].drawFrame(
          g,
          Camera.screenWidth >> 1,
          Camera.screenHeight >> 1,
          this.iconAnimation,
          this.iconFrame,
          this.iconAnchor);
    }

    if ((this.flags & 0x2) != 0) {
      ResourceManager.uiSprites[this.iconSheet].drawFrame(
          g,
          this.iconX,
          this.iconY,
          this.iconAnimation,
          this.iconFrame,
          this.iconAnchor);
    }

    if ((this.flags & 0x4) != 0) {
      int childCount = this.children.size();
      if (childCount != 0) {
        // The step of 2 visits each pair once, drawing the second element of each.
        for (int i = 0; i < childCount; i += 2) {
          ((BoxWidget) this.children.elementAt(i + 1)).render(g);
        }
      }
    }

    if (this.entries.size() != 0) {
      int row = 0;
      // gx is a row and gy a column; row and col count cells from the window's top-left corner to
      // place laid-out widgets.
      for (int gx = this.firstRow; gx < this.firstRow + this.visibleRows; gx++) {
        int col = 0;
        for (int gy = this.firstColumn;
            gy < this.firstColumn + this.visibleColumns;
            gy++) {
          try {
            int idx;
            // Past the last entry: a non-clipped panel returns here and skips the tooltip and
            // arrows; a clipped one drops only the rest of this row.
            if (((idx = cellIndex(gx, gy)) << 1) + 1 > this.entries.size() - 1) {
              if (!this.clipped) {
                return;
              }
              break;
            }
            if (this.cellValid[gx][gy]) {
              Drawable entry =
                  (Drawable) this.entries.elementAt((idx << 1) + 1);
              byte kind = ((Byte) this.entries.elementAt(idx << 1)).byteValue();
              // Only kind 3 entries are UiWidgets; other kinds render as they are, without layout
              // or selection state.
              if (3 == kind) {
                if (this.layoutCells) {
                  ((UiWidget) entry).originX =
                      (short) (this.x + col * this.cellWidth);
                  ((UiWidget) entry).originY =
                      (short) (this.y + row * this.cellHeight);
                }
                // The cursor cell shows as selected when the panel has focus, or when it lacks
                // focus and showIdleCursor is set; every other widget is cleared each frame.
                if (this.cursorRow == gx
                    && this.cursorColumn == gy
                    && this.selected) {
                  if (3 == kind) {
                    ((UiWidget) entry).selected = true;
                  }
                } else if (!this.selected
                    && this.cursorRow == gx
                    && this.cursorColumn == gy) {
                  if (this.showIdleCursor) {
                    ((UiWidget) entry).selected = true;
                  } else {
                    ((UiWidget) entry).selected = false;
                  }
                } else {
                  ((UiWidget) entry).selected = false;
                }
              }
              entry.render(g);
            }
          } catch (Exception ex) {
            ex.printStackTrace();
            return;
          }
          col++;
        }
        row++;
      }

      // Tooltip describing the socket under the cursor
      if (this.clipped && this.selected) {
        // Labels indexed by the socket type stored in the item's slotTypes.
        String[] bonusLabels = {
          "体力+",
          "力量+",
          "敏捷+",
          "血量+",
          "攻强+",
          "护甲+",
          "重击+",
          "暴击+"
        };
        // The cell index doubles as the socket index of the hero's equipped item at
        // UiManager.selectedItem; -1 marks an empty socket, which gets no tooltip.
        Item selectedItem =
            (Item) GameMain.hero.equippedItems
                .elementAt(UiManager.selectedItem);
        if (selectedItem.slotTypes[getSelectedIndex()] != -1) {
          String levelLabel =
              new StringBuffer(
                      String.valueOf(
                          selectedItem.slotStoneLevels[getSelectedIndex()]))
                  .append("级魔矿石")
                  .toString();
          String bonusLabel =
              new StringBuffer(
                      String.valueOf(
                          bonusLabels[
                              selectedItem.slotTypes[getSelectedIndex()]]))
                  .append(selectedItem.slotBonuses[getSelectedIndex()])
                  .toString();
          int labelWidth =
              Math.max(
                  g.getFont().stringWidth(levelLabel),
                  g.getFont().stringWidth(bonusLabel));
          // Places the box near the cursor cell; if it would run past 10 pixels from the screen's
          // right edge, it moves left by its own width.
          int px =
              this.x
                  + this.padX
                  + (this.cursorColumn - this.firstColumn)
                      * (this.cellWidth + this.padX - 20)
                  + 25;
          int py =
              this.y
                  + this.cellHeight
                  + (this.cursorRow - this.firstRow)
                      * (this.cellHeight + this.padY);
          // Height fits two text lines plus 2 pixels: the bonus line at py, the level line one
          // font height plus 1 below.
          int boxHeight = 2 + (g.getFont().getHeight() << 1);
          if (px + labelWidth > Camera.screenWidth - 10) {
            px = px - labelWidth + this.cellWidth - 10;
          }

          TileView.fillRoundRectPair(
              g,
              px,
              py,
              1,
              11224357,
              10471376,
              labelWidth + 6,
              boxHeight,
              5,
              5);
          g.drawString(bonusLabel, px + 3, py, 0);
          g.drawString(
              levelLabel,
              px + 3,
              py + g.getFont().getHeight() + 1,
              0);
        }
      }
    } else {
      // Inventory mode: the overlay is drawn first so the slots and icons appear on top of it.
      if (this.overlay != null) {
        this.overlay.render(g);
      }

      int index = cellIndex(this.cursorRow, this.cursorColumn);
      String tooltip = "";

      for (int i = 0; i < this.visibleRows; i++) {
        for (int j = 0; j < this.visibleColumns; j++) {
          // i and j are relative to the window; adding firstRow/firstColumn gives the full-grid
          // cell, and idx below is the same row-major index as cellIndex.
          if (!this.cellValid[i + this.firstRow][j + this.firstColumn]) {
            continue;
          }
          int drawX = this.x + this.stepX * j + this.offsetX;
          int drawY = this.y + this.stepY * i + this.offsetY;
          int idx = (i + this.firstRow) * this.columnCount + (j + this.firstColumn);
          short level = 0;

          // Each valid slot draws a background frame even when it holds no item, so empty slots
          // stay visible.
          ResourceManager.uiSprites[26].drawFrame(
              g, drawX, drawY, 4, 0, 20);

          if (idx < this.items.size()
              && this.items.elementAt(idx) != null) {
            // header[1] picks the item category. It decides which attribute supplies the icon
            // frame, and it is also the animation number on sheet 31.
            switch (((Item) this.items.elementAt(idx)).header[1]) {
              case 0:
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
                level =
                    ((Item) this.items.elementAt(idx))
                        .attributes[13];
                tooltip =
                    ((Item) this.items.elementAt(idx))
                        .texts[0];
                break;
              case 6:
                level =
                    ((Item) this.items.elementAt(idx))
                        .attributes[0];
                tooltip =
                    ((Item) this.items.elementAt(idx))
                        .texts[0];
                break;
              case 7:
                level =
                    ((Item) this.items.elementAt(idx))
                        .attributes[3];
                tooltip =
                    ((Item) this.items.elementAt(idx))
                        .texts[0];
                break;
              case 8:
                // An item with header[0] of 30 gets a fixed label; other category-8 items show
                // their attributes[7] value before the label text.
                if (((Item) this.items.elementAt(idx)).header[0]
                    == 30) {
                  tooltip = "几率石";
                } else {
                  tooltip =
                      new StringBuffer()
                          .append(
                              ((Item) this.items.elementAt(idx))
                                  .attributes[7])
                          .append("级魔矿石")
                          .toString();
                }
                level =
                    ((Item) this.items.elementAt(idx))
                        .attributes[9];
                break;
            }

            ResourceManager.uiSprites[31].drawFrame(
                g,
                drawX,
                drawY,
                ((Item) this.items.elementAt(idx))
                    .header[1],
                level,
                20);
          }
        }
      }

      if (this.selected) {
        // The cursor frame is drawn one pixel lower than the slot it marks.
        int cursorX = this.x + this.stepX * (this.cursorColumn - this.firstColumn) + this.offsetX;
        int cursorY = this.y + this.stepY * (this.cursorRow - this.firstRow) + this.offsetY + 1;
        ResourceManager.uiSprites[29].drawFrame(
            g, cursorX, cursorY, 0, 1, 20);
      }

      // The tooltip shows only for a focused panel whose cursor cell holds an item; index may be
      // past the list end, which the first test guards.
      if (index < this.items.size()
          && this.selected
          && this.items.elementAt(index) != null) {
        switch (((Item) this.items.elementAt(index)).header[1]) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
            new StringBuffer("等级:")
                .append(
                    ((Item) this.items.elementAt(index))
                        .attributes[2])
                .append(" 孔数:")
                .append(
                    ((Item) this.items.elementAt(index))
                        .slotTypes.length)
                .toString();
            tooltip =
                ((Item) this.items.elementAt(index))
                    .texts[0];
            break;
          case 6:
            tooltip =
                ((Item) this.items.elementAt(index))
                    .texts[0];
            break;
          // Consumables show a count from the hero's consumableCounts, read at the same cell index
          // as the item list.
          case 7:
            tooltip =
                new StringBuffer(
                        String.valueOf(
                            ((Item) this.items.elementAt(index))
                                .texts[0]))
                    .append(" 数量:")
                    .append(
                        ((int[])
                                GameMain.hero.consumableCounts
                                    .elementAt(index))[0])
                    .toString();
            break;
          case 8:
            if (((Item) this.items.elementAt(index)).header[0]
                == 30) {
              tooltip = "几率石";
            } else {
              tooltip =
                  new StringBuffer()
                      .append(
                          ((Item) this.items.elementAt(index))
                              .texts[0])
                      .toString();
            }
            break;
        }

        String text = tooltip;
        // Tooltip position uses a fixed 21-pixel spacing and sits 30 pixels above the cursor cell,
        // instead of using stepX/stepY.
        int px = this.x
            + (this.cursorColumn - this.firstColumn) * 21
            + this.offsetX;
        int py = this.y
            + (this.cursorRow - this.firstRow) * 21
            + this.offsetY
            - 30;

        int textWidth = g.getFont().stringWidth(text);
        int textHeight = g.getFont().getHeight();

        // Moved left if it would pass the right margin, then clamped at 0 so it never starts
        // off-screen on the left.
        if (px + textWidth > Camera.screenWidth - 10) {
          px = px - textWidth + this.cellWidth - 10;
        }
        if (px < 0) {
          px = 0;
        }

        if (py + (g.getFont().getHeight() << 1) > Camera.screenHeight - 10) {
          py = py - textHeight + this.cellWidth;
        }

        TileView.fillRoundRectPair(
            g,
            px,
            py,
            1,
            11224357,
            10471376,
            textWidth + 6,
            textHeight,
            5,
            5);
        g.drawString(text, px + 3, py, 0);
      }
    }

    // Scroll arrows shown when more cells lie outside the view
    if (this.arrowBounds != null) {
      // Each arrow appears only when cells lie beyond the window on that side and its row is
      // switched on; frames 0 to 3 match the up, down, left, right rows.
      if (this.firstRow > 0 && this.arrowBounds[0][0] != -1) {
        ResourceManager.uiSprites[this.arrowSheet].drawFrame(
            g,
            this.arrowBounds[0][1],
            this.arrowBounds[0][2],
            this.arrowAnimation,
            0,
            this.arrowBounds[0][3]);
      }
      if (this.firstRow + this.visibleRows < this.rowCount
          && this.arrowBounds[1][0] != -1) {
        ResourceManager.uiSprites[this.arrowSheet].drawFrame(
            g,
            this.arrowBounds[1][1],
            this.arrowBounds[1][2],
            this.arrowAnimation,
            1,
            this.arrowBounds[1][3]);
      }
      if (this.firstColumn > 0 && this.arrowBounds[2][0] != -1) {
        ResourceManager.uiSprites[this.arrowSheet].drawFrame(
            g,
            this.arrowBounds[2][1],
            this.arrowBounds[2][2],
            this.arrowAnimation,
            2,
            this.arrowBounds[2][3]);
      }
      if (this.firstColumn + this.visibleColumns < this.columnCount
          && this.arrowBounds[3][0] != -1) {
        ResourceManager.uiSprites[this.arrowSheet].drawFrame(
            g,
            this.arrowBounds[3][1],
            this.arrowBounds[3][2],
            this.arrowAnimation,
            3,
            this.arrowBounds[3][3]);
      }
    }
  }

  /**
   * Sets the inventory layout; stepY becomes 20 whatever the last argument is.
   */
  public final void setItemLayout(int offsetX, int offsetY, int stepX, int reserved) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.stepX = stepX;
    this.stepY = 20;
  }

  public final void setOverlay(UiWidget overlay) {
    this.overlay = overlay;
  }

  /**
   * Runs pointer hit tests on the visible touchable widgets and lets each widget it does not hit
   * update itself. Every path returns false.
   */
  public final boolean isAlive() {
    if (this.entries.size() != 0) {
      for (int gx = this.firstRow;
          gx < this.firstRow + this.visibleRows;
          gx++) {
        for (int gy = this.firstColumn;
            gy < this.firstColumn + this.visibleColumns;
            gy++) {
          int idx;
          if (((idx = cellIndex(gx, gy)) << 1) + 1
              <= this.entries.size() - 1) {
            if (this.cellValid[gx][gy]) {
              Drawable entry = (Drawable) this.entries.elementAt(
                  (idx << 1) + 1);
              byte kind = ((Byte) this.entries.elementAt(idx << 1)).byteValue();
              if (3 == kind) {
                // Widgets that are not touchable get no hit test but still run their own isAlive.
                if (!((UiWidget) entry).touchable) {
                  entry.isAlive();
                  continue;
                }

                int x = ((UiWidget) entry).originX;
                int y = ((UiWidget) entry).originY;
                int width = ((UiWidget) entry).width;
                int height = ((UiWidget) entry).height;
                int px = GameMain.canvas.pointerX;
                int py = GameMain.canvas.pointerY;

                // Pointer hit: move the cursor here and deselect the other grids
                if (x <= px
                    && x + width >= px
                    && y <= py
                    && y + height >= py) {
                  this.cursorRow = gx;
                  this.cursorColumn = gy;
                  this.selected = true;

                  // UiManager.elements is read in pairs; every second element is cast to UiPanel,
                  // so it must contain only panels.
                  for (int i = 0; i < UiManager.elements.size() / 2; i++) {
                    Drawable child = (Drawable) UiManager.elements.elementAt((i << 1)
                        + 1);
                    if (((UiPanel) child).panelId != this.panelId) {
                      ((UiPanel) child).selected = false;
                    }
                  }

                  // On a hit the widget's own isAlive is skipped and only this row stops; the
                  // remaining visible rows are still checked.
                  break;
                }

                entry.isAlive();
                continue;
              }
            }
          } else {
            // Same past-the-end rule as render: a clipped panel only stops this row.
            if (!this.clipped) {
              return false;
            }
            break;
          }
        }
      }
    } else {
      return false;
    }

    return false;
  }

  public final int getPanelId() {
    return this.panelId;
  }

  /**
   * Row-major index shared by entries, items and the socket tooltip. Example: row 2, column 3 in a
   * 5-column grid gives 13.
   */
  private int cellIndex(int row, int column) {
    return row * this.columnCount + column;
  }

  /**
   * Walks up over invalid cells to the nearest valid one and returns false after moving. If none
   * exists it gives focus to the up neighbor and returns true; at row 0 it gives focus without
   * scanning and returns false.
   */
  public final boolean selectPrevious() {
    if (!this.selected) {
      return false;
    }

    if (this.cursorRow > 0) {
      int row = this.cursorRow;
      do {
        if (this.cellValid[--row][this.cursorColumn]) {
          // The window scrolls by one only when the cursor was on its top row. Example: cursor and
          // firstRow both 3, row 2 valid: both become 2.
          if (this.cursorRow == this.firstRow) {
            this.firstRow--;
          }
          this.cursorRow = row;
          return false;
        }
      } while (row > 0);

      if (this.neighbors[0] != null) {
        this.selected = false;
        this.neighbors[0].selected = true;
      }
      return true;
    }

    if (this.neighbors[0] != null) {
      this.selected = false;
      this.neighbors[0].selected = true;
    }
    return false;
  }

  /**
   * Mirror of selectPrevious going down, but the scan also ends when it reaches the window's
   * bottom row: focus then passes to the down neighbor and the method returns true.
   */
  public final boolean selectNext() {
    if (!this.selected) {
      return false;
    }

    if (this.cursorRow < this.rowCount - 1) {
      int row = this.cursorRow;
      do {
        if (this.cellValid[++row][this.cursorColumn]) {
          // Scrolls by one only when the cursor was on the window's bottom row, i.e. cursorRow -
          // firstRow == visibleRows - 1.
          if (this.cursorRow - this.firstRow == this.visibleRows - 1) {
            this.firstRow++;
          }
          this.cursorRow = row;
          return false;
        }
        if (row - this.firstRow == this.visibleRows - 1) {
          if (this.neighbors[1] != null) {
            this.selected = false;
            this.neighbors[1].selected = true;
          }
          return true;
        }
      } while (row < this.cellValid.length - 1);

      return true;
    }

    if (this.neighbors[1] != null) {
      this.selected = false;
      this.neighbors[1].selected = true;
    }
    return false;
  }

  /**
   * Like selectPrevious along the current row, walking left and using neighbor slot 2.
   */
  public final boolean selectPreviousColumn() {
    if (!this.selected) {
      return false;
    }

    if (this.cursorColumn > 0) {
      int column = this.cursorColumn;
      do {
        if (this.cellValid[this.cursorRow][--column]) {
          if (this.cursorColumn == this.firstColumn) {
            this.firstColumn--;
          }
          this.cursorColumn = column;
          return false;
        }
      } while (column > 0);

      if (this.neighbors[2] != null) {
        this.selected = false;
        this.neighbors[2].selected = true;
      }
      return true;
    }

    if (this.neighbors[2] != null) {
      this.selected = false;
      this.neighbors[2].selected = true;
    }
    return false;
  }

  /**
   * Walks right along the current row, but only while the scanned column stays inside the visible
   * window; after that, focus goes to the right neighbor (slot 3) and it returns true.
   */
  public final boolean selectNextColumn() {
    if (!this.selected) {
      return false;
    }

    if (this.cursorColumn < this.columnCount - 1) {
      int column = this.cursorColumn;
      do {
        if (this.cellValid[this.cursorRow][++column]) {
          if (this.cursorColumn - this.firstColumn == this.visibleColumns - 1) {
            this.firstColumn++;
          }
          this.cursorColumn = column;
          return false;
        }
      } while (column - this.firstColumn < this.visibleColumns - 1);

      if (this.neighbors[3] != null) {
        this.selected = false;
        this.neighbors[3].selected = true;
      }
      return true;
    }

    if (this.neighbors[3] != null) {
      this.selected = false;
      this.neighbors[3].selected = true;
    }
    return false;
  }

  /**
   * Returns the cursor's cell index, or -1 if the panel has no focus; if slot 4 is linked, focus
   * passes there.
   */
  public final int advance() {
    if (!this.selected) {
      return -1;
    }

    if (this.neighbors[4] != null) {
      this.selected = false;
      this.neighbors[4].selected = true;
    }

    return cellIndex(this.cursorRow, this.cursorColumn);
  }

  public final int getSelectedIndex() {
    return cellIndex(this.cursorRow, this.cursorColumn);
  }

  /**
   * Kind tag 4 for panels; entries tagged 3 are treated as UiWidgets by render and isAlive.
   */
  public final byte getType() {
    return 4;
  }

  /**
   * Clearing the flag makes the cursor cell render unselected while the panel lacks focus.
   */
  public final void setShowIdleCursor(boolean value) {
    this.showIdleCursor = false;
  }

  /**
   * After moving up, disables this panel's widgets and enables those of the up neighbor, which
   * must be linked, since setChildrenFlag reads its entries.
   */
  public final void movePreviousLinked() {
    selectPrevious();
    setChildrenFlag(this, false);
    setChildrenFlag(this.neighbors[0], true);
  }

  public final void moveNextLinked() {
    selectNext();
    setChildrenFlag(this, false);
    setChildrenFlag(this.neighbors[1], true);
  }

  /**
   * Scans every entries slot; the instanceof test skips the Byte kind tags and any non-widget
   * entries.
   */
  private static void setChildrenFlag(UiPanel grid, boolean flag) {
    for (int i = 0; i < grid.entries.size(); i++) {
      if (grid.entries.elementAt(i) instanceof UiWidget) {
        ((UiWidget) grid.entries.elementAt(i)).enabled = flag;
      }
    }
  }
}
