package unnamed;

import CE.ResourceManager;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Item of category 0–5 (equipment with three slots), 6, 7 or 8 (the only kind equipInSlot
 * accepts), each filled from its own resource table.
 */
public final class Item {
  public short[] header;
  public short[] attributes;
  public String[] texts;
  public short[] slotTypes;
  private short[] slotLevels;
  public short[] slotIds;
  private short[] slotRanks;
  public short[] slotBonuses;
  public short[] slotStoneLevels;

  public boolean activated = false;

  /**
   * A category outside 0–8 leaves every array null.
   */
  public Item(short id, byte category) {
    switch(category) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        this.header = new short[3];
        this.attributes = new short[17];
        this.texts = new String[19];
        this.header[2] = 0;
        this.attributes[1] = (short) ResourceManager.readField(ResourceManager.tables[5], id, 1, 0, null, false);

        this.attributes[16] = (short) (id); // id

        this.attributes[2] = (short) ResourceManager.readField(ResourceManager.tables[5], id, 2, 0, null, false);

        this.attributes[5] = (short) ResourceManager.readField(ResourceManager.tables[5], id, 5, 0, null, false);

        this.attributes[6] = (short) ResourceManager.readField(ResourceManager.tables[5], id, 6, 0, null, false);

        this.attributes[7] = (short) ResourceManager.readField(ResourceManager.tables[5], id, 7, 0, null, false);

        this.attributes[8] = (short) ResourceManager.readField(ResourceManager.tables[5], id, 8, 0, null, false);

        this.attributes[9] = (short) ResourceManager.readField(ResourceManager.tables[5], id, 9, 0, null, false);

        this.attributes[10] = (short) ResourceManager.readField(ResourceManager.tables[5], id, 10, 0, null, false);

        this.attributes[11] = (short) ResourceManager.readField(ResourceManager.tables[5], id, 11, 0, null, false);

        this.attributes[12] = (short) ResourceManager.readField(ResourceManager.tables[5], id, 12, 0, null, false);

        this.attributes[13] = (short) ResourceManager.readField(ResourceManager.tables[5], id, 13, 0, null, false);

        this.attributes[15] = (short) ResourceManager.readField(ResourceManager.tables[5], id, 15, 0, null, false);

        final String[] tempString = { "" };

        ResourceManager.readField(ResourceManager.tables[5], id, 0, 0, tempString, false);
        this.texts[0] = tempString[0];

        // 14, 15, 16, 17, 18
        ResourceManager.readField(ResourceManager.tables[5], id, 14, 0, tempString, false);
        this.texts[14] = tempString[0];

        ResourceManager.readField(ResourceManager.tables[5], id, 15, 0, tempString, false);
        this.texts[15] = tempString[0];

        ResourceManager.readField(ResourceManager.tables[5], id, 16, 0, tempString, false);
        this.texts[16] = tempString[0];

        ResourceManager.readField(ResourceManager.tables[5], id, 17, 0, tempString, false);
        this.texts[17] = tempString[0];

        ResourceManager.readField(ResourceManager.tables[5], id, 18, 0, tempString, false);
        this.texts[18] = tempString[0];

        toByteArray(parseIntArray(5, id, 9));
        toShortArray(parseIntArray(5, id, 10));

        this.header[0] = id;
        this.header[1] = (byte) category;

        // header[1] ends as column 1 of the table, not the category written just above;
        // isEquippable and getEquipped switch on this value.
        this.header[1] = this.attributes[1];

        this.slotTypes = new short[3];
        this.slotLevels = new short[3];

        this.slotIds = new short[3];

        this.slotRanks = new short[3];

        this.slotBonuses = new short[3];
        this.slotStoneLevels = new short[3];

        // -1 marks an empty slot in every slot array.
        for(int j = 0; j < this.slotTypes.length; j++) {
          this.slotTypes[j] = (short) (-1);
          this.slotLevels[j] = (short) (-1);
          this.slotIds[j] = (short) (-1);

          this.slotRanks[j] = (short) (-1);

          this.slotBonuses[j] = (short) (-1);
          this.slotStoneLevels[j] = (short) (-1);

        }
        break;
      case 6:
        this.header = new short[2];
        this.attributes = new short[2]; // item data
        this.texts = new String[15]; // item texts
        this.attributes[0] = (short) ResourceManager.readField(ResourceManager.tables[6], id, 1, 0, null, false);
        this.attributes[1] = (short) ResourceManager.readField(ResourceManager.tables[6], id, 3, 0, null, false);

        final String[] tempString6 = { "" };
        ResourceManager.readField(ResourceManager.tables[6], id, 0, 0, tempString6, false);
        this.texts[0] = tempString6[0];

        ResourceManager.readField(ResourceManager.tables[6], id, 2, 0, tempString6, false);
        this.texts[14] = tempString6[0];
        this.header[0] = id;
        this.header[1] = category;
        break;

      case 7:
        this.header = new short[4];
        this.attributes = new short[6]; // item data
        this.texts = new String[6]; // item texts
        this.attributes[1] = (short) ResourceManager.readField(ResourceManager.tables[2], id, 1, 0, null, false);

        this.attributes[2] = (short) ResourceManager.readField(ResourceManager.tables[2], id, 2, 0, null, false);
        this.attributes[3] = (short) ResourceManager.readField(ResourceManager.tables[2], id, 3, 0, null, false);
        this.attributes[4] = (short) ResourceManager.readField(ResourceManager.tables[2], id, 4, 0, null, false);
        this.attributes[5] = (short) ResourceManager.readField(ResourceManager.tables[2], id, 6, 0, null, false);

        final String[] tempString2 = { "" };
        ResourceManager.readField(ResourceManager.tables[2], id, 0, 0, tempString2, false);

        this.texts[0] = tempString2[0];

        ResourceManager.readField(ResourceManager.tables[2], id, 5, 0, tempString2, false);
        this.texts[5] = tempString2[0];

        this.header[0] = id;
        this.header[1] = category;

        break;
      case 8:
        this.header = new short[4];
        this.attributes = new short[11]; // item data
        this.texts = new String[1]; // item texts

        this.attributes[0] = (short) ResourceManager.readField(ResourceManager.tables[0], id, 0, 0, null, false);
        this.attributes[1] = (short) ResourceManager.readField(ResourceManager.tables[0], id, 1, 0, null, false);
        this.attributes[2] = (short) ResourceManager.readField(ResourceManager.tables[0], id, 2, 0, null, false);

        this.attributes[3] = (short) ResourceManager.readField(ResourceManager.tables[0], id, 3, 0, null, false);
        this.attributes[4] = (short) ResourceManager.readField(ResourceManager.tables[0], id, 4, 0, null, false);
        this.attributes[5] = (short) ResourceManager.readField(ResourceManager.tables[0], id, 5, 0, null, false);
        this.attributes[6] = (short) ResourceManager.readField(ResourceManager.tables[0], id, 6, 0, null, false);
        this.attributes[7] = (short) ResourceManager.readField(ResourceManager.tables[0], id, 7, 0, null, false);

        this.attributes[9] = (short) ResourceManager.readField(ResourceManager.tables[0], id, 9, 0, null, false);
        this.attributes[10] = (short) ResourceManager.readField(ResourceManager.tables[0], id, 10, 0, null, false);

        final String[] tempString0 = { "" };
        ResourceManager.readField(ResourceManager.tables[0], id, 8, 0, tempString0, false);
        this.texts[0] = tempString0[0];

        this.header[0] = id;
        this.header[1] = category;

        break;
    }
  }

  private boolean isEquippable() {
    switch(this.header[1]) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        return true;
      default:
        return false;
    }
  }

  public final void unequip(final int at) {
    if(!this.isEquippable()) {
      return;
    }
    // at must name an occupied slot: an empty one holds -1 for id and type, the rebuilt Item then
    // has null attributes and the subtraction throws. Stone columns 1–6 come off attributes 5–10,
    // mirroring equipInSlot.
    final Item stone = new Item(this.slotIds[at], (byte) this.slotTypes[at]);

    this.attributes[5] -= stone.attributes[1];
    this.attributes[6] -= stone.attributes[2];
    this.attributes[7] -= stone.attributes[3];
    this.attributes[8] -= stone.attributes[4];
    this.attributes[9] -= stone.attributes[5];
    this.attributes[10] -= stone.attributes[6];

    this.slotTypes[at] = -1;
    this.slotLevels[at] = -1;
    this.slotIds[at] = -1;

    this.slotRanks[at] = -1;

    // With a slot emptied the rank condition can no longer hold, so an active bonus is taken back.
    if(this.activated) {
      this.applyEffect(true);
    }
  }

  public final void equipInSlot(final int at, final Item item) {
    // Only category 8 items go in. The slot is not checked or cleared first, so an earlier stone's
    // bonuses would stay added; check isSlotFree or unequip beforehand.
    if(item.header[1] != 8) {
      return;
    }
    if(!this.isEquippable()) {
      return;
    }
    this.slotTypes[at] = item.header[1];
    this.slotLevels[at] = item.attributes[0];
    this.slotIds[at] = item.header[0];

    this.slotRanks[at] = item.attributes[10];

    this.attributes[5] += item.attributes[1];
    this.attributes[6] += item.attributes[2];
    this.attributes[7] += item.attributes[3];
    this.attributes[8] += item.attributes[4];
    this.attributes[9] += item.attributes[5];
    this.attributes[10] += item.attributes[6];

    System.out.println("current:" + this.slotRanks[0] + "/" + this.slotRanks[1] + "/" + this.slotRanks[2]);
    if(this.matchesCondition()) {
      this.applyEffect(false);
    }
  }

  // texts[17] lists the required rank of each slot, separated by '/'
  private boolean matchesCondition() {
    System.out.println("condition:" + this.texts[17]);
    // texts[17] needs at least three numbers, e.g. "2/3/1"; any empty slot or mismatch fails.
    final String[] requiredRanks = GameUtil.split(this.texts[17], '/');
    for(int i = 0; i < 3; i++) {
      if(this.slotRanks[i] == -1) {
        return false;
      } else if(this.slotRanks[i] != Short.parseShort(requiredRanks[i])) {
        return false;
      }
    }
    return true;
  }

  // texts[16] holds "attributeIndex:value" of the bonus granted when the condition is met
  private void applyEffect(final boolean remove) {
    // Index 0–5 maps to attributes 5–10: "2:15" adds 15 to attributes[7].
    final String[] effect = GameUtil.split(this.texts[16], ':');
    final byte index = Byte.parseByte(effect[0]);
    final short val = Short.parseShort(effect[1]);
    if(remove) {
      this.attributes[5 + index] -= val;
      this.activated = false;
    } else {
      this.attributes[5 + index] += val;
      this.activated = true;
    }
  }

  public final boolean isSlotFree(final int slot) {
    if(this.isEquippable()) {
      // A slot counts as taken only when type, id and level are all set. Items that are not
      // equippable report no free slot.
      if(this.slotTypes[slot] != -1 && this.slotIds[slot] != -1 && this.slotLevels[slot] != -1) {
        return false;
      }
      return true;
    }
    return false;
  }

  public static void applyStats(final Enemy hero, final Item item, final int usage, final boolean remove) {
    final short[] stats = item.attributes;
    // Removal must see the same attribute values that were added, otherwise the hero's stats
    // drift; equipping or removing stones between add and remove breaks this.
    if(remove) {
      hero.extraV -= stats[5];
      hero.baseMaxHealth -= stats[6];
      hero.power -= stats[7];
      hero.baseDefense -= stats[8];
      hero.xpBonus -= stats[9];
      hero.extraA -= stats[10];
    } else {
      hero.extraV += stats[5];
      hero.baseMaxHealth += stats[6];
      hero.power += stats[7];
      hero.baseDefense += stats[8];
      hero.xpBonus += stats[9];
      hero.extraA += stats[10];

    }
    hero.recalcMaxHealth();
    hero.recalcDefense();
  }

  public final String toString() {
    return this.texts[0];
  }

  public final Vector getEquipped() {

    // Only header[1] 0–2 yields a list: three entries in slot order, null for an empty slot; other
    // values return null.
    switch(this.header[1]) {
      case 0:
      case 1:
      case 2:
        final Vector equip = new Vector();

        for(int i = 0; i < 3; i++) {
          if(this.slotIds[i] >= 0 && this.slotTypes[i] >= 0) {
            equip.addElement(new Item(this.slotIds[i], (byte) this.slotTypes[i]));

          } else {
            equip.addElement(null);

          }

        }
        return equip;
      default:
        return null;

    }

  }

  /**
   * Reads '/'-separated integers from tables[5]: "3/10/25" gives {3, 10, 25}; an empty first part
   * gives null, and a non-numeric part throws NumberFormatException.
   */
  private static int[] parseIntArray(final int setIndex, final int id, final int attr) {
    final String text[] = { "" };

    ResourceManager.readField(ResourceManager.tables[5], id, attr, 0, text, false);

    final String parts[] = TextUtil.split(text[0], '/');
    if(parts.length == 0) {
      System.out.println("item" + id + "'s param" + attr + " has no data");
    }

    if(parts[0].equals("")) {
      return null;
    }

    final int[] values = new int[parts.length];
    for(int i = 0; i < values.length; i++) {
      values[i] = Integer.parseInt(parts[i]);
    }
    return values;
  }

  private static byte[] toByteArray(final int[] v) {
    if(v == null) {
      return null;
    }
    final byte[] values = new byte[v.length];
    for(int i = 0; i < values.length; i++) {
      values[i] = (byte) v[i];
    }
    return values;
  }

  private static short[] toShortArray(final int[] v) {
    if(v == null) {
      return null;
    }
    final short[] values = new short[v.length];
    for(int i = 0; i < values.length; i++) {
      values[i] = (short) v[i];
    }
    return values;

  }

  /**
   * Indexed by type, 0–30; the values repeat every five entries.
   */
  private static byte[] CHANCE = new byte[] { 0, 100, 75, 5,
      5, 0, 100, 75, 5, 5, 0, 100, 75, 5,
      5, 0, 100, 75, 5, 5, 0, 100, 75, 5,
      5, 0, 100, 75, 5, 5, 0 };

  public static boolean rollChance(final int type) {
    // A set activeSlots[2] on the hero makes every roll succeed.
    if(GameMain.hero.activeSlots[2] != -1) {
      return true;
    }
    if(GameUtil.randomUpTo(100) < CHANCE[type]) {
      return true;
    }
    return false;

  }

  /**
   * load reads the same arrays in this exact order, so both must change together. texts are not
   * stored: load into an Item built for the same id and category so texts[16] and texts[17] match
   * the saved slots.
   */
  protected final void save(final DataOutputStream dos)
      throws IOException {

    ResourceManager.writeArray(dos, this.attributes, 2);
    ResourceManager.writeArray(dos, this.header, 2);
    ResourceManager.writeArray(dos, this.slotBonuses, 2);
    ResourceManager.writeArray(dos, this.slotTypes, 2);
    ResourceManager.writeArray(dos, this.slotStoneLevels, 2);
    ResourceManager.writeArray(dos, this.slotLevels, 2);
    ResourceManager.writeArray(dos, this.slotIds, 2);
    ResourceManager.writeArray(dos, this.slotRanks, 2);

    dos.writeBoolean(this.activated);

  }

  protected final void load(final DataInputStream dis)
      throws IOException {

    this.attributes = (short[]) ResourceManager.readArray(dis, 0, 2);
    this.header = (short[]) ResourceManager.readArray(dis, 0, 2);
    this.slotBonuses = (short[]) ResourceManager.readArray(dis, 0, 2);
    this.slotTypes = (short[]) ResourceManager.readArray(dis, 0, 2);
    this.slotStoneLevels = (short[]) ResourceManager.readArray(dis, 0, 2);
    this.slotLevels = (short[]) ResourceManager.readArray(dis, 0, 2);
    this.slotIds = (short[]) ResourceManager.readArray(dis, 0, 2);
    this.slotRanks = (short[]) ResourceManager.readArray(dis, 0, 2);

    this.activated = dis.readBoolean();

  }

}
