/*
 * Represents one map entity and holds all of its behaviour. A sprite is built from a binary
 * record, animated through packed frame entries, moved by velocity, and pushed back out of
 * blocking collision tiles. Each tick it runs the behaviour its flag bits select: player control,
 * monster patrol and chase, item pickup, chest, dialogue or event trigger. It reports to its Panel
 * by filling scene.triggerKind, triggerParam and triggerAnim before calling scene.fireEvent with a
 * numeric code. The static globalPhase is shared by every sprite. It drives how followers trail
 * their leader, and toggleMode switches it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	/**
	 * Owning panel, which supplies the player, map, camera, entity list and trigger fields. The
	 * no-argument and animation-name constructors leave it null, so the methods that use it need
	 * it set first.
	 */
	public Panel scene;
	public Animation animation;
	/**
	 * Row index into animation.frames. setAnimation wraps it modulo the row count.
	 */
	public int animIndex;
	public int prevAnimIndex;
	/**
	 * Serves as a collision layer rather than a direction. Terrain tiles set it to 0, 2, 4 or 6,
	 * and toggleMode sets 8, which turns off terrain collision. collidesWith without ignoreLayer
	 * needs equal values.
	 */
	public int facing;
	/**
	 * Countdown for the explosion overlay; -1 means no overlay. While it is 8 or more, draw shows
	 * only the overlay and hides the sprite.
	 */
	public int effectTimer = -1;
	public int frameCounter;
	public boolean occupied;
    /**
     * Shared across all sprites. Each chest spawned takes the current value as its bit in
     * GameCore.chestFlags, then increments it.
     */
    public static int chestCounter = 0;
    /**
     * Shared phase for followers and movement mode. In updateFollower, 0 tracks the leader, 1
     * re-enables and tracks, and 2 collapses followers onto the leader. toggleMode moves it
     * between 0 and 2.
     */
    public static int globalPhase = 0;
    
    /**
     * Shared overlay animation drawn on top of any sprite whose effectTimer is non-negative.
     */
    public static Sprite explosionEffect = new Sprite("baozha", 0, true);
    public static boolean paused = false;
	public boolean loopAnim = true;
	public boolean inView = true;
	public boolean flipY;
	public boolean animFinished;
	public int moveMode;
	/**
	 * Bit field read by load. Bits 0-3, 6 and 7 are mirrored into booleans, so read them with
	 * getFlag. Other bits are read directly: 5 actor slot, 8 event reporting, 10 move to target,
	 * 11 monster, 12 chest, 13 dialogue, 14 effect sprite, 15 event, 16 collision refresh, 17
	 * item.
	 */
	public int flags;
	public int prevX;
	public int prevY;
	/**
	 * Extra per-entity shorts that follow the 28-byte header in the record. Each behaviour reads
	 * its own indices.
	 */
	public short[] params = new short[0];
	public boolean flipX;
	public boolean screenFixed = false;
	public boolean followsPlayer;
	public boolean enabled = true;
	public int frameIndex;
	public int targetX;
	public int targetY;
	public short kind;
	public int speed;
	public int posX;
	public int posY;
	/**
	 * Cache key and value for getAnimationLength. A cache hit needs only animIndex to match.
	 */
	int cachedAnimIndex = -1;
	int cachedTotal = 0;
	public int velX;
	public int velY;
	/**
	 * Offsets from posX/posY in the order left, top, right, bottom. load turns the stored width
	 * and height into edges.
	 */
	public short[] hitBox = new short[0];
	public short[] attackBox = new short[0];
	/**
	 * Copied into the scene's trigger fields for event scripts. load does not read it.
	 */
	public short param;
	
	public int frameId;
	public Sprite leader = null;
	/**
	 * Two-slot ring of leader snapshots, each holding x, y, moveMode, facing, animIndex % 8, and
	 * loopAnim as 1 or 0.
	 */
	public int[][] history = null;
	/**
	 * Slot most recently written; for chests, onSpawn reuses it as the chest's bit index.
	 */
	private int historyWrite = 0;
	private int historyRead = 0;
	/**
	 * Number of snapshots stored. The follower replays only once both slots hold one.
	 */
	private int historyCount = 0;
	/**
	 * Ticks a monster has spent disabled since its last battle.
	 */
	private int idleCounter = 0;
	/**
	 * Patrol rectangle chosen by randomizePatrol. Along the axis not patrolled, min and max are
	 * equal, so clamping pins the sprite there.
	 */
	private int boundMinX;
	private int boundMinY;
	private int boundMaxX;
	private int boundMaxY;
	/**
	 * Starts true, but onSpawn sets it false for monsters, so they begin patrolling.
	 */
	private boolean wasChasing = true;
	private boolean patrolAlongX = true;

	public Sprite() {
	}

	/**
	 * Builds a sprite that only carries an animation, as explosionEffect does. Any load failure is
	 * swallowed and leaves animation null. The sprite starts unoccupied and disabled.
	 */
	public Sprite(String animName, int animId, boolean resetOnLoad) {
		try {
			animation = new Animation(animName, animId, resetOnLoad);
		} catch (Exception e) {
		}

		occupied = false;
		enabled = false;
	}

	public Sprite(Panel scene) {
		this.scene = scene;
	}

	/**
	 * Reads one entity record. The leading short counts the bytes after itself. The fields read
	 * come to 28 bytes, and every two bytes beyond that is one param: a length of 34 gives 3
	 * params, and an odd extra byte is dropped by the integer division.
	 */
	public void load(DataInputStream data) throws IOException {
		int length = data.readShort();
		int headerSize = 28;
		int paramCount = (length - headerSize) / 2;
		kind = (short) data.readUnsignedByte();
		animIndex = data.readUnsignedByte();
		moveMode = data.readByte();
		flags = data.readInt();
		flipX = (flags & 1 << 0) != 0;
		flipY = (flags & 1 << 1) != 0;
		occupied = (flags & 1 << 2) != 0;
		enabled = (flags & 1 << 3) != 0;
		followsPlayer = (flags & 1 << 6) != 0;
		screenFixed = (flags & 1 << 7) != 0;
		// One byte of padding, which brings the header to exactly 28 bytes.
		data.skipBytes(1);
		posX = data.readShort();
		posY = data.readShort();
		hitBox = new short[4];
		hitBox[0] = data.readShort();
		hitBox[1] = data.readShort();
		hitBox[2] = data.readShort();
		// Stored as a width, converted here to a right edge: left -8 with width 16 gives right 8.
		// The bottom edge and the attack box are handled the same way.
		hitBox[2] = (short) (hitBox[0] + hitBox[2]);
		hitBox[3] = data.readShort();
		hitBox[3] = (short) (hitBox[1] + hitBox[3]);
		attackBox = new short[4];
		attackBox[0] = data.readShort();
		attackBox[1] = data.readShort();
		attackBox[2] = data.readShort();
		attackBox[2] = (short) (attackBox[0] + attackBox[2]);
		attackBox[3] = data.readShort();
		attackBox[3] = (short) (attackBox[1] + attackBox[3]);
		// With no params the shared empty array from the field initializer stays, so params.length
		// reads 0 rather than failing.
		if (paramCount != 0) {
			params = new short[paramCount];
			for (int i = 0; i < paramCount; ++i) {
				params[i] = data.readShort();
			}
		}
	}

	/**
	 * Copies this sprite through copyOf. Animation and scene are shared with the source, while
	 * hitBox, attackBox and params get fresh arrays. Fields that copyOf does not list keep their
	 * defaults in the copy.
	 */
	public Sprite duplicate() {
		return copyOf(this);
	}

	/**
	 * Reads only from source and never from this, so the result does not depend on which instance
	 * it is called on.
	 */
	public Sprite copyOf(Sprite source) {
		Sprite copy = new Sprite();
		copy.scene = source.scene;
		copy.kind = source.kind;
		copy.animation = source.animation;
		copy.animIndex = source.animIndex;
		copy.prevAnimIndex = source.prevAnimIndex;
		copy.frameIndex = source.frameIndex;
		copy.frameId = source.frameId;
		copy.frameCounter = source.frameCounter;
		copy.loopAnim = source.loopAnim;
		copy.animFinished = source.animFinished;
		copy.moveMode = source.moveMode;
		copy.facing = source.facing;
		copy.flags = source.flags;
		copy.flipX = source.flipX;
		copy.flipY = source.flipY;
		copy.enabled = source.enabled;
		copy.occupied = source.occupied;
		copy.inView = source.inView;
		copy.followsPlayer = source.followsPlayer;
		copy.screenFixed = source.screenFixed;
		copy.posX = source.posX;
		copy.posY = source.posY;
		copy.velX = source.velX;
		copy.velY = source.velY;
		copy.hitBox = new short[source.hitBox.length];
		System.arraycopy(source.hitBox, 0, copy.hitBox, 0, source.hitBox.length);
		copy.attackBox = new short[source.attackBox.length];
		System.arraycopy(source.attackBox, 0, copy.attackBox, 0, source.attackBox.length);
		copy.params = new short[source.params.length];
		System.arraycopy(source.params, 0, copy.params, 0, source.params.length);
		return copy;
	}

	/**
	 * Frees the animation and drops the arrays. Afterwards draw, collision and param access would
	 * dereference null, so the sprite must not be updated again.
	 */
	public void release() {
		if (animation != null) {
			animation.release();
			animation = null;
		}
		hitBox = null;
		attackBox = null;
		params = null;
	}

	/**
	 * Bits that have a mirrored boolean write that field instead of flags. Bits 2 and 3 go through
	 * their setters so that clearing them notifies the scene. Every other bit is set or cleared in
	 * flags.
	 */
	public void setFlag(int bit, boolean value) {
		if (bit == 0) {
			this.flipX = value;
		} else if (bit == 1) {
			this.flipY = value;
		} else if (bit == 2) {
			this.setOccupied(value);
		} else if (bit == 3) {
			this.setEnabled(value);
		} else if (bit == 6) {
			this.followsPlayer = value;
		} else if (bit == 7) {
			this.screenFixed = value;
		} else if (value) {
			this.flags |= 1 << bit;
		} else {
			this.flags &= ~(1 << bit);
		}

	}

	/**
	 * Reads the boolean for mirrored bits, because flags keeps only their load-time value.
	 */
	public boolean getFlag(int bit) {
		if (bit == 0) {
			return this.flipX;
		} else if (bit == 1) {
			return this.flipY;
		} else if (bit == 2) {
			return this.occupied;
		} else if (bit == 3) {
			return this.enabled;
		} else if (bit == 6) {
			return this.followsPlayer;
		} else if (bit == 7) {
			return this.screenFixed;
		} else {
			return (flags & 1 << bit) != 0;
		}

	}

	/**
	 * When disabled outside a battle, records this sprite as the trigger source but fires no
	 * event, unlike setOccupied.
	 */
	public void setEnabled(boolean value) {
		enabled = value;
		if (!value && Battle.current == null) {
			scene.triggerKind = kind;
			scene.triggerParam = param;
			scene.triggerAnim = animIndex;
		}

	}

	/**
	 * Clearing occupancy outside a battle fills the trigger fields and fires event 11.
	 */
	public void setOccupied(boolean value) {
		occupied = value;

		if (!value && Battle.current == null) {
			scene.triggerKind = kind;
			scene.triggerParam = param;
			scene.triggerAnim = animIndex;
			scene.fireEvent(11);
		}

	}

	/**
	 * Only an index past the end is ignored. A negative index would throw.
	 */
	public void setParam(int index, int value) {
		if (index >= params.length) {
			return;
		}

		params[index] = (short) value;
	}

	/**
	 * Returns -1 for an index at or past the end, so callers can tell a missing param from a
	 * stored one.
	 */
	public short getParam(int index) {
		if (index >= params.length) {
			return -1;
		}

		return params[index];
	}

	/**
	 * Does nothing when the animation is unchanged and resetFrame is false, which lets callers
	 * call it every tick without restarting. An id of 14 with 12 rows wraps to 2. A negative id is
	 * stored as is and leaves frameId unchanged.
	 */
	public void setAnimation(int animId, boolean resetFrame) {
		if (!resetFrame && animIndex == animId) {
			return;
		}

		prevAnimIndex = animIndex;
		animIndex = animId;
		frameIndex = 0;
		if (animIndex >= 0) {
			animIndex %= animation.frames.length;
			frameId = animation.frames[animIndex][0] & 1023;
		}
		frameCounter = 0;
		animFinished = false;
	}

	/**
	 * Wraps frame into the current row: 5 in a 4-frame row selects frame 1.
	 */
	public void setFrame(int frame) {
		frameIndex = frame % animation.frames[animIndex].length;
		frameId = animation.frames[animIndex][frameIndex] & 1023;
		frameCounter = 0;
	}

	/**
	 * Restarts the animation even if it is already playing, then jumps to the requested frame.
	 */
	public void playAnimation(int animId, int frame) {
		setAnimation(animId, true);
		setFrame(frame);
	}

	public void advanceFrame() {
		frameCounter++;
		// each frame entry packs the frame id in the low 10 bits and its duration above them
		if (animation == null) {
			return;
		} else if (frameIndex < animation.frames[animIndex].length
				&& frameCounter >= (animation.frames[animIndex][frameIndex] & 65535) >> 10) {
			frameIndex++;
			if (frameIndex >= animation.frames[animIndex].length) {
				// Running past the last frame marks the cycle finished. Sprites with flag 8 then
				// fire event 9, and followsPlayer sprites release themselves through setOccupied.
				animFinished = true;
				if ((flags & 1 << 8) != 0 && Battle.current == null) {
					scene.triggerKind = kind;
					scene.triggerParam = param;
					scene.triggerAnim = animIndex;
					scene.fireEvent(9);
				}
				if (followsPlayer && animFinished) {
					setOccupied(false);
				}
				// A looping sprite restarts at frame 0. Otherwise it holds the last frame and
				// stays finished.
				if (loopAnim) {
					frameIndex = 0;
				} else {
					--frameIndex;
				}
			}
			frameId = animation.frames[animIndex][frameIndex] & 1023;
			frameCounter = 0;
		}
	}

	/**
	 * Total ticks of the current row, summed from each entry's duration bits. Durations 3, 3 and 4
	 * give 10.
	 */
	public int getAnimationLength() {
		if (cachedAnimIndex == animIndex) {
			return cachedTotal;
		}
		int totalTime = 0;
		for (int i = 0; i < animation.frames[animIndex].length; ++i) {
			totalTime += (animation.frames[animIndex][i] & 65535) >> 10;
		}
		cachedTotal = totalTime;
		cachedAnimIndex = animIndex;
		return totalTime;
	}

	/**
	 * Screen-fixed sprites ignore the camera offset; all others are shifted by it.
	 */
	public void draw(Graphics g, int offsetX, int offsetY) {
		int drawX = posX;
		int drawY = posY;
		if (!screenFixed) {
			drawX -= offsetX;
			drawY -= offsetY;
		}

		if (effectTimer < 8) {
			animation.draw(g, drawX, drawY, flipX, flipY, frameId);
		}
		if (effectTimer >= 0) {
			// The overlay frame is effectTimer / 2, so a timer of 9 shows frame 4. It then counts
			// down one per draw.
			explosionEffect.animation.draw(g, drawX, drawY, false, false, effectTimer / 2);
			--effectTimer;
		}
	}



	/**
	 * Snaps this follower onto the new leader and seeds history slot 0 with the leader's current
	 * state. This makes the first recordHistory call fill slot 1 before replay begins.
	 */
	public void setLeader(Sprite newLeader) {
		leader = newLeader;
		history = new int[2][6];
		history[0][0] = newLeader.posX;
		history[0][1] = newLeader.posY;
		history[0][2] = newLeader.moveMode;
		history[0][3] = newLeader.facing;
		history[0][4] = newLeader.animIndex % 8;
		history[0][5] = newLeader.loopAnim ? 1 : 0;
		loopAnim = newLeader.loopAnim;
		moveMode = newLeader.moveMode;
		facing = newLeader.facing;
		posX = newLeader.posX;
		posY = newLeader.posY;
		historyWrite = 0;
		historyCount = 1;
		historyRead = 0;
	}

	/**
	 * Phase 0 re-attaches a follower that was disabled while collapsed, then records. Phase 2
	 * keeps it on the leader's position and, on the first such tick, copies the leader's mode and
	 * facing and disables it.
	 */
	private void updateFollower() {
		switch (globalPhase) {
		case 0:
			if (!enabled) {
				enabled = true;
				setLeader(leader);
				setAnimation(leader.animIndex % 8, true);
			}
			recordHistory();
			break;
		case 1:
			enabled = true;
			recordHistory();
			break;
		case 2:
			posX = leader.posX;
			posY = leader.posY;
			if (enabled) {
				moveMode = leader.moveMode;
				facing = leader.facing;
				enabled = false;
			}
			break;
		}
	}

	/**
	 * Keeps the follower two snapshots behind the leader. After setLeader, the first call stores
	 * L1 in slot 1. The next call shows L0 from slot 0, overwrites that slot with L2 and advances
	 * the read slot. The call after that shows L1 and stores L3.
	 */
	private void recordHistory() {
		if (historyCount < 2) {
			historyWrite = (historyWrite + 1) % 2;
			history[historyWrite][0] = leader.posX;
			history[historyWrite][1] = leader.posY;
			history[historyWrite][2] = leader.moveMode;
			history[historyWrite][3] = leader.facing;
			history[historyWrite][4] = leader.animIndex % 8;
			history[historyWrite][5] = leader.loopAnim ? 1 : 0;
			++historyCount;
		} else {
			posX = history[historyRead][0];
			posY = history[historyRead][1];
			moveMode = history[historyRead][2];
			facing = history[historyRead][3];
			animIndex = history[historyRead][4];
			loopAnim = history[historyRead][5] == 1;
			setAnimation(animIndex, false);
			velX = leader.velX;
			velY = leader.velY;
			// While the leader stands still the ring is not refreshed, so the follower stops where
			// it is instead of catching up.
			if (leader.velX == 0 && leader.velY == 0) {
				velX = 0;
				velY = 0;
			} else {
				historyWrite = historyRead;
				history[historyWrite][0] = leader.posX;
				history[historyWrite][1] = leader.posY;
				history[historyWrite][2] = leader.moveMode;
				history[historyWrite][3] = leader.facing;
				history[historyWrite][4] = leader.animIndex % 8;
				history[historyWrite][5] = leader.loopAnim ? 1 : 0;
				historyRead = (historyRead + 1) % 2;
			}
		}
	}

	/**
	 * Followers skip physics entirely. Everyone else saves the previous position, which
	 * resolveTerrainCollision uses for sliding, and then applies velocity.
	 */
	public void update() {
		if (leader != null) {
			updateFollower();
			return;
		} else {
			prevX = posX;
			prevY = posY;
			posX += velX;
			posY += velY;
			if (this == scene.player) {
				// Keeps the player's hit box inside the world. With hitBox[0] = -8, posX cannot
				// fall below 8.
				posX = MathUtil.clamp(posX, 0 - hitBox[0], scene.worldWidth - hitBox[2]);
				posY = MathUtil.clamp(posY, 0 - hitBox[1], scene.worldHeight - hitBox[3]);
			}
			// Flag 10 moves toward targetX/targetY. If posX is 102, targetX is 100 and velX is 4,
			// the gap of 2 is within one step, so posX snaps to 100. Once both axes arrive,
			// velocity is zeroed and the flag cleared.
			if (getFlag(10)) {
				if (Math.abs(posX - targetX) <= Math.abs(velX)) {
					posX = targetX;
				}
				if (Math.abs(posY - targetY) <= Math.abs(velY)) {
					posY = targetY;
				}
				if (posX == targetX && posY == targetY) {
					velX = 0;
					velY = 0;
					setFlag(10, false);
				}
			}
			// Visibility tests the hit box against the view rectangle: screen space for fixed
			// sprites, camera space for the rest.
			if (screenFixed) {
				inView = posX + hitBox[2] >= 0 && posX + hitBox[0] <= scene.viewWidth && posY + hitBox[3] >= 0
						&& posY + hitBox[1] <= scene.viewHeight;
			} else {
				inView = posX + hitBox[2] >= scene.cameraX && posX + hitBox[0] <= scene.cameraX + scene.viewWidth
						&& posY + hitBox[3] >= scene.cameraY && posY + hitBox[1] <= scene.cameraY + scene.viewHeight;
			}
		}
	}

	/**
	 * Tests this hit box against the other's hit box. Without ignoreLayer both sprites must also
	 * share the same facing layer.
	 */
	public boolean collidesWith(Sprite other, boolean ignoreLayer) {
		if (other == null) {
			return false;
		} else {
			boolean overlaps = Screen.intersects(posX + hitBox[0], posY + hitBox[1], posX + hitBox[2], posY + hitBox[3],
					other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.posX + other.hitBox[2],
					other.posY + other.hitBox[3]);
			if (ignoreLayer) {
				return overlaps;
			} else {
				return facing == other.facing && overlaps;
			}
		}
	}

	/**
	 * Uses this sprite's attack box, which acts as a detection range, against the other's hit box.
	 */
	public boolean attackCollides(Sprite other, boolean ignoreLayer) {
		if (other == null) {
			return false;
		} else {
			boolean overlaps = Screen.intersects(posX + attackBox[0], posY + attackBox[1], posX + attackBox[2], posY + attackBox[3],
					other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.posX + other.hitBox[2],
					other.posY + other.hitBox[3]);
			if (ignoreLayer) {
				return overlaps;
			} else {
				return facing == other.facing && overlaps;
			}
		}
	}

	/**
	 * Performs one-time setup based on flag bits. Flag 5 registers the sprite in scene.actors at
	 * slot params[0] and gives it a fixed 15x14 hit box.
	 */
	public void onSpawn() {
		if ((flags & 1 << 5) != 0) {
			scene.actors[params[0]] = this;
			speed = 8;
			hitBox[0] = -8;
			hitBox[1] = -12;
			hitBox[2] = 7;
			hitBox[3] = 2;
		}
		// Run for its side effect: it sets facing from the terrain under the sprite.
		canTransform();
		if ((flags & 1 << 11) != 0) {
			speed = 2;
			wasChasing = false;
			randomizePatrol();
			// A monster's initial detection range is 32 pixels in every direction from its
			// position.
			attackBox[0] = -32;
			attackBox[1] = -32;
			attackBox[2] = 32;
			attackBox[3] = 32;
		} else if ((flags & 1 << 12) != 0) {
			// Shows the chest as open (row 1) when this map's chest bit is already set. The third
			// chest spawned on a map, for example, checks bit 2.
			animIndex = (GameCore.chestFlags[GameCore.mapIndex] & 1 << chestCounter) != 0 ? 1 : 0;
			historyWrite = chestCounter;
			chestCounter++;
		} else if ((flags & 1 << 14) != 0) {
			scene.effectSprite = this;
			followsPlayer = true;
		}
	}

	/**
	 * The player only runs input handling. Other sprites report overlaps, then run at most one
	 * behaviour, chosen in the order of flags 11, 17, 12, 13, 15, 16.
	 */
	public void applyEffects() {
		if (this == scene.player) {
			updatePlayerControl();
			return;
		} else {
			checkTriggers();
			if ((flags & 1 << 11) != 0) {
				updateMonster();
			} else if ((flags & 1 << 17) != 0) {
				collectItem();
			} else if ((flags & 1 << 12) != 0) {
				openChest();
			} else if ((flags & 1 << 13) != 0) {
				triggerDialogue();
			} else if ((flags & 1 << 15) != 0) {
				triggerEvent();
			} else if ((flags & 1 << 16) != 0) {
				refreshCollision();
			}
			return;
		}
	}

	/**
	 * Fires event 4 when the player touches the body and event 5 when the player is inside the
	 * attack range. Flag-8 sprites also test every other occupied flag-8 entity and fire events 6
	 * and 7, with that entity in the other fields.
	 */
	public void checkTriggers() {
		if (collidesWith(scene.player, true)) {
			scene.triggerKind = kind;
			scene.triggerParam = param;
			scene.triggerAnim = animIndex;
			scene.fireEvent(4);
		}
		if (attackCollides(scene.player, true)) {
			scene.triggerKind = kind;
			scene.triggerParam = param;
			scene.triggerAnim = animIndex;
			scene.fireEvent(5);
		}
		if ((flags & 1 << 8) != 0) {
			for (int i = 0; i < scene.entityCount; ++i) {
				if (scene.entities[i] != null && scene.entities[i].occupied && (scene.entities[i].flags & 1 << 8) != 0
						&& scene.entities[i] != this) {
					if (collidesWith(scene.entities[i], true)) {
						scene.triggerKind = kind;
						scene.triggerParam = param;
						scene.triggerAnim = animIndex;
						scene.otherKind = scene.entities[i].kind;
						scene.otherParam = scene.entities[i].param;
						scene.otherAnim = scene.entities[i].animIndex;
						scene.fireEvent(6);
					}
					if (attackCollides(scene.entities[i], true)) {
						scene.triggerKind = kind;
						scene.triggerParam = param;
						scene.triggerAnim = animIndex;
						scene.otherKind = scene.entities[i].kind;
						scene.otherParam = scene.entities[i].param;
						scene.otherAnim = scene.entities[i].animIndex;
						scene.fireEvent(7);
					}
				}
			}
		}
	}

	/**
	 * A disabled monster stands still and counts ticks. After 300 ticks it comes back only if
	 * params[0] is 1.
	 */
	public void updateMonster() {
		if (!enabled) {
			velX = 0;
			velY = 0;
			idleCounter++;
			if (idleCounter >= 300 && params[0] == 1) {
				enabled = true;
			}
			return;
		}
		// While patrolling, position is clamped to the patrol rectangle. This is what makes the
		// boundary equality test below succeed.
		if (!wasChasing) {
			posX = MathUtil.clamp(posX, boundMinX, boundMaxX);
			posY = MathUtil.clamp(posY, boundMinY, boundMaxY);
		}
		resolveTerrainCollision();
		// Body contact with the player on the same layer starts battle params[1]. The monster
		// disables itself so it cannot trigger again at once.
		if (enabled && collidesWith(scene.player, false) && params.length >= 2) {
			idleCounter = 0;
			enabled = false;
			short battleId = params[1];
			GameCore.currentPanel.transition(GameCore.graphics, 5, 0);
			GameCore.battleBackground = MathUtil.randomRange(0, GameCore.battleBackgrounds.length - 1);
			MathUtil.playMusic(5, false);
			// With at least ten params, params 2 to 9 are stored as four (x, y) waypoints before
			// the battle.
			if (params.length >= 10) {
				waypoints = new short[][] { { params[2], params[3] }, { params[4], params[5] }, { params[6], params[7] },
						{ params[8], params[9] } };
			}
			// A loss switches to scene 0. Any other result fires event 12. In both cases the
			// sprite's state is saved, and the panel is refreshed unless the battle was lost.
			if (new Battle().run(battleId, 1, 0) == Battle.LOST) {
				GameCore.switchScene(0, -1, -1, -1);
			} else {
				scene.fireEvent(12);
			}
			GameCore.currentPanel.saveSpriteState(this);
			if (Battle.result != Battle.LOST) {
				GameCore.currentPanel.refresh();
			}
			return;
		} else {
			// Entering the detection range switches to chase once: the range grows by half and
			// speed rises to 6. The monster then steers toward the player every tick.
			if (attackCollides(scene.player, false)) {
				if (!wasChasing) {
					wasChasing = true;
					enlargeAttackBox();
					speed = 6;
				}
				moveToward(posX - scene.player.posX, posY - scene.player.posY);
			} else {
				// Leaving the range restores the range and speed 2, then picks a new patrol around
				// the current spot.
				if (wasChasing) {
					wasChasing = false;
					shrinkAttackBox();
					speed = 2;
					randomizePatrol();
				}
				// Reverses direction on reaching either end of the patrol axis.
				if (patrolAlongX) {
					if (posX == boundMinX || posX == boundMaxX) {
						velX *= -1;
					}
				} else if (posY == boundMinY || posY == boundMaxY) {
					velY *= -1;
				}
			}
			return;
		}
	}

	/**
	 * Picks one axis at random and a half-width from MathUtil.randomRange(16, 24). With posX 100
	 * and a half-width of 20, the monster patrols x from 80 to 120 at ±speed.
	 */
	private void randomizePatrol() {
		patrolAlongX = MathUtil.randomRange(0, 1) == 0;
		int range = MathUtil.randomRange(16, 24);
		if (patrolAlongX) {
			boundMinX = posX - range;
			boundMaxX = posX + range;
			boundMinY = boundMaxY = posY;
			velX = (MathUtil.randomRange(0, 1) == 0 ? 1 : -1) * speed;
			velY = 0;
		} else {
			boundMinY = posY - range;
			boundMaxY = posY + range;
			boundMinX = boundMaxX = posX;
			velY = (MathUtil.randomRange(0, 1) == 0 ? 1 : -1) * speed;
			velX = 0;
		}
	}

	/**
	 * The deltas are self minus target, so each velocity takes the opposite sign and points at the
	 * target. Speed is split in proportion to distance: speed 6 with distX 30 and distY 10 gives
	 * speedX 6*30/40 = 4 and speedY 2. A zero delta moves +speed on both axes.
	 */
	private void moveToward(int deltaX, int deltaY) {
		int distX = Math.abs(deltaX);
		int distY = Math.abs(deltaY);
		int speedX = speed;
		int speedY = speed;
		if (distX != 0 || distY != 0) {
			speedX = speed * distX / (distX + distY);
			speedY = speed - speedX;
		}

		velX = (deltaX > 0 ? -1 : 1) * speedX;
		velY = (deltaY > 0 ? -1 : 1) * speedY;
	}

	/**
	 * Scales every edge by 3/2 in integer steps: ±32 becomes ±48. shrinkAttackBox applies the
	 * inverse.
	 */
	private void enlargeAttackBox() {
		attackBox[0] *= 3;
		attackBox[1] *= 3;
		attackBox[2] *= 3;
		attackBox[3] *= 3;
		attackBox[0] /= 2;
		attackBox[1] /= 2;
		attackBox[2] /= 2;
		attackBox[3] /= 2;
	}

	private void shrinkAttackBox() {
		attackBox[0] *= 2;
		attackBox[1] *= 2;
		attackBox[2] *= 2;
		attackBox[3] *= 2;
		attackBox[0] /= 3;
		attackBox[1] /= 3;
		attackBox[2] /= 3;
		attackBox[3] /= 3;
	}

	/**
	 * While closed, the chest shows a prompt effect over the player. Opening needs more than eight
	 * params and key 256. A nonzero params[8] locks it unless GameCore.canPickLocks is set.
	 */
	public void openChest() {
		if (collidesWith(scene.player, true)) {
			if (animIndex == 0) {
				scene.player.spawnEffect(3);
			}
			if (params == null || params.length <= 8) {
				return;
			}
			if (!Screen.isKeyPressed(256)) {
				return;
			}
			GameUi.keyHandled = true;
			Screen.resetKeys();
			if (animIndex == 0) {
				if (params[8] != 0 && !GameCore.canPickLocks) {
					GameUi.showPopup(GameCore.graphics, "\u7bb1\u5b50\u662f\u9501\u7740\u7684", 15, 1);
					scene.clearInteraction();
					return;
				}

				setAnimation(1, false);
				// Records the chest as opened on this map, using the bit index assigned in
				// onSpawn.
				GameCore.chestFlags[GameCore.mapIndex] |= 1 << historyWrite;
				StringBuffer message = new StringBuffer();
				if (params[8] == 1) {
					message.append("\u65bd\u5c55\u5999\u624b\u7a7a\u7a7a");
				}
				GameCore.currentPanel.saveSpriteState(this);
				GameUi.showPopup(GameCore.graphics, message.toString(), 15, 1);
				GameCore.chestsOpened++;
			}
		}
	}

	/**
	 * params[0] chooses the reward: 1 adds money params[1], 2 adds item params[1], 3 adds
	 * equipment params[1]. Any other type returns without consuming the pickup. A granted reward
	 * clears occupancy, which also makes setOccupied unreachable here.
	 */
	public void collectItem() {
		if (collidesWith(scene.player, true)) {
			scene.player.spawnEffect(3);
			if (!Screen.isKeyPressed(256)) {
				return;
			}
			GameUi.keyHandled = true;
			if (params[0] == 1) {
				GameUi.showPopup(GameCore.graphics, "\u83b7\u5f97 " + params[1] + " \u4e24\u94f6\u5b50", 15, 1);
				GameCore.inventory.addMoney(params[1]);
			} else {
				String itemName;
				if (params[0] == 2) {
					GameCore.inventory.addItem(params[1], 1);
					itemName = ItemTable.itemNames[params[1]][0];
					GameUi.showPopup(GameCore.graphics, "\u83b7\u5f97 " + itemName, 15, 1);
				} else {
					if (params[0] != 3) {
						return;
					}
					GameCore.inventory.addEquipment(params[1], 1);
					itemName = ItemTable.equipmentNames[params[1]][0];
					GameUi.showPopup(GameCore.graphics, "\u83b7\u5f97 " + itemName, 15, 1);
				}
			}

			occupied = false;
		}
	}

	/**
	 * Queues script params[0] for the panel, but only when that script text is non-empty.
	 */
	public void triggerDialogue() {
		if (collidesWith(scene.player, true)) {
			scene.player.spawnEffect(3);
			if (params.length <= 0) {
				return;
			}
			if (scene.scripts[params[0]].length() > 0) {
				Panel.pendingScript = params[0];
			}

		}
	}

	/**
	 * Needs a same-layer overlap. Unlike the other handlers it places the prompt effect over this
	 * sprite, not over the player.
	 */
	public void triggerEvent() {
		if (collidesWith(scene.player, false)) {
			spawnEffect(3);
			if (Screen.isConfirmPressed()) {
				GameCore.runEvent(1);
			}
		}
	}

	/**
	 * Keeps enabled equal to whether the player overlaps. Each tick without overlap records this
	 * sprite as the trigger source.
	 */
	public void refreshCollision() {
		setEnabled(collidesWith(scene.player, true));
	}

	/**
	 * The scene has a single effect sprite, so a request is ignored while it is in use. The effect
	 * is placed 25 pixels above this sprite.
	 */
	public void spawnEffect(int animId) {
		if (!scene.effectSprite.occupied) {
			scene.effectSprite.setAnimation(animId, true);
			scene.effectSprite.occupied = true;
			scene.effectSprite.enabled = true;
			scene.effectSprite.loopAnim = true;
			scene.effectSprite.posX = posX;
			scene.effectSprite.posY = posY - 25;
		}
	}

	/**
	 * Collision resolves first, using the velocity from the previous tick. Velocity is then
	 * rebuilt from input. Keys are checked in the order 1 (up), 16 (down), 64 (left), 4 (right),
	 * so only the first pressed direction counts.
	 */
	public void updatePlayerControl() {
		resolveTerrainCollision();
		velX = 0;
		velY = 0;
		if (!Screen.isKeyPressed(1) && !Screen.isKeyHeld(1)) {
			if (!Screen.isKeyPressed(16) && !Screen.isKeyHeld(16)) {
				if (!Screen.isKeyPressed(64) && !Screen.isKeyHeld(64)) {
					if (!Screen.isKeyPressed(4) && !Screen.isKeyHeld(4)) {
						// Switches to the idle row within the same group of eight. Walking row 6
						// becomes 2, while rows 8 to 11 map to themselves.
						setAnimation((animIndex >> 3 << 3) + animIndex % 4, false);
						if (Screen.isKeyPressed(8)) {
							toggleMode();
						}
						if (Screen.isKeyPressed(2)) {
							switchCareer(GameCore.graphics);
						} else if (Screen.isKeyPressed(32) && GameCore.hintText.length() > 0) {
							GameUi.drawCenteredBanner(GameCore.graphics, GameCore.currentPanel.mapName, 32);
							scene.showMessageBox(-1, GameCore.hintIcon, "\u5267\u60c5\u63d0\u793a", "\u63d0\u793a\uff1a" + GameCore.hintText);
						}
					} else {
						velY = 0;
						velX = speed;
						loopAnim = true;
						// Facing 8 is the mode set by toggleMode, which uses walking rows 8 to 11
						// instead of 4 to 7.
						if (facing == 8) {
							setAnimation(11, false);
						} else {
							setAnimation(7, false);
						}
					}
				} else {
					velY = 0;
					velX = -speed;
					loopAnim = true;
					if (facing == 8) {
						setAnimation(10, false);
					} else {
						setAnimation(6, false);
					}
				}
			} else {
				velX = 0;
				velY = speed;
				loopAnim = true;
				if (facing == 8) {
					setAnimation(9, false);
				} else {
					setAnimation(5, false);
				}
			}
		} else {
			velX = 0;
			velY = -speed;
			loopAnim = true;
			if (facing == 8) {
				setAnimation(8, false);
			} else {
				setAnimation(4, false);
			}
		}
	}

	/**
	 * From phase 0 it enters phase 2: layer 8, moveMode 2, and the lead actor shifted eight rows.
	 * Returning needs terrain that canTransform accepts.
	 */
	public void toggleMode() {
		if (scene.canSwitchMode()) {
			if (globalPhase == 0) {
				globalPhase = 2;
				facing = 8;
				moveMode = 2;
				scene.actors[0].setAnimation(animIndex + 8, false);
				for (int i = 1; i < GameCore.inventory.memberCount; ++i) {
					;
				}

			} else if (canTransform()) {
				globalPhase = 0;
				moveMode = 1;
				// Shifts back eight rows with wrap-around: with 12 rows, row 9 becomes (9 - 8 +
				// 12) % 12 = 1.
				scene.actors[0].setAnimation((animIndex - 8 + animation.frames.length) % animation.frames.length, true);
				scene.refresh();
			}
		}
	}

	/**
	 * Swaps the values in variables 27 and 30. Neither may be zero in both, and it is refused in
	 * moveMode 2. Without the kite feature, buying item 7 must succeed first.
	 */
	private void switchCareer(Graphics g) {
		int career = GameCore.variables[27];
		int altCareer = GameCore.variables[30];
		if (career == 0 && altCareer == 0) {
			GameUi.showPopup(g, "\u8fd8\u672a\u8f6c\u804c", 15, 0);
		} else if (moveMode == 2) {
			GameUi.showPopup(g, "\u5207\u6362\u804c\u4e1a\u8bf7\u7740\u9646", 15, 0);
		} else {
			if (!GameCore.kiteEnabled) {
				GameUi.showPopup(g, "\u5f00\u542f\u5927\u98ce\u6728\u9e22\u8d60\u9001\u804c\u4e1a\u5207\u6362\u529f\u80fd", 15, 0);
				if (!GameUi.buyItem(GameCore.graphics, 7)) {
					return;
				}
			}

			// Plays row 12 over twelve redraws. This also saves the current row in prevAnimIndex,
			// which the last line restores.
			setAnimation(12, true);

			for (int i = 0; i < 12; ++i) {
				Ui.drawBackground(GameCore.graphics);
				GameUi.refreshScreen();
			}

			// The larger value is a 1-based index into the skill tables. Which stored value was
			// larger decides the direction of the swap.
			int careerIndex = career > altCareer ? career : altCareer;
			int swap = GameCore.variables[27];
			GameCore.variables[27] = GameCore.variables[30];
			GameCore.variables[30] = swap;
			int[] forgotten = null;
			int[] learned = null;
			if (career > altCareer) {
				forgotten = GameCore.primarySkills[careerIndex - 1];
				learned = GameCore.secondarySkills[careerIndex - 1];
			} else {
				learned = GameCore.primarySkills[careerIndex - 1];
				forgotten = GameCore.secondarySkills[careerIndex - 1];
			}
			StringBuffer forgottenText = new StringBuffer();
			StringBuffer learnedText = new StringBuffer();
			forgottenText.append("\u4efb\u4fa0\u9057\u5fd8");
			learnedText.append("\u4efb\u4fa0\u4e60\u5f97");
			// Replaces skills pairwise, so the learned list must be at least as long as the
			// forgotten one.
			for (int i = 0; i < forgotten.length; ++i) {
				GameCore.inventory.members[0].replaceSkill(forgotten[i], learned[i]);
				forgottenText.append("|").append(ItemTable.lookup(2, forgotten[i]).name);
				learnedText.append("|").append(ItemTable.lookup(2, learned[i]).name);
			}
			GameCore.inventory.members[0].recalculate();
			GameUi.showPopup(g, forgottenText.toString(), -1, 0);
			GameUi.showPopup(g, learnedText.toString(), -1, 0);
			setAnimation(prevAnimIndex, true);
		}
	}

	/**
	 * Scans the tiles under the hit box column by column. It returns 0 as soon as any tile is 0.
	 * Otherwise it returns the last tile scanned, the bottom-right cell. With no map or collision
	 * grid it reports 8.
	 */
	private int findTerrain() {
		if (scene.map != null && scene.map.collision != null) {
			int left = posX + hitBox[0];
			int right = posX + hitBox[2];
			int top = posY + hitBox[1];
			int bottom = posY + hitBox[3];
			int leftCol = left / scene.map.tileWidth;
			int topRow = top / scene.map.tileHeight;
			int rightCol = right / scene.map.tileWidth;
			int bottomRow = bottom / scene.map.tileHeight;
			byte tile = -1;
			int minCol = MathUtil.clamp(leftCol, 0, scene.map.columns - 1);
			int maxCol = MathUtil.clamp(rightCol, 0, scene.map.columns - 1);
			int minRow = MathUtil.clamp(topRow, 0, scene.map.rows - 1);
			int maxRow = MathUtil.clamp(bottomRow, 0, scene.map.rows - 1);

			for (int column = minCol; column <= maxCol; ++column) {
				for (int row = minRow; row <= maxRow; ++row) {
					tile = scene.map.collision.cells[row * scene.map.columns + column];
					if (tile == 0) {
						return tile;
					}
				}
			}
			return tile;
		} else {
			return 8;
		}
	}

	/**
	 * moveMode 0 always refuses. Tile 9 sets facing to (9 - 8) * 2 = 2, tile 5 sets facing to (5 -
	 * 4) * 2 = 2, and lower tiles refuse. Without a map, findTerrain's 8 gives facing 0 and
	 * succeeds.
	 */
	public boolean canTransform() {
		if (moveMode == 0) {
			return false;
		} else {
			int terrain = findTerrain();
			if (terrain >= 8) {
				facing = (terrain - 8) * 2;
				return true;
			} else if (terrain >= 4) {
				facing = (terrain - 4) * 2;
				return true;
			} else {
				return false;
			}
		}
	}

	// tiles 4..7 select the layer; 0 always blocks, 8 and 9 block depending on the layer
	public void resolveTerrainCollision() {
		// Layer 8 has no terrain collision at all.
		if (facing == 8) {
			return;
		} else {
			int left = posX + hitBox[0];
			int right = posX + hitBox[2];
			int top = posY + hitBox[1];
			int bottom = posY + hitBox[3];
			int leftCol = left / scene.map.tileWidth;
			int topRow = top / scene.map.tileHeight;
			int rightCol = right / scene.map.tileWidth;
			int bottomRow = bottom / scene.map.tileHeight;
			// Clamping keeps tile lookups inside the grid when the hit box extends past the map
			// edge.
			int minCol = MathUtil.clamp(leftCol, 0, scene.map.columns - 1);
			int maxCol = MathUtil.clamp(rightCol, 0, scene.map.columns - 1);
			int minRow = MathUtil.clamp(topRow, 0, scene.map.rows - 1);
			int maxRow = MathUtil.clamp(bottomRow, 0, scene.map.rows - 1);
			boolean layerFound = false;

			byte tile;
			// The first layer tile found fixes this tick's layer: tile 6 sets facing to 4. This
			// runs before the blocking pass so that layer rules use the new value.
			for (int column = minCol; column <= maxCol; ++column) {
				for (int row = minRow; row <= maxRow; ++row) {
					tile = scene.map.collision.cells[row * scene.map.columns + column];
					if (tile >= 4 && tile < 8) {
						facing = tile - 4 << 1;
						layerFound = true;
						break;
					}
				}
				if (layerFound) {
					break;
				}
			}

			int blocked = 0;

			// Only cells on the leading edge push back. With tileWidth 16, a block at column 5
			// that is the left column, velX < 0 and hitBox[0] = -8 gives posX = 96 + 8 = 104, so
			// the left edge sits at 96. The bits mean 4 left, 8 right, 1 up, 2 down.
			for (int column = minCol; column <= maxCol; ++column) {
				for (int row = minRow; row <= maxRow; ++row) {
					tile = scene.map.collision.cells[row * scene.map.columns + column];
					if (tile == 0 || facing == 0 && tile == 9 || facing == 2 && tile == 8) {
						if (column == minCol && velX < 0) {
							posX = (column + 1) * scene.map.tileWidth - hitBox[0];
							blocked |= 4;
						}

						if (column == maxCol && velX > 0) {
							posX = column * scene.map.tileWidth - hitBox[2] - 1;
							blocked |= 8;
						}

						if (row == minRow && velY < 0) {
							posY = (row + 1) * scene.map.tileHeight - hitBox[1];
							blocked |= 1;
						}

						if (row == maxRow && velY > 0) {
							posY = row * scene.map.tileHeight - hitBox[3] - 1;
							blocked |= 2;
						}
					}
				}
			}
			// When blocked sideways but the top corner cell is open or a ramp for this layer, the
			// sprite slides vertically by the speed it could not use. With speed 8 and 2 pixels
			// moved it slides 6, limited by the row boundary. The bottom corner is tried next. The
			// first successful slide ends the method.
			if ((blocked & 4) != 0) {
				tile = scene.map.collision.cells[minRow * scene.map.columns + minCol];
				if (tile == -1 || facing == 0 && tile == 8 || facing == 2 && tile == 9) {
					posY -= speed - Math.abs(posX - prevX);
					posY = Math.max((minRow + 1) * scene.map.tileHeight - hitBox[3] - 1, posY);
					return;
				}

				tile = scene.map.collision.cells[maxRow * scene.map.columns + minCol];
				if (tile == -1 || facing == 0 && tile == 8 || facing == 2 && tile == 9) {
					posY += speed - Math.abs(posX - prevX);
					posY = Math.min(maxRow * scene.map.tileHeight - hitBox[1] + 1, posY);
					return;
				}
			}

			if ((blocked & 8) != 0) {
				tile = scene.map.collision.cells[minRow * scene.map.columns + maxCol];
				if (tile == -1 || facing == 0 && tile == 8 || facing == 2 && tile == 9) {
					posY -= speed - Math.abs(posX - prevX);
					posY = Math.max((minRow + 1) * scene.map.tileHeight - hitBox[3] - 1, posY);
					return;
				}

				tile = scene.map.collision.cells[maxRow * scene.map.columns + maxCol];
				if (tile == -1 || facing == 0 && tile == 8 || facing == 2 && tile == 9) {
					posY += speed - Math.abs(posX - prevX);
					posY = Math.min(maxRow * scene.map.tileHeight - hitBox[1] + 1, posY);
					return;
				}
			}

			// Vertical blocks slide sideways the same way, using the previous Y to measure the
			// speed already spent.
			if ((blocked & 1) != 0) {
				tile = scene.map.collision.cells[minRow * scene.map.columns + minCol];
				if (tile == -1 || facing == 0 && tile == 8 || facing == 2 && tile == 9) {
					posX -= speed - Math.abs(posY - prevY);
					posX = Math.max(posX, (minCol + 1) * scene.map.tileWidth - hitBox[2] - 1);
					return;
				}

				tile = scene.map.collision.cells[minRow * scene.map.columns + maxCol];
				if (tile == -1 || facing == 0 && tile == 8 || facing == 2 && tile == 9) {
					posX += speed - Math.abs(posY - prevY);
					posX = Math.min(posX, maxCol * scene.map.tileWidth - hitBox[0] + 1);
					return;
				}
			}

			if ((blocked & 2) != 0) {
				tile = scene.map.collision.cells[maxRow * scene.map.columns + minCol];
				if (tile == -1 || facing == 0 && tile == 8 || facing == 2 && tile == 9) {
					posX -= speed - Math.abs(posY - prevY);
					posX = Math.max(posX, (minCol + 1) * scene.map.tileWidth - hitBox[2] - 1);
					return;
				}

				tile = scene.map.collision.cells[maxRow * scene.map.columns + maxCol];
				if (tile == -1 || facing == 0 && tile == 8 || facing == 2 && tile == 9) {
					posX += speed - Math.abs(posY - prevY);
					posX = Math.min(posX, maxCol * scene.map.tileWidth - hitBox[0] + 1);
					return;
				}
			}

		}
	}

	/**
	 * Places and starts a sprite in one call, and marks it occupied and enabled.
	 */
	public void configure(int animId, boolean resetFrame, boolean followsPlayer, boolean loopAnim, boolean screenFixed,
			int posX, int posY) {
		setAnimation(animId, resetFrame);
		this.followsPlayer = followsPlayer;
		this.loopAnim = loopAnim;
		this.screenFixed = screenFixed;
		this.posX = posX;
		this.posY = posY;
		occupied = true;
		enabled = true;
	}

	/**
	 * Four (x, y) pairs taken from params 2 to 9 just before a monster battle. It stays null until
	 * then.
	 */
	short[][] waypoints;

}
