/*
 * Keeps a fixed array of up to 1000 creatures, a list of stage players, and a per-tick list
 * (updateOrder) of the creature indices that get updated and drawn. Each tick, tick rebuilds that
 * list from the layer-27 creature, every creature in view and, for some creatures, their linked
 * entities. It then runs two physics-and-update passes over the listed creatures. drawEntities
 * draws the list in layers with an optional overlay sprite between them, and clearStages or
 * stopManager dispose everything. All state is static, so the order of init and clear calls
 * decides what the draw and tick methods may index.
 */
package Norlania.FurryLegends;

import widget.Graphics;

public final class EntityManager {
	/**
	 * Turns rendering off, disposes the overlay, then lets clearStages dispose every creature and
	 * drop the stage and tile data.
	 */
	public static void stopManager() {
		EntityManager.active = false;
		if (EntityManager.overlay != null) {
			EntityManager.overlay.dispose();
		}
		EntityManager.overlay = null;
		clearStages();
	}

	public static void setStageIndex(final int currentStageIndex) {
		EntityManager.currentStageIndex = currentStageIndex;
	}

	/**
	 * Places the overlay at a fixed screen offset and starts it three frames before the end of
	 * sequence 0; with 10 frames it starts on frame 7.
	 */
	public static void showOverlay(final int offsetX, final int offsetY) {
		EntityManager.offsetX = offsetX;
		EntityManager.offsetY = offsetY;
		(EntityManager.overlay = new AnimatedSprite(227, 0, true, 7)).getAnimation().setSequence(0);
		EntityManager.overlay.getAnimation().setFrame(EntityManager.overlay.getAnimation().getFrameCount() - 3);
	}

	/**
	 * No bounds check; stages must come from initStages and setStage first, because clearStages
	 * leaves the array null.
	 */
	public static Player getCurrentStage() {
		return EntityManager.stages[EntityManager.currentStageIndex];
	}

	/**
	 * Returns the slot used, or -1 once all slots are filled; the creature is told its own slot.
	 * With three entities it goes into slot 3 and 3 is returned.
	 */
	public static int addEntity(final Creature creature) {
		if (EntityManager.entityCount == EntityManager.entities.length) {
			return -1;
		}
		(EntityManager.entities[EntityManager.entityCount] = creature).setIndexA(EntityManager.entityCount);
		++EntityManager.entityCount;
		return EntityManager.entityCount - 1;
	}

	/**
	 * Restores every field to its start value but does not dispose the creatures it drops, unlike
	 * clearEntities.
	 */
	public static void resetEntities() {
		EntityManager.entities = new Creature[1000];
		EntityManager.entityCount = 0;
		EntityManager.stages = null;
		EntityManager.currentStageIndex = 0;
		EntityManager.tileData = null;
		EntityManager.stageLoaded = 0;
		EntityManager.timerTicks = 0;
		EntityManager.tickRate = 40;
		EntityManager.updateOrder = new int[200];
		EntityManager.activeCount = 0;
		EntityManager.focusIndex = -1;
		EntityManager.active = false;
		EntityManager.overlay = null;
		EntityManager.offsetX = 0;
		EntityManager.offsetY = 0;
	}

	/**
	 * n stage slots are created. tileData gets n2 rows, left unallocated.
	 */
	public static void initStages(final int n, final int n2, final int n3, final int n4) {
		// Any stage loaded before is torn down first, so this also empties the entity table.
		clearStages();
		EntityManager.stages = new Player[n];
		EntityManager.currentStageIndex = 0;
		EntityManager.tileData = new short[n2][];
	}

	public static void setStage(final int n, final Player player) {
		EntityManager.stages[n] = player;
	}

	/**
	 * focusIndex is set by tick to the layer-27 creature, or -1 when there is none.
	 */
	public static void renderFocus(final Graphics graphics) {
		if (EntityManager.focusIndex > -1) {
			EntityManager.entities[EntityManager.focusIndex].renderGround(graphics);
		}
	}

	public static void setActive(final boolean active) {
		EntityManager.active = active;
	}

	/**
	 * Links every listed entity to each other one and passes the group size minus one; for {4, 7,
	 * 9}, entity 4 gets links to 7 and 9, each with count 2.
	 */
	public static void linkEntities(final int[] array) {
		for (int i = 0; i < array.length; ++i) {
			for (int j = 0; j < array.length; ++j) {
				if (i != j) {
					EntityManager.entities[array[i]].addLink(array[j], array.length - 1);
				}
			}
		}
	}

	public static void clearEntities() {
		if (EntityManager.entities != null) {
			// Walks the whole array, not just entityCount, so stray slots are disposed too.
			for (int i = 0; i < EntityManager.entities.length; ++i) {
				if (EntityManager.entities[i] != null) {
					EntityManager.entities[i].dispose();
				}
				EntityManager.entities[i] = null;
			}
		}
		EntityManager.entityCount = 0;
	}

