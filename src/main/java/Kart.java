/**
 * Simulates and draws one object on a pseudo-3D track. Type 1 reads button input, steers and moves
 * the camera; type 4 is a rival that picks lanes; types 5 and 10 run small state machines that
 * chase the type 1 kart; the remaining types move or despawn relative to GameCanvas.finishKart or
 * GameCanvas.player. Each tick, updateState advances the object by its type, and the type 1 branch
 * calls applySteer. drawRelativeTo then projects the object to the screen, or draws the
 * input-driven kart when given no reference, picks an animation through setAnimation, and may emit
 * particles with spawnSpark. updateFrame and advanceFrame decode the current frame from the
 * SpriteSheet's 5-byte cell records. Every static field, including health, steerAngle, slideSpeed,
 * drift and the temp scratch values, is shared by all instances, so the temp values are only
 * meaningful inside a single call.
 */
public final class Kart {
   /**
    * Accumulates in steps of 3 per advanceFrame call until it reaches the duration byte of the
    * current cell record.
    */
   public int frameTime;
   public int type;
   /**
    * Link used by the type 4 lane logic, which walks it and stops once the next kart is more than
    * 512000 ahead in trackPos.
    */
   public Kart nextNearby;
   public int posX;
   public int posY;
   /**
    * Position along the track. A lap wrap subtracts the lap length from the trackPos of every
    * listed sprite, so relative distances are kept.
    */
   public int trackPos;
   /**
    * Bit set read by drawing, steering and spawnSpark. Bit 32 hides the object in both draw
    * methods, 131072 clips drawing and blocks steering, 524288 and 1048576 are the two drift
    * stages, and spawnSpark clears bits 256 through 16384 at the end of every call.
    */
   public int flags;
   /**
    * Ten slots whose meaning depends on type. For type 1, [0] is a decaying lateral push, [1] the
    * target speed, [2] the boost tick counter, [3] boosts left and [5] the spawnSpark counter. For
    * type 4, [2] is the lane index, [3] the next lane-change trackPos, [4] the level record, [5]
    * acceleration, [6] gear, [7] top speed and [8] the speed offset.
    */
   public int[] params;
   public Kart nextNearer;
   public Kart owner;
   /**
    * -1 means a rival can earn the edge award; the award sets 30, and each tick counts down to -1
    * again.
    */
   public int awardTimer = -1;
   public int tileIndex;
   /**
    * Signed counter for types 5 and 10: nonzero values ramp speed or height by a fixed step each
    * tick while counting toward zero.
    */
   public int bobOffset;
   /**
    * Added to the screen y when drawing; type 10 uses it directly as its screen y.
    */
   public int heightOffset;
   public int bounce;
   /**
    * Drift amount shared by all karts. It grows toward level byte 47 in the first drift stage and
    * decays back to 0 in the second.
    */
   public static int drift;
   public static int spareCounter;
   /**
    * Lateral movement per tick computed by applySteer. The type 10 chaser and drawRelativeTo also
    * read it.
    */
   public static int slideSpeed;
   /**
    * Ticks left, counting down from 5, in which a second press of lastButtons starts the
    * double-tap drift.
    */
   public static int tapWindow;
   public static int lastButtons;
   public static int tempC;
   public static int tempRange;
   public static int drawMode;
   /**
    * 255 when drawn without a reference; otherwise 73728 divided by the distance to the reference.
    */
   public int scale;
   public int tileOffset;
   public int paletteBase;
   public int spriteIndex;
   public SpriteSheet sheet;
   public int frameWidth;
   public int frameHeight;
   public int frame;
   public int loopCount;
   public int animation;
   public int lean;
   /**
    * Added to the screen centre column 64 when drawing.
    */
   public int heading;
   public static int tempScale;
   public static int distSq;
   public static int tempF;
   public static int tempDx;
   public static int tempDy;
   public int refAngle;
   public int halfWidth;
   public int state;
   public int carIndex;
   /**
    * Top three bits of byte 1 of the current cell record; bits 64 and 128 are XORed with the flags
    * into drawMode.
    */
   public int attrMask;
   public int speed;
   public int variant;
   public int normalFlag;
   /**
    * For type 1 it rises at the road edge and cools each tick, capped at 4096. For type 4 it is
    * compared against the player's heat to choose a speed factor.
    */
   public int heat;
   public int bonus;
   public static int gravity;
   public static int health;
   /**
    * Rises by 4 per tick, while below 64, off-road or braking, and scales both the target-speed
    * loss and the slope push.
    */
   public static int damage;
   public int stateTimer;
   public static int boostPower;
   public static int maxSpeed;
   public static int maxHealth;
   public static boolean boosted;
   /**
    * Steering value kept within ±240 when steering with the slide, and eased back toward 0 when no
    * direction is held.
    */
   public static int steerAngle;
   /**
    * Ticks the type 10 chaser has hovered over the player; reset to 0 whenever the hover condition
    * fails.
    */
   public int holdTicks;
   public int color;
   /**
    * Running average of slideSpeed, halved toward the new value each tick, which the type 10
    * chaser uses to lag behind steering.
    */
   public int smoothedSlide;
   public int lateralSpeed;
   public int midSpeedTicks;
   public int highSpeedTicks;
   /**
    * Counted down only in the reference-less draw path; while it is odd the kart is skipped, which
    * makes it blink.
    */
   public static int stunTimer;
   public boolean alive = false;
   /**
    * Link in the list that starts at GameCanvas.firstSprite; the lap wrap walks this list.
    */
   public Kart nextSprite;
   /**
    * Set while a type 5 or type 10 chaser is engaged; it stops the edge crash from flooring speed
    * at a quarter of the target.
    */
   public static boolean controlLocked;
   /**
    * Holds the last object taken from GameCanvas.obtain or the lap marker, so it can be set up
    * after it is added.
    */
   public static Kart spawned;

   /**
    * Derives the sprite for the current animation frame. The record number is cellStart[animation]
    * + frame, and each record is 5 bytes, so cellStart 10 and frame 2 give record 12 at offset 60.
    * Once frame reaches the low byte of cellSpans for the animation, it wraps to 0 and loopCount
    * is incremented. Nothing happens when the sheet or its tileDims is null.
    */
   public final void updateFrame() {
      if (this.sheet != null) {
         if (this.sheet.tileDims != null) {
            if (this.frame >= (this.sheet.cellSpans[this.animation] & 255)) {
               this.frame = 0;
               ++this.loopCount;
            }

            // spriteIndex briefly holds the record number; the next lines replace it with the
            // decoded sprite index.
            this.spriteIndex = this.sheet.cellStart[this.animation] + this.frame;
            // Byte offset of the record, kept so advanceFrame can read the duration byte without
            // recomputing it.
            this.tileOffset = this.spriteIndex * 5;
            // Sprite index is byte 0 plus the low 5 bits of byte 1, giving 0 to 8191; for example,
            // bytes 4 and 1 give 260.
            this.spriteIndex =
                (readByteAt(this.sheet.cellData, this.tileOffset + 0) & 255) |
                ((readByteAt(this.sheet.cellData, this.tileOffset + 1) & 31) << 8);
            // readByteAt returns signed bytes, so paletteBase and tileIndex range from -128 to
            // 127.
            this.paletteBase = readByteAt(this.sheet.cellData, this.tileOffset + 3);
            this.tileIndex = readByteAt(this.sheet.cellData, this.tileOffset + 4);
            this.attrMask = readByteAt(this.sheet.cellData, this.tileOffset + 1) & 224;
            // Bit 512 of the sheet flags selects per-frame sizes; otherwise every frame uses the
            // sheet's base size.
            if ((this.sheet.flags & 512L) != 0L) {
               // These tables are indexed by the decoded sprite index, not by the record number.
               this.frameWidth = this.sheet.frameWidths[this.spriteIndex] & 255;
               this.frameHeight = this.sheet.frameHeights[this.spriteIndex] & 255;
            } else {
               this.frameWidth = this.sheet.baseWidth;
               this.frameHeight = this.sheet.baseHeight;
            }
         }
      }
   }

   /**
    * An index beyond cellStart falls back to animation 0. Re-selecting the current animation keeps
    * frame, frameTime and loopCount, so the draw code can call this every tick without restarting
    * the animation. updateFrame always runs afterwards, so spriteIndex and the record fields match
    * the animation.
    */
   public final void setAnimation(int animation) {
      if (this.sheet != null) {
         if (animation >= this.sheet.cellStart.length) {
            animation = 0;
         }

         if (animation != this.animation) {
            this.frameTime = 0;
            this.frame = 0;
            this.loopCount = 0;
         }

         this.animation = animation;
         this.updateFrame();
      }
   }

   public final void advanceFrame() {
      if (this.sheet != null) {
         // Byte 2 of the current record is the frame duration. frameTime gains 3 per call, so a
         // duration of 9 advances every third call, and 0 holds the frame indefinitely. This
         // relies on the tileOffset left by the last updateFrame.
         tempRange = this.sheet.cellData[this.tileOffset + 2] & 255;
         if (tempRange != 0) {
            this.frameTime += 3;
            if (this.frameTime >= tempRange) {
               this.frameTime = 0;
               // frame may now equal the span; updateFrame wraps it to 0 and counts a loop.
               ++this.frame;
               this.updateFrame();
            }
         }
      }
   }

