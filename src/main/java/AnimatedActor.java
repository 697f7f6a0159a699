/**
 * Runs a sprite animation for one actor, one tick per update() call. The current sequence is
 * frameIndex = group * 4 + direction, and subFrame is the position inside it. update() looks up a
 * per-frame delay in GameMain.reserved whenever the frame or subframe changed, counts frameTimer
 * down, and advances subFrame. At the end of a sequence it either holds the last subframe, loops,
 * or spends one repeat. When the repeats run out, it falls back to group 0 or to the frame set by
 * queueFrame. playFrame starts a sequence at once and clears any queued one; the sequence data
 * comes from world.spriteBank using spriteId and kind.
 */
public class AnimatedActor {
	boolean active;
	byte defaultDelay;
	boolean clampAtEnd;
	int repeatCount;
	int frameIndex;
	boolean loops;
	GameMain world;
	int kind;
	boolean cached;
	byte savedDelay;
	byte frameTimer;
	int subFrame;
	int queuedFrame;
	boolean dirty;
	byte spriteId;
	boolean paused;
	public int layer;
	boolean emoteFresh;
	byte speed;
	int typeId;
	int queuedStep;
	public boolean visible;
	int lastFrame;
	int lastSubFrame;
	int originY;
	int originX;
	
	public AnimatedActor() {
		this.defaultDelay = 4;
		this.spriteId = -1;
		this.visible = true;
		this.queuedFrame = -1;
		this.queuedStep = -1;
		this.layer = -1;
		this.active = false;
		this.loops = true;
		this.kind = -1;
		this.repeatCount = 1;
		this.paused = false;
		// lastFrame and lastSubFrame copy the still-zero frame fields, and dirty = true makes the
		// first update() look up the delay no matter what.
		this.lastFrame = this.frameIndex;
		this.lastSubFrame = this.subFrame;
		this.dirty = true;
		this.clampAtEnd = false;
	}
	
	public AnimatedActor(final GameMain world, final byte layer, final int typeId, final int originY, final int originX, final int unused, final int frameIndex, final byte speed, final int kind) {
		this.defaultDelay = 4;
		this.spriteId = -1;
		this.visible = true;
		this.queuedFrame = -1;
		this.queuedStep = -1;
		this.layer = -1;
		this.active = false;
		this.loops = true;
		this.kind = -1;
		this.repeatCount = 1;
		this.paused = false;
		// These run before frameIndex is assigned below, so lastFrame stays 0; dirty still forces
		// the first update() to load a delay for the real frame.
		this.lastFrame = this.frameIndex;
		this.lastSubFrame = this.subFrame;
		this.dirty = true;
		this.clampAtEnd = false;
		this.world = world;
		this.typeId = typeId;
		this.kind = kind;
		// The byte parameter named layer goes into spriteId, which with kind selects the sprite in
		// world.spriteBank; the layer field itself stays -1.
		this.spriteId = layer;
		this.originY = originY;
		this.originX = originX;
		this.frameIndex = frameIndex;
		this.subFrame = 0;
		this.speed = speed;
		this.active = true;
	}
	
	/**
	 * Stores the frame to switch to when the current sequence's repeats reach zero in update();
	 * queuedStep becomes the new repeatCount then. Example: direction 2, group 1 queues frame 6.
	 */
	final void queueFrame(final int direction, final int group, final int queuedStep) {
		this.queuedFrame = group * 4 + direction;
		this.queuedStep = queuedStep;
	}
	
	/**
	 * Keeps only the direction in group 0 (frame 7 becomes 3), and repeatCount -1 is never
	 * decremented by update(), so that sequence loops.
	 */
	public final void stopRepeat() {
		this.frameIndex %= 4;
		this.repeatCount = -1;
	}
	
	final void playFrame(final int direction, final int group, final int repeatCount) {
		this.queuedStep = -1;
		this.queuedFrame = -1;
		this.repeatCount = repeatCount;
		this.frameIndex = group * 4 + direction;
		// An out-of-range frame falls back to the bare direction in group 0. Example: direction 1,
		// group 5 gives 21; with 12 sequences, 21 >= 12, so frame 1 is used.
		if (this.frameIndex >= this.world.spriteBank.getSprite(this.spriteId, this.kind).getSequenceCount() || this.frameIndex < 0) {
			this.frameIndex = direction;
		}
		// lastFrame is the frame update() last saw, so replaying the frame already running keeps
		// its current subframe and does not restart it.
		if (this.lastFrame != this.frameIndex) {
			this.subFrame = 0;
		}
	}
	