	public static void drawEntities(final Graphics graphics) {
		if (Cache.effects.size() != 0) {
			Cache.updateEffects(graphics);
		}
		// The list is walked back to front: layer 0 goes below the overlay and layer 1 above it.
		for (int i = EntityManager.activeCount; --i >= 0;) {
			final Creature creature = EntityManager.entities[EntityManager.updateOrder[i]];
			if (creature != null && creature.getLayer() == 0) {
				creature.render(graphics);
			}
		}
		if (EntityManager.overlay != null) {
			EntityManager.overlay.draw(graphics, EntityManager.offsetX, EntityManager.offsetY);
		}
		for (int j = EntityManager.activeCount; --j >= 0;) {
			final Creature creature2 = EntityManager.entities[EntityManager.updateOrder[j]];
			if (creature2 != null && creature2.getLayer() == 1) {
				creature2.render(graphics);
			}
		}
		final int targetIndex2 = getCurrentStage().attackTarget;
		// The target marker shows only when the stage has a target, its combo index is 0 and no
		// session is running; layer 9 targets draw it 24 pixels lower.
		if (targetIndex2 > -1 && getCurrentStage().getComboIndex() == 0 && !Session.isRunning()) {
			if (EntityManager.entities[targetIndex2].layer == 9) {
				getCurrentStage().baseAnim.draw(graphics, EntityManager.entities[targetIndex2].screenPos.x, EntityManager.entities[targetIndex2].screenPos.y + 24);
			} else if (EntityManager.entities[targetIndex2].layer == 30) {
				getCurrentStage().baseAnim.draw(graphics, EntityManager.entities[targetIndex2].screenPos.x, EntityManager.entities[targetIndex2].screenPos.y);
			} else {
				getCurrentStage().baseAnim.draw(graphics, EntityManager.entities[targetIndex2].screenPos.x, EntityManager.entities[targetIndex2].screenPos.y);
			}
		}
	}

	public static int getEntityCount() {
		return EntityManager.entityCount;
	}