   /**
    * kind -1 skips initType and leaves type 0. An object registers with GameCanvas only when
    * register is true.
    */
   public Kart(SpriteSheet sheet, int kind, int[] values, boolean register) {
      // params must exist before initType writes into it, and sheet must be set before updateFrame
      // reads it.
      this.params = new int[10];
      this.sheet = sheet;
      this.updateFrame();
      if (kind != -1) {
         this.initType(kind, values);
      }

      // Among the kinds initType handles, only kind 12 copies values[0] into params[0], so this
      // leaves a kind 12 object with values[0] of 2 unregistered in mode 1, with its state never
      // reset.
      if (GameCanvas.mode == 1 && this.params[0] == 2) {
         return;
      }

      if (register) {
         GameCanvas.add(this);
      }

      if (kind == 5 || kind == 10) {
         this.state = 0;
         this.speed = 0;
         if (kind == 10) {
            // Type 10 stores the renderer's view height in variant when built.
            this.variant = TrackRenderer.viewHeight;
         }
      }

      // Every kind that reaches here starts at state 0, which is the set-up case of the type 5 and
      // type 10 state machines.
      this.heightOffset = 0;
      this.state = 0;
   }

   /**
    * Projects the object into the 128-column view and draws it. With a reference, position is
    * relative to that kart and size shrinks with distance. Without one, the input-driven kart is
    * drawn at full scale with a tilt frame chosen from steering, drift and slope, and particles
    * are emitted through spawnSpark. The static temp fields carry the screen x and y between
    * steps, so the order of these blocks matters.
    */
   public final void drawRelativeTo(Kart reference) {
      if (GameCanvas.phase == 7) {
         steerAngle = 0;
      }

      if ((this.flags & 32) == 0) {
         // States 99 and above are not drawn; types 5 and 10 remove themselves in state 99.
         if (this.state < 99) {
            // Clips drawing to rows 46 through 133 of the screen.
            GameCanvas.screen.setClip(0, 46, 128, 88);
            if (reference != null) {
               // The x difference stays raw, while the y and trackPos differences are shifted down
               // by 8 to a comparable scale before the squared distance is summed.
               tempDx = this.posX - reference.posX;
               tempDy = this.posY - reference.posY >> 8;
               tempScale = this.trackPos - reference.trackPos >> 8;
               distSq = tempDx * tempDx + tempDy * tempDy + tempScale * tempScale;
               // A zero sum means the same position as the reference; a negative one can only come
               // from int overflow. Either way nothing is drawn.
               if (distSq <= 0) {
                  return;
               }

               // Forced to at least 1 so the scale division cannot divide by zero.
               tempScale = GameCanvas.sqrt(distSq);
               if (tempScale == 0) {
                  tempScale = 1;
               }

               // A distance of 288 gives scale 256 and a distance of 576 gives 128.
               this.scale = 73728 / tempScale;
               if (this.type == 2 || this.type == 4) {
                  if (tempScale >> 8 != 0) {
                     tempDx /= tempScale >> 8;
                  }

                  tempDx += this.lean;
                  tempDx *= 2;
                  if (Math.abs(tempDx) > 15) {
                     tempDx = 15 * (tempDx > 0 ? 1 : (tempDx < 0 ? -1 : 0));
                  }

                  if (tempDy > 255) {
                     tempDy = 255;
                  }

                  if (tempDy < 0) {
                     tempDy = 0;
                  }

                  // Types 2 and 4 always show animation 2 when drawn relative to a reference.
                  this.setAnimation(2);
               }

               // Depth is the trackPos gap shifted down by 7, kept nonzero because it divides the
               // height below.
               tempScale = this.trackPos - reference.trackPos >> 7;
               if (tempScale == 0) {
                  tempScale = 1;
               }

               // The horizon row is 120, moved by the reference kart's lean scaled by 224/256; a
               // lean of 64 gives 176.
               int baseY = reference.lean * 224 / 256 + 120;
               // Screen y is the horizon plus the camera-to-object height difference, less the
               // frame height shifted up 9, divided by depth, so farther objects sit closer to the
               // horizon.
               tempDy = baseY + (TrackRenderer.cameraY - this.posY - ((this.sheet.frameHeights[this.spriteIndex] & 255) << 9)) / tempScale;
               // A type 6 object with flag bit 1 set is removed on its first draw while it shows
               // animation 0, and is not drawn.
               if (this.type == 6 && (this.flags & 1) != 0 && this.animation == 0) {
                  this.alive = false;
                  GameCanvas.remove(this);
                  return;
               }
            } else {
               // The kart is skipped on every odd stunTimer value; this is where the timer counts
               // down.
               if (stunTimer != 0) {
                  --stunTimer;
                  // blink while stunned
                  if ((stunTimer & 1) != 0) {
                     return;
                  }
               }

               this.scale = 255;
               // The slope of the current track segment. trackIndex must be below the last index
               // of both tables, because the next entry is read.
               tempDy = TrackRenderer.trackHeights[TrackRenderer.trackIndex + 1] - TrackRenderer.trackHeights[TrackRenderer.trackIndex];
               tempScale = TrackRenderer.trackDistances[TrackRenderer.trackIndex + 1] - TrackRenderer.trackDistances[TrackRenderer.trackIndex];
               if (tempScale == 0) {
                  tempScale = 1;
               }

               // Height change times 32 over distance, clamped to -1, 0 or 1; a rise of 4 over 64
               // gives 2, which becomes 1.
               tempScale = tempDy * 32 / tempScale;
               if (Math.abs(tempScale) > 1) {
                  tempScale = tempScale > 0 ? 1 : (tempScale < 0 ? -1 : 0);
               }

               // Picks a tilt column in tempDx from -2 to 2. With no drift bit, steering past 80
               // gives ±1. With bit 524288 it is ±2. With only bit 1048576 it is the sign times 1
               // + drift*2/byte 47, capped at 2, so drift at half of byte 47 already gives 2. Byte
               // 47 must be nonzero here.
               if ((this.flags & 1572864) == 0) {
                  if (Math.abs(steerAngle) > 80) {
                     tempDx = steerAngle > 0 ? 1 : (steerAngle < 0 ? -1 : 0);
                  } else {
                     tempDx = 0;
                  }
               } else if ((this.flags & 524288) != 0) {
                  tempDx = (steerAngle > 0 ? 1 : (steerAngle < 0 ? -1 : 0)) * 2;
               } else {
                  tempDx = (steerAngle > 0 ? 1 : (steerAngle < 0 ? -1 : 0)) * (1 + drift * 2 / (GameCanvas.levelData[GameCanvas.levelIndex * 65 + 47] & 255));
                  if (Math.abs(tempDx) > 2) {
                     tempDx = (tempDx > 0 ? 1 : (tempDx < 0 ? -1 : 0)) * 2;
                  }
               }

               if ((this.flags & 67108864) != 0) {
                  this.setAnimation(10);
               } else {
                  // With tempDx from -2 to 2 the index is 2 + tempDx, from 0 to 4, with 2 for
                  // straight. Bit 65536 moves to the second row of five, frames 5 to 9, and bit
                  // 67108864 overrides both with frame 10.
                  this.setAnimation((2 + tempDx + 5 * (1 + tempScale)) % 5 + ((this.flags & 65536) != 0 ? 5 : 0));
               }

               // Screen y is 155 plus the camera height above the kart, less cameraHeight. While
               // the boost counter params[2] runs, the kart is raised by (100 - params[2]) * 5 /
               // 100, which is 4 pixels at count 1 and 3 at count 30.
               tempDy = 155 + (TrackRenderer.cameraY - this.posY >> 8) - TrackRenderer.cameraHeight;
               if (this.params[2] != 0) {
                  tempDy -= (100 - this.params[2]) * 5 / 100;
               }
            }

            // Column 64 is the middle of the 128-pixel view.
            tempDx = 64 + this.heading;
            if (reference == null) {
               // The input-driven kart shifts by drift pixels toward its slide, and early boost
               // ticks, count 1 to 6, add a one-pixel jitter on odd counts.
               tempDx += (slideSpeed > 0 ? 1 : (slideSpeed < 0 ? -1 : 0)) * drift;
               if (this.params[2] <= 6) {
                  tempDx += this.params[2] & 1;
               }

               // spawnSpark runs before the sprite is drawn and clears bits 256 through 16384 of
               // flags, so those bits must be set again each tick.
               this.spawnSpark(tempDx, tempDy);
               GameCanvas.screen.setColor(16777215);
               GameCanvas.screen.drawLine(10, 10, 20, 20);
            }

            // Bits 64 and 128 of the record attributes and of flags are XORed, so either source
            // can flip the sprite.
            drawMode = this.attrMask & 192 ^ this.flags & 192;
            // Type 10 is placed at posX columns from a point above GameCanvas.player, and
            // heightOffset is its screen y. While holdTicks is positive, a line in the lock-on
            // color is drawn from it to that point.
            if (this.type == 10) {
               tempScale = 64 + GameCanvas.player.heading;
               distSq = 155 + (TrackRenderer.cameraY - GameCanvas.player.posY >> 8) - 85;
               tempDx = tempScale;
               tempDx += (slideSpeed > 0 ? 1 : (slideSpeed < 0 ? -1 : 0)) * drift;
               tempDx += this.posX;
               tempDy = this.heightOffset;
               if (this.holdTicks > 0) {
                  SpriteSheet.graphics.setColor(this.color);
                  SpriteSheet.graphics.drawLine(tempDx, tempDy - 26, tempScale, distSq - 26);
               }
            } else {
               tempDy += this.heightOffset;
            }

            // A type 4 rival with bit 256 set is not drawn; the marker below is drawn instead.
            if (this.type != 4 || (this.flags & 256) == 0) {
               // With bit 131072 the clip is cut off at the sprite's own row, at most 134, so the
               // lower part is hidden. The following draw then restores the clip to rows 0 through
               // 133.
               if ((this.flags & 131072) != 0) {
                  GameCanvas.screen.setClip(0, 0, 128, tempDy - 26 + 2 < 134 ? tempDy - 26 + 2 : 134);
               }

               // Sprites are drawn 24 rows above tempDy.
               this.sheet.drawFrame(this.spriteIndex, tempDx, tempDy - 26 + 2, drawMode, this.scale);
               if ((this.flags & 131072) != 0) {
                  GameCanvas.screen.setClip(0, 0, 128, 134);
               }
            }

            if (this.type == 4 && (this.flags & 256) != 0) {
               // The marker shows only for rivals more than 61200 ahead of GameCanvas.player. The
               // focused rival uses animation 9 indexed by its refAngle, and others use cell 0 of
               // animation 10.
               if (this.trackPos > GameCanvas.player.trackPos + 61200) {
                  if (this == GameCanvas.focus) {
                     tempScale = GameCanvas.sheets[3].cellValue(9, this.refAngle);
                  } else {
                     tempScale = GameCanvas.sheets[3].cellValue(10, 0);
                  }

                  // The marker row is tempDy - 51 + (160 - tempDy) / 3, so it drifts toward row
                  // 160 as tempDy moves away from it.
                  GameCanvas.sheets[3].drawFrame(tempScale, tempDx, tempDy - 25 + (160 - tempDy) / 3 - 26, 0, 0);
               }
            }
         }
      }
   }

