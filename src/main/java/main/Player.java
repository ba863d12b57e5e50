package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

import ui.InputSource;

/**
 * The player's state, all static: crystals, items and equipment, the hero's stats, skills and
 * rage, the world map and story counters, the stage result and the three save slots. There is one
 * hero, so every "ch" (character) argument is 0.
 */
public final class Player {

    // ---- item table: one row per item id ----

    /** Item groups: 0 gear (element stones), 1 consumables, 2 materials. */
    private static final byte[] itemGroups = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            2, 2, 2, 2,
            1, 1
    };

    /**
     * Every item table, itemCounts included, is indexed by item id and must keep these 26 entries
     * in the same order. 0..19 are stones in four blocks of five tiers, 20..23 essences, 24 the
     * life potion and 25 the mana potion.
     */
    private static final String[] itemNames = {
            "Огонь I", "Огонь II", "Огонь III", "Огонь IV", "Огонь V",
            "Вода I", "Вода II", "Вода III", "Вода IV", "Вода V",
            "Дерево I", "Дерево II", "Дерево III", "Дерево IV", "Дерево V",
            "Земля I", "Земля II", "Земля III", "Земля IV", "Земля V",
            "Эссенция земли", "Эссенция огня", "Эссенция воды", "Эссенция дерева",
            "Зелье жизни", "Зелье маны"
    };

    /**
     * Flag bits: 4 sold in the shop; 0x80 fire, 0x100 water, 0x200 wood, 0x400 earth (the element
     * of a stone, which also picks its icon and the stat it raises).
     */
    private static final short[] itemFlags = {
            0x84, 0x80, 0x80, 0x80, 0x80,
            0x104, 0x100, 0x100, 0x100, 0x100,
            0x204, 0x200, 0x200, 0x200, 0x200,
            0x404, 0x400, 0x400, 0x400, 0x400,
            0, 0, 0, 0,
            4, 4
    };

    /** A stone's stat bonus, a potion's restored amount; 0 for materials. */
    private static final short[] itemValues = {
            5, 12, 25, 45, 80,
            5, 12, 25, 45, 80,
            5, 12, 25, 45, 80,
            5, 12, 25, 45, 80,
            0, 0, 0, 0,
            100, 60
    };

    /** Shop prices in crystals. */
    private static final short[] buyPrices = {
            150, 450, 1200, 2700, 6000,
            150, 450, 1200, 2700, 6000,
            150, 450, 1200, 2700, 6000,
            150, 450, 1200, 2700, 6000,
            0, 0, 0, 0,
            50, 50
    };

    /** Sale prices in crystals; -1 means the item is not sold. */
    private static final short[] sellPrices = {
            50, 150, 400, 900, 2000,
            50, 150, 400, 900, 2000,
            50, 150, 400, 900, 2000,
            50, 150, 400, 900, 2000,
            -1, -1, -1, -1,
            15, 15
    };

    /**
     * Indexed by textIndex, not by item id. 0..3 are the stone elements, 4 is all essences, 5 and
     * 6 are the potions.
     */
    private static final String[] itemTexts = {
            "Камень стихии огня. Вставляется в снаряжение и прибавляет атаку.",
            "Камень стихии воды. Вставляется в снаряжение и прибавляет магию.",
            "Камень стихии дерева. Вставляется в снаряжение и прибавляет защиту.",
            "Камень стихии земли. Вставляется в снаряжение и прибавляет ловкость.",
            "Материал для камня высшей, пятой ступени.",
            "Восстанавливает здоровье.",
            "Восстанавливает ману."
    };

    /** The stat word of each element, in the order of the stone blocks (fire, water, wood, earth). */
    private static final String[] statNames = { "атака", "магия", "защита", "ловкость" };

    /** Essence item id needed for the fifth stone of each element block. */
    private static final short[] essenceIds = { 21, 22, 23, 20 };

    /** Crystals per upgrade step: step from tier t to t + 1 costs (t + 1) * this. */
    private static final int upgradeCost = 200;

    // ---- skills ----

    /** Skill 0 (key 9) strikes many times; skill 1 (key 7) strikes once. */
    private static final String[] skillNames = { "Вихрь стихий", "Удар стихии" };
    private static final String[] skillTexts = {
            "Клавиша 9. Поток стихии бьёт врага много раз подряд.",
            "Клавиша 7. Один сильный удар стихией."
    };
    /**
     * Skill power = base + step * (level - 1) + magic. Skill 0 at level 1 with magic 5 gives 205.
     */
    private static final short[] skillBase = { 200, 40 };
    private static final short[] skillStep = { 40, 10 };
    /**
     * Mana cost = base + 2 * (level - 1). Skill 0 costs 20 at level 1 and 216 at level 99.
     */
    private static final short[] skillCostBase = { 20, 10 };
    private static final int maxSkillLevel = 99;

    /** Rage for the rage skill (key 0) and the top of the rage bar. */
    static final int rageMax = 50;

    // ---- enemies, by tag: max HP, attack, defence, experience ----

    private static final short[] enemyHp = {
            45, 52, 59, 66, 73, 80, 87, 94, 101, 108,
            115, 122, 129, 136, 143, 150, 157, 164, 171, 178,
            185, 192, 199, 206, 213, 220, 227, 234, 241, 248
    };
    /**
     * All four enemy tables have 30 rows. enemyRow clamps a tag into them, so tags 29 and up share
     * the last row.
     */
    private static final short[] enemyAttack = {
            14, 16, 19, 22, 24, 27, 30, 32, 35, 38,
            41, 43, 46, 49, 51, 54, 57, 59, 62, 65,
            68, 70, 73, 76, 78, 81, 84, 86, 89, 92
    };
    private static final short[] enemyDefense = {
            1, 1, 2, 2, 3, 3, 4, 4, 5, 5,
            6, 6, 7, 7, 8, 8, 9, 9, 10, 10,
            11, 11, 12, 12, 13, 13, 14, 14, 15, 15
    };
    private static final short[] enemyExp = {
            15, 23, 31, 39, 47, 55, 63, 71, 79, 87,
            95, 103, 111, 119, 127, 135, 143, 151, 159, 167,
            175, 183, 191, 199, 207, 215, 223, 231, 239, 247
    };

    private static final String[] questTexts = {
            "Пройдите первую землю до конца и одолейте её стража.",
            "Пройдите вторую землю и одолейте её стража.",
            "Пройдите третью землю и одолейте её стража.",
            "Пройдите четвёртую землю и одолейте её стража.",
            "Пройдите пятую землю и одолейте её стража.",
            "Пройдите шестую землю и одолейте её стража.",
            "Дойдите до последней земли и остановите конец света."
    };

    // ---- crystals and items ----

    static int money;
    /**
     * Indexed by item id. Its length is the loop bound of groupCount, which also indexes
     * itemGroups with it.
     */
    private static int[] itemCounts = new int[26];
    /** Equipped stone ids per character and slot (top, bottom, left, right); -1 is empty. */
    static int[][] equipped = new int[1][4];

    // ---- the hero ----

    /** The hero's element 0..3 (from the equipped stones), 4 none; MainCanvas loads hero image 54 + element. */
    static int element;
    /**
     * 1..99. The life, mana, stat and experience formulas all count from level - 1.
     */
    private static int level;
    private static int experience;
    private static int life;
    private static int mana;
    /**
     * 0..rageMax. During the aura it holds the aura's charge instead.
     */
    private static int rage;
    private static int skillPoints;
    private static int[] skillLevels = new int[2];
    private static int[] skillExp = new int[2];
    private static boolean aura;
    private static boolean shockwave;
    private static boolean comboReward;

    // ---- combo and result ----

    /** Set by Actor when a swing of the hero connects; Player2 reads and clears it. */
    static boolean comboHit;
    /** Ticks of the timed fight; -1 when no timed fight runs (type 35 gates work only then). */
    static long comboTimer = -1L;
    /** Longest hit chain of the timed fight, -1 when not counted. */
    static int bestCombo = -1;
    /** Damage the hero took in the timed fight, -1 when not counted. */
    static int damageTaken = -1;
    /** The result grade 0..2 applied by applyStat; it picks the reward wheel's size. */
    private static int resultRank;

    // ---- world map and story ----

    /** Per map node: 0 open, 2..9 opening (blinks while MainCanvas counts it down), 10 closed. */
    static int[] stageStates = new int[7];
    /** Per map node: how many difficulties were cleared; above 0 a difficulty is offered. */
    static int[] clearedDifficulties = new int[7];
    /** Per map node and difficulty: the best grade 0..2, shown as a medal. */
    static int[][] bestGrades = new int[7][3];
    /** The map node under the cursor (stage group - 1). */
    static int currentStage;
    /** A newly opened map node that gets the marker, -1 none. */
    static int pendingStage = -1;
    /** A stage MainCanvas.enterMap loads once on reaching the map, -1 none. */
    static int pendingStageId = -1;
    /** The difficulty chosen on the map, 0..2. */
    static int rewardLevel;
    /** How many stage groups have been cleared. */
    static int progress;
    /** Story counters by tag, read and raised by the actors' scripts. */
    static int[] counters = new int[100];
    static int questId = -1;
    /** The paid "all stages" offer was bought; kept by GameSaveData in its own record store. */
    static boolean bonusUnlocked;
    /** Gates opened per stage: keys stageId * 1000 + tag. */
    private static int[] openedGates = new int[16];
    /**
     * Only the first openedCount entries of openedGates are live.
     */
    private static int openedCount;
    /** Actor slots of this stage whose one-time drop was given. */
    private static boolean[] goneOwners = new boolean[128];

    // ---- save slots ----

    /** Each slot is the record store saveKeyPrefix + slot: record 1 the header, record 2 the state. */
    static String saveKeyPrefix = "hero_slot";
    static boolean[] slotUsed = new boolean[3];
    /** Index into GameText.stageNames of the stage group saved in. */
    static int[] slotLevel = new int[3];
    /**
     * Filled from the slot header by checkSlot or writeSlot. Month is 1..12.
     */
    static int[] slotDay = new int[3];
    static int[] slotMonth = new int[3];
    static int[] slotHour = new int[3];
    static int[] slotMinute = new int[3];

    static {
        // This block runs in textual order, after the field initialisers above it. Moved above
        // them, it would have resetPlayer find the arrays null.
        resetPlayer(true);
    }

    private Player() {
    }

    // ---- crystals ----

    static void addCrystals(int amount) {
        money += amount;
        // Capped at seven nines.
        if (money > 9999999) {
            money = 9999999;
        }
    }

    static boolean hasFunds(int amount) {
        return money >= amount;
    }

    static void spendMoney(int amount) {
        money -= amount;
        if (money < 0) {
            money = 0;
        }
    }

    // ---- items ----

    private static boolean isItem(int id) {
        return id >= 0 && id < itemNames.length;
    }

    static int itemTypeCount() {
        return itemNames.length;
    }

    static String getItemName(int id) {
        return isItem(id) ? itemNames[id] : "";
    }

    static int getItemFlags(int id) {
        return isItem(id) ? itemFlags[id] : 0;
    }

    static int getItemValue(int id) {
        return isItem(id) ? itemValues[id] : 0;
    }

    static int buyPrice(int id) {
        return isItem(id) ? buyPrices[id] : 0;
    }

    /** A result of 0 or less means the item cannot be sold. */
    static int sellPrice(int id) {
        return isItem(id) ? sellPrices[id] : -1;
    }

    static int itemCount(int id) {
        return isItem(id) ? itemCounts[id] : 0;
    }

    static void addItem(int id, int amount) {
        changeItem(id, amount, 1);
    }

    /** Adds amount * sign of the item; counts stay at 0 or more. */
    static void changeItem(int id, int amount, int sign) {
        if (!isItem(id)) {
            return;
        }
        // Clamped to 0..999, so a large removal empties the item rather than going negative.
        itemCounts[id] += amount * sign;
        if (itemCounts[id] < 0) {
            itemCounts[id] = 0;
        }
        if (itemCounts[id] > 999) {
            itemCounts[id] = 999;
        }
    }

    private static int groupCount(int group) {
        int n = 0;
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemGroups[i] == group && itemCounts[i] > 0) {
                n++;
            }
        }
        return n;
    }

    /** The index-th owned item id of a group (items with a count above 0), -1 past the end. */
    static short getItemAt(int group, int index) {
        int n = 0;
        for (short i = 0; i < itemCounts.length; i++) {
            if (itemGroups[i] == group && itemCounts[i] > 0) {
                if (n == index) {
                    return i;
                }
                n++;
            }
        }
        return -1;
    }

    static int getItemCount(int group, int index) {
        // A missing index gives id -1, and itemCount(-1) is 0.
        return itemCount(getItemAt(group, index));
    }

    static int firstGroupCount() {
        return groupCount(0);
    }

    static int secondGroupCount() {
        return groupCount(1);
    }

    static int thirdGroupCount() {
        return groupCount(2);
    }

    /** ch is the character (0). withPrice adds the prices; full adds the long text. */
    static String getItemDescription(int id, int ch, boolean withPrice, boolean full) {
        if (!isItem(id)) {
            return "";
        }
        StringBuffer sb = new StringBuffer().append(itemNames[id]).append(": ").append(effectText(id)).append('.');
        if (full) {
            sb.append(' ').append(itemTexts[textIndex(id)]);
        }
        if (withPrice) {
            if (buyPrices[id] > 0) {
                sb.append(" Цена: ").append(buyPrices[id]).append(" крист.");
            }
            // Materials have -1, so they read as not for sale.
            if (sellPrices[id] > 0) {
                sb.append(" Продажа: ").append(sellPrices[id]).append(" крист.");
            } else {
                sb.append(" Не продаётся.");
            }
        }
        return sb.toString();
    }

    private static int textIndex(int id) {
        // Ids 0..19 map by element block; 20..23 all map to 4, 24 to 5 and 25 to 6.
        if (id < 20) {
            return id / 5;
        }
        return id < 24 ? 4 : id - 19;
    }

    private static String effectText(int id) {
        if (id < 20) {
            return new StringBuffer().append(statNames[id / 5]).append(" +").append(itemValues[id]).toString();
        }
        if (id == 24) {
            return new StringBuffer().append("здоровье +").append(itemValues[id]).toString();
        }
        if (id == 25) {
            return new StringBuffer().append("мана +").append(itemValues[id]).toString();
        }
        return "материал";
    }

    /** Uses one consumable; false when there is none or it would restore nothing. */
    static boolean useItem(int ch, int id) {
        if (!isItem(id) || itemGroups[id] != 1 || itemCounts[id] <= 0) {
            return false;
        }
        // Ids 24 and 25 are the only consumables. A full bar returns before the count is taken, so
        // no potion is used up.
        if (id == 24) {
            if (life >= maxCountOf(ch)) {
                return false;
            }
            restoreHealth(ch, itemValues[id]);
        } else if (id == 25) {
            if (mana >= getMaxMana(ch)) {
                return false;
            }
            restoreMana(ch, itemValues[id]);
        }
        itemCounts[id]--;
        return true;
    }

    /** Puts the index-th owned stone into the slot; a stone already there goes back to the items. */
    static void applyItem(int slot, int index) {
        // index counts owned stones only, in id order; it is not an item id.
        int id = getItemAt(0, index);
        if (id < 0 || slot < 0 || slot >= equipped[0].length) {
            return;
        }
        // The old stone is returned before the new one is taken, so re-equipping the same id
        // leaves its count unchanged.
        if (equipped[0][slot] >= 0) {
            addItem(equipped[0][slot], 1);
        }
        equipped[0][slot] = id;
        itemCounts[id]--;
    }

    private static int gearSum(int flag) {
        int sum = 0;
        for (int i = 0; i < equipped[0].length; i++) {
            // An empty slot is -1, whose flags are 0, so it adds nothing.
            if ((getItemFlags(equipped[0][i]) & flag) != 0) {
                sum += getItemValue(equipped[0][i]);
            }
        }
        return sum;
    }

    // ---- upgrades: the shop's stone list ----

    /** How many owned stones can be taken to the next tier (the upgrade list). */
    static int upgradableCount() {
        int n = 0;
        for (int i = 0; i < 20; i++) {
            // Tier V (i % 5 == 4) has no next tier. A single stone is listed here, though
            // upgradeItem needs two.
            if (i % 5 < 4 && itemCounts[i] > 0) {
                n++;
            }
        }
        return n;
    }

    /** The stone id at a position of the upgrade list, -1 past the end. */
    static int getListEntry(int index) {
        int n = 0;
        for (int i = 0; i < 20; i++) {
            if (i % 5 < 4 && itemCounts[i] > 0) {
                if (n == index) {
                    return i;
                }
                n++;
            }
        }
        return -1;
    }

    static String itemLabel(int index) {
        int id = getListEntry(index);
        if (id < 0) {
            return "Нет камней.";
        }
        // id + 1 is always a stone of the same element, since tier V is never listed.
        return new StringBuffer().append(itemNames[id]).append(" -> ").append(itemNames[id + 1]).toString();
    }

    static String itemDetails(int index) {
        int id = getListEntry(index);
        if (id < 0) {
            return "Нет камней для улучшения.";
        }
        int tier = id % 5;
        StringBuffer sb = new StringBuffer().append("Улучшение: ").append(itemNames[id]).append(" -> ")
                .append(itemNames[id + 1]).append(" (").append(effectText(id + 1)).append("). Нужно: ")
                .append(itemNames[id]).append(" x2 (есть ").append(itemCounts[id]).append("), ")
                .append((tier + 1) * upgradeCost).append(" крист. (есть ").append(money).append(")");
        if (tier == 3) {
            int essence = essenceIds[id / 5];
            sb.append(", ").append(itemNames[essence]).append(" x1 (есть ").append(itemCounts[essence])
                    .append(")");
        }
        return sb.append('.').toString();
    }

    /**
     * Turns two stones of the listed tier into one of the next: costs (tier + 1) * 200 crystals,
     * and the fifth tier also one essence of the element. False when something is missing.
     */
    static boolean upgradeItem(int index) {
        int id = getListEntry(index);
        if (id < 0) {
            return false;
        }
        int tier = id % 5;
        int cost = (tier + 1) * upgradeCost;
        int essence = essenceIds[id / 5];
        // Example: id 1 (tier 1) takes two id 1 stones and 400 crystals and gives one id 2. From
        // tier 3 the element's essence is needed too.
        if (itemCounts[id] < 2 || money < cost || (tier == 3 && itemCounts[essence] < 1)) {
            return false;
        }
        itemCounts[id] -= 2;
        if (tier == 3) {
            itemCounts[essence]--;
        }
        // No floor needed: money >= cost was checked above.
        money -= cost;
        addItem(id + 1, 1);
        return true;
    }

    // ---- life, mana, rage ----

    static int countOf(int ch) {
        return life;
    }

    static int maxCountOf(int ch) {
        // 100 at level 1, 2060 at level 99.
        return 100 + 20 * (level - 1);
    }

    static void setLife(int ch, int value) {
        life = value < 0 ? 0 : (value > maxCountOf(ch) ? maxCountOf(ch) : value);
    }

    static void restoreHealth(int amount) {
        restoreHealth(0, amount);
    }

    static void restoreHealth(int ch, int amount) {
        setLife(ch, life + amount);
    }

    /** The hero takes damage; each hit taken also builds rage. */
    static void reduceHp(int ch, int amount) {
        setLife(ch, life - amount);
        // Rage is added even when the hit empties life. addRage ignores it during the aura.
        addRage(2);
    }

    static int getMana(int ch) {
        return mana;
    }

    static int getMaxMana(int ch) {
        // 50 at level 1, 1030 at level 99.
        return 50 + 10 * (level - 1);
    }

    static void setMagic(int ch, int value) {
        mana = value < 0 ? 0 : (value > getMaxMana(ch) ? getMaxMana(ch) : value);
    }

    static void restoreMana(int amount) {
        restoreMana(0, amount);
    }

    static void restoreMana(int ch, int amount) {
        setMagic(ch, mana + amount);
    }

    /** The value the game-over restart gives back through revive: the full life. */
    static int getReviveLife(int ch) {
        return maxCountOf(ch);
    }

    /** Revives the hero: life set to value, mana full. */
    static void revive(int ch, int value) {
        setLife(ch, value);
        setMagic(ch, getMaxMana(ch));
    }

    static int getRage() {
        return rage;
    }

    private static void addRage(int amount) {
        // The aura uses the rage bar as its charge, so hits and kills add nothing to it.
        if (!aura) {
            rage = rage + amount > rageMax ? rageMax : rage + amount;
        }
    }

    /** Whether there is rage for the rage skill. */
    static boolean hasRage(int amount) {
        return rage >= amount;
    }

    /** Spends count full rage bars on the rage skill. */
    static void spendRage(int count) {
        // Takes 50 per bar counted.
        rage -= rageMax * count;
        if (rage < 0) {
            rage = 0;
        }
    }

    /** While the rage aura lasts its remaining charge is shown in the rage bar. */
    static void setRage(int value) {
        rage = value < 0 ? 0 : (value > rageMax ? rageMax : value);
    }

    /** Starts (true) or ends the rage aura; ending it empties the rage bar. */
    static void setAura(boolean on) {
        aura = on;
        if (!on) {
            rage = 0;
        }
    }

    static boolean hasAura() {
        return aura;
    }

    /** Set while the shockwave effect (Actor type 29, states 0 and 1) runs, so no second one starts. */
    static void setShockwave(boolean on) {
        shockwave = on;
    }

    static boolean isShockwaveActive() {
        return shockwave;
    }

    /** Set while the 100-hit chain reward runs (Actor type 29, states 2 and 3). */
    static void setComboReward(boolean on) {
        comboReward = on;
    }

    static boolean hasComboReward() {
        return comboReward;
    }

    // ---- level and stats ----

    static int getLevel(int ch) {
        return level;
    }

    static int getExperience(int ch) {
        return experience;
    }

    static int getExperienceMax(int ch) {
        return 30 * level;
    }

    /** Each level gives a skill point and full life and mana. */
    static void addExperience(int ch, int amount) {
        if (level >= 99) {
            return;
        }
        experience += amount;
        // A loop, so one large gain can raise several levels. From level 1, 100 experience gives
        // level 3 with 10 left (100 - 30 - 60).
        while (level < 99 && experience >= getExperienceMax(ch)) {
            experience -= getExperienceMax(ch);
            level++;
            skillPoints++;
            // Each level-up refills life and mana to the new maximum.
            life = maxCountOf(ch);
            mana = getMaxMana(ch);
        }
        // Experience is held at 0 at the top level.
        if (level >= 99) {
            experience = 0;
        }
    }

    /** An enemy was defeated: its experience, and rage. */
    static void collect(Actor enemy) {
        int row = enemyRow(enemy.tag);
        // Difficulty 0, 1, 2 multiplies by 1, 1.5, 2. Tag 0 on difficulty 1 gives 15 * 3 / 2 = 22.
        addExperience(0, enemyExp[row] * (2 + rewardLevel) / 2);
        addRage(5);
    }

    static int getAttack(int ch) {
        return 10 + 3 * (level - 1) + gearSum(0x80);
    }

    static int getMagic(int ch) {
        return 5 + 2 * (level - 1) + gearSum(0x100);
    }

    static int getDefense(int ch) {
        return 3 + 2 * (level - 1) + gearSum(0x200);
    }

    static int getAgility(int ch) {
        return 5 + (level - 1) + gearSum(0x400);
    }

    /** Critical chance in percent: half the agility, at most 30. */
    private static boolean criticalRoll(int ch) {
        // Agility 5 at level 1 gives 2%. The 30% cap is reached at agility 60.
        int pct = getAgility(ch) / 2;
        return InputSource.chance(pct > 30 ? 30 : pct);
    }

    /** The largest ordinary hit of a basic attack; the rage aura adds half. */
    static int basicHitMax(int ch) {
        int attack = getAttack(ch);
        return aura ? attack * 3 / 2 : attack;
    }

    /** One basic hit: up to a fifth below the threshold, or a critical of half as much again above it. */
    static int rollBasicHit(int ch) {
        int top = basicHitMax(ch);
        if (criticalRoll(ch)) {
            // A critical lies above the normal top: top 10 gives 16.
            return top * 3 / 2 + 1;
        }
        return top - InputSource.nextInt(top / 5 + 1);
    }

    /** The attack part of a skill hit. */
    static int skillHitAttack(int ch) {
        return getAttack(ch);
    }

    /** The skill part of a skill hit: the skill's power at its level plus magic. */
    static int skillPower(int ch, int skill) {
        return skillBase[skill] + skillStep[skill] * (skillLevels[skill] - 1) + getMagic(ch);
    }

    /** One skill hit: skillHitAttack + skillPower, or a critical of half as much again above it. */
    static int rollSkillHit(int ch, int skill) {
        int sum = skillHitAttack(ch) + skillPower(ch, skill);
        // Example: attack 10 and power 205 give 215, or 323 on a critical.
        return criticalRoll(ch) ? sum * 3 / 2 + 1 : sum;
    }

    /** The hero's damage reduction against the hit of Actor.applyEffect (kind 0 is the hero). */
    static int heroDefense(int ch) {
        return getDefense(ch);
    }

    // ---- enemies ----

    private static int enemyRow(int tag) {
        return tag < 0 ? 0 : (tag >= enemyHp.length ? enemyHp.length - 1 : tag);
    }

    /** Enemy max HP by tag; timed (boss and challenge) enemies have three times as much. Never 0. */
    static int maxHealthOf(int tag, boolean timed) {
        // Tag 0 on difficulty 2, timed: 45 * 4 / 2 = 90, times 3 = 270.
        int hp = enemyHp[enemyRow(tag)] * (2 + rewardLevel) / 2;
        return timed ? hp * 3 : hp;
    }

    static int defenseOf(int tag, boolean timed) {
        return enemyDefense[enemyRow(tag)] * (2 + rewardLevel) / 2;
    }

    /** The attack of an enemy hitting the hero, by its tag, a little random. */
    static int damageTo(Actor attacker) {
        int attack = enemyAttack[enemyRow(attacker.tag)] * (2 + rewardLevel) / 2;
        // The same difficulty scale as hp and defence.
        return attack - InputSource.nextInt(attack / 5 + 1);
    }

    // ---- skills ----

    static int getSkillPoints() {
        return skillPoints;
    }

    static boolean hasSkillPoints(int amount) {
        return skillPoints >= amount;
    }

    static void spendSkillPoints(int amount) {
        skillPoints -= amount;
        if (skillPoints < 0) {
            skillPoints = 0;
        }
    }

    static int getSkillLevel(int ch, int skill) {
        return skillLevels[skill];
    }

    static int getSkillExp(int ch, int skill) {
        return skillExp[skill];
    }

    static int getSkillExpMax(int ch, int skill) {
        // 10 casts take a skill from level 1 to 2, and 15 from 2 to 3.
        return 5 + 5 * skillLevels[skill];
    }

    static void upgradeSkill(int ch, int skill, int amount) {
        skillLevels[skill] += amount;
        // Capping also clears skill experience, as the top level gains no more.
        if (skillLevels[skill] >= maxSkillLevel) {
            skillLevels[skill] = maxSkillLevel;
            skillExp[skill] = 0;
        }
    }

    private static int skillCost(int skill) {
        return skillCostBase[skill] + 2 * (skillLevels[skill] - 1);
    }

    static boolean canUse(int ch, int skill) {
        return mana >= skillCost(skill);
    }

    /** Casts a skill: spends its mana and gives it experience; full experience raises its level. */
    static void use(int ch, int skill) {
        // setMagic floors mana at 0.
        setMagic(ch, mana - skillCost(skill));
        // At the top level the check stops before the ++, so experience is not counted.
        if (skillLevels[skill] < maxSkillLevel && ++skillExp[skill] >= getSkillExpMax(ch, skill)) {
            skillExp[skill] = 0;
            upgradeSkill(ch, skill, 1);
        }
    }

    static String getSkillDescription(int ch, int skill) {
        return new StringBuffer().append(skillNames[skill]).append(". Ур. ").append(skillLevels[skill])
                .append(". Мана: ").append(skillCost(skill)).append(". Сила: ").append(skillPower(ch, skill))
                .append(". ").append(skillTexts[skill]).toString();
    }

    // ---- quest ----

    static String getQuestDescription(int id) {
        return id >= 0 && id < questTexts.length ? questTexts[id] : "";
    }

    // ---- result screen ----

    /** Grade of the fight time: up to 90 s 2, up to 180 s 1, else 0. */
    static int getTimeGrade() {
        if (comboTimer < 0L) {
            return 0;
        }
        // 20 ticks a second: 1800 ticks is 90 s, which is grade 2.
        long seconds = comboTimer / 20L;
        return seconds <= 90L ? 2 : (seconds <= 180L ? 1 : 0);
    }

    /** Grade of the best chain: 50 hits 2, 20 hits 1, else 0. */
    static int getChainGrade() {
        return bestCombo >= 50 ? 2 : (bestCombo >= 20 ? 1 : 0);
    }

    /** Grade of the damage taken: up to 100 gives 2, up to 300 gives 1, else 0. */
    static int getDamageGrade() {
        if (damageTaken < 0) {
            return 0;
        }
        return damageTaken <= 100 ? 2 : (damageTaken <= 300 ? 1 : 0);
    }

    /** The overall grade from the time, chain and damage grades. */
    static int getOverallGrade() {
        int sum = getTimeGrade() + getChainGrade() + getDamageGrade();
        // The sum is 0..6. 5 or 6 gives 2, and 3 or 4 gives 1. Example: grades 2, 1, 0 sum to 3
        // and give 1.
        return sum >= 5 ? 2 : (sum >= 3 ? 1 : 0);
    }

    /**
     * Ends the stage group just played: keeps the grade for the reward wheel, puts the map cursor
     * on the group, records the medal, offers the next difficulty and opens the next map node.
     */
    static void applyStat(int grade) {
        resultRank = grade < 0 ? 0 : (grade > 2 ? 2 : grade);
        int g = stageGroup();
        currentStage = g;
        int d = rewardLevel < 0 ? 0 : (rewardLevel > 2 ? 2 : rewardLevel);
        // A difficulty not yet cleared takes the grade as it is. A cleared one only improves.
        if (clearedDifficulties[g] <= d || bestGrades[g][d] < resultRank) {
            bestGrades[g][d] = resultRank;
        }
        if (clearedDifficulties[g] < d + 1) {
            clearedDifficulties[g] = d + 1;
        }
        // 10 is closed and 9 starts the opening count-down. Only a closed node is reopened.
        if (g + 1 < stageStates.length && stageStates[g + 1] >= 10) {
            stageStates[g + 1] = 9;
            pendingStage = g + 1;
        }
        // progress never goes down when an earlier group is replayed.
        if (progress < g + 1) {
            progress = g + 1;
        }
    }

    /** The grade applied by applyStat, 0..2; it picks the reward wheel's row. */
    static int getResultRank() {
        return resultRank;
    }

    /** The map node of the stage being played: stage ids are group * 100 + n, node = group - 1. */
    private static int stageGroup() {
        // Example: stage 305 is group 3, node 2. Results are clamped to 0..6.
        int g = GameBase.stageId / 100 - 1;
        return g < 0 ? 0 : (g >= stageStates.length ? stageStates.length - 1 : g);
    }

    // ---- gates and one-time drops ----

    static boolean isUnlocked(int stageId, int tag) {
        // Tags must stay under 1000, or the keys of neighbouring stages meet: stage 1 tag 1000
        // equals stage 2 tag 0.
        int key = stageId * 1000 + tag;
        for (int i = 0; i < openedCount; i++) {
            if (openedGates[i] == key) {
                return true;
            }
        }
        return false;
    }

    static void markUnlocked(int stageId, int tag) {
        if (isUnlocked(stageId, tag)) {
            return;
        }
        if (openedCount == openedGates.length) {
            // When full, openedCount is at least 16 (16 at start; readState leaves 16 spare), so
            // doubling always makes room.
            int[] grown = new int[openedCount * 2];
            System.arraycopy(openedGates, 0, grown, 0, openedCount);
            openedGates = grown;
        }
        openedGates[openedCount++] = stageId * 1000 + tag;
    }

    /** Whether the actor slot already gave its one-time drop in this stage. */
    static boolean isGone(int owner) {
        // Owners outside 0..127 are never recorded, so they read as not gone.
        return owner >= 0 && owner < goneOwners.length && goneOwners[owner];
    }

    static void markGone(int owner) {
        if (owner >= 0 && owner < goneOwners.length) {
            goneOwners[owner] = true;
        }
    }

    // ---- resets ----

    /** Arrays.fill for the particle rows. */
    static void fill(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /** Arrays.fill for the message queue. */
    static void fill(Object[] array, Object value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /**
     * At each stage start: ends the rage aura and the effect flags, turns the timed-fight counts
     * off and sets the quest to the stage group. newGame also closes the whole world map and clears
     * the story counters.
     */
    static void resetStage(boolean newGame) {
        setAura(false);
        shockwave = false;
        comboReward = false;
        comboHit = false;
        comboTimer = -1L;
        bestCombo = -1;
        damageTaken = -1;
        if (newGame) {
            for (int i = 0; i < stageStates.length; i++) {
                stageStates[i] = 10;
                clearedDifficulties[i] = 0;
                fill(bestGrades[i], 0);
            }
            fill(counters, 0);
            currentStage = 0;
            pendingStage = -1;
            pendingStageId = -1;
            rewardLevel = 0;
            progress = 0;
        }
        // questId follows the current stageId. resetPlayer then sets it to 0 for a new game.
        questId = stageGroup();
        // The marker is dropped once its node is the stage being entered.
        if (pendingStage == questId) {
            pendingStage = -1;
        }
    }

    /** At each stage start: clears the last result. newGame also takes all crystals, items and stones. */
    static void resetRewards(boolean newGame) {
        resultRank = 0;
        if (newGame) {
            money = 0;
            fill(itemCounts, 0);
            fill(equipped[0], -1);
        }
    }

    /** At each stage start: the stage's one-time drops are given again. newGame also closes every gate. */
    static void resetDrops(boolean newGame) {
        for (int i = 0; i < goneOwners.length; i++) {
            goneOwners[i] = false;
        }
        if (newGame) {
            // Gates are closed by the count alone. Old keys stay in the array but are no longer
            // read.
            openedCount = 0;
        }
    }

    /** newGame: the starting hero, a new world map and the starting items; always full life and mana. */
    static void resetPlayer(boolean newGame) {
        if (newGame) {
            resetStage(true);
            resetRewards(true);
            resetDrops(true);
            level = 1;
            experience = 0;
            skillPoints = 0;
            skillLevels[0] = 1;
            skillLevels[1] = 1;
            skillExp[0] = 0;
            skillExp[1] = 0;
            element = 4;
            questId = 0;
            money = 100;
            itemCounts[24] = 3;
            itemCounts[25] = 2;
        }
        rage = 0;
        // Runs after level is set, so the maxima match the level.
        life = maxCountOf(0);
        mana = getMaxMana(0);
    }

    // ---- save slots ----

    private static String storeName(int slot) {
        // Slot 0 is store hero_slot0.
        return new StringBuffer().append(saveKeyPrefix).append(slot).toString();
    }

    /** Reads the slot's header into slotUsed/slotLevel/slotDay...; false when the slot is empty. */
    static boolean checkSlot(int slot) {
        slotUsed[slot] = false;
        RecordStore rs = null;
        try {
            // false: a slot that was never saved throws here and counts as empty.
            rs = RecordStore.openRecordStore(storeName(slot), false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            // readByte is signed. The header values (group 0..6, day, month, hour, minute) all fit
            // in 0..127.
            slotLevel[slot] = in.readByte();
            slotDay[slot] = in.readByte();
            slotMonth[slot] = in.readByte();
            slotHour[slot] = in.readByte();
            slotMinute[slot] = in.readByte();
            in.close();
            // A header without its state record does not count as used.
            slotUsed[slot] = rs.getNumRecords() >= 2;
        } catch (Exception e) {
            slotUsed[slot] = false;
        }
        close(rs);
        return slotUsed[slot];
    }

    /** Saves the whole player state, the stage and the date and time into the slot. */
    static void writeSlot(int slot) {
        Calendar now = Calendar.getInstance();
        slotLevel[slot] = stageGroup();
        slotDay[slot] = now.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0.
        slotMonth[slot] = now.get(Calendar.MONTH) + 1;
        slotHour[slot] = now.get(Calendar.HOUR_OF_DAY);
        slotMinute[slot] = now.get(Calendar.MINUTE);
        RecordStore rs = null;
        try {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(head);
            out.writeByte(slotLevel[slot]);
            out.writeByte(slotDay[slot]);
            out.writeByte(slotMonth[slot]);
            out.writeByte(slotHour[slot]);
            out.writeByte(slotMinute[slot]);
            out.close();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            out = new DataOutputStream(body);
            writeState(out);
            out.close();
            try {
                // A fresh store numbers its records from 1. Deleting first makes the header record
                // 1 and the state record 2, as checkSlot and loadSlot read them. A missing store
                // throws here, and that is ignored.
                RecordStore.deleteRecordStore(storeName(slot));
            } catch (Exception e) {
            }
            rs = RecordStore.openRecordStore(storeName(slot), true);
            byte[] data = head.toByteArray();
            rs.addRecord(data, 0, data.length);
            data = body.toByteArray();
            rs.addRecord(data, 0, data.length);
            slotUsed[slot] = true;
        } catch (Exception e) {
            // A failure after the delete leaves the slot empty and marked unused.
            slotUsed[slot] = false;
        }
        close(rs);
    }

    /** Loads the slot's state; the caller then starts the saved stage (GameBase.stageId). */
    static void loadSlot(int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(slot), false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
            // A failure is ignored. readState writes fields as it goes, so fields read before the
            // failure keep their new values.
            readState(in);
            in.close();
        } catch (Exception e) {
        }
        close(rs);
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException {
        // The length goes first, as a short, so readInts can read a saved array of another length.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    /** Reads what writeInts wrote into values; extra entries are skipped, missing ones left. */
    private static void readInts(DataInputStream in, int[] values) throws java.io.IOException {
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            int v = in.readInt();
            // Extra values are still read, which keeps the stream in step.
            if (i < values.length) {
                values[i] = v;
            }
        }
    }

    /**
     * readState must read the same fields in the same order and widths.
     */
    private static void writeState(DataOutputStream out) throws java.io.IOException {
        out.writeInt(GameBase.stageId);
        out.writeInt(GameBase.stageVariant);
        out.writeInt(money);
        writeInts(out, itemCounts);
        writeInts(out, equipped[0]);
        out.writeInt(element);
        out.writeInt(level);
        out.writeInt(experience);
        out.writeInt(life);
        out.writeInt(mana);
        out.writeInt(skillPoints);
        writeInts(out, skillLevels);
        writeInts(out, skillExp);
        writeInts(out, stageStates);
        writeInts(out, clearedDifficulties);
        for (int i = 0; i < bestGrades.length; i++) {
            writeInts(out, bestGrades[i]);
        }
        out.writeInt(currentStage);
        out.writeInt(pendingStage);
        out.writeInt(pendingStageId);
        out.writeInt(rewardLevel);
        out.writeInt(progress);
        out.writeInt(questId);
        writeInts(out, counters);
        // Only the live gates are written, after their count.
        out.writeInt(openedCount);
        for (int i = 0; i < openedCount; i++) {
            out.writeInt(openedGates[i]);
        }
    }

    private static void readState(DataInputStream in) throws java.io.IOException {
        GameBase.stageId = in.readInt();
        GameBase.stageVariant = in.readInt();
        money = in.readInt();
        readInts(in, itemCounts);
        readInts(in, equipped[0]);
        element = in.readInt();
        level = in.readInt();
        experience = in.readInt();
        life = in.readInt();
        mana = in.readInt();
        skillPoints = in.readInt();
        readInts(in, skillLevels);
        readInts(in, skillExp);
        readInts(in, stageStates);
        readInts(in, clearedDifficulties);
        for (int i = 0; i < bestGrades.length; i++) {
            readInts(in, bestGrades[i]);
        }
        currentStage = in.readInt();
        pendingStage = in.readInt();
        pendingStageId = in.readInt();
        rewardLevel = in.readInt();
        progress = in.readInt();
        questId = in.readInt();
        readInts(in, counters);
        openedCount = in.readInt();
        // 16 spare entries, so markUnlocked has room before it must grow.
        openedGates = new int[openedCount + 16];
        for (int i = 0; i < openedCount; i++) {
            openedGates[i] = in.readInt();
        }
    }
}