	/**
	 * Only runs while active, and it walks all registered entities rather than the active list, so
	 * each slot below entityCount must be filled.
	 */
	public static void renderEntities(final Graphics graphics) {
		if (EntityManager.active) {
			SpriteMesh.setColor(0);
			EntityManager.renderer.setBounds(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			EntityManager.renderer.emit();
			for (int i = EntityManager.entityCount; --i >= 0;) {
				if (EntityManager.entities[i].layer == 0) {
					EntityManager.entities[i].animator.advance(24);
					EntityManager.entities[i].render(graphics);
				}
			}
		}
	}

	public static void clearOverlay() {
		EntityManager.overlay = null;
	}

	/**
	 * Needs a live overlay; jumps to the last frame in animation mode 2.
	 */
	public static void rewindOverlay() {
		EntityManager.overlay.getAnimation().setMode(2);
		EntityManager.overlay.getAnimation().setFrame(EntityManager.overlay.getAnimation().getFrameCount() - 1);
	}

	public static void clearStages() {
		// Reset before entities are cleared so renderFocus cannot index an emptied slot.
		EntityManager.focusIndex = -1;
		clearEntities();
		// clearEntities has already nulled the slots by now, so this step mainly zeroes
		// activeCount.
		clearActiveList();
		EntityManager.stages = null;
		EntityManager.currentStageIndex = 0;
		EntityManager.tileData = null;
		EntityManager.stageLoaded = 0;
		System.gc();
	}

	public static void clearActiveList() {
		if (EntityManager.activeCount > 0) {
			Creature creature = null;
			for (int i = EntityManager.activeCount; --i >= 0;) {
				creature = EntityManager.entities[EntityManager.updateOrder[i]];
				if (creature != null) {
					creature.dispose();
				}
			}
		}
		EntityManager.activeCount = 0;
	}

	public static Player[] getStages() {
		return EntityManager.stages;
	}

	public static void tick() {
		int hazardY = Integer.MAX_VALUE;
		if (EntityManager.overlay != null) {
			EntityManager.overlay.update();
		}
		Cache.updateAll();
		// In game-over mode only the overlay and Cache advance; the active list from the last tick
		// is kept.
		if (GameState.getMode() != GameState.MODE_GAME_OVER) {
			Creature creature = null;
			int slowFocus = 0;
			// The active list is rebuilt from scratch on every tick.
			EntityManager.activeCount = 0;
			EntityManager.tickRate = 45;
			final Player currentStage = getCurrentStage();
			currentStage.threshold = Integer.MAX_VALUE;
			currentStage.attackTarget = -1;
			currentStage.collectPickups();
			final int playerFacing = getCurrentStage().facing;
			EntityManager.timerTicks += EntityManager.tickRate;
			EntityManager.timerTicks /= 18;
			EntityManager.focusIndex = -1;
			for (int i = 0; i < EntityManager.entityCount; ++i) {
				creature = EntityManager.entities[i];
				if (creature.layer == 27) {
					hazardY = creature.getPosition().y;
					EntityManager.focusIndex = i;
					creature.fallDivisor = 1;
					// A layer-27 creature that drifts more than 360448 units from the stage in y
					// is moved to 327680 below the stage position.
					if (Math.abs(hazardY - currentStage.getPosition().y) > 360448) {
						creature.getPosition().y = currentStage.getPosition().y + 327680;
						hazardY = creature.getPosition().y;
					}
					creature.think();
					boolean listed = false;
					for (int n2 = EntityManager.activeCount; --n2 >= 0;) {
						listed |= EntityManager.updateOrder[n2] == i;
					}
					if (!listed) {
						EntityManager.updateOrder[EntityManager.activeCount] = i;
						++EntityManager.activeCount;
					}
				} else if (creature.checkInView(playerFacing)) {
					// Any in-view creature on layer 19, 5 or 6 makes the focus creature fall three
					// times slower after the loop.
					switch (creature.layer) {
					case 19:
					case 5:
					case 6:
						slowFocus = 1;
						break;
					}
					boolean isNew = true;
					for (int n2 = EntityManager.activeCount; --n2 >= 0;) {
						if (EntityManager.updateOrder[n2] == i) {
							isNew = false;
							break;
						}
					}
					if (isNew) {
						EntityManager.updateOrder[EntityManager.activeCount] = i;
						++EntityManager.activeCount;
					}
					boolean pullLinks = false;
					// Creatures in action state 5, 6, 9 or 13, or on layer 11 or 7, also list
					// their linked entities, so those update even out of view.
					switch (creature.actionState) {
					case 5:
					case 6:
					case 13:
					case 9: {
						pullLinks = true;
						break;
					}
					}
					switch (creature.layer) {
					case 11:
					case 7: {
						pullLinks = true;
						break;
					}
					}
					if (pullLinks) {
						final int[] links = creature.linkedIndices;
						if (links != null) {
							for (int k = links.length; --k >= 0;) {
								final int link = links[k];
								boolean linkIsNew = true;
								for (int m = EntityManager.activeCount; --m >= 0;) {
									if (EntityManager.updateOrder[m] == link) {
										linkIsNew = false;
										break;
									}
								}
								if (linkIsNew) {
									EntityManager.updateOrder[EntityManager.activeCount] = link;
									++EntityManager.activeCount;
								}
							}
						}
					}
				}
				// Creatures marked inRange think whether or not they are in view.
				if (creature.inRange) {
					creature.checkTargets();
					creature.think();
				}
			}
			if (slowFocus != 0 && EntityManager.focusIndex > -1) {
				EntityManager.entities[EntityManager.focusIndex].fallDivisor = 3;
			}
			// Stays Integer.MAX_VALUE when no layer-27 creature exists.
			getCurrentStage().hazardY = hazardY;
			// Each pass updates every listed creature that is not dead by tickRate, which was set
			// to 45 above.
			for (int pass = 0; pass < 2; ++pass) {
				// The physics world steps the listed creatures before each pass.
				GameState.level.step(EntityManager.updateOrder);
				for (int k = EntityManager.activeCount; --k >= 0;) {
					final Creature creature2 = EntityManager.entities[EntityManager.updateOrder[k]];
					if (!creature2.isDead) {
						creature2.update(EntityManager.tickRate);
					}
				}
			}
			EntityManager.timerTicks = EntityManager.tickRate % 18;
		}
	}

	/**
	 * Slots are never freed one by one, so an index from addEntity stays valid until the whole
	 * table is cleared.
	 */
	public static Creature[] entities = new Creature[1000];
	public static int entityCount;
	public static Player[] stages;
	public static int currentStageIndex;
	public static short[][] tileData;
	public static int stageLoaded;
	public static int timerTicks;
	public static int tickRate = 40;
	public static final SpriteMesh renderer = new SpriteMesh();
	/**
	 * Only the first activeCount entries are valid; each is an index into entities and appears
	 * once.
	 */
	public static int[] updateOrder = new int[200];
	public static int activeCount = 0;
	public static int focusIndex = -1;
	/**
	 * Gates renderEntities only; drawEntities ignores it.
	 */
	public static boolean active;
	public static AnimatedSprite overlay;
	public static int offsetX;
	public static int offsetY;
}
