/*
 * Drives small modal choice dialogs: openMenu builds a centered single-column list of text options
 * with scroll-arrow data, openWithMenu wraps a panel built elsewhere, and both hand the new
 * controller to UiManager.pushDialog. When dispatchSelection is called, it checks the confirm key,
 * takes the chosen row from menu.advance() and runs the action tied to the controller's mode.
 * These actions often pop the dialog and sometimes open a follow-up controller: mode 20 leads to
 * 21, 21 to 22, and a successful 22 back to 21. The same call then handles the direction keys and
 * the dismiss key. The actions read and write state shared through GameMain and UiManager, such as
 * the hero, selectedItem, socketIndex and the numbered panels.
 */
package unnamed;

import CE.Camera;
import CE.ResourceManager;

/**
 * Holds one dialog's mode and widgets. Because the constructor is private, instances are created
 * only through the two static factories.
 */
public final class MenuController {
    /**
     * Chooses the branch of dispatchSelection. Modes in use run from 0 to 78 and arrive through a
     * byte cast, so any new mode must fit in -128..127.
     */
    private int mode;
    /**
     * Option list. Its advance() result is used as the chosen row index, and the direction keys
     * move its selection. Every branch that fires dereferences it, so it must be set before
     * dispatchSelection runs.
     */
    public UiPanel menu;
    /**
     * Optional title widget, built by openMenu only when its style value is nonzero.
     */
    public UiWidget popup;

    /**
     * Private, so openMenu and openWithMenu are the only ways to create a controller, and each of
     * them passes the controller to UiManager.pushDialog.
     */
    private MenuController(byte mode) {
        this.mode = mode;
    }

