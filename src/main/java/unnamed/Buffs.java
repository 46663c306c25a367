package unnamed;

import CE.ResourceManager;

/**
 * Sums the effects of the owner's gems into cached stats. applyEffects adds onto the current
 * values, so call reset first or a second pass stacks on the first.
 */
final class Buffs {

	/* ---------- cached stat values from active gems ---------------- */

	private short reflectPercent; // % of damage taken dealt back to the attacker
	private short lifeStealPercent; // % of damage dealt healed
	private float speedMult;      // speed multiplier
	private short regenPercent;   // hp regen as % of max hp per interval
	private long  regenInterval;  // ms between regen ticks
	private short critBonus;      // bonus critical hit chance %
	private float damageMult;     // damage multiplier
	private float targetDefenseMult; // multiplier on the target's defence
	private float soulMult;       // multiplier on souls gained from a kill
	private short dodgeChance;    // bonus dodge chance %
	private float rangeMult;      // attack range multiplier
	private float energyCostMult; // multiplier on the energy cost of a shot
	/**
	 * Start of the current regen interval. It is set when a regen gem is applied and again on
	 * every tick that heals.
	 */
	private long  lastRegenTime;
	private Enemy owner;

	/* ---------- constructor --------------------------------------- */

	public Buffs(Enemy owner) {
		this.owner = owner;
		resetStats();
	}

	/* ---------- reset all stats to defaults ----------------------- */

	private void resetStats() {
		reflectPercent = 0;
		lifeStealPercent = 0;
		speedMult = 1.0f;
		regenPercent = 0;
		regenInterval = 0;
		critBonus = 0;
		damageMult = 1.0f;
		targetDefenseMult = 1.0f;
		soulMult = 1.0f;
		dodgeChance = 0;
		rangeMult = 1.0f;
		energyCostMult = 1.0f;
	}

	/**
	 * Convert a 0-100 percentage value to a multiplier (0.0 - 1.0).
	 */
	private static float toFactor(int percent) {
		return Float.intBitsToFloat(percent) / Float.intBitsToFloat(100);
	}

	/* ---------- apply effects of the active gems ------------------ */

	public final void applyEffects(Item gems) {
		// texts[15] holds gem row indexes separated by '/'. Each one must parse as an int, or
		// parseInt throws.
		String[] gemIds = GameUtil.split(gems.texts[15], '/');

		for (int i = 0; i < gemIds.length; i++) {
			int gemIdx = Integer.parseInt(gemIds[i]);
			short effectType = (short) ResourceManager.readField(ResourceManager.tables[8], gemIdx, 1, 0, null, false);
			short value = (short) ResourceManager.readField(ResourceManager.tables[8], gemIdx, 2, 0, null, false);
			short intensity = (short) ResourceManager.readField(ResourceManager.tables[8], gemIdx, 3, 0, null, false);

			// Types 1 to 16 pass this check, but types with no case below (1-3, 10, 16) change
			// nothing.
			boolean valid = effectType >= 1 && effectType <= 16;
			if (!valid) {
				continue;
			}

			switch (effectType) {
			case 4: // life steal
				lifeStealPercent += value;
				break;
			case 5: // speed
				speedMult *= toFactor(value);
				break;
			case 6: // regen
				regenPercent += value;
				// intensity is in seconds, so 3 gives a 3000 ms interval. A later regen gem
				// replaces the interval, while its percent adds up.
				regenInterval = intensity * 1000;
				lastRegenTime = System.currentTimeMillis();
				break;
			case 7: // crit bonus
				critBonus += value;
				break;
			case 8: // damage
				damageMult *= toFactor(value);
				break;
			case 9: // target defence
				targetDefenseMult *= toFactor(value);
				break;
			case 11: // reflect
				reflectPercent += value;
				break;
			case 12: // souls
				soulMult *= toFactor(value);
				break;
			case 13: // dodge
				dodgeChance += value;
				break;
			case 14: // range
				rangeMult *= toFactor(value);
				break;
			case 15: // energy cost
				energyCostMult *= toFactor(value);
				break;
			}
		}
	}

	/* ---------- reset all buffs to defaults ----------------------- */

	public final void reset() {
		resetStats();
	}

	/* ---------- getters -------------------------------------------- */

	public final int applyReflect(int damage) {
		// Integer math truncates: 250 damage at 20% reflects 50, and 4 damage at 20% reflects 0.
		return (damage * reflectPercent) / 100;
	}

	public final float getSoulMult() {
		return soulMult;
	}

	public final float getDamageMult() {
		return damageMult;
	}

	public final short getDodgeChance() {
		return dodgeChance;
	}

	public final float getRangeMult() {
		return rangeMult;
	}

	public final float getSpeedMult() {
		return speedMult;
	}

	public final float getTargetDefenseMult() {
		return targetDefenseMult;
	}

	public final float energyCostRate() {
		return energyCostMult;
	}

	public final int tickRegen() {
		// The test is strictly greater, so a tick needs more than regenInterval ms since the last
		// one. With a percent of 0 a tick still returns 0.
		if (System.currentTimeMillis() - lastRegenTime > regenInterval) {
			lastRegenTime = System.currentTimeMillis();
			// For example, maxHealth 500 with 4% regen heals 20 per tick.
			return owner.maxHealth * regenPercent / 100;
		}
		return 0;
	}

	public final int applyLifeSteal(int damage) {
		return (damage * lifeStealPercent) / 100;
	}
}
