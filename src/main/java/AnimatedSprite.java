/*
 * Drives per-object frame animation: each sprite records which animation of
 * GameCanvas.sprites[type] it plays, its current frame and a tick counter. advanceFrame must be
 * called once per game tick to step it. When the last frame of an animation ends, updateAction
 * picks the follow-up animation from type and state. For the hero (type 0) and type 9 objects,
 * that choice also moves the player, the camera and level objects through GameCanvas statics, and
 * during hero states 4 and 5 advanceFrame itself shifts the player on each frame. drawFrame and
 * drawFrameFromImage render the current frame only while visible is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

	/**
	 * type indexes GameCanvas.sprites, and state is the animation id within that sheet.
	 */
	public int type = 0;
	public int frame = 0;
	public int state = 0;
	public int frameCount = 0;
	public boolean visible = false;
	/**
	 * frameDuration is read from the sheet for the current state and frame, and tick counts calls
	 * toward it.
	 */
	public int frameDuration = 0;
	public int tick = 0;
	/**
	 * Counts down once per advanceFrame call, not once per frame; type 9 transitions wait for it
	 * to reach 0.
	 */
	public int cooldown;

	/**
	 * variant selects this object's column in enemyStates, its row in exitTargets and its pickup
	 * slot.
	 */
	public int variant;
	public int lives;
	/**
	 * For type 9 state 9, phase picks the direction of travel; elsewhere it is added to animation
	 * ids.
	 */
	public int phase;
	public int offsetX;
	public int offsetY;

	public AnimatedSprite(int type) {
		this.type = type;
	}

	public AnimatedSprite(int type, int variant) {
		this.type = type;
		this.variant = variant;
	}

	public final void setAnimation(int animId) {
		this.state = animId;
		// Frame count and the first frame's duration come from the sheet for the new state, so
		// playback restarts at frame 0 with tick 0.
		this.frameCount = GameCanvas.sprites[this.type].getFrameCount(this.state);
		this.frame = 0;
		this.frameDuration = GameCanvas.sprites[this.type].getFrameDuration(this.state, this.frame);
		this.tick = 0;
		this.visible = true;
	}

	/**
	 * Same as setAnimation, but keeps the given visibility, so a type 9 object can restart an
	 * animation while hidden.
	 */
	private void setAnimationAndVisible(int state, boolean visible) {
		this.state = state;
		this.frameCount = GameCanvas.sprites[this.type].getFrameCount(this.state);
		this.frame = 0;
		this.frameDuration = GameCanvas.sprites[this.type].getFrameDuration(this.state, this.frame);
		this.tick = 0;
		this.visible = visible;
	}

	public final void advanceFrame() {
		if (this.cooldown > 0) {
			this.cooldown--;
		}

		// A frame lasts frameDuration + 1 calls: with duration 2, the calls at tick 0 and 1 only
		// increment, and the third call advances.
		if (this.tick >= this.frameDuration) {
			this.frame++;

			// Frame-by-frame position adjustments of the hero in states 4 and 5
			if ((this.state == 4 || this.state == 5) &&
			    this.type == 0) {

				// The six offsets sum to zero (-4 -26 -15 -3 +12 +36), so the player is back at
				// the starting height after frame 6.
				if (this.frame == 1) {
					GameCanvas.playerY -= 4;
				}

				if (this.frame == 2) {
					GameCanvas.playerY -= 26;
				}

				if (this.frame == 3) {
					GameCanvas.playerY -= 15;
				}

				if (this.frame == 4) {
					GameCanvas.playerY -= 3;
				}

				if (this.frame == 5) {
					GameCanvas.playerY += 12;
				}

				if (this.frame == 6) {
					GameCanvas.playerY += 36;
				}

				int steps;
				int step;
				int blocked;
				// Horizontal movement starts at frame 2.
				if (GameCanvas.facing == 1 && this.frame > 1) {
					GameCanvas.stepX = -22;
					// Integer division gives -22 / 6 = -3, so steps is 3 and the probes try
					// offsets 0, 6, 12 and 18; stepX keeps the last offset tried.
					steps = Math.abs(GameCanvas.stepX / 6);
					boolean canMove = false;
					boolean onCollectible = false;
					// From frame 6 on, and only while not landed, the player slides to the first
					// offset that isHazardAt rejects; if offset 0 is already clear, stepX is 0 and
					// nothing moves.
					if (this.frame >= 6) {
						if (!GameCanvas.landed) {
							for (step = 0; step < steps + 1; step++) {
								GameCanvas.stepX = -step * 6;
								if (!GameCanvas.isHazardAt(GameCanvas.playerX - step * 6, GameCanvas
										.playerY)) {
									break;
								}
							}

							if (GameCanvas.stepX != 0) {
								// The camera scrolls only if it stays at 0 or more and the player
								// is left of x 192; otherwise the player moves on screen.
								if (GameCanvas.cameraX + GameCanvas.stepX >= 0 && GameCanvas
										.playerX < 192) {
									GameCanvas.cameraX += GameCanvas.stepX;
								}
								else {
									GameCanvas.playerX += GameCanvas.stepX;
								}
							}
						}
					}
					else {
						// In frames 2 to 5, each offset is probed for walkable ground 48 px above
						// dropStartY and for a collectible 80 px above it. After a break, stepX,
						// canMove and onCollectible describe the probe that stopped the loop.
						for (step = 0; step < steps + 1; step++) {
							GameCanvas.stepX = -step * 6;
							canMove = GameCanvas.canWalkTo(GameCanvas.playerX - step * 6, GameCanvas
									.dropStartY - 48 - GameCanvas.cameraY);
							onCollectible = GameCanvas.isCollectibleAt(GameCanvas.playerX - step * 6, GameCanvas
									.dropStartY - 80 - GameCanvas.cameraY);
							// canMove is overwritten with the negated solid test only when
							// canWalkTo passed, so the loop breaks when either check fails at that
							// offset, the solid one taken 4 px further ahead.
							if (!canMove || canMove && !(canMove = !GameCanvas.collidesWithSolid(GameCanvas
									.playerX - step * 6 - 4, GameCanvas.playerY))) {
								break;
							}
						}

						// Once landed, the final plain move is suppressed; the landing branch
						// below also skips its work.
						if (GameCanvas.landed) {
							canMove = false;
						}

						// A collectible takes priority: the hero switches to 12 + facing, moves by
						// stepX and is pinned 80 px above dropStartY in screen terms.
						if (onCollectible) {
							this.setAnimation(12 + GameCanvas.facing);
							if (GameCanvas.cameraX + GameCanvas.stepX >= 0 && GameCanvas
									.playerX < 192) {
								GameCanvas.cameraX += GameCanvas.stepX;
							}
							else {
								GameCanvas.playerX += GameCanvas.stepX;
							}

							GameCanvas.playerY = GameCanvas.dropStartY - GameCanvas.cameraY - 80;
							GameCanvas.jumping = true;
							GameCanvas.bowDrawn = false;
						}
						else if (!canMove) {
							// On the first blocked probe the hero moves to that offset and is
							// marked landed. If the ground at dropStartY is walkable, a fall (8 +
							// facing) starts with fallStartY kept in world y.
							if (!GameCanvas.landed) {
								if (GameCanvas.stepX != 0) {
									if (GameCanvas.cameraX + GameCanvas.stepX >= 0 && GameCanvas
											.playerX < 192) {
										GameCanvas.cameraX += GameCanvas.stepX;
									}
									else {
										GameCanvas.playerX += GameCanvas.stepX;
									}
								}

								GameCanvas.landed = true;

								// blocked is 0 when isWalkable returns true, and only then does
								// the fall start.
								blocked = GameCanvas.isWalkable(GameCanvas.playerX, GameCanvas
										.dropStartY - GameCanvas.cameraY) ? 0 : 1;
								if (blocked == 0) {
									this.setAnimation(8 + GameCanvas.facing);
									GameCanvas.bowDrawn = false;
									GameCanvas.falling = true;
									GameCanvas.landed = false;
									GameCanvas.fallStartY = GameCanvas.playerY + GameCanvas.cameraY;
								}
							}
						}
						else if (GameCanvas.cameraX + GameCanvas.stepX >= 0 && GameCanvas
								.playerX < 192) {
							GameCanvas.cameraX += GameCanvas.stepX;
						}
						else {
							GameCanvas.playerX += GameCanvas.stepX;
						}
					}
				}

				// Mirror of the left case, with offsets 0, 6, 12 and 18. Camera scrolling is
				// bounded by mapWidth - SCREEN_WIDTH and needs the player right of x 48.
				if (GameCanvas.facing == 0 && this.frame > 1) {
					GameCanvas.stepX = 22;
					steps = Math.abs(GameCanvas.stepX / 6);
					boolean canMove = false;
					boolean onCollectible = false;
					if (this.frame >= 6) {
						if (!GameCanvas.landed) {
							for (step = 0; step < steps + 1; step++) {
								GameCanvas.stepX = step * 6;
								if (!GameCanvas.isHazardAt(GameCanvas.playerX + step * 6, GameCanvas
										.playerY)) {
									break;
								}
							}

							if (GameCanvas.stepX != 0) {
								if (GameCanvas.cameraX + GameCanvas.stepX <= GameCanvas
										.mapWidth - GameCanvas.SCREEN_WIDTH && GameCanvas.playerX > 48) {
									GameCanvas.cameraX += GameCanvas.stepX;
								}
								else {
									GameCanvas.playerX += GameCanvas.stepX;
								}
							}
						}
					}
					else {
						for (step = 0; step < steps + 1; step++) {
							GameCanvas.stepX = step * 6;
							canMove = GameCanvas.canWalkTo(GameCanvas.playerX + step * 6, GameCanvas
									.dropStartY - 48 - GameCanvas.cameraY);
							onCollectible = GameCanvas.isCollectibleAt(GameCanvas.playerX + step * 6, GameCanvas
									.dropStartY - 80 - GameCanvas.cameraY);
							if (!canMove || canMove && !(canMove = !GameCanvas.collidesWithSolid(GameCanvas
									.playerX + step * 6 + 4, GameCanvas.playerY))) {
								break;
							}
						}

						if (GameCanvas.landed) {
							canMove = false;
						}

						if (onCollectible) {
							this.setAnimation(12 + GameCanvas.facing);
							if (GameCanvas.cameraX + GameCanvas.stepX <= GameCanvas
									.mapWidth - GameCanvas.SCREEN_WIDTH && GameCanvas.playerX > 48) {
								GameCanvas.cameraX += GameCanvas.stepX;
							}
							else {
								GameCanvas.playerX += GameCanvas.stepX;
							}

							GameCanvas.playerY = GameCanvas.dropStartY - GameCanvas.cameraY - 80;
							GameCanvas.jumping = true;
							GameCanvas.bowDrawn = false;
						}
						else if (!canMove) {
							if (!GameCanvas.landed) {
								if (GameCanvas.stepX != 0) {
									if (GameCanvas.cameraX + GameCanvas.stepX <= GameCanvas
											.mapWidth - GameCanvas.SCREEN_WIDTH && GameCanvas.playerX > 48) {
										GameCanvas.cameraX += GameCanvas.stepX;
									}
									else {
										GameCanvas.playerX += GameCanvas.stepX;
									}
								}

								GameCanvas.landed = true;

								blocked = GameCanvas.isWalkable(GameCanvas.playerX, GameCanvas
										.dropStartY - GameCanvas.cameraY) ? 0 : 1;
								if (blocked == 0) {
									this.setAnimation(8 + GameCanvas.facing);
									GameCanvas.bowDrawn = false;
									GameCanvas.falling = true;
									GameCanvas.landed = false;
									GameCanvas.fallStartY = GameCanvas.playerY + GameCanvas.cameraY;
								}
							}
						}
						else if (GameCanvas.cameraX + GameCanvas.stepX <= GameCanvas
								.mapWidth - GameCanvas.SCREEN_WIDTH && GameCanvas.playerX > 48) {
							GameCanvas.cameraX += GameCanvas.stepX;
						}
						else {
							GameCanvas.playerX += GameCanvas.stepX;
						}
					}
				}
			}

			if (this.frame >= this.frameCount) {
				this.updateAction();
			}
			else {
				this.frameDuration = GameCanvas.sprites[this.type].getFrameDuration(this.state,
				                                                                    this.frame);
				this.tick = 0;
			}
		}
		else {
			this.tick++;
		}

	}

	// Chooses the next animation once the current one has played to its end
	private void updateAction() {
		if (this.type == 0 && this.variant == 1 && GameCanvas.enemyStates[33][0] == 10) {
			this.visible = false;
		}

		// At the end of states 4 and 5: if the spot under the player is still walkable, a fall
		// starts with a 20 px push toward facing, using the same camera-or-player bounds as above.
		// Otherwise the hero returns to idle and settles on the ground.
		if (this.type == 0 && (this.state == 4 ||
		                       this.state == 5)) {
			if (GameCanvas.isWalkable(GameCanvas.playerX, GameCanvas.playerY)) {
				this.setAnimation(8 + GameCanvas.facing);
				GameCanvas.bowDrawn = false;
				GameCanvas.falling = true;
				GameCanvas.fallStartY = GameCanvas.playerY + GameCanvas.cameraY;
				GameCanvas.stepX = GameCanvas.facing == 0 ? 20 : -20;
				if (GameCanvas.facing == 0 ? GameCanvas.cameraX + GameCanvas.stepX <= GameCanvas.mapWidth - GameCanvas.SCREEN_WIDTH
						&& GameCanvas.playerX > 48 : GameCanvas.cameraX + GameCanvas.stepX >= 0 && GameCanvas.playerX < 192) {
					GameCanvas.cameraX += GameCanvas.stepX;
				}
				else {
					GameCanvas.playerX += GameCanvas.stepX;
				}
			}
			else {
				this.setAnimation(0 + GameCanvas.facing);
				GameCanvas.bowDrawn = false;
				GameCanvas.settleOnGround();
			}

		}
		else if (this.type == 0 && this.state == 18 + GameCanvas.facing) {
			this.setAnimation(22 + GameCanvas.facing);
		}
		else if (this.type == 0 && this.state == 20 + GameCanvas.facing) {
			this.setAnimation(0 + GameCanvas.facing);
		}
		else if (this.type == 0 && this.state == 38 + GameCanvas.facing) {
			this.setAnimation(0 + GameCanvas.facing);
		}
		else if (this.type == 0 && this.state == 40 + GameCanvas.facing) {
			if (GameCanvas.climbing) {
				this.setAnimation(16 + GameCanvas.facing);
			}
			else {
				this.setAnimation(0 + GameCanvas.facing);
			}
		}
		else if (this.type == 0 && this.state == 32 + GameCanvas.facing) {
			this.setAnimation(30 + GameCanvas.facing);
		}
		else if (this.type == 0 && this.state == 8 + GameCanvas.facing) {
			// Up to five probes, 8 px apart, start 16 px left of the player and 24 px above. A hit
			// shifts playerX left by count * 8; for example, a hit at count 2 probes playerX - 32
			// and shifts the player 16 px.
			boolean waterFound = false;

			int count;
			for (count = 0; count < 5; count++) {
				waterFound = GameCanvas.isWaterAt(GameCanvas.playerX - 16 - count * 8, GameCanvas.playerY - 24);
				if (waterFound) {
					GameCanvas.playerX -= count * 8;
					break;
				}
			}

			if (waterFound) {
				this.setAnimation(30 + GameCanvas.facing);
				GameCanvas.snapToTile();
				GameCanvas.wallClinging = true;
			}
			else {
				// Step down in 4 px increments until the ground below is no longer walkable
				GameCanvas.stepY = 16;
				// stepY / 4 gives count 4, so offsets 0, 4, 8, 12 and 16 are probed, and the loop
				// stops at the first one that is not walkable.
				count = Math.abs(GameCanvas.stepY / 4);
				boolean blocked = false;
				// Cleared before probing, so only a value that turns true during the probes forces
				// the full 16 px step below.
				GameCanvas.gameOver = false;

				int index;
				for (index = 0; index < count + 1; index++) {
					GameCanvas.stepY = index * 4;
					blocked = GameCanvas.isWalkable(GameCanvas.playerX, GameCanvas.playerY +
					                                                    GameCanvas.stepY) ? false : true;
					if (blocked) {
						break;
					}
				}

				if (GameCanvas.gameOver) {
					GameCanvas.stepY = 16;
				}

				if (GameCanvas.stepY != 0) {
					// Scrolls the camera down unless that would pass mapHeight - SCREEN_HEIGHT. At that
					// limit the player moves instead.
					if (GameCanvas.cameraY + GameCanvas.stepY > GameCanvas.mapHeight - GameCanvas.SCREEN_HEIGHT) {
						GameCanvas.playerY += GameCanvas.stepY;
					}
					else {
						GameCanvas.cameraY += GameCanvas.stepY;
					}
				}

				// Walkable at every probe: the fall animation restarts and the fall continues on
				// the next run.
				if (!blocked) {
					this.setAnimation(8 + GameCanvas.facing);
					GameCanvas.bowDrawn = false;
					GameCanvas.falling = true;
					return;
				}

				if (GameCanvas.gameOver) {
					// Past 48 px below the screen height, the fall costs 100 energy before the
					// fall continues.
					if (GameCanvas.playerY - 48 > GameCanvas.SCREEN_HEIGHT) {
						GameCanvas.addEnergy(-100);
					}

					this.setAnimation(8 + GameCanvas.facing);
					GameCanvas.bowDrawn = false;
					GameCanvas.falling = true;
					return;
				}

				// Landing: idle (0), or 38 when checkHits reports a hit. A fall of more than 180
				// px of world y since fallStartY costs 100 energy and plays 40 + facing instead.
				index = 0;
				if (GameCanvas.checkHits()) {
					index = 38;
				}

				this.setAnimation(index + GameCanvas.facing);
				// Example: with fallStartY 100 and world y 300, the drop is 200, which is over
				// 180, so the hero loses 100 energy and plays 40 + facing.
				if (GameCanvas.playerY + GameCanvas.cameraY - GameCanvas.fallStartY > 180) {
					GameCanvas.addEnergy(-100);
					this.setAnimation(40 + GameCanvas.facing);
				}

				GameCanvas.needsRedraw = true;
				GameCanvas.bowDrawn = false;
				GameCanvas.falling = false;
				GameCanvas.bumpHead();
				GameCanvas.settleOnGround();
			}
		}
		else if (this.type == 0 && (this.state == 36 ||
		                            this.state == 37)) {
			// A nonzero variant returns to the id given by phase instead of by facing.
			if (this.variant != 0) {
				this.setAnimation(0 + this.phase);
			}
			else {
				this.setAnimation(0 + GameCanvas.facing);
			}
		}
		else if (this.type == 0 && (this.state == 10 ||
		                            this.state == 11)) {
			this.setAnimation(0 + GameCanvas.facing);
		}
		else if (this.type == 0 && (this.state == 28 ||
		                            this.state == 29 ||
		                            this.state == 34 ||
		                            this.state == 35)) {
			this.setAnimation(24 + GameCanvas.facing);
		}
		else if (this.type == 13 && this.state == 2) {
			this.visible = false;
			GameCanvas.enemyStates[14][this.variant] = 19;
		}
		else if (this.type == 3 && (this.state == 7 ||
		                            this.state == 6)) {
			this.visible = false;
			GameCanvas.enemyStates[1][this.variant] = 19;
		}
		else if (this.type == 3 && (this.state == 5 ||
		                            this.state == 4)) {
			// With lives left, the enemyStates entry resets to 0 and the matching idle (3 or 2)
			// plays. Otherwise it becomes 7 and the death animation (7 or 6) plays, whose end
			// hides the object.
			if (this.lives > 0) {
				GameCanvas.enemyStates[1][this.variant] = 0;
				if (this.state == 5) {
					this.setAnimation(3);
				}
				else {
					this.setAnimation(2);
				}
			}
			else {
				GameCanvas.enemyStates[1][this.variant] = 7;
				if (this.state == 5) {
					this.setAnimation(7);
				}
				else {
					this.setAnimation(6);
				}
			}
		}
		else if (this.type == 3 && (this.state == 19 ||
		                            this.state == 18)) {
			this.visible = false;
			GameCanvas.enemyStates[5][this.variant] = 19;
		}
		else if (this.type == 3 && (this.state == 17 ||
		                            this.state == 16)) {
			// Same as above for the phase-based ids: 13 + phase to continue, 19 + phase to die.
			if (this.lives > 0) {
				GameCanvas.enemyStates[5][this.variant] = 0;
				this.setAnimation(13 + this.phase);
			}
			else {
				GameCanvas.enemyStates[5][this.variant] = 7;
				this.setAnimation(19 + this.phase);
			}
		}
		else if (this.type == 3 && (this.state == 1 ||
		                            this.state == 0)) {
			if (this.state == 1) {
				this.setAnimation(3);
			}
			else {
				this.setAnimation(2);
			}
		}
		else if (this.type == 3 && (this.state == 15 ||
		                            this.state == 14)) {
			if (this.state == 15) {
				this.setAnimation(13);
			}
			else {
				this.setAnimation(12);
			}
		}
		else if (this.type == 9 && this.state == 0) {
			this.setAnimation(1);
		}
		else if (this.type == 9 && this.state == 2) {
			this.setAnimation(3);
		}
		else if (this.type == 9 && this.state == 4) {
			// Cycle: 4, then 5 visible and solid for 80 calls, then 6, then 5 hidden and not solid
			// for 20 calls, then back to 4.
			this.setAnimation(5);
			this.cooldown = 80;
			GameCanvas.setPickupSolid(this.variant, true);
		}
		else if (this.type == 9 && this.state == 6) {
			this.setAnimationAndVisible(5, false);
			this.cooldown = 20;
			GameCanvas.setPickupSolid(this.variant, false);
		}
		else if (this.type == 9 && this.state == 5) {
			// State 5 keeps restarting with its visibility unchanged until cooldown reaches 0.
			if (this.cooldown > 0) {
				this.setAnimationAndVisible(this.state, this.visible);
				return;
			}
			if (this.visible) {
				this.setAnimation(6);
			}
			else {
				this.setAnimation(4);
			}
		}
		else if (this.type == 9 && this.state == 7) {
			// State 7 waits out its cooldown (30 after each arrival) before moving again as state
			// 9.
			if (this.cooldown <= 0) {
				this.setAnimation(9);
			}
			else {
				this.setAnimation(this.state);
			}
		}
		// Moves 8 px per step between the two exit targets and carries the player standing on it
		else if (this.type == 9 && this.state == 9) {
			// Restarting state 9 each time means the object moves 8 px once per full run of the
			// animation.
			this.setAnimation(this.state);
			// The old offsets go to setChestPosition together with the object's new position.
			int oldX = this.offsetX;
			int oldY = this.offsetY;
			if (this.phase == 1) {
				this.offsetX -= 8;
				// exitTargets[variant][0] is the low bound and [1] the high bound; reaching either
				// clamps the offset, flips phase and pauses in state 7.
				if (this.offsetX <= GameCanvas.exitTargets[this.variant][0]) {
					this.offsetX = GameCanvas.exitTargets[this.variant][0];
					this.phase = 0;
					this.setAnimation(7);
					this.cooldown = 30;
				}

				// A player standing on this variant's tile is carried the same 8 px, by camera or
				// by position under the usual bounds.
				if (GameCanvas.onSpecialTile && GameCanvas.lastTileValue == this.variant) {
					if (GameCanvas.cameraX - 8 >= 0 && GameCanvas.playerX < 192) {
						GameCanvas.cameraX -= 8;
					}
					else {
						GameCanvas.playerX -= 8;
					}
				}

				GameCanvas.setChestPosition(this.variant, oldX, oldY);
			}
			else if (this.phase == 0) {
				this.offsetX += 8;
				if (this.offsetX >= GameCanvas.exitTargets[this.variant][1]) {
					this.offsetX = GameCanvas.exitTargets[this.variant][1];
					this.phase = 1;
					this.setAnimation(7);
					this.cooldown = 30;
				}

				if (GameCanvas.onSpecialTile && GameCanvas.lastTileValue == this.variant) {
					if (GameCanvas.cameraX + 8 <= GameCanvas.mapWidth - GameCanvas.SCREEN_WIDTH && GameCanvas
							.playerX > 48) {
						GameCanvas.cameraX += 8;
					}
					else {
						GameCanvas.playerX += 8;
					}
				}

				GameCanvas.setChestPosition(this.variant, oldX, oldY);
			}
			else if (this.phase == 2) {
				this.offsetY -= 8;
				if (this.offsetY <= GameCanvas.exitTargets[this.variant][0]) {
					this.offsetY = GameCanvas.exitTargets[this.variant][0];
					this.phase = 3;
					this.setAnimation(7);
					this.cooldown = 30;
				}

				if (GameCanvas.onSpecialTile && GameCanvas.lastTileValue == this.variant) {
					// Vertical carry: the camera scrolls up unless it would go below 0, and then
					// the player moves instead.
					if (GameCanvas.cameraY - 8 < 0) {
						GameCanvas.playerY -= 8;
					}
					else {
						GameCanvas.cameraY -= 8;
					}
				}

				GameCanvas.setChestPosition(this.variant, oldX, oldY);
			}
			else if (this.phase == 3) {
				this.offsetY += 8;
				if (this.offsetY >= GameCanvas.exitTargets[this.variant][1]) {
					this.offsetY = GameCanvas.exitTargets[this.variant][1];
					this.phase = 2;
					this.setAnimation(7);
					this.cooldown = 30;
				}

				if (GameCanvas.onSpecialTile && GameCanvas.lastTileValue == this.variant) {
					if (GameCanvas.cameraY + 8 > GameCanvas.mapHeight - GameCanvas.SCREEN_HEIGHT) {
						GameCanvas.playerY += 8;
					}
					else {
						GameCanvas.cameraY += 8;
					}
				}

				GameCanvas.setChestPosition(this.variant, oldX, oldY);
			}
		}
		else {
			// Any other state simply loops.
			this.setAnimation(this.state);
		}

	}

	/**
	 * Draws nothing while hidden; otherwise the sheet draws the current state and frame at x, y.
	 */
	public final void drawFrame(int x, int y, Graphics g) {
		if (this.visible) {
			GameCanvas.sprites[this.type].drawFrame(this.type, this.state, this.frame, x,
			                                        y, g);
		}
	}

	/**
	 * Same as drawFrame, but the frame is cut from the given image.
	 */
	public final void drawFrameFromImage(Image image, int x, int y, Graphics g) {
		if (this.visible) {
			GameCanvas.sprites[this.type].drawImageFrame(image, this.state, this.frame, x,
			                                             y, g);
		}
	}
}