	/**
	 * Ties and mostly horizontal offsets pick 0 or 1 by the sign of the X difference; otherwise it
	 * picks 2 or 3 by the sign of the Y difference. Example: origin (0, 0), targetY 5, targetX -2
	 * gives |5| > |-2|, so 3.
	 */
	public final int directionTo(final int targetY, final int targetX) {
		final int vertical = targetX - this.originX > 0 ? 1 : 0;
		final int horizontal = targetY - this.originY > 0 ? 3 : 2;
		return Math.abs(targetY - this.originY) <= Math.abs(targetX - this.originX) ? vertical : horizontal;
	}
	
	/**
	 * Integer division strips the direction, so frame 6 is in group 1.
	 */
	public final boolean isInGroup(final int group) {
		return this.frameIndex / 4 == group;
	}

public final void update() {
    // The override table is scanned only after the frame or subframe changes, or when dirty is
    // set, not on every tick.
    if (this.lastFrame != this.frameIndex || this.lastSubFrame != this.subFrame || this.dirty) {
        boolean found = false;
        // per-frame delay overrides: {typeId, frameIndex, subFrame, delay, kind}
        if (GameMain.reserved != null) {
            for (int size = GameMain.reserved.size(), i = 0; i < size; ++i) {
                final int[] array = (int[])GameMain.reserved.elementAt(i);
                if (array[0] == this.typeId && array[1] == this.frameIndex && array[2] == this.subFrame && array[4] == this.kind) {
                    found = true;
                    // The first matching row wins, and its delay is kept in savedDelay so later
                    // wraps can reload the timer without scanning again.
                    this.savedDelay = (byte)array[3];
                    this.frameTimer = this.savedDelay;
                    break;
                }
            }
        }
        if (!found) {
            this.frameTimer = this.defaultDelay;
        }
        // cached decides below whether the timer reloads from savedDelay or from defaultDelay.
        this.cached = found;
        this.lastFrame = this.frameIndex;
        this.lastSubFrame = this.subFrame;
        this.dirty = false;
    }
    // The timer is decremented before the test, so with the default delay of 4 the subframe moves
    // on every fourth call.
    --this.frameTimer;
    if (this.frameTimer == 0) {
        if (this.subFrame < this.world.spriteBank.getSprite(this.spriteId, this.kind).getSequenceLength(this.frameIndex) - 1) {
            ++this.subFrame;
        }
        else if (this.clampAtEnd) {
            this.subFrame = this.world.spriteBank.getSprite(this.spriteId, this.kind).getSequenceLength(this.frameIndex) - 1;
        }
        else {
            // A repeatCount of -1 means loop forever.
            if (this.repeatCount != -1) {
                --this.repeatCount;
            }
            // Example: playFrame(2, 1, 2) runs frame 6 twice, then drops to frame 2 with
            // repeatCount 0. The next wrap takes it to -1, after which frame 2 loops.
            if (this.repeatCount == 0) {
                if (this.queuedFrame == -1) {
                    this.frameIndex %= 4;
                    this.repeatCount = 0;
                }
                else {
                    this.frameIndex = this.queuedFrame;
                    this.queuedFrame = -1;
                    this.repeatCount = this.queuedStep;
                }
            }
            this.subFrame = 0;
        }
        // The timer reloads even when the subframe wrapped or the frame switched; the top of the
        // next call replaces it if the frame or subframe changed.
        if (!this.cached) {
            this.frameTimer = this.defaultDelay;
        }
        else {
            this.frameTimer = this.savedDelay;
        }
    }
}

	/**
	 * frameTimer == 1 means the next update() call will decrement the timer to 0 and wrap or hold,
	 * so this is true only on the last tick of the last subframe.
	 */
	public final boolean isLastFrame() {
		return this.subFrame == this.world.spriteBank.getSprite(this.spriteId, this.kind).getSequenceLength(this.frameIndex) - 1 && this.frameTimer == 1;
	}
}