   /**
    * Draws the current frame at posX and posY as plain screen coordinates, with no projection and
    * no change to the clip. The hide bit and the drawMode rule match drawRelativeTo.
    */
   public final void drawSimple() {
      if ((this.flags & 32) == 0) {
         drawMode = this.attrMask & 192 ^ this.flags & 192;
         this.sheet.drawFrame(this.spriteIndex, this.posX, this.posY, drawMode, this.scale);
      }
   }

   public final int readIntAt(int[] values, int index) {
      return values[index];
   }

   /**
    * The value is signed, from -128 to 127; callers mask with 255 where they need 0 to 255.
    */
   public final int readByteAt(byte[] bytes, int index) {
      return bytes[index];
   }

   /**
    * Sets type-specific fields. Any non-null values supplies carIndex, halfWidth and speed, and
    * moves posY to -10. Kind 4 and kind 12 read further entries of values without a null check, so
    * they need it to be non-null; kind 4 reads up to index 5.
    */
   public void initType(int kind, int[] values) {
      this.type = kind;
      if (values != null) {
         this.carIndex = this.readIntAt(values, 0);
         this.halfWidth = this.readIntAt(values, 1);
         this.speed = this.readIntAt(values, 2);
         this.posY = -10;
      }

      if (kind == 4) {
         this.heat = this.readIntAt(values, 3);
         // params[3] is the trackPos at which the rival next picks a lane, starting at half its
         // heat.
         this.params[3] = this.heat >> 1;
         this.params[2] = this.readIntAt(values, 4);
         this.params[4] = this.readIntAt(values, 5);
         // Level records are 65 bytes, and 5-byte gear records start at offset 5. Byte 0 of a
         // gear gives acceleration (shifted left 5), byte 1 gives top speed (shifted left 10),
         // and byte 4 gives steering gain. params[7] is the top speed of the gear indexed by
         // byte 4 of the record; a byte of 100 gives 102400.
         this.params[5] = (GameCanvas.levelData[this.params[4] * 65 + 5] & 255) << 5;
         this.params[7] = (GameCanvas.levelData
               [this.params[4] * 65
                  + 5
                  + GameCanvas.levelData[this.params[4] * 65 + 4] * 5
                  + 1]
            & 255)
            << 10;
         // halfWidth is half of frame 0's width, so a width of 20 gives 10.
         this.halfWidth = 14 * this.sheet.frameWidths[0] / 28;
         // Lane x values in tileData are stored at a quarter scale, so posX is four times the lane
         // value.
         this.posX = TrackRenderer.tileData[this.params[2]][0] << 2;
         // The start trackPos is built from GameCanvas.player's trackPos, a fixed lead of 12800 +
         // 55040, viewScale and carIndex, with a different shift in mode 1. Mode 1 also halves the
         // rival's heat.
         if (GameCanvas.mode == 1) {
            this.trackPos =
               GameCanvas.player.trackPos + 12800 + 55040 + TrackRenderer.viewScale << 4 - this.carIndex;
            this.heat /= 2;
         } else {
            this.trackPos = GameCanvas.player.trackPos + 12800 + 55040 + TrackRenderer.viewScale << 9
               - this.carIndex;
         }

         // refAngle picks the marker frame, params[6] is the profile's gear (starting at 1), and
         // params[8] is the speed offset from the player.
         this.refAngle = this.carIndex;
         this.params[6] = 1;
         this.params[8] = 0;
         // -1 leaves the rival ready to earn the edge award.
         this.awardTimer = -1;
         return;
      }

      if (kind == 1) {
         // The player starts with five boosts. maxSpeed, maxHealth and health are static, so
         // building a new type 1 kart overwrites the shared values. health starts full.
         this.params[3] = 5;
         // Same gear top-speed lookup as params[7] for rivals, but taken from the current
         // levelIndex.
         maxSpeed =
            (GameCanvas.levelData
                  [
                     GameCanvas.levelIndex * 65
                        + 5
                        + GameCanvas.levelData[GameCanvas.levelIndex * 65 + 4] * 5
                        + 1]
               & 255)
            << 10;
         // Byte 49 goes to gravity and byte 50 to maxHealth.
         gravity = GameCanvas.levelData[GameCanvas.levelIndex * 65 + 49] & 255;
         maxHealth = GameCanvas.levelData[GameCanvas.levelIndex * 65 + 50] & 255;
         health = maxHealth;
         this.halfWidth = 14 * this.sheet.frameWidths[0] / 28;
      } else if (kind == 12) {
         // Kind 12 takes its params[0] from values[0], its animation from values[2] and its posX
         // from values[3].
         this.params[0] = values[0];
         this.posX = values[3];
         this.halfWidth = this.sheet.frameWidths[0] * 14 / 28;
         this.setAnimation(values[2]);
      } else if (this.type == 11) {
         this.params[0] = 11;
         this.halfWidth = this.sheet.frameWidths[0] * 14 / 28;
      } else if (this.type != 5 && this.type != 10) {
         // Among the remaining kinds, only types 2 and 3 get halfWidth from the sheet; others keep
         // values[1] or 0.
         if (this.type == 2 || kind == 3) {
            this.halfWidth = this.sheet.frameWidths[0] * 14 / 28;
         }
      } else {
         // Resets the chaser fields for kinds 5 and 10, which share state machines in updateState.
         this.stateTimer = 0;
         this.holdTicks = 0;
         this.color = 0;
         this.smoothedSlide = 0;
         this.halfWidth = 14 * this.sheet.frameWidths[0] / 28;
      }
   }

   /**
    * Updates steerAngle, drift and the flag drift bits from one direction input, -1, 0 or +1, then
    * computes slideSpeed and moves posX by it. Nothing changes in phase 7 apart from zeroing
    * steer, below speed 256, or while bit 131072 is set. In those cases slideSpeed keeps its last
    * value. Level bytes 43 to 48 of the current record set the steering and drift rates.
    */
   public void applySteer(int direction, int speedValue) {
      if (GameCanvas.phase == 7) {
         steerAngle = 0;
      } else {
         if (this.speed >= 256) {
            if ((this.flags & 131072) == 0) {
               // With no direction, steer moves toward 0 by byte 44 and snaps to 0 instead of
               // crossing it. With steer 30 and byte 44 of 16 it goes 14, then 0. This easing is
               // skipped while bit 1048576 is set.
               if (direction == 0) {
                  if (steerAngle == 0) {
                     // Returning here is harmless: the tick on which steer reached 0 already
                     // computed slideSpeed as 0.
                     return;
                  }

                  if ((this.flags & 1048576) == 0) {
                     tempDx = steerAngle > 0 ? 1 : (steerAngle < 0 ? -1 : 0);
                     if ((steerAngle - tempDx * GameCanvas.levelData[GameCanvas.levelIndex * 65 + 44] > 0 ? 1 : (steerAngle - tempDx * GameCanvas.levelData[GameCanvas.levelIndex * 65 + 44] < 0 ? -1 : 0)) != tempDx) {
                        steerAngle = 0;
                     } else {
                        steerAngle -= tempDx * GameCanvas.levelData[GameCanvas.levelIndex * 65 + 44];
                     }
                  }
               } else if (slideSpeed != 0 && direction != (slideSpeed > 0 ? 1 : (slideSpeed < 0 ? -1 : 0))) {
                  if ((this.flags & 1572864) != 0) {
                     if ((this.flags & 256) != 0) {
                        drift -= GameCanvas.levelData[GameCanvas.levelIndex * 65 + 45];
                     } else {
                        drift -= GameCanvas.levelData[GameCanvas.levelIndex * 65 + 45] >> 1;
                     }

                     if (drift <= 0) {
                        drift = 0;
                        this.flags &= -1572865;
                     }
                  } else {
                     steerAngle += GameCanvas.levelData[GameCanvas.levelIndex * 65 + 44] * direction;
                  }
               } else {
                  // Only when the first stage, bit 524288, is set alone does drift grow by byte
                  // 45. Reaching byte 47 moves to the second stage, bit 1048576, with drift capped
                  // at byte 47.
                  if ((this.flags & 1572864) == 524288) {
                     drift += GameCanvas.levelData[GameCanvas.levelIndex * 65 + 45];
                     if (drift >= (GameCanvas.levelData[GameCanvas.levelIndex * 65 + 47] & 255)) {
                        this.flags |= 1048576;
                        drift = GameCanvas.levelData[GameCanvas.levelIndex * 65 + 47] & 255;
                     }
                  }

                  steerAngle += GameCanvas.levelData[GameCanvas.levelIndex * 65 + 43] * direction;
                  if (Math.abs(steerAngle) > 240) {
                     steerAngle = direction * 240;
                  }
               }

               // Slide per tick is steer times gear gain times speed/256, divided by 16384.
               // Example: steer 240, gain 16 and speed 25600 give 23.
               slideSpeed = steerAngle * GameCanvas.levelData[GameCanvas.levelIndex * 65 + 5 + GameCanvas.gear * 5 + 4] * (speedValue >> 8) >> 14;
               tempDx = this.posX;
               // In the second stage the slide is scaled by 1 + drift*byte48/(byte47*64); drift 64
               // with bytes 47 and 48 both 64 doubles it.
               if ((this.flags & 1048576) != 0) {
                  this.posX = this.posX + slideSpeed + slideSpeed * drift * (GameCanvas.levelData[GameCanvas.levelIndex * 65 + 48] & 255) / ((GameCanvas.levelData[GameCanvas.levelIndex * 65 + 47] & 255) << 6);
               } else {
                  this.posX += slideSpeed;
               }

               // In the second stage alone, drift decays by byte 46, doubled when bit 256 is set;
               // at 0 the stage bit clears and no drift bit remains.
               if ((this.flags & 1572864) == 1048576) {
                  if ((this.flags & 256) != 0) {
                     drift -= GameCanvas.levelData[GameCanvas.levelIndex * 65 + 46] << 1;
                  } else {
                     drift -= GameCanvas.levelData[GameCanvas.levelIndex * 65 + 46];
                  }

                  if (drift <= 0) {
                     drift = 0;
                     this.flags &= -1048577;
                  }
               } else if ((this.flags & 1572864) == 0 && drift != 0) {
                  drift = 0;
               }
            }
         }
      }
   }