    /**
     * Handles one round of input for this dialog in a fixed order: first the mode-specific confirm
     * action, then at most one direction key (each returns early), and finally the dismiss key. A
     * confirm action that has already popped the dialog does not stop the later key checks from
     * running on this controller's menu.
     */
    public final void dispatchSelection() {
        if (menu != null) {
            menu.isAlive();
        }
        switch (mode) {
            case 0:
                short stoneIndex;
                Item item;
                Item item2;
                // Each branch acts only when the key mask 538968320 is pressed. advance() then
                // yields the chosen row, and a row with no handler does nothing.
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int i = menu.advance();
                    // Rows 0 to 3 switch GameMain to screens 0, 2, 3 and 4 and call
                    // flushPurchases. Row 4 opens a mode-1 dialog over the panel from
                    // buildGemPanel.
                    if (i == 0) {
                        GameMain.transition(0, 0, 0);
                        GameMain.flushPurchases();
                    } else if (i == 1) {
                        // The transition happens only below level 99. At 99 or above a notice is
                        // shown instead, but flushPurchases still runs.
                        if (GameMain.hero.level < 99) {
                            GameMain.transition(2, 0, 2);
                        } else {
                            Story.showMessage(1, "您的等级已满级", 0, null);
                        }
                        GameMain.flushPurchases();
                    } else if (i == 2) {
                        GameMain.transition(3, 0, 3);
                        GameMain.flushPurchases();
                    } else if (i == 3) {
                        // Row 3 is refused with a notice only when both looked-up items (type 6
                        // with byte 0, type 16 with byte 1) are already unlocked. If either one is
                        // not unlocked, the transition to screen 4 runs.
                        item = Player2.findItemOfType((short) 6, (byte) 0);
                        item2 = Player2.findItemOfType((short) 16, (byte) 1);
                        if (GameMain.hero.isUnlocked(item, (byte) 0) && GameMain.hero.isUnlocked(item2, (byte) 1)) {
                            Story.showMessage(1, "已经购买过了", 0, null);
                        } else {
                            GameMain.transition(4, 0, 4);
                            GameMain.flushPurchases();
                        }
                    } else if (i == 4) {
                        openWithMenu(1, UiManager.buildGemPanel());
                    }
                }
                break;

            case 1:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    // The chosen row is narrowed to a byte and stored in GameMain.discipleIndex
                    // before the transition to screen 6.
                    GameMain.discipleIndex = (byte) menu.advance();
                    GameMain.transition(6, 0, 6);
                    GameMain.flushPurchases();
                }
                break;
            case 20:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int j = menu.advance();
                    // Row 0 equips and then closes. Row 1 closes and opens a mode-21 dialog built
                    // by buildItemDialog. Row 2 only closes.
                    if (j == 0) {
                        UiManager.equipSelected();
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (j == 1) {
                        UiManager.popDialog(UiManager.dialogCount);
                        openWithMenu(21, UiManager.buildItemDialog());
                    } else if (j == 2) {
                        UiManager.popDialog(UiManager.dialogCount);
                    }
                }
                break;
            case 21:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    // The chosen row is saved in UiManager.socketIndex before the mode-22 dialog
                    // is opened.
                    UiManager.socketIndex = menu.advance();
                    openWithMenu(22, UiManager.buildGemGrid());
                }
                break;
            case 22:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    stoneIndex = (short) menu.advance();
                    // Nothing closes unless insertGem returns true; on false the grid stays open.
                    // On success, two popDialog calls run and then a freshly built mode-21 dialog
                    // is opened, so its contents are rebuilt after the insert.
                    if (UiManager.insertGem(stoneIndex)) {
                        UiManager.popDialog(UiManager.dialogCount);
                        UiManager.popDialog(UiManager.dialogCount);
                        openWithMenu(21, UiManager.buildItemDialog());
                    }
                }
                break;

            case 70:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int i = menu.advance();
                    // Row 0 sets canvas state 6 and resets UiManager's elements, pendingCode,
                    // selectedItem and closed before popping the dialog. Row 1 only pops.
                    if (i == 0) {
                        GameMain.canvas.setState(6, false, false, false);
                        UiManager.elements.removeAllElements();
                        UiManager.pendingCode = 0;
                        UiManager.selectedItem = 0;
                        UiManager.closed = true;
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 1) {
                        UiManager.popDialog(UiManager.dialogCount);
                    }
                }
                break;
            case 71:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int i = menu.advance();
                    if (i == 0) {
                        // Row 0 changes to map 52 with fixed arguments and then closes the dialog.
                        GameMain.changeMap(52, 51, 31, 0, 0, 2);
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 1) {
                        UiManager.popDialog(UiManager.dialogCount);
                    }
                }
                break;

            case 72:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int i = menu.advance();
                    if (i == 0) {
                        // UiManager.selectedItem indexes the hero's consumables here, so it must
                        // still point at the item this dialog was opened for.
                        final Item consumable = (Item) GameMain.hero.consumables.elementAt(UiManager.selectedItem);
                        // The heal adds attributes[2] and is then clamped to maxHealth. For
                        // example, health 80, max 100 and a value of 50 give 130, which is cut to
                        // 100, so any surplus is lost.
                        GameMain.hero.health += consumable.attributes[2];
                        if (GameMain.hero.health > GameMain.hero.maxHealth) {
                            GameMain.hero.health = GameMain.hero.maxHealth;
                        }
                        // The heal is applied first; then the item is removed by its header[0] id
                        // with type code 7.
                        GameMain.hero.removeItem(consumable.header[0], (byte) 7, true, null);
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 1) {
                        UiManager.popDialog(UiManager.dialogCount);
                    }
                }
                break;

            case 73:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int i = menu.advance();
                    if (i == 0) {
                        // Row 0 advances panel 1, shows the first widget of panels 4 and 7, and
                        // fills panel 8 from the equipped item at selectedItem.
                        UiManager.getPanel(1).advance();
                        UiManager.getWidget(0, UiManager.getPanel(4)).visible = true;
                        UiManager.getWidget(0, UiManager.getPanel(7)).visible = true;
                        final Item equipment = (Item) GameMain.hero.equippedItems.elementAt(UiManager.selectedItem);
                        UiManager.fillSlots(equipment, 8);
                        // Only the first slotStoneLevels.length widgets of panel 8 are made
                        // visible; any widgets beyond that keep their earlier visibility.
                        for (int j = 0; j < equipment.slotStoneLevels.length; j++) {
                            UiManager.getWidget(j, UiManager.getPanel(8)).visible = true;
                        }

                        // The array returned by findElement is written in place: index 3 takes
                        // attributes[13] and index 2 takes header[1].
                        final short itemIcon[] = UiManager.getWidget(0, UiManager.getPanel(7)).findElement((byte) 4, 2);
                        itemIcon[3] = equipment.attributes[13];
                        itemIcon[2] = equipment.header[1];
                        UiManager.getPanel(8).clipped = true;
                        for (int k = 0; k < equipment.slotStoneLevels.length; k++) {
                            final short slotIcon[] = UiManager.getWidget(k, UiManager.getPanel(8)).findElement((byte) 4, 1);
                            // A level of -1 gets [2] = 10 and [3] = 0. Any other level gets [2] =
                            // 8 and [3] = level - 1, so level 3 becomes 2. Modes 75 and 76 repeat
                            // the same fill.
                            if (equipment.slotStoneLevels[k] != -1) {
                                slotIcon[3] = (short) (equipment.slotStoneLevels[k] - 1);
                                slotIcon[2] = 8;
                            } else {
                                slotIcon[3] = 0;
                                slotIcon[2] = 10;
                            }
                        }
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 1) {
                        UiManager.popDialog(UiManager.dialogCount);
                    }
                }
                break;
            case 74:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int i = menu.advance();
                    if (i == 0) {
                        UiManager.getPanel(2).advance();
                        UiManager.getWidget(0, UiManager.getPanel(4)).visible = true;
                        // Six widgets of panel 5 are always shown, however many items are
                        // equipped.
                        for (int j = 0; j < 6; j++) {
                            UiManager.getWidget(j, UiManager.getPanel(5)).visible = true;
                        }

                        // Unlike modes 73 and 75, the item is taken from panel 5's current
                        // selection rather than UiManager.selectedItem, and the icons are set by
                        // refreshSlotIcons instead of an inline loop.
                        final int index = UiManager.getPanel(5).getSelectedIndex();
                        final Item equipment = (Item) GameMain.hero.equippedItems.elementAt(index);
                        UiManager.fillSlots(equipment, 6);
                        for (int k = 0; k < equipment.slotStoneLevels.length; k++) {
                            UiManager.getWidget(k, UiManager.getPanel(6)).visible = true;
                        }

                        UiManager.getPanel(6).clipped = true;
                        UiManager.refreshSlotIcons(index);
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 1) {
                        UiManager.popDialog(UiManager.dialogCount);
                    }
                }
                break;
            case 75:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int i = menu.advance();
                    if (i == 0) {
                        UiManager.getPanel(1).advance();
                        UiManager.getWidget(0, UiManager.getPanel(4)).visible = true;
                        UiManager.getWidget(0, UiManager.getPanel(7)).visible = true;
                        final Item equipment = (Item) GameMain.hero.equippedItems.elementAt(UiManager.selectedItem);
                        UiManager.fillSlots(equipment, 8);
                        for (int j = 0; j < equipment.slotStoneLevels.length; j++) {
                            UiManager.getWidget(j, UiManager.getPanel(8)).visible = true;
                        }

                        final short itemIcon[] = UiManager.getWidget(0, UiManager.getPanel(7)).findElement((byte) 4, 2);
                        itemIcon[3] = equipment.attributes[13];
                        itemIcon[2] = equipment.header[1];
                        UiManager.getPanel(8).clipped = true;
                        for (int k = 0; k < equipment.slotStoneLevels.length; k++) {
                            final short slotIcon[] = UiManager.getWidget(k, UiManager.getPanel(8)).findElement((byte) 4, 1);
                            if (equipment.slotStoneLevels[k] != -1) {
                                slotIcon[3] = (short) (equipment.slotStoneLevels[k] - 1);
                                slotIcon[2] = 8;
                            } else {
                                slotIcon[3] = 0;
                                slotIcon[2] = 10;
                            }
                        }
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 1) {
                        // Row 1 acts only when hero.isDefending is true: it flips isStunned and
                        // isAttacking and re-enters hero state 0 with state[9]. Otherwise it shows
                        // a notice. Both paths close the dialog.
                        if (GameMain.hero.isDefending) {
                            GameMain.hero.isStunned = !GameMain.hero.isStunned;
                            GameMain.hero.isAttacking = !GameMain.hero.isAttacking;
                            GameMain.hero.setState(0, GameMain.hero.state[9], false, false, true);
                        } else {
                            Story.showMessage(1, "您还不能飞行", 0, null);
                        }
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 2) {
                        UiManager.popDialog(UiManager.dialogCount);
                    }
                }

                break;
            case 76:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int i = menu.advance();
                    if (i == 0) {
                        // Row 0 refills panel 2's detail view from panel 2's own items list before
                        // closing.
                        UiManager.fillItemDetail(UiManager.getPanel(2), 1, UiManager.getPanel(2).items, false, 3);
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 1) {
                        // Row 1 clears panel 2's selected flag and sets panel 8's. It reads the
                        // item from panel 2's items at that panel's selected index, not from the
                        // hero's equipped items.
                        UiManager.getPanel(2).selected = false;
                        UiManager.getPanel(8).selected = true;
                        UiManager.getWidget(0, UiManager.getPanel(4)).visible = true;
                        UiManager.getWidget(0, UiManager.getPanel(7)).visible = true;
                        final Item equipment = (Item) UiManager.getPanel(2).items.elementAt(UiManager.getPanel(2).getSelectedIndex());
                        UiManager.fillSlots(equipment, 8);
                        for (int j = 0; j < equipment.slotStoneLevels.length; j++) {
                            UiManager.getWidget(j, UiManager.getPanel(8)).visible = true;
                        }

                        final short itemIcon[] = UiManager.getWidget(0, UiManager.getPanel(7)).findElement((byte) 4, 2);
                        itemIcon[3] = equipment.attributes[13];
                        itemIcon[2] = equipment.header[1];
                        UiManager.getPanel(8).clipped = true;
                        for (int k = 0; k < equipment.slotStoneLevels.length; k++) {
                            final short slotIcon[] = UiManager.getWidget(k, UiManager.getPanel(8)).findElement((byte) 4, 1);
                            if (equipment.slotStoneLevels[k] != -1) {
                                slotIcon[3] = (short) (equipment.slotStoneLevels[k] - 1);
                                slotIcon[2] = 8;
                            } else {
                                slotIcon[3] = 0;
                                slotIcon[2] = 10;
                            }
                        }
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 2) {
                        UiManager.popDialog(UiManager.dialogCount);
                    }
                }
                break;
            case 77:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int i = menu.advance();
                    if (i == 0) {
                        // In modes 77 and 78, both rows only close the dialog.
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 1) {
                        UiManager.popDialog(UiManager.dialogCount);
                    }
                }
                break;
            case 78:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int i = menu.advance();
                    if (i == 0) {
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 1) {
                        UiManager.popDialog(UiManager.dialogCount);
                    }
                }
                break;
            case 23:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    // The dialog is popped first, then requestReturn and resetAll run, in that
                    // order.
                    UiManager.popDialog(UiManager.dialogCount);
                    GameMain.requestReturn();
                    UiManager.resetAll();
                }
        }
        // Only one direction is handled per call. Each direction branch returns, so a dismiss key
        // pressed in the same call is ignored.
        if (GameMain.canvas.isKeyPressed(Camera.KEY_UP)) {
            menu.selectPrevious();
            return;
        }
        if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN)) {
            menu.selectNext();
            return;
        }
        if (GameMain.canvas.isKeyPressed(Camera.KEY_LEFT)) {
            menu.selectPreviousColumn();
            return;
        }
        if (GameMain.canvas.isKeyPressed(Camera.KEY_RIGHT)) {
            menu.selectNextColumn();
            return;
        }
        // Dismiss closes through popDialog without running any mode action.
        if (GameMain.canvas.isKeyPressed(0x40000000)) {
            UiManager.popDialog(UiManager.dialogCount);
        }

    }

    /**
     * Builds a list 120 pixels wide with one 30-pixel row per entry of options, centers it using
     * the height argument, and pushes it as a new dialog of the given mode.
     */
    public static void openMenu(int mode, int width, int height, String options[], String s) {
        final byte itemHeight = 30;
        final int style = 0;
        final String title = null;
        final byte frameSprite = 26;
        // Subtraction binds tighter than the shift, so left = (screenWidth - 120) / 2; on a
        // 240-wide screen that is 60.
        final int left = Camera.screenWidth - 120 >> 1;
        final int top = Camera.screenHeight - height >> 1;

        final MenuController controller = new MenuController((byte) mode);
        final short frameBounds[] = new short[4];
        // frameBounds is filled as left, top, right, bottom of frame sprite 26 placed at screen
        // center, which gives frameWidth and frameHeight.
        ResourceManager.uiSprites[frameSprite].computeBounds(frameBounds, Camera.screenWidth >> 1, Camera.screenHeight >> 1, 1, 4);
        final int frameWidth = frameBounds[2] - frameBounds[0];
        final int frameHeight = frameBounds[3] - frameBounds[1];
        if (style != 0) {
            int popupX = left;
            int popupWidth = 120;
            if (style == 2) {
                // With style 2 the popup narrows to the frame width and is centered in the
                // 120-pixel column; for example, an 80-wide frame gives popupX = left + 20.
                popupX += (120 - frameWidth) / 2;
                popupWidth = frameWidth;
            }
            controller.popup = new UiWidget(popupX, top - 11, popupWidth, frameHeight, 0);
            controller.popup.enabled = false;
            controller.popup.labels = new String[]{
                    title
            };
            if (style == 2) {
                controller.popup.addImage(0, 1, 5, 0, -frameHeight - 1, 0);
            }
            controller.popup.addText(0, popupWidth / 2, (1 - frameHeight) - 1, 17, -1, 12087155);
            controller.popup.addText(
                    0,
                    popupWidth / 2 + 1,
                    (1 - frameHeight) - 1,
                    17,
                    -1,
                    12087155
            );
        }


        controller.menu = new UiPanel(left, top, 120, height, (byte) 0, 0, true);
        for (int entry = 0; entry < options.length; entry++) {
            final UiWidget option = new UiWidget(120, itemHeight, entry);
            option.enabled = true;
            option.addRepeatRow(frameSprite, 46, 120, 0, 0, 20);
            option.setCursorImage(29, 0, 0, 120 - 5, 15, 20);
            option.labels = new String[]{
                    options[entry]
            };
            option.addText(0, 120 >> 1, 1, 17, -1, 12087155);
            controller.menu.addWidget(option);
        }

        // The number of visible rows is height divided by fontHeight + 5; a height of 100 with
        // font height 15 gives 5. It falls back to 1 so setGrid never receives 0.
        final int rows = height / (GameMain.fontHeight + 5);
        controller.menu.setGrid(options.length, 1, rows != 0 ? rows : 1, 1, 5, 0);
        controller.menu.layoutCells = true;
        int boxHeight = height;
        // The box grows by 45 when the row count differs from the option count and by 25 when they
        // match. With 5 rows and 3 options, a height of 100 becomes 145.
        boxHeight += rows != options.length ? 45 : 25;
        final int boxWidth = 120;
        // The box starts 12 pixels above the list and shares its left edge and width.
        final int boxY = top - 12;
        final int boxX = left;
        controller.menu.baseX = boxX;
        controller.menu.baseY = boxY;
        controller.menu.baseWidth = boxWidth;
        controller.menu.baseHeight = boxHeight;

        // The two anchors sit 5 pixels either side of the list's center at its bottom edge. Their
        // third values are frameSprite - 2 = 24 and frameSprite - 6 = 20.
        final int[] leftArrow = {
                left + (120 >> 1) - 5, top + height, frameSprite - 2
        };
        final int[] rightArrow = {
                left + (120 >> 1) + 5, top + height, frameSprite - 6
        };

        // scroll arrows: only the directions set in the mask get a position
        controller.menu.arrowMask = 3;
        controller.menu.arrowSheet = frameSprite;
        controller.menu.arrowAnimation = 4 + 6;
        // Column 0 of each of the four rows is preset to -1 before the mask loop runs.
        controller.menu.arrowBounds = new int[4][4];
        for (int n = 0; n < controller.menu.arrowBounds.length; n++) {
            controller.menu.arrowBounds[n][0] = -1;
        }

        for (int dir = 0; dir < 4; dir++) {
            // Addition binds tighter than &, so the test is arrowMask & (dir + 1). With mask 3,
            // dir 0 and 1 get their id plus the left or right anchor. Dir 2 (3 & 3) gets only id 3
            // in column 0, with columns 1 to 3 left at 0. Dir 3 (3 & 4 = 0) is filled entirely
            // with -1.
            if ((controller.menu.arrowMask & dir + 1) != 0) {
                int row[] = controller.menu.arrowBounds[dir];
                int column = 0;
                row[column] = dir + 1;
                if (dir == 0) {
                    row = controller.menu.arrowBounds[dir];
                    column = 1;
                    row[column] = leftArrow[0];
                    row = controller.menu.arrowBounds[dir];
                    column = 2;
                    row[column] = leftArrow[1];
                    row = controller.menu.arrowBounds[dir];
                    column = 3;
                    row[column] = leftArrow[2];
                } else {
                    if (dir == 1) {
                        row = controller.menu.arrowBounds[dir];
                        column = 1;
                        row[column] = rightArrow[0];
                        row = controller.menu.arrowBounds[dir];
                        column = 2;
                        row[column] = rightArrow[1];
                        row = controller.menu.arrowBounds[dir];
                        column = 3;
                        row[column] = rightArrow[2];
                    }
                }
            } else {
                int row[] = controller.menu.arrowBounds[dir];
                int column = 0;
                row[column] = -1;
                row = controller.menu.arrowBounds[dir];
                column = 1;
                row[column] = -1;
                row = controller.menu.arrowBounds[dir];
                column = 2;
                row[column] = -1;
                row = controller.menu.arrowBounds[dir];
                column = 3;
                row[column] = -1;
            }
        }

        // The controller is pushed only after the grid, box and arrow data are in place.
        UiManager.pushDialog(controller);

    }

    /**
     * Wraps a panel built elsewhere. The panel must be non-null, because dispatchSelection calls
     * it on input.
     */
    public static void openWithMenu(int mode, UiPanel panel) {
        final MenuController controller = new MenuController((byte) mode);
        controller.menu = panel;
        UiManager.pushDialog(controller);
    }
}
