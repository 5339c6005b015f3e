/*
 * Holds the state of one animated actor: a kind, a sequence index and a variant that together pick
 * a frame sequence from a SpriteSet, a pixel position, a timed shake effect and two packed
 * direction-state bytes. The constructor calls setLevel to build the Sprite before anything else
 * touches it. Each update advances the effect timer and the frame tick, and when the sprite wraps
 * back to frame 0 it switches to a queued nextSequence. save writes kind first, but load starts at
 * frameTick, so the caller must read the kind byte and construct the actor before calling load.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Actor
{
    /**
     * These values also serve as sequence indices, as setLevel shows by using KIND_IDLE as one;
     * kind also decides which data bytes save and load handle.
     */
    public static final byte  KIND_IDLE      = 0,
                              KIND_WALK      = 1,
                              KIND_ATTACK    = 2,
                              KIND_HURT      = 3,
                              KIND_SPAWNER   = 4,
                              KIND_DEAD      = 5,
                              KIND_STUN      = 6,
                              KIND_SWITCH    = 7;

    public       byte         kind;
    public       SpriteSet    spriteSet;
    /**
     * First index into spriteSet.sequences and into spriteSet.sequenceTicks.
     */
    public       byte         sequence;
    /**
     * Sequence to switch to when the current one wraps to frame 0; -1 means keep looping.
     */
    public       byte         nextSequence;
    /**
     * Second index into spriteSet.sequences.
     */
    public       byte         variant;

    public       Sprite       sprite;
    public       byte         lastFrame;

    public       short        posX;
    public       short        posY;

    /**
     * Counts updates while effectActive is set and stops it when it equals effectDuration; while
     * it is active, paint jitters the drawing position.
     */
    public       byte         effectElapsed;
    public       byte         effectDuration;
    public       boolean      effectActive;

    /**
     * Updates since the last frame advance, compared with spriteSet.sequenceTicks[sequence].
     */
    public       byte         frameTick;
    public       byte         statusFlags;
    /**
     * Persisted only for KIND_SPAWNER (all three) and KIND_SWITCH (dataA only).
     */
    public       byte         dataA;
    public       byte         dataB;
    public       byte         dataC;

    /**
     * Packed direction states that computeDirBits keeps up to date; getDirBits exposes only their
     * low two bits.
     */
    public       byte         dirStateA;
    public       byte         dirStateB;

    public static final byte  DIR_NONE       = 0,
                              DIR_LAST       = 1,
                              DIR_PERSIST    = 2,
                              DIR_ALL        = 3;

    public Actor(byte type, SpriteSet set)
    {
        this.kind = type;
        this.setLevel(set);

        posX       = 0;
        posY       = 0;
        lastFrame  = -1;
        statusFlags = 0x0000;
        // 3 equals DIR_ALL with a zero countdown.
        dirStateB = dirStateA = 3;
    }

    //// MANAGE SAVE STATE //////////////////////////////
    public void save(DataOutputStream ds)
        throws IOException
    {
        ds.writeByte(this.kind);
        ds.writeByte(this.frameTick);
        ds.writeByte(this.sequence);
        ds.writeByte(this.nextSequence);
        ds.writeByte(this.variant);
        ds.writeShort(this.posX);
        ds.writeShort(this.posY);
        ds.writeByte(this.effectElapsed);
        ds.writeByte(this.effectDuration);
        ds.writeBoolean(this.effectActive);
        ds.writeByte(this.statusFlags);
        ds.writeByte(this.dirStateA);
        ds.writeByte(this.dirStateB);

        // Per-kind extra bytes; load reads them back in the same order.
        switch (this.kind)
        {
            case KIND_SPAWNER:    ds.writeByte(this.dataA);
                                  ds.writeByte(this.dataB);
                                  ds.writeByte(this.dataC);
                                  break;
            case KIND_SWITCH:     ds.writeByte(this.dataA);
                                  break;
        }
    } 

    public void load(DataInputStream ds)
        throws IOException
    {
        this.frameTick = ds.readByte();
        this.sequence      = ds.readByte();
        this.nextSequence  = ds.readByte();
        this.variant       = ds.readByte();
        // spriteSet must already be set by the constructor, and the sequence restarts from its
        // first frame because the frame index is not saved.
        this.sprite.setFrameSequence(this.spriteSet.sequences[this.sequence][this.variant]);
        this.lastFrame     = -1;
        this.posX          = ds.readShort();
        this.posY          = ds.readShort();
        this.effectElapsed = ds.readByte();
        this.effectDuration= ds.readByte();
        this.effectActive= ds.readBoolean();
        this.statusFlags   = ds.readByte();
        this.dirStateA     = ds.readByte();
        this.dirStateB     = ds.readByte();

        switch (this.kind)
        {
            case KIND_SPAWNER:    this.dataA = ds.readByte();
                                  this.dataB = ds.readByte();
                                  this.dataC = ds.readByte();
                                  break;
            case KIND_SWITCH:     this.dataA = ds.readByte();
                                  break;
        }
    } 

    public final void setLevel(SpriteSet set)
    {
        this.spriteSet    = set;
        // A new Sprite is cut from the set's image, so the frame and position of the old sprite
        // are dropped.
        this.sprite       = new Sprite(this.spriteSet.image, this.spriteSet.frameWidth, this.spriteSet.frameHeight);
        this.sequence     = KIND_IDLE;
        this.nextSequence = -1;
        this.variant      = 0;
        this.frameTick    = 0;
        this.sprite.setFrameSequence(this.spriteSet.sequences[KIND_IDLE][0]);
    }

    public final void setSequence(int seq)
    {
        // Clears any queued sequence, so the new one loops until changed.
        this.sprite.setFrameSequence(this.spriteSet.sequences[seq][this.variant]);

        this.sequence     = (byte) seq;
        this.nextSequence = -1;
        this.frameTick    = 0;
    }

    public final void changeSequence(int seq)
    {
        // Remembers the current sequence as nextSequence, so seq plays one loop and then returns.
        // Example: sequence 0, changeSequence(1) gives sequence 1 and nextSequence 0; when update
        // sees frame 0 again it calls setSequence(0).
        this.sprite.setFrameSequence(this.spriteSet.sequences[seq][this.variant]); 

        this.nextSequence = this.sequence;
        this.sequence     = (byte) seq;
        this.frameTick    = 0;
    }

    public final void playSequenceThen(int pseq, int cseq)
    {
        this.changeSequence(pseq);

        // Replaces the return target that changeSequence stored.
        this.nextSequence = (byte) cseq;
    }

    public final void setVariant(int variant)
    {
        // Returning early keeps the current frame and tick when the variant does not change.
        if (this.variant == variant) return;

        this.sprite.setFrameSequence(this.spriteSet.sequences[this.sequence][variant]);

        this.frameTick = 0;
        this.variant   = (byte) variant;
    }

    public final void setPosition2(int x, int y)
    {
        this.posX = (short) x; 
        this.posY = (short) y;
    }

    public final void setDirBits(int slot, byte bits)
    {
        if (slot == 0)
            this.dirStateA = this.computeDirBits(this.dirStateA, bits);
        else
            this.dirStateB = this.computeDirBits(this.dirStateB, bits);
    }

    // bits 0-1 hold the state, bits 2-3 a countdown
    private byte computeDirBits(byte act, byte dir)
    {
        // DIR_NONE clears both fields, whichever slot was asked, and returns 0; a state already at
        // DIR_NONE is returned unchanged.
        if (dir == DIR_NONE)
            this.dirStateB = this.dirStateA = act = 0;
        else if ((act & 3) != DIR_NONE)
        {
            // Only KIND_WALK actors accept DIR_LAST; any other kind drops to DIR_NONE.
            if (this.kind == KIND_WALK || dir != DIR_LAST)
            {
                byte cntB = (byte) ((act >> 2) & 3);
                byte cntA = (byte) (act & 0xfc);

                // Keeps bits 4-7 and puts GameScreen.bonusLevel + 1 in the countdown. Example: act
                // 0x03 with bonusLevel 0 gives 0x00 | 1<<2 | 1 = 0x05.
                if (dir == DIR_LAST) 
                    act = (byte) ((cntA & 0xf0) | (GameScreen.bonusLevel + 1) << 2 | DIR_LAST);
                else if (dir == DIR_PERSIST || cntB > 0)
                    act = (byte) (cntA | DIR_PERSIST);
                else
                    act = (byte) (cntA | DIR_ALL);
            }
            else
                act = DIR_NONE;
        }
        return act;
    }

    public final byte getDirBits(int slot)
    {
        return (byte) (slot == 0 ? this.dirStateA & 3 : this.dirStateB & 3);
    }

    /**
     * Returns the new value instead of storing it, so the caller has to write it back. Example:
     * 0x06 (count 1, DIR_PERSIST) becomes 0x02, and because the count hit zero computeDirBits
     * turns it into 0x03. With a zero count the post-decrement leaves cnt at -1 and the value
     * comes back unchanged.
     */
    public final byte reduceDirBits(byte bits)
    {
        int cnt = (bits >> 2) & 3;
 
        if (cnt-- > 0)
            bits = (byte) ((bits & 0xf3) | cnt << 2);

        if (cnt == 0) bits = this.computeDirBits(bits, DIR_ALL); 

        return bits;
    }

    public final void startEffect(int duration)
    {
        this.effectActive = true;
        this.effectElapsed   = 0;
        this.effectDuration  = (byte) duration;
    }

    public void update()
    {
        if (this.effectActive)
        {
            this.effectElapsed++;
            // With duration 8 the effect is active for exactly 8 updates.
            if (this.effectElapsed == this.effectDuration) this.effectActive = false;
        }
        // A frame advances once every sequenceTicks+1 updates. For example, with 2 the tick goes
        // 0, 1, 2, and on the third update it resets and the frame moves on.
        if (this.frameTick == this.spriteSet.sequenceTicks[this.sequence])
        {
            this.frameTick = 0;

            this.sprite.nextFrame();

            // nextFrame wraps to 0 after the last frame, which marks the end of a loop;
            // setSequence then clears nextSequence, so the switch happens only once.
            if (this.sprite.getFrame() == 0 && this.nextSequence != -1)
            {
                this.setSequence(this.nextSequence);

                return;
            }
        }
        else
            this.frameTick++;
    }

    public final int distanceSqTo(Actor dest)
    {
        return distanceSq(dest.posX, dest.posY);
    }

    public final int distanceSq(int x, int y)
    {
        return (this.posX - x)*(this.posX - x) + (this.posY - y)*(this.posY - y);
    }

    /**
     * posY / 24 is checked against top and bottom, and posX / 24 against left and right; all
     * bounds are inclusive.
     */
    public final boolean isInTileRect(int top, int left, int bottom, int right)
    {
        int pcol = this.posY / 24;
        int prow = this.posX / 24; 

        return (pcol >= top && pcol <= bottom && prow >= left && prow <= right);
    }

    public final boolean isNear(Actor dest, int radius)
    {
        // Uses a square around dest's tile that reaches radius >> 1 tiles each way. Radius 4 and
        // radius 5 both give a 5 by 5 block.
        return isInTileRect((dest.posY / 24) - (radius >> 1), (dest.posX / 24) - (radius >> 1), (dest.posY / 24) + (radius >> 1), (dest.posX / 24) + (radius >> 1));
    }

    public void paint(Graphics g, int x, int y)
    {
        if (this.effectActive)
        {
            // A random offset is added on each axis on every paint while the effect is active.
            x += GameScreen.randomInt(3) ;
            y += GameScreen.randomInt(3) ;
        }

        // (x, y) is the top of a 24-pixel cell; the sprite's bottom sits on the cell's bottom.
        // Example: y 48 and height 32 put the sprite's top at 40.
        y += 24;

        this.sprite.setPosition(x, y - this.sprite.getHeight());

        this.sprite.paint(g);
    }
}