   // Advances this object by one tick according to its type; false means it has left its range.
   public boolean updateState() {
      switch (this.type) {
         // Input-driven kart: speed and drift handling, lap wrap, steering, slope push, edge
         // contact, bonus, awards, crash and recovery, in that order. The camera is updated from
         // the final posX and trackPos.
         case 1:
            // boosted is true only on the tick a double tap registers.
            boosted = false;
            // 67239936 is bits 67108864 and 131072, so a crashed kart or one with bit 131072 skips
            // all speed control.
            if ((this.flags & 67239936) == 0) {
               // Bit 33554432 is set by a type 10 chaser's lock-on: speed halves every tick, and
               // once it reaches 0 the game moves to phase 18.
               if ((this.flags & 33554432) != 0) {
                  if (this.speed > 0) {
                     this.speed /= 2;
                  } else {
                     GameCanvas.phase = 18;
                  }
               } else {
                  // Drift and tap input count only above a sixteenth of maxSpeed.
                  if (this.speed > maxSpeed >> 4) {
                     // 525312 is bit 524288 plus bit 1024, so these buttons start the first drift
                     // stage and cancel any boost.
                     if ((this.flags & 1572864) == 0 && (GameCanvas.buttons & 83200) != 0) {
                        this.params[2] = 0;
                        GameCanvas.dirty = true;
                        this.flags |= 525312;
                     }

                     // A second press matching lastButtons within the window sets 8913920, which
                     // is bits 8388608, 524288 and 1024, and closes the window.
                     if (tapWindow > 0) {
                        --tapWindow;
                        if ((this.flags & 1572864) == 0 && (GameCanvas.buttons & lastButtons) != 0) {
                           this.params[2] = 0;
                           GameCanvas.dirty = true;
                           this.flags |= 8913920;
                           tapWindow = 0;
                           boosted = true;
                        }
                     } else if ((GameCanvas.buttons & 32770) != 0) {
                        tapWindow = 5;
                        lastButtons = 10252;
                     } else if ((GameCanvas.buttons & 10252) != 0) {
                        tapWindow = 5;
                        lastButtons = GameCanvas.buttons;
                     } else if ((this.flags & 524288) != 0
                        && (
                           GameCanvas.releasedButtons
                                 & (lastButtons | 256 | 1024 | 16384 | 65536)
                        ) != 0
                     ) {
                        if ((this.flags & 8388608) != 0) {
                           this.flags &= -8388609;
                        }

                        this.flags &= -524289;
                     }
                  }

                  // Off-road, damage grows, and each tick costs damage times byte 40 from the
                  // target speed and twice that from speed; damage 8 and byte 40 of 2 cost 16 and
                  // 32.
                  if (GameCanvas.surface != -1) {
                     if (damage < 64) {
                        damage += 4;
                     }

                     this.flags |= 65536;
                     this.params[1] -= damage * GameCanvas.levelData[GameCanvas.levelIndex * 65 + 40];
                     if (this.params[1] < 0) {
                        this.params[1] = 0;
                     }

                     this.speed -= damage * GameCanvas.levelData[GameCanvas.levelIndex * 65 + 40] << 1;
                     if (this.speed < 0) {
                        this.speed = 0;
                     }
                  } else {
                     this.flags &= -65537;
                     // boostPower is the current gear's acceleration byte times 32.
                     boostPower = (GameCanvas.levelData[GameCanvas.levelIndex * 65 + 5 + GameCanvas.gear * 5] & 255) << 5;
                     // Starts a boost only when boosts remain and none is running: one is used, a
                     // sound plays and the counter starts at 1.
                     if ((GameCanvas.buttons & 4625) != 0) {
                        if (this.params[3] != 0 && this.params[2] == 0) {
                           GameCanvas.playSound(1, 1, 100, 1);
                           if (this.params[3] != 0) {
                              --this.params[3];
                           }

                           ++this.params[2];
                           GameCanvas.dirty = true;
                        }
                     }

                     // The counter runs from 1 to 30 and then resets to 0, so a boost lasts 30
                     // ticks. Each tick it raises the target by twice boostPower, up to 6/5 of
                     // maxSpeed, adds boostPower to speed, and sets bit 512 so spawnSpark emits
                     // boost particles.
                     if (this.params[2] != 0) {
                        this.bonus += 256;
                        this.flags |= 512;
                        ++this.params[2];
                        if (this.params[2] > 30) {
                           this.params[2] = 0;
                        }

                        this.params[1] += boostPower * 2;
                        this.speed += boostPower;
                        if (this.params[1] > maxSpeed * 6 / 5) {
                           this.params[1] = maxSpeed * 6 / 5;
                        }

                        GameCanvas.dirty = true;
                     } else {
                        this.params[1] += boostPower;
                        if (this.params[1] > maxSpeed) {
                           this.params[1] = maxSpeed;
                        }
                     }

                     // Holding these buttons cancels the boost and cuts the target like off-road
                     // driving does; otherwise damage eases down by 8 per tick.
                     if ((GameCanvas.heldButtons & 114690) != 0) {
                        this.params[2] = 0;
                        GameCanvas.dirty = true;
                        if (damage < 64) {
                           damage += 4;
                        }

                        this.flags |= 65536;
                        this.params[1] -= damage * GameCanvas.levelData[GameCanvas.levelIndex * 65 + 40];
                        if (this.params[1] < 0) {
                           this.params[1] = 0;
                        }
                     } else if (damage > 0) {
                        damage -= 8;
                     }

                     if (this.speed < this.params[1]) {
                        this.speed += boostPower;
                     }
                  }

                  // Above the target, speed falls by byte 40 times 16 per tick, and it is never
                  // left below 0.
                  if (this.speed > this.params[1]) {
                     this.speed -= GameCanvas.levelData[GameCanvas.levelIndex * 65 + 40] << 4;
                  }

                  if (this.speed < 0) {
                     this.speed = 0;
                  }
               }
            }

            // tempDy is the lap length (the last track distance times 256), and tempDx looks
            // viewScale * 2048 ahead. GameCanvas.lapMarker is placed only on the tick the look-ahead
            // point crosses the lap end.
            tempDx = this.trackPos + (TrackRenderer.viewScale << 11);
            tempDy = TrackRenderer.trackDistances[TrackRenderer.trackDistances.length - 1] << 8;
            if (tempDx < tempDy && tempDx + this.speed > tempDy) {
               spawned = GameCanvas.lapMarker;
               GameCanvas.add(spawned);
               spawned.setAnimation(4);
               spawned.posY = 29;
               spawned.posX = 0;
               spawned.trackPos = tempDx;
            }

            this.trackPos += this.speed;
            // Lap wrap: every listed sprite moves back by the lap length, and rivals get params[3]
            // = 0 so they pick a lane again at once. The renderer cursors restart at 0, and
            // objSpawned is cleared except for objects whose first parameter is 2.
            if (this.trackPos > tempDy) {
               TrackRenderer.stateValue = 0;
               GameCanvas.lapped = true;

               for (Kart sprite = GameCanvas.firstSprite; sprite != null; sprite = sprite.nextSprite) {
                  sprite.trackPos -= tempDy;
                  if (sprite.type == 4) {
                     sprite.params[3] = 0;
                  }
               }

               TrackRenderer.objCursor = 0;
               TrackRenderer.trackIndex = 0;
               TrackRenderer.slopeIndex = 0;
               TrackRenderer.spriteCursor = 0;
               TrackRenderer.speedAccum = 0;

               for (tempScale = 0; tempScale < TrackRenderer.objSpawned.length; ++tempScale) {
                  if (TrackRenderer.objParams[tempScale * 5 + 0] != 2) {
                     TrackRenderer.objSpawned[tempScale] = false;
                  }
               }
            }

            // The push halves each tick, for example 12, 6, 3, 1, 0. A negative push shifts toward
            // -1, which halving never leaves, so -1 is zeroed explicitly: -5, -3, -2, -1, 0.
            if (this.params[0] != 0) {
               this.posX += this.params[0];
               this.params[0] >>= 1;
               if (this.params[0] == -1) {
                  this.params[0] = 0;
               }
            }

            // One button mask steers +1 and another steers -1. With neither, applySteer eases the
            // steer back toward 0.
            if ((this.flags & 131072) == 0) {
               if ((GameCanvas.heldButtons & 18692) != 0) {
                  this.applySteer(1, this.speed);
               } else {
                  if ((GameCanvas.heldButtons & 74760) != 0) {
                     this.applySteer(-1, this.speed);
                  } else {
                     this.applySteer(0, this.speed);
                  }
               }
            }

            // The slope is scaled to 82 % and clamped to ±256. The & 1023 keeps the tables[2]
            // index in 0 to 1023 (slope 0 reads entry 768), and the entry is read as a fraction of
            // 32767.
            tempDy = TrackRenderer.slopeValues[TrackRenderer.slopeIndex];
            tempDy *= 82;
            tempDy /= 100;
            if (Math.abs(tempDy) > 256) {
               tempDy = 256 * (tempDy > 0 ? 1 : (tempDy < 0 ? -1 : 0));
            }

            // The slope push is speed/256 times the table entry over 32767, shifted down by 2.
            // Speed 25600 with an entry of 16384 gives 50 >> 2 = 12. Damage then removes
            // damage/128 of it, half at 64.
            tempScale = (this.speed >> 8)
               * GameCanvas.tables[2][tempDy - 256 & 1023] / 32767
               >> 2;
            if (damage > 0) {
               tempScale -= tempScale * damage >> 7;
            }

            tempDx = this.trackPos;
            // The push moves posX sideways and also takes some trackPos, in proportion to posX and
            // speed.
            this.trackPos -= tempScale * this.posX * (this.speed >> 8) >> 9;
            this.posX = this.posX + tempScale;
            // Without a slide, bonus gains (|slope| + 10) * speed >> 9, so 500 at slope 0 and
            // speed 25600.
            if ((this.flags & 131072) != 0 || slideSpeed == 0) {
               this.bonus += (Math.abs(TrackRenderer.slopeValues[TrackRenderer.slopeIndex]) + 10)
                  * this.speed
                  >> 9;
            } else {
               tempScale = Math.abs(slideSpeed) - Math.abs(tempScale);
               // Sliding scores only on a sloped segment with the focus more than 511 ahead after
               // the shift by 8. When slide beats the push by more than -10 it adds (margin + 10)
               // * speed >> 8. Otherwise, with steer at most 60, the subtraction of a negative
               // value also adds, 2000 at speed 25600.
               if (tempDy != 0 && GameCanvas.focus != null && GameCanvas.focus.trackPos - this.trackPos >> 8 > 511) {
                  if (tempScale > -10) {
                     this.bonus += (tempScale + 10) * this.speed >> 8;
                  } else if (Math.abs(steerAngle) <= 60) {
                     this.bonus -= -10 * this.speed >> 7;
                  }
               }
            }

            // Within 96 of the edge, heat drops by thresholds[2]/4, except on a negative slope on
            // the negative side, where it rises by the full thresholds[2].
            if (Math.abs(this.posX) >= TrackRenderer.roadHalfWidth - 96) {
               if (TrackRenderer.slopeValues[TrackRenderer.slopeIndex] >= 0 || this.posX >= 0) {
                  this.heat -= TrackRenderer.thresholds[2] / 4;
               } else {
                  this.heat += TrackRenderer.thresholds[2];
               }
            }

            // At the edge the kart marks bit 256 if moving and bit 2097152 for this tick, which
            // skips the heat cooldown below. It gains heat, slides a further half step, and loses
            // a sixteenth of speed. Speed is floored at a quarter of the target unless control is
            // locked, and health drops by 4 unless the kart is crashed.
            if (Math.abs(this.posX) >= TrackRenderer.roadHalfWidth) {
               if (this.speed > 256) {
                  this.flags |= 256;
               }

               this.flags &= -8388609;
               this.heat += TrackRenderer.thresholds[1];
               this.flags |= 2097152;
               this.posX += slideSpeed >> 1;
               this.speed -= this.speed >> 4;
               if (!controlLocked && this.speed < this.params[1] / 4) {
                  this.speed = this.params[1] / 4;
               }

               if ((this.flags & 67108864) == 0) {
                  health -= 4;
               }
            }

            if (this.speed < 0) {
               this.speed = 0;
            }

            if (Math.abs(this.posX) > TrackRenderer.roadHalfWidth) {
               this.posX = TrackRenderer.roadHalfWidth * (this.posX > 0 ? 1 : (this.posX < 0 ? -1 : 0));
            }

            // The renderer follows this kart's lateral and track position.
            TrackRenderer.laneOffset = this.posX;
            TrackRenderer.cameraPos = this.trackPos;
            if (this.heat > 4096) {
               this.heat = 4096;
            }

            if ((this.flags & 2097152) == 0) {
               if (this.heat > TrackRenderer.thresholds[5]) {
                  this.heat -= TrackRenderer.thresholds[5];
               } else {
                  this.heat = 0;
               }
            } else {
               this.flags &= -2097153;
            }

            if (this.bonus < 0) {
               this.bonus = 0;
            }

            // Speed >> 9 from 201 to 299 counts mid-speed ticks, and 300 or more counts high-speed
            // ticks. 26 consecutive ticks in one band earn that band's award and restart its
            // count; speed 102912 gives 201.
            tempDx = this.speed >> 9;
            if (tempDx > 200) {
               if (tempDx < 300) {
                  ++this.midSpeedTicks;
                  this.highSpeedTicks = 0;
                  if (this.midSpeedTicks > 25) {
                     this.midSpeedTicks = 0;
                     ++GameCanvas.stats[4];
                     GameCanvas.score += GameCanvas.hard ? 200 : 100;
                     GameCanvas.coins += 15;
                     GameCanvas.hudDirty = true;
                     GameCanvas.showMessage(37, 12);
                  }
               } else {
                  this.midSpeedTicks = 0;
                  ++this.highSpeedTicks;
                  if (this.highSpeedTicks > 25) {
                     this.highSpeedTicks = 0;
                     ++GameCanvas.stats[5];
                     GameCanvas.score += GameCanvas.hard ? 400 : 200;
                     GameCanvas.coins += 25;
                     GameCanvas.hudDirty = true;
                     GameCanvas.showMessage(39, 12);
                  }
               }
            } else {
               this.midSpeedTicks = 0;
               this.highSpeedTicks = 0;
            }

            // While health is 0 or less, heat rises and drift is cleared each tick. On the first
            // such tick, input is cleared, all flags reset, the boost stops and message 28 shows
            // with countdown 20. Bit 67108864 then marks the crash, so that block does not run
            // again.
            if (health <= 0) {
               this.heat += TrackRenderer.thresholds[4];
               drift = 0;
               if ((this.flags & 67108864) == 0) {
                  GameCanvas.followTarget = null;
                  GameCanvas.message = GameCanvas.messages[28];
                  GameCanvas.countdown = 20;
                  GameCanvas.heldButtons = 0;
                  GameCanvas.buttons = 0;
                  GameCanvas.releasedButtons = 0;
                  this.flags = 0;
                  GameCanvas.player.params[2] = 0;
                  GameCanvas.dirty = true;
               }

               this.flags |= 67108864;
            }

            // Health regenerates by byte 51, or by byte 52 while crashed. Reaching maxHealth
            // while crashed recovers the kart with 20 ticks of blinking. A pending boost keeps two
            // thirds of speed (256 if under 200); otherwise the kart restarts at 256 in the
            // centre.
            if (health < maxHealth) {
               if ((this.flags & 67108864) == 0) {
                  health += GameCanvas.levelData[GameCanvas.levelIndex * 65 + 51];
               } else {
                  health += GameCanvas.levelData[GameCanvas.levelIndex * 65 + 52];
               }
            } else if ((this.flags & 67108864) != 0) {
               stunTimer = 20;
               this.flags &= -67108865;
               if (!GameCanvas.boostPending) {
                  this.speed = 256;
                  this.posX = 0;
               } else {
                  GameCanvas.boostPending = false;
                  this.speed = this.speed * 2 / 3;
                  if (this.speed < 200) {
                     this.speed = 256;
                  }
               }

               // Recovery also drops any slide, lateral push and drift stage.
               slideSpeed = 0;
               this.params[0] = 0;
               this.flags &= -1572865;
            }

            return true;
         case 2:
            // Moves at its own speed plus two thirds of GameCanvas.player's speed. params[1] is a
            // forward push that halves each tick.
            this.trackPos += this.speed + GameCanvas.player.speed * 2 / 3;
            if (this.params[1] != 0) {
               this.trackPos += this.params[1];
               this.params[1] >>= 1;
               if (this.params[1] == -1) {
                  this.params[1] = 0;
               }
            }

            if (this.params[0] != 0) {
               // The lateral push halves and then steps one toward zero: 10 moves 10, then 4, then
               // 1.
               this.posX += this.params[0];
               this.params[0] >>= 1;
               if (this.params[0] > 0) {
                  --this.params[0];
               }

               if (this.params[0] < 0) {
                  ++this.params[0];
               }

               if (this.params[0] == -1) {
                  this.params[0] = 0;
               }
            }

            // The object dies once it is more than 256 behind finishKart or more than 1024000
            // ahead; false tells the caller it has gone.
            if (this.trackPos < GameCanvas.finishKart.trackPos - 256 || this.trackPos > GameCanvas.finishKart.trackPos + 1024000) {
               this.alive = false;
               return false;
            }

            return true;
         case 3:
            // The step is capped at -1, so trackPos always drops by at least 1 before the push.
            tempDx = this.speed + GameCanvas.player.speed / 2;
            if (tempDx > -1) {
               tempDx = -1;
            }

            this.trackPos += tempDx;
            if (this.params[1] != 0) {
               this.trackPos += this.params[1];
               this.params[1] >>= 1;
               if (this.params[1] == -1) {
                  this.params[1] = 0;
               }
            }

            if (this.params[0] != 0) {
               this.posX += this.params[0];
               this.params[0] >>= 1;
               if (this.params[0] > 0) {
                  --this.params[0];
               }

               if (this.params[0] < 0) {
                  ++this.params[0];
               }

               if (this.params[0] == -1) {
                  this.params[0] = 0;
               }
            }

            if (this.trackPos < GameCanvas.finishKart.trackPos - 256 || this.trackPos > GameCanvas.finishKart.trackPos + 1024000) {
               this.alive = false;
               return false;
            }

            return true;
         case 4:
            // params[8] averages with a share of GameCanvas.player's speed, scaled by a
            // speedFactors entry. Entry 0 applies while the player boosts, 2 when the player's
            // heat is between half and all of this rival's heat, 3 when it is at most this rival's
            // heat, and 1 when this rival is behind and cooler. Otherwise params[8] halves.
            if (GameCanvas.player.params[2] != 0) {
               this.params[8] = this.params[8] + (GameCanvas.player.speed * TrackRenderer.speedFactors[0] >> 8) >> 1;
            } else if (GameCanvas.player.heat > this.heat >> 1 && GameCanvas.player.heat < this.heat) {
               this.params[8] = this.params[8] + (GameCanvas.player.speed * TrackRenderer.speedFactors[2] >> 8) >> 1;
            } else if (GameCanvas.player.heat <= this.heat) {
               this.params[8] = this.params[8] + (GameCanvas.player.speed * TrackRenderer.speedFactors[3] >> 8) >> 1;
            } else if (this.trackPos < GameCanvas.player.trackPos && GameCanvas.player.heat > this.heat) {
               this.params[8] = this.params[8] + (GameCanvas.player.speed * TrackRenderer.speedFactors[1] >> 8) >> 1;
            } else {
               this.params[8] >>= 1;
            }

            // After the start delay, negative offsets are halved again, so rivals fall back less.
            if (GameCanvas.startDelay == 0 && this.params[8] < 0) {
               this.params[8] >>= 1;
            }

            // Bit 4194304 on the player makes every non-focused rival match its speed.
            if ((GameCanvas.player.flags & 4194304) != 0 && GameCanvas.focus != this) {
               this.speed = GameCanvas.player.speed;
            } else if (GameCanvas.player.params[2] == 0
               && this.trackPos - GameCanvas.player.trackPos + 51200 < 128000) {
               this.speed = GameCanvas.player.speed
                  + (this.params[8] >> 8)
                     * Math.abs(this.trackPos - GameCanvas.player.trackPos + 51200)
                     / 1000;
            } else {
               this.speed = GameCanvas.player.speed + this.params[8];
            }

            // Below half of maxSpeed, a rival past gear 1 jumps to 44 % of maxSpeed. Otherwise it
            // accelerates by params[5], moving to the next gear once speed passes the current
            // gear's top speed.
            if (this.speed < maxSpeed >> 1) {
               if (this.params[6] >= 2) {
                  this.speed = maxSpeed * 88 / 100 >> 1;
               } else {
                  tempDx = this.params[4] * 65 + 5;
                  if (this.speed > (GameCanvas.levelData[tempDx + this.params[6] * 5 + 1] & 255) << 10) {
                     ++this.params[6];
                     this.params[5] = (GameCanvas.levelData[tempDx + this.params[6] * 5] & 255) << 5;
                  }

                  this.speed += this.params[5];
               }
            }

            // Near the edge with awardTimer below 20 (including -1), the lane-change point is
            // pulled closer by speed, and speed loses a sixteenth.
            if (Math.abs(this.posX) >= TrackRenderer.roadHalfWidth - 50 && this.awardTimer < 20) {
               this.params[3] -= this.speed;
               this.speed -= this.speed >> 4;
            }

            // params[7] is the rival's top speed.
            if (this.speed > this.params[7]) {
               this.speed = this.params[7];
            }

            this.trackPos += this.speed;
            // For rivals the forward push is turned into bonus instead of trackPos.
            if (this.params[1] != 0) {
               this.bonus += this.params[1];
               this.params[1] >>= 1;
               if (this.params[1] == -1) {
                  this.params[1] = 0;
               }
            }

            // The lateral push loses a quarter and one more step each tick, and bit 262144, which
            // slows lane following, clears once it reaches 0.
            if (this.params[0] != 0) {
               this.posX += this.params[0];
               this.params[0] -= this.params[0] >> 2;
               if (this.params[0] > 0) {
                  --this.params[0];
               }

               if (this.params[0] < 0) {
                  ++this.params[0];
               }

               if (this.params[0] == -1) {
                  this.params[0] = 0;
               }

               if (this.params[0] == 0) {
                  this.flags &= -262145;
               }
            }

            // tempDy starts at 4095 and, during the scan, keeps the posX of the scanned kart
            // closest to this rival's lane; tempScale is the lane's x.
            tempDy = 4095;
            tempScale = TrackRenderer.tileData[this.params[2]][0] << 2;
            distSq = this.params[2];

            // Change lane when another kart ahead blocks the current one.
            for (Kart other = this.nextNearby;
               other != null && other.trackPos - this.trackPos <= 512000;
               other = other.nextNearby
            ) {
               // A kart ahead exactly on this lane's x blocks it. The nearest posX found so far,
               // shifted down by 2, is matched to a lane within 2 of its x, and the rival steps
               // one lane away from that lane. The new lane is kept strictly between the objData
               // bounds at carIndex*7+4 and carIndex*7+5.
               if (other.trackPos - this.trackPos > 0 && other.posX == tempScale) {
                  tempDy >>= 2;

                  int lane;
                  for (lane = 0; lane < TrackRenderer.tileCount; ++lane) {
                     if (Math.abs(TrackRenderer.tileData[lane][0] - tempDy) < 2) {
                        if (this.params[2] < lane) {
                           --this.params[2];
                           if (this.params[2] < TrackRenderer.objData[this.carIndex * 7 + 4]) {
                              this.params[2] =
                                 TrackRenderer.objData[this.carIndex * 7 + 4] + 1;
                           }
                        } else if (this.params[2] >= lane) {
                           ++this.params[2];
                           if (this.params[2] > TrackRenderer.objData[this.carIndex * 7 + 5]) {
                              this.params[2] =
                                 TrackRenderer.objData[this.carIndex * 7 + 5] - 1;
                           }
                        }
                        break;
                     }
                  }

                  // No lane matched: % 2 of any int is -1, 0 or 1, and 0 becomes 1, so the rival
                  // moves one lane either way and is clamped the same way.
                  if (lane == TrackRenderer.tileCount) {
                     int step = GameCanvas.rng.nextInt() % 2;
                     if (step == 0) {
                        step = 1;
                     }

                     this.params[2] += step;
                     if (this.params[2] < TrackRenderer.objData[this.carIndex * 7 + 4]) {
                        this.params[2] = TrackRenderer.objData[this.carIndex * 7 + 4] + 1;
                     }

                     if (this.params[2] > TrackRenderer.objData[this.carIndex * 7 + 5]) {
                        this.params[2] = TrackRenderer.objData[this.carIndex * 7 + 5] - 1;
                     }
                  }

                  break;
               }

               if (Math.abs(tempDy - tempScale) > Math.abs(other.posX - tempScale)) {
                  tempDy = other.posX;
               }
            }

            // Passing the scheduled point sets the next one at 4 times the gap to the player plus
            // 0 to 65535 ahead, and shifts the lane by -1, 0 or 1.
            if (this.trackPos > this.params[3]) {
               this.params[3] = this.trackPos
                  + (Math.abs(this.trackPos - GameCanvas.player.trackPos) << 2)
                  + (GameCanvas.rng.nextInt() & 65535);
               this.params[2] += GameCanvas.rng.nextInt() % 2;
               if (this.params[2] < TrackRenderer.objData[this.carIndex * 7 + 4]) {
                  this.params[2] = TrackRenderer.objData[this.carIndex * 7 + 4] + 1;
               }

               if (this.params[2] > TrackRenderer.objData[this.carIndex * 7 + 5]) {
                  this.params[2] = TrackRenderer.objData[this.carIndex * 7 + 5] - 1;
               }
            }

            if ((this.flags & 262144) != 0) {
               // posX settles where the lane x equals posX/4. From posX 0 and lane 20 the fast
               // rule moves 10, then 9, then 8, and the slow rule while bit 262144 is set moves an
               // eighth of the gap instead.
               this.posX += TrackRenderer.tileData[this.params[2]][0] - (this.posX >> 2) >> 3;
            } else {
               this.posX += TrackRenderer.tileData[this.params[2]][0] - (this.posX >> 2) >> 1;
            }

            // The award comes once per exit: awardTimer runs from 30 to -1 over 31 ticks before
            // another is possible.
            if (Math.abs(this.posX) >= TrackRenderer.roadHalfWidth - 50 && this.awardTimer == -1 && GameCanvas.surface == -1) {
               this.awardTimer = 30;
               this.speed = 0;
               ++GameCanvas.stats[1];
               GameCanvas.score += GameCanvas.hard ? 5000 : 2500;
               GameCanvas.coins += 50;
               GameCanvas.hudDirty = true;
               GameCanvas.showMessage(29, 12);
            }

            if (this.awardTimer >= 0) {
               --this.awardTimer;
            }

            return true;
         case 5:
            // Chaser whose speed field is its lead over GameCanvas.player: trackPos is set to the
            // player's plus 12800 plus speed, kept between 17920 and 94720. stateTimer counts
            // ticks from the set-up, and after 100 ticks in a state below 98 the chaser leaves.
            ++this.stateTimer;
            if (this.state < 98 && this.stateTimer > 100) {
               this.setAnimation(1);
               this.state = 98;
               this.bobOffset = -2048;
            }

            switch (this.state) {
               case 0:
                  this.setAnimation(0);
                  this.sheet.setCurrentSize(0);
                  this.speed = 17920;
                  this.posX = 0;
                  this.posY = 0;
                  this.trackPos = GameCanvas.player.trackPos + 12800 + this.speed;
                  this.heightOffset = 0;
                  this.stateTimer = 0;
                  this.state = 1;
                  break;
               case 1:
                  this.posX = 0;
                  this.posY = 0;
                  this.heightOffset = 0;
                  this.trackPos = GameCanvas.player.trackPos + 12800 + this.speed;
                  // While the player boosts, the lead shrinks by 1536 and bobOffset goes negative,
                  // so it keeps shrinking by 2048 per tick.
                  if (GameCanvas.player.params[2] != 0) {
                     this.bobOffset = -20;
                     this.speed -= 1536;
                  }

                  // A lead past 64000 starts the engaged state 2; a zero bobOffset becomes 1 so
                  // the lead keeps growing by 2048 per tick.
                  if (this.speed > 64000) {
                     this.flags &= -262145;
                     this.params[0] = 0;
                     this.state = 2;
                  } else if (this.bobOffset == 0) {
                     this.bobOffset = 1;
                  }

                  if (this.bobOffset > 0) {
                     --this.bobOffset;
                     this.speed += 2048;
                  } else if (this.bobOffset < 0) {
                     ++this.bobOffset;
                     this.speed -= 2048;
                  }

                  if (GameCanvas.player.params[2] != 0) {
                     this.bobOffset = -5;
                     this.speed -= 1536;
                  }

                  // Being pushed back under the minimum lead ends the chase at once through state
                  // 99.
                  if (this.speed > 94720) {
                     this.speed = 94720;
                  } else if (this.speed < 17920) {
                     this.speed = 17920;
                     this.state = 99;
                  }
                  break;
               case 2:
                  // Engaged: player control is locked, and the player loses a quarter of speed
                  // each tick at the road edge.
                  controlLocked = true;
                  if (Math.abs(GameCanvas.player.posX) >= TrackRenderer.roadHalfWidth) {
                     GameCanvas.player.speed *= 6;
                     GameCanvas.player.speed /= 8;
                  }

                  // Player speed/512 of 20 or less, meaning speed below 10752, ends the chase in
                  // phase 19.
                  if (GameCanvas.player.speed / 512 <= 20) {
                     this.setAnimation(1);
                     GameCanvas.phase = 19;
                     this.state = 98;
                     this.bobOffset = -2048;
                  } else {
                     // Without bit 262144 the chaser steers 5 per tick toward the player's posX.
                     // With it, a pending push sets the lateral speed to a third of the push,
                     // which then decays by 7/8 until 0 clears the bit.
                     if ((this.flags & 262144) == 0) {
                        if (this.posX < GameCanvas.player.posX) {
                           this.lateralSpeed += 5;
                        } else if (this.posX > GameCanvas.player.posX) {
                           this.lateralSpeed -= 5;
                        }
                     } else if (this.params[0] != 0) {
                        this.lateralSpeed = this.params[0] / 3;
                        this.params[0] = 0;
                     } else {
                        this.lateralSpeed *= 7;
                        this.lateralSpeed /= 8;
                        if (this.lateralSpeed == 0) {
                           this.flags &= -262145;
                        }
                     }

                     if (this.lateralSpeed > 25) {
                        this.lateralSpeed = 25;
                     } else if (this.lateralSpeed < -25) {
                        this.lateralSpeed = -25;
                     }

                     this.posX += this.lateralSpeed;
                     // Near the edge the lateral speed is nudged back, by 1 on the negative side
                     // and 2 on the positive side.
                     if (Math.abs(this.posX) >= TrackRenderer.roadHalfWidth - 25) {
                        if (this.posX < 0) {
                           ++this.lateralSpeed;
                        } else {
                           this.lateralSpeed -= 2;
                        }
                     }

                     this.posY = 0;
                     this.heightOffset = 0;
                     // A player boost pushes the chaser back, and the player's bit 65536 moves it
                     // ahead; bobOffset then pulls the lead toward 64000, limited to ±10 and
                     // spending one step of 256 per tick.
                     if (GameCanvas.player.params[2] != 0) {
                        this.bobOffset = -5;
                        this.speed -= 1536;
                     } else if ((GameCanvas.player.flags & 65536) != 0) {
                        this.bobOffset = 0;
                        this.speed += 1536;
                     }

                     if (this.speed > 64000) {
                        --this.bobOffset;
                     } else {
                        ++this.bobOffset;
                     }

                     if (this.bobOffset > 10) {
                        this.bobOffset = 10;
                     } else if (this.bobOffset < -10) {
                        this.bobOffset = -10;
                     }

                     if (this.bobOffset > 0) {
                        --this.bobOffset;
                        this.speed += 256;
                        if (this.animation != 0) {
                           this.setAnimation(0);
                        }
                     } else if (this.bobOffset < 0) {
                        ++this.bobOffset;
                        this.speed -= 256;
                     }

                     if (this.speed > 94720) {
                        this.speed = 94720;
                        if (this.bobOffset > 0) {
                           this.bobOffset = 0;
                        }
                     } else if (this.speed < 17920) {
                        this.speed = 17920;
                        this.state = 99;
                        ++GameCanvas.stats[0];
                        GameCanvas.score += 5000;
                        GameCanvas.coins += 70;
                        GameCanvas.hudDirty = true;
                        GameCanvas.showMessage(35, 12);
                     }

                     this.trackPos = GameCanvas.player.trackPos + 12800 + this.speed;
                     if (Math.abs(this.posX) >= TrackRenderer.roadHalfWidth - 50) {
                        this.state = 98;
                        this.bobOffset = -2048;
                        this.setAnimation(1);
                        ++GameCanvas.stats[0];
                        GameCanvas.score += 5000;
                        GameCanvas.coins += 70;
                        GameCanvas.hudDirty = true;
                        GameCanvas.showMessage(35, 12);
                     }
                  }
                  break;
               case 98:
                  // Leaving: control is released, posX creeps toward 0 and the lead shrinks by
                  // 2048 per tick until the minimum, then the chaser is removed.
                  controlLocked = false;
                  if (this.posX > 0) {
                     --this.posX;
                  } else if (this.posX < 0) {
                     ++this.posX;
                  }

                  this.trackPos = GameCanvas.player.trackPos + 12800 + this.speed;
                  this.speed -= 2048;
                  if (this.speed < 17920) {
                     this.speed = 17920;
                     this.state = 99;
                  }
                  break;
               case 99:
                  // Removal also clears GameCanvas.tracked and rank, and unlocks control.
                  this.alive = false;
                  GameCanvas.remove(this);
                  GameCanvas.tracked = null;
                  controlLocked = false;
                  GameCanvas.rank = 0;
            }

            return true;
         case 6:
            // Both pushes lose a sixteenth and, for the lateral one, one more step per tick, so 32
            // moves 32, then 29.
            if (this.params[1] != 0) {
               this.trackPos += this.params[1];
               this.params[1] -= this.params[1] >> 4;
               if (this.params[1] == -1) {
                  this.params[1] = 0;
               }
            }

            if (this.params[0] != 0) {
               this.posX += this.params[0];
               this.params[0] -= this.params[0] >> 4;
               if (this.params[0] > 0) {
                  --this.params[0];
               }

               if (this.params[0] < 0) {
                  ++this.params[0];
               }

               if (this.params[0] == -1) {
                  this.params[0] = 0;
               }
            }

            if (this.trackPos < GameCanvas.finishKart.trackPos - 256 || this.trackPos > GameCanvas.finishKart.trackPos + 1024000) {
               this.alive = false;
               return false;
            }

            return true;
         case 8:
            if (this.trackPos < GameCanvas.finishKart.trackPos - 256 || this.trackPos > GameCanvas.finishKart.trackPos + 1024000) {
               this.alive = false;
               return false;
            }

            return true;
         case 7:
         default:
            return true;
         case 9:
            // Dies once GameCanvas.player passes it.
            if (this.trackPos < GameCanvas.player.trackPos) {
               this.alive = false;
               return false;
            }

            return true;
         case 10:
            // Hovering chaser placed 25600 plus about 200 ahead of GameCanvas.player, with
            // heightOffset as its screen row. It leaves after 300 ticks. While spritesDirty is set
            // with sprites placed, it switches to state 50 when the last placed sprite's fourth
            // value is below 350, and to 51 otherwise.
            ++this.stateTimer;
            if (this.state < 98) {
               if (this.stateTimer > 300) {
                  if (this.animation == 0) {
                     this.lateralSpeed = 2;
                  } else {
                     this.lateralSpeed = -2;
                  }

                  this.state = 98;
               } else if (TrackRenderer.spritesDirty && TrackRenderer.spriteCursor > 0) {
                  if (TrackRenderer.spriteData[(TrackRenderer.spriteCursor - 1) * 6 + 3] < 350) {
                     this.state = 50;
                  } else {
                     this.state = 51;
                  }
               }
            }

            switch (this.state) {
               case 0:
                  this.setAnimation(0);
                  // Set-up locks control and starts 128 columns aside and at row 25.
                  this.flags = 1;
                  this.posX = 128;
                  this.heightOffset = 25;
                  this.trackPos = GameCanvas.player.trackPos + 25600 + 300;
                  this.speed = GameCanvas.player.speed;
                  this.lateralSpeed = 2;
                  this.stateTimer = 0;
                  this.holdTicks = 0;
                  this.state = 1;
                  controlLocked = true;
                  this.smoothedSlide = 0;
                  break;
               case 1:
                  this.trackPos = GameCanvas.player.trackPos + 25600 + 200;
                  if (steerAngle != 0) {
                     // A steer of 0 moves nothing. smoothedSlide averages toward slideSpeed, and
                     // the offset then shrinks to 13/16: 128, 104, 84.
                     this.posX = this.posX
                        + (slideSpeed - this.smoothedSlide) * 3 / 2;
                  }

                  this.smoothedSlide = (this.smoothedSlide + slideSpeed) / 2;
                  this.posX *= 13;
                  this.posX /= 16;
                  if (slideSpeed > 0) {
                     this.setAnimation(0);
                  } else if (slideSpeed < 0) {
                     this.setAnimation(1);
                  }

                  // The player's screen row; the chaser descends 2 rows per tick until within 50
                  // of it and then starts hovering. A negative normalFlag or a boost pushes it
                  // back up.
                  tempDy = 155
                     + (TrackRenderer.cameraY - GameCanvas.player.posY >> 8) - 85;
                  if (tempDy - this.heightOffset > 50) {
                     this.heightOffset += 2;
                  } else {
                     this.state = 2;
                  }

                  if (GameCanvas.player.normalFlag < 0) {
                     --this.heightOffset;
                  }

                  if (GameCanvas.player.params[2] != 0) {
                     this.heightOffset -= 5;
                  }
                  break;
               case 2:
                  this.trackPos = GameCanvas.player.trackPos + 25600 + 200;
                  if (steerAngle != 0) {
                     this.posX = this.posX
                        + (slideSpeed - this.smoothedSlide) / 2;
                  }

                  this.smoothedSlide = (this.smoothedSlide + slideSpeed) / 2;
                  this.posX *= 13;
                  this.posX /= 16;
                  if (slideSpeed > 0) {
                     this.setAnimation(0);
                  } else if (slideSpeed < 0) {
                     this.setAnimation(1);
                  }

                  // bobOffset decays toward 0, gains the track height change over 32, and is
                  // pulled toward 50 rows above the player.
                  if (this.bobOffset > 0) {
                     --this.bobOffset;
                  } else if (this.bobOffset < 0) {
                     ++this.bobOffset;
                  }

                  this.bobOffset += (TrackRenderer.trackHeights[TrackRenderer.trackIndex + 1] - TrackRenderer.trackHeights[TrackRenderer.trackIndex]) / 32;
                  tempDy = 155
                     + (TrackRenderer.cameraY - GameCanvas.player.posY >> 8) - 85;
                  if (this.heightOffset > tempDy - 50) {
                     --this.bobOffset;
                  } else if (this.heightOffset < tempDy - 50) {
                     this.bobOffset += 2;
                  }

                  if (GameCanvas.player.normalFlag < 0) {
                     --this.bobOffset;
                  }

                  // A boost forces the chaser up by 10 rows, within 42 to 100 rows above the
                  // player; otherwise it stays 42 to 80 above and stops at either limit.
                  if (GameCanvas.player.params[2] != 0) {
                     this.heightOffset -= 10;
                     this.bobOffset = 0;
                     if (this.heightOffset > tempDy - 42) {
                        this.heightOffset = tempDy - 42;
                     } else if (this.heightOffset < tempDy - 100) {
                        this.heightOffset = tempDy - 100;
                     }
                  } else {
                     this.heightOffset += this.bobOffset;
                     if (this.heightOffset > tempDy - 42) {
                        this.heightOffset = tempDy - 42;
                        this.bobOffset = 0;
                     } else if (this.heightOffset < tempDy - 80) {
                        this.heightOffset = tempDy - 80;
                        this.bobOffset = 0;
                     }
                  }

                  // Hovering close over the player fills up a colored lock-on meter.
                  if (this.heightOffset > tempDy - 65 && Math.abs(this.posX) < 8) {
                     ++this.holdTicks;
                     // After 24 ticks the player's bit 33554432 is set, which the type 1 branch
                     // turns into a slowdown, and the chaser leaves sideways. Before that the line
                     // color steps through five values at 4, 8, 12 and 16 ticks.
                     if (this.holdTicks > 24) {
                        if ((GameCanvas.player.flags & 33554432) == 0) {
                           GameCanvas.player.flags |= 33554432;
                        }

                        this.state = 98;
                        if (this.animation == 0) {
                           this.lateralSpeed = -2;
                        } else {
                           this.lateralSpeed = 2;
                        }
                     } else if (this.holdTicks > 16) {
                        this.color = 16777215;
                     } else if (this.holdTicks > 12) {
                        this.color = 16711680;
                     } else if (this.holdTicks > 8) {
                        this.color = 16744192;
                     } else if (this.holdTicks > 4) {
                        this.color = 16776960;
                     } else {
                        this.color = 65280;
                     }
                  } else {
                     this.holdTicks = 0;
                  }
                  break;
               case 50:
                  this.holdTicks = 0;
                  if (steerAngle != 0) {
                     this.posX = this.posX
                        + (slideSpeed - this.smoothedSlide);
                  }

                  this.smoothedSlide = (this.smoothedSlide + slideSpeed) / 2;
                  this.posX *= 13;
                  this.posX /= 16;
                  if (slideSpeed > 0) {
                     this.setAnimation(0);
                  } else if (slideSpeed < 0) {
                     this.setAnimation(1);
                  }

                  // Rises toward row 25, 5 rows per tick, and returns to approach once
                  // spritesDirty clears.
                  if (this.heightOffset > 25) {
                     this.heightOffset -= 5;
                  }

                  this.trackPos = GameCanvas.player.trackPos + 25600 + 200;
                  if (!TrackRenderer.spritesDirty) {
                     this.state = 1;
                  }
                  break;
               case 51:
                  this.holdTicks = 0;
                  if (steerAngle != 0) {
                     this.posX = this.posX
                        + (slideSpeed - this.smoothedSlide);
                  }

                  this.smoothedSlide = (this.smoothedSlide + slideSpeed) / 2;
                  this.posX *= 13;
                  this.posX /= 16;
                  if (slideSpeed > 0) {
                     this.setAnimation(0);
                  } else if (slideSpeed < 0) {
                     this.setAnimation(1);
                  }

                  // Drops 5 rows per tick down to 34 above the player's row, and returns to
                  // hovering once spritesDirty clears.
                  this.heightOffset += 5;
                  tempDy =
                     155 + (TrackRenderer.cameraY - GameCanvas.player.posY >> 8)
                        - TrackRenderer.cameraHeight;
                  if (this.heightOffset > tempDy - 34) {
                     this.heightOffset = tempDy - 34;
                  }

                  this.trackPos = GameCanvas.player.trackPos + 25600 + 250;
                  if (!TrackRenderer.spritesDirty) {
                     this.state = 2;
                  }
                  break;
               case 98:
                  controlLocked = false;
                  this.holdTicks = 0;
                  this.trackPos = GameCanvas.player.trackPos + 25600 + 200;
                  // Releases control and rises 3 rows per tick while drifting sideways, then is
                  // removed.
                  if (this.heightOffset > 25) {
                     this.heightOffset -= 3;
                     this.posX += this.lateralSpeed;
                  } else {
                     this.state = 99;
                  }
                  break;
               case 99:
                  this.alive = false;
                  GameCanvas.remove(this);
                  GameCanvas.tracked = null;
                  controlLocked = false;
                  GameCanvas.rank = 0;
            }

            return true;
         case 11:
            // Moves at 80 % of finishKart's speed, so at speed 1000 it falls back 200 per tick;
            // once more than 256 behind it removes itself and still returns true.
            this.trackPos += GameCanvas.finishKart.speed * 80 / 100;
            if (this.trackPos < GameCanvas.finishKart.trackPos - 256) {
               this.alive = false;
               GameCanvas.remove(this);
            }

            return true;
         case 12:
            // Same pace, but it returns false once behind finishKart instead of removing itself.
            this.trackPos += GameCanvas.finishKart.speed * 80 / 100;
            if (this.trackPos < GameCanvas.finishKart.trackPos) {
               this.alive = false;
               return false;
            }

            return true;
      }
   }

