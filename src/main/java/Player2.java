/*
 * Extends Actor into a combat unit with health, energy capped by power, ammo, five equipment
 * slots, status flags and a route. Weapon and armour stats come from GameScreen tables indexed by
 * the ids stored in equipment. attack rolls a hit chance that falls off beyond half the weapon's
 * range, works out the damage, hands it to the opponent's takeDamage, and then spends ammo and
 * energy. update runs an idle-animation timer and a hit-display countdown before Actor.update.
 * save and load add this class's fields after Actor's in matching order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor
{
    /**
     * The SEQ values reuse Actor's kind constants as sequence indices; several ITEM constants
     * share the value 2.
     */
    public static final byte    SEQ_IDLE     = KIND_IDLE,
                                SEQ_WALK     = KIND_WALK,
                                SEQ_ATTACK   = KIND_ATTACK,
                                SEQ_HURT     = KIND_HURT,
                                SEQ_SPECIAL  = 4,
                                SEQ_DEAD     = KIND_DEAD,
                                ITEM_WEAPON      = 1,
                                ITEM_ARMOR       = 2,
                                ITEM_HELM        = 2,
                                ITEM_BOOTS       = 3,
                                POWER_MAX = 9,
                                ITEM_SHIELD      = 2; 
    
    public           byte    slotA;
    public           byte    slotB;
    public           byte    slotC;
    /**
     * Spent by attack through spendEnergy; setPower refills it to power.
     */
    public           byte    energy;
    public           byte    power;
    public           byte    cooldown;
    public           byte    health;
    public           byte    maxHealth;
    public           byte    ammo;
    public           byte    slotD;
    public           byte    slotE;

    /**
     * Written by its own save, rebuilt from the stream on load, and it must be set before save is
     * called.
     */
    public           MenuItem route;

    // slot 0 holds the weapon, slot 1 the armour
    public           byte[]  equipment;
    
    /**
     * Bits in Actor.statusFlags; FLAG_DISABLED combines FLAG_BURNING and FLAG_OUT.
     */
    public static final byte
    FLAG_GUARD                       = 0x01,
    FLAG_ASLEEP                   = 0x02,
    FLAG_BURNING                    = 0x04,
    FLAG_OUT                     = 0x08,
    FLAG_SENTRY                   = 0x10,
    FLAG_DISABLED = FLAG_BURNING | FLAG_OUT;    

    /**
     * Last damage taken and a 12-update countdown, both set by takeDamage.
     */
    public           byte    hitDamage;
    public           byte    hitTimer;
    public           byte    idleTimer;


    public Player2(SpriteSet spriteSet)
    {
        // KIND_WALK is what lets computeDirBits accept DIR_LAST for players.
        super(KIND_WALK, spriteSet);

        this.setSequence(KIND_IDLE);
        this.setVariant(1);

        // -1 marks an empty slot; attack checks slot 0 for a weapon and slot 1 for armour.
        this.equipment = new byte[5];
        for (int i = 0; i < 5; i++)
            this.equipment[i] = -1;
        this.ammo = 0;

        this.slotA = -1;
        this.slotB = -1;
        this.slotC = -1;
        this.slotD = -1;       

        this.effectActive = false;
    }

    //// MANAGE SAVE STATE //////////////////////////////
    public final void save(DataOutputStream ds)
        throws IOException
    {
        // These fields follow Actor's bytes, and load reads them in the same order.
        super.save(ds);

        ds.writeByte(this.slotA);
        ds.writeByte(this.slotB);
        ds.writeByte(this.slotC);
        ds.writeByte(this.energy);
        ds.writeByte(this.power);
        ds.writeByte(this.cooldown);
        ds.writeByte(this.health);
        ds.writeByte(this.maxHealth);
        ds.writeByte(this.ammo);
        ds.writeByte(this.slotD);
        this.route.save(ds);

        // Five raw bytes; load reads them back into the existing array.
        ds.write(this.equipment, 0, 5);
    }

    public final void load(DataInputStream ds)
        throws IOException
    {
        super.load(ds);

        this.slotA        = ds.readByte();
        this.slotB        = ds.readByte();
        this.slotC        = ds.readByte();
        this.energy       = ds.readByte();
        this.power        = ds.readByte();
        this.cooldown     = ds.readByte();
        this.health       = ds.readByte();
        this.maxHealth    = ds.readByte();
        this.ammo         = ds.readByte();
        this.slotD        = ds.readByte();
        this.route        = new MenuItem(ds);

        GameScreen.readFully(ds, this.equipment);
    }

    //// HELPERS ////////////////////////////////////////
    public final void equip(byte slot, byte id)
    {
        // Slot 0 refills ammo to the weapon's maximum, slot 4 raises power through upgradePower,
        // and the id is stored whatever the slot.
        switch (slot)
        {
            case 0: this.ammo  = GameScreen.weaponMaxAmmo[id]; break;
            case 4: this.upgradePower(GameScreen.powerGains[id]); break;
            default:                               break;
        }

        this.equipment[slot]= id;
    }

    public final void setMaxHealth(byte count)
    {
        this.maxHealth = count;
        this.health = count;
    }

    public final void setPower(byte count)
    {
        this.power= count;
        this.energy    = count;
        this.cooldown  = 0;
    }

    public final void resetEnergy()
    {
        this.cooldown       = 0;
        this.energy       = 0;
    }

    public final void upgradePower(byte p)
    {
        this.power += p;

        // Example: power 8 plus a gain of 3 gives 11, which is capped to 9.
        if (this.power> POWER_MAX)
            this.power= POWER_MAX;
    }

    public final void resetAmmo()
    {
        // equipment[0] must hold a weapon id, because -1 would index outside the table.
        this.ammo  = GameScreen.weaponMaxAmmo[this.equipment[0]];
    }

    //// BEHAVIOUR //////////////////////////////////////
    public final void spendEnergy(int cost)
    {
        this.energy       -= cost;
        this.cooldown      = 0;
        // A cost larger than the remaining energy clamps it to 0; every spend also resets
        // cooldown.
        if (this.energy       < 0) this.energy = 0;

    }

    public final void takeDamage(int damage)
    {
        // Zero or more starts an 8-update shake and the hit display. Negative damage heals
        // silently, and the clamp below caps it. Example: health 5, max 10, damage -8 gives 13,
        // which is clamped to 10.
        if (damage>= 0)
        {
            this.startEffect(8);

            this.hitDamage  = (byte) damage;
            this.hitTimer  = 12; 
        }

        this.health -= damage;

        if (this.health < 0) 
            this.health = 0;
        else if (this.health > this.maxHealth) 
            this.health = this.maxHealth;

        // Any call, healing included, clears FLAG_ASLEEP.
        if (this.hasFlag(FLAG_ASLEEP)) this.removeFlag(FLAG_ASLEEP);
    }

    public final boolean canAct()
    {
        // Needs energy and no flag set other than FLAG_BURNING.
        return (this.energy > 0) && ((this.statusFlags & ~FLAG_BURNING)
                == 0x00);
    }

    public final boolean hasFlag(byte flag)
    {
        // Every bit of flag must be set, so FLAG_DISABLED needs both burning and out.
        return (this.statusFlags & flag) == flag;
    }

    public final void addFlag(byte flag)
    {
        this.statusFlags |= flag;
    }

    public final void removeFlag(byte flag)
    {
        this.statusFlags &= ~flag;
    }

    //// AUTONOMOUS ACTIONS /////////////////////////////
    public final byte attack(Player2 opponent)
    {
        // -1 means there is no weapon or the shot missed; otherwise it is the damage applied.
        byte damage   = -1;

        byte weapon   = this.equipment[0];
        byte opArmour = opponent.equipment[1];

        if (weapon != -1)
        {
            int distSq = this.distanceSqTo(opponent);
            // A quarter of the squared range is the squared half-range. Example: 4 tiles gives 96
            // pixels and 9216, so 2304 = 48 squared; inside that distance the roll is forced to 0.
            int maxDistSq = this.attackRange() >> 2;
            int effectiveAccuracy = GameScreen.randomIndex(100);

            int distPenalty = 0;

            if (distSq > maxDistSq)
            {
                // The squared excess divided by 576. Example: distSq 8064 against 2304 gives
                // (5760)/576 = 10, which is added to the roll and cuts damage by 10 >> 3 = 1.
                distPenalty = (distSq - maxDistSq) / 24 / 24;

                effectiveAccuracy += distPenalty;
            } 
            else effectiveAccuracy = 0; // at close range the roll is ignored

            if (effectiveAccuracy < GameScreen.weaponAccuracies[weapon])
            {
                damage = GameScreen.weaponDamages[weapon];

                damage -= distPenalty >> 3;

                if (opArmour != -1)
                    damage-= GameScreen.armourValues[opArmour];

                // Armour can bring damage down to no less than 1 before the doubling.
                if (damage<= 0) damage = 1;

                // Facing the same variant as the opponent doubles the damage.
                if (this.variant == opponent.variant) damage *= 2;  

                opponent.takeDamage(damage);
            }

            // Ammo and energy are spent whether the shot hits or misses.
            this.ammo -= GameScreen.statBytes[weapon];

            this.spendEnergy(GameScreen.weaponApPerShot[weapon]);
        }

        return damage;
    } 

    public final int attackRange()
    {
        // The range in tiles is converted to pixels and squared so it can be compared with
        // distanceSqTo.
        int range = GameScreen.weaponRanges[this.equipment[0]] * 24;

        return range * range;
    } 

    public final boolean canShoot()
    {
        return !this.hasFlag(FLAG_OUT) && !this.hasFlag(FLAG_ASLEEP) && 
                this.ammo > 0 && this.energy      >= GameScreen.weaponApPerShot[this.equipment[0]];
    }

    public final boolean canGuard()
    {
        // Guarding needs ammo, at least 2 energy and a weapon that costs at most 2 per shot.
        return this.ammo > 0 && this.energy >= 2 && GameScreen.weaponApPerShot[this.equipment[0]] <= 2;
    }

    //// UPDATE /////////////////////////////////////////
    public final void update()
    {
        if (this.sequence == 0x00)
        {
            if (this.idleTimer == 0x00)
            {
                // While idle, the walk sequence plays every 10 + randomIndex(11) updates, and
                // changeSequence queues the return to idle after one loop.
                this.idleTimer = (byte) (10 + GameScreen.randomIndex(11));

                this.changeSequence(KIND_WALK);

            }
            else this.idleTimer--;
        }
        if (this.hitTimer > 0x00) this.hitTimer--;

        super.update();
    }

    public final void paint(Graphics g, int x, int y)
    {
        // Sequences after attack (hurt, special, dead) shift 2 pixels left for variant 2 and right
        // for variant 3.
        if (this.sequence > KIND_ATTACK)
        {
            if (this.variant == 2) x -= 2;
            else if (this.variant == 3) x += 2;
        }

        super.paint(g, x, y);
    }

    //// ORIENTATION ////////////////////////////////////
    public final void faceTarget(Actor target, int dirFlags)
    {
        this.setVariant(this.directionTo(target.posX, target.posY, dirFlags));
    }

    public final void faceTile(int trow, int tcol, int dirFlags)
    {
        // Column becomes x and row becomes y, each times 24.
        this.setVariant(this.directionTo(tcol * 24, trow * 24, dirFlags));
    }

    /**
     * Uses dx = this - target: 0 means the target is at smaller y, 1 larger y (or the same
     * position), 2 smaller x, 3 larger x. Integer ratios of ±1 mean the direction lies between the
     * axes and gives the diagonals 4-7, unless dirFlags is 4. Example: dx 30, dy 20 gives ux 1 and
     * so 4; dx 50, dy 20 gives uy 0 and so 2.
     */
    public final int directionTo(int targetX, int targetY, int dirFlags)
    {
        int dx = this.posX - targetX;
        int dy = this.posY - targetY;

        int dir  = 0;

        if (dx == 0)
        {
            if (dy > 0) dir = 0; else dir = 1;
        }
        else if (dy == 0)
        {
            if (dx > 0) dir = 2; else dir = 3;
        }
        else
        {
            int ux = dx / dy;
            int uy = dy / dx;

            if ((ux == 1) || (ux == -1) || (uy == 1) || (uy == -1))
            {
                if (dx > 0)
                {
                    if (dirFlags == 4)
                        dir = 2;
                    else
                        if (dy > 0) dir = 4; 
                        else dir = 6;
                }
                else
                {
                    if (dirFlags == 4)
                        dir = 3;
                    else
                        if (dy > 0) dir = 5; 
                        else dir = 7;
                }
            }
            else if (ux == 0)
                if (dy > 0)
                    dir = 0;

                else dir = 1;
            else if (uy == 0)
                if (dx > 0) dir = 2;
                else dir = 3;
        }

        return dir;
    }
}
