package unnamed;

import CE.Camera;
import CE.ResourceManager;

public final class MenuController {
    private int mode;
    public UiPanel menu;
    public UiWidget popup;

    private MenuController(byte b) {
        mode = b;
    }

    public final void dispatchSelection() {
        if (menu != null) {
            menu.isAlive();
        }
        switch (mode) {
            case 0:
                short s;
                Item item;
                Item item2;
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int i = menu.advance();
                    if (i == 0) {
                        GameMain.transition(0, 0, 0);
                        GameMain.flushPurchases();
                    } else if (i == 1) {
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
                    GameMain.discipleIndex = (byte) menu.advance();
                    GameMain.transition(6, 0, 6);
                    GameMain.flushPurchases();
                }
                break;
            case 20:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int j = menu.advance();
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
                    UiManager.socketIndex = menu.advance();
                    openWithMenu(22, UiManager.buildGemGrid());
                }
                break;
            case 22:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    s = (short) menu.advance();
                    if (UiManager.insertGem(s)) {
                        UiManager.popDialog(UiManager.dialogCount);
                        UiManager.popDialog(UiManager.dialogCount);
                        openWithMenu(21, UiManager.buildItemDialog());
                    }
                }
                break;

            case 70:
                if (GameMain.canvas.isKeyPressed(538968320)) {
                    final int i = menu.advance();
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
                        final Item item1 = (Item) GameMain.hero.consumables.elementAt(UiManager.selectedItem);
                        final Player2 gameentity = GameMain.hero;
                        gameentity.health += item1.attributes[2];
                        if (GameMain.hero.health > GameMain.hero.maxHealth) {
                            GameMain.hero.health = GameMain.hero.maxHealth;
                        }
                        GameMain.hero.removeItem(item1.header[0], (byte) 7, true, null);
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
                        final UiPanel panel = UiManager.getPanel(1);
                        panel.advance();
                        final UiWidget displayitem = UiManager.getWidget(0, UiManager.getPanel(4));
                        displayitem.visible = true;
                        final UiWidget displayitem1 = UiManager.getWidget(0, UiManager.getPanel(7));
                        displayitem1.visible = true;
                        final Item item1 = (Item) GameMain.hero.equippedItems.elementAt(UiManager.selectedItem);
                        UiManager.fillSlots(item1, 8);
                        for (int j = 0; j < item1.bonusB.length; j++) {
                            final UiWidget displayitem2 = UiManager.getWidget(j, UiManager.getPanel(8));
                            displayitem2.visible = true;
                        }

                        final short s2[] = UiManager.getWidget(0, UiManager.getPanel(7)).findElement((byte) 4, 2);
                        s2[3] = item1.attributes[13];
                        s2[2] = item1.header[1];
                        final UiPanel panel1 = UiManager.getPanel(8);
                        panel1.clipped = true;
                        for (int k = 0; k < item1.bonusB.length; k++) {
                            final UiWidget displayitem3 = UiManager.getWidget(k, UiManager.getPanel(8));
                            final short s3[] = displayitem3.findElement((byte) 4, 1);
                            if (item1.bonusB[k] != -1) {
                                s3[3] = (short) (item1.bonusB[k] - 1);
                                s3[2] = 8;
                            } else {
                                s3[3] = 0;
                                s3[2] = 10;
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
                        final UiPanel panel_0 = UiManager.getPanel(2);
                        panel_0.advance();
                        final UiWidget displayitem_0 = UiManager.getWidget(0, UiManager.getPanel(4));
                        displayitem_0.visible = true;
                        for (int j = 0; j < 6; j++) {
                            UiWidget _item2 = UiManager.getWidget(j, UiManager.getPanel(5));
                            _item2.visible = true;
                        }

                        final int index = UiManager.getPanel(5).getSelectedIndex();
                        final Item item1 = (Item) GameMain.hero.equippedItems.elementAt(index);
                        UiManager.fillSlots(item1, 6);
                        for (int k = 0; k < item1.bonusB.length; k++) {
                            final UiWidget displayitem2 = UiManager.getWidget(k, UiManager.getPanel(6));
                            displayitem2.visible = true;
                        }

                        final UiPanel panel1 = UiManager.getPanel(6);
                        panel1.clipped = true;
                        UiManager.refreshSkillSlots(index);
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
                        final UiPanel panel_1 = UiManager.getPanel(1);
                        panel_1.advance();
                        final UiWidget displayitem_1 = UiManager.getWidget(0, UiManager.getPanel(4));
                        displayitem_1.visible = true;
                        final UiWidget displayitem1 = UiManager.getWidget(0, UiManager.getPanel(7));
                        displayitem1.visible = true;
                        final Item item1 = (Item) GameMain.hero.equippedItems.elementAt(UiManager.selectedItem);
                        UiManager.fillSlots(item1, 8);
                        for (int j = 0; j < item1.bonusB.length; j++) {
                            final UiWidget displayitem2 = UiManager.getWidget(j, UiManager.getPanel(8));
                            displayitem2.visible = true;
                        }

                        final short s2[] = UiManager.getWidget(0, UiManager.getPanel(7)).findElement((byte) 4, 2);
                        s2[3] = item1.attributes[13];
                        s2[2] = item1.header[1];
                        final UiPanel panel1 = UiManager.getPanel(8);
                        panel1.clipped = true;
                        for (int k = 0; k < item1.bonusB.length; k++) {
                            final UiWidget displayitem3 = UiManager.getWidget(k, UiManager.getPanel(8));
                            final short s3[] = displayitem3.findElement((byte) 4, 1);
                            if (item1.bonusB[k] != -1) {
                                s3[3] = (short) (item1.bonusB[k] - 1);
                                s3[2] = 8;
                            } else {
                                s3[3] = 0;
                                s3[2] = 10;
                            }
                        }
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 1) {
                        if (GameMain.hero.isDefending) {
                            final Player2 gameentity1 = GameMain.hero;
                            gameentity1.isStunned = !gameentity1.isStunned;
                            final Player2 gameentity2 = GameMain.hero;
                            gameentity2.isAttacking = !gameentity2.isAttacking;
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
                        final UiPanel panel2 = UiManager.getPanel(2);
                        UiManager.fillItemDetail(panel2, 1, UiManager.getPanel(2).items, false, 3);
                        UiManager.popDialog(UiManager.dialogCount);
                    } else if (i == 1) {
                        final UiPanel panel3 = UiManager.getPanel(2);
                        panel3.selected = false;
                        final UiPanel panel4 = UiManager.getPanel(8);
                        panel4.selected = true;
                        final UiWidget displayitem4 = UiManager.getWidget(0, UiManager.getPanel(4));
                        displayitem4.visible = true;
                        final UiWidget displayitem1 = UiManager.getWidget(0, UiManager.getPanel(7));
                        displayitem1.visible = true;
                        final UiPanel panel5 = UiManager.getPanel(2);
                        final Item item1 = (Item) panel5.items.elementAt(UiManager.getPanel(2).getSelectedIndex());
                        UiManager.fillSlots(item1, 8);
                        for (int j = 0; j < item1.bonusB.length; j++) {
                            final UiWidget displayitem2 = UiManager.getWidget(j, UiManager.getPanel(8));
                            displayitem2.visible = true;
                        }

                        final short s2[] = UiManager.getWidget(0, UiManager.getPanel(7)).findElement((byte) 4, 2);
                        s2[3] = item1.attributes[13];
                        s2[2] = item1.header[1];
                        final UiPanel panel1 = UiManager.getPanel(8);
                        panel1.clipped = true;
                        for (int k = 0; k < item1.bonusB.length; k++) {
                            final UiWidget displayitem3 = UiManager.getWidget(k, UiManager.getPanel(8));
                            final short s3[] = displayitem3.findElement((byte) 4, 1);
                            if (item1.bonusB[k] != -1) {
                                s3[3] = (short) (item1.bonusB[k] - 1);
                                s3[2] = 8;
                            } else {
                                s3[3] = 0;
                                s3[2] = 10;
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
                    UiManager.popDialog(UiManager.dialogCount);
                    GameMain.requestReturn();
                    UiManager.resetAll();
                }
        }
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
        if (GameMain.canvas.isKeyPressed(0x40000000)) {
            UiManager.popDialog(UiManager.dialogCount);
        }

    }

    public static void openMenu(int i, int j, int k, String options[], String s) {
        final byte itemHeight = 30;
        final int style = 0;
        final String title = null;
        final byte frameSprite = 26;
        final int left = Camera.screenWidth - 120 >> 1;
        final int top = Camera.screenHeight - k >> 1;

        final MenuController menucontroller = new MenuController((byte) i);
        final short frameBounds[] = new short[4];
        ResourceManager.uiSprites[frameSprite].computeBounds(frameBounds, Camera.screenWidth >> 1, Camera.screenHeight >> 1, 1, 4);
        final int frameWidth = frameBounds[2] - frameBounds[0];
        final int frameHeight = frameBounds[3] - frameBounds[1];
        if (style != 0) {
            int popupX = left;
            int popupWidth = 120;
            if (style == 2) {
                popupX += (120 - frameWidth) / 2;
                popupWidth = frameWidth;
            }
            menucontroller.popup = new UiWidget(popupX, top - 11, popupWidth, frameHeight, 0);
            menucontroller.popup.enabled = false;
            menucontroller.popup.labels = new String[]{
                    title
            };
            if (style == 2) {
                menucontroller.popup.addImage(0, 1, 5, 0, -frameHeight - 1, 0);
            }
            menucontroller.popup.addText(0, popupWidth / 2, (1 - frameHeight) - 1, 17, -1, 12087155);
            menucontroller.popup.addText(
                    0,
                    popupWidth / 2 + 1,
                    (1 - frameHeight) - 1,
                    17,
                    -1,
                    12087155
            );
        }


        menucontroller.menu = new UiPanel(left, top, 120, k, (byte) 0, 0, true);
        for (int entry = 0; entry < options.length; entry++) {
            final UiWidget displayitem = new UiWidget(120, itemHeight, entry);
            displayitem.enabled = true;
            displayitem.addRepeatRow(frameSprite, 46, 120, 0, 0, 20);
            displayitem.setCursorImage(29, 0, 0, 120 - 5, 15, 20);
            displayitem.labels = new String[]{
                    options[entry]
            };
            displayitem.addText(0, 120 >> 1, 1, 17, -1, 12087155);
            menucontroller.menu.addWidget(displayitem);
        }

        final int rows = k / (GameMain.fontHeight + 5);
        menucontroller.menu.setGrid(options.length, 1, rows != 0 ? rows : 1, 1, 5, 0);
        menucontroller.menu.modal = true;
        int boxHeight = k;
        boxHeight += rows != options.length ? 45 : 25;
        final int boxWidth = 120;
        final int boxY = top - 12;
        final int boxX = left;
        menucontroller.menu.baseX = boxX;
        menucontroller.menu.baseY = boxY;
        menucontroller.menu.baseWidth = boxWidth;
        menucontroller.menu.baseHeight = boxHeight;

        final int[] leftArrow = {
                left + (120 >> 1) - 5, top + k, frameSprite - 2
        };
        final int[] rightArrow = {
                left + (120 >> 1) + 5, top + k, frameSprite - 6
        };

        // scroll arrows: only the directions set in the mask get a position
        menucontroller.menu.dirIndex = 3;
        menucontroller.menu.arrowIndex = frameSprite;
        menucontroller.menu.arrowFrame = 4 + 6;
        menucontroller.menu.arrowBounds = new int[4][4];
        for (int n = 0; n < menucontroller.menu.arrowBounds.length; n++) {
            menucontroller.menu.arrowBounds[n][0] = -1;
        }

        for (int dir = 0; dir < 4; dir++) {
            if ((menucontroller.menu.dirIndex & dir + 1) != 0) {
                int row[] = menucontroller.menu.arrowBounds[dir];
                int column = 0;
                row[column] = dir + 1;
                if (dir == 0) {
                    row = menucontroller.menu.arrowBounds[dir];
                    column = 1;
                    row[column] = leftArrow[0];
                    row = menucontroller.menu.arrowBounds[dir];
                    column = 2;
                    row[column] = leftArrow[1];
                    row = menucontroller.menu.arrowBounds[dir];
                    column = 3;
                    row[column] = leftArrow[2];
                } else {
                    if (dir == 1) {
                        row = menucontroller.menu.arrowBounds[dir];
                        column = 1;
                        row[column] = rightArrow[0];
                        row = menucontroller.menu.arrowBounds[dir];
                        column = 2;
                        row[column] = rightArrow[1];
                        row = menucontroller.menu.arrowBounds[dir];
                        column = 3;
                        row[column] = rightArrow[2];
                    }
                }
            } else {
                int row[] = menucontroller.menu.arrowBounds[dir];
                int column = 0;
                row[column] = -1;
                row = menucontroller.menu.arrowBounds[dir];
                column = 1;
                row[column] = -1;
                row = menucontroller.menu.arrowBounds[dir];
                column = 2;
                row[column] = -1;
                row = menucontroller.menu.arrowBounds[dir];
                column = 3;
                row[column] = -1;
            }
        }

        UiManager.pushDialog(menucontroller);

    }

    public static void openWithMenu(int i, UiPanel mapgrid) {
        final MenuController menucontroller = new MenuController((byte) i);
        menucontroller.menu = mapgrid;
        UiManager.pushDialog(menucontroller);
    }
}