   // Emits boost or skid particles at the given screen position.
   public final void spawnSpark(int x, int y) {
      if ((this.flags & 512) != 0) {
         int sparkX = x + (GameCanvas.rng.nextInt() % 1);
         int sparkY = y + (GameCanvas.rng.nextInt() % 1);
         if ((this.params[5] & 1) == 0) {
            spawned = GameCanvas.obtain();
            if (spawned != null) {
               spawned.setAnimation(4);
               spawned.posX = sparkX + (steerAngle >> 6);
               spawned.posY = sparkY - 26 + 2;
               spawned.trackPos = -1;
               GameCanvas.insert(spawned);
            }
         }
      } else if ((this.flags & 6144) != 0) {
         x += (this.params[5] & 1) << 1;
         if ((this.flags & 2048) != 0) {
            spawned = GameCanvas.obtain();
            if (spawned != null) {
               if ((this.flags & 8192) != 0) {
                  spawned.setAnimation(0);
               } else {
                  spawned.setAnimation(1);
               }

               spawned.posX = x + 2;
               spawned.posY = y - 26 + 10;
               spawned.trackPos = 1;
               GameCanvas.insert(spawned);
            }
         }

         if ((this.flags & 4096) != 0) {
            spawned = GameCanvas.obtain();
            if (spawned != null) {
               if ((this.flags & 8192) != 0) {
                  spawned.setAnimation(2);
               } else {
                  spawned.setAnimation(3);
               }

               spawned.posX = x - 2;
               spawned.posY = y - 26 + 10;
               spawned.trackPos = 1;
               GameCanvas.insert(spawned);
            }
         }
      }

      // params[5] counts calls and sets the parity used above.
      ++this.params[5];
      // -32513 clears bits 256 through 16384, including every particle bit, so the update code
      // must set them again on each tick they apply.
      this.flags &= -32513;
   }
}
