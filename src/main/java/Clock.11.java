import javax.microedition.lcdui.Canvas;

public final class Clock extends Canvas
{
	protected static final byte ACTION_DEFEND = 3;
	protected static final byte ACTION_NONE2 = -79;

	static byte screenState = -4;
	static byte previousState = -4;
	static int frameCount = 0;
	static int curPage = 0;
	static int charIndex = 0;
	boolean needsRedraw2 = false;
	/**
	 * Seven slots holding fighter ids, with -1 for empty. The first three are the active line.
	 */
	public static byte[] partySlots = { -1, -1, -1, -1, -1, -1, -1 };
	static byte lockTimer;
	GameWorld game;
	static MidiPlayer menu = new MidiPlayer();
	static SmsPayment audioPlayer;
	byte nextState;
	byte[] buff = new byte[3];
	byte menuIndex2;
	String[] labels2 = { "", "", "", "", "" };
	byte skillCursor = 1;
	byte skillHero = 0;
	static byte[][] levelTable = new byte[5][15];
	int scrollOffset2 = 0;
	int animTick = 0;
	byte[] damageValues = { 11, 9, 7 };
	byte previousTab = 1;
	byte[] costBuf = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	boolean shortageShown = false;
	/**
	 * One row per crafting tab, 0..2. Each entry is both a recipe index and an item id.
	 */
	byte[][] cardTable = { { 42, 43, 44, 45, 46, 0, 1, 3, 4 }, { 47, 48, 49, 7, 8, 2 },
			{ 50, 51, 52, 10, 11, 12, 13, 14 } };
	static byte cursorRow = 0;
	int confirmPending = 0;
	static byte[] buffer = new byte[20];
	static byte countA = 0;
	static byte[] extraData = new byte[70];
	static byte countB = 0;
	static byte ticketIndex = 0;
	static byte inviteFlag = 0;
	static boolean inviting = false;
	byte ticketCost = 0;
	/**
	 * Cost per ticket entry, looked up by ticketIndex.
	 */
	byte[] ticketCosts = { 1, 1, 1, 2, 3, 3, 3, 4, 4, 5, 5, 5, 6, 7, 6, 6, 7, 7, 7, 7, 1 };
	byte editStep = 0;
	byte swapSource = -1;
	static boolean confirmDialog = false;
	boolean dropAllowed = true;
	boolean cancelSwap = false;
	byte slotColumn = 0;
	byte chosenColumn = 0;
	static boolean editArmed = false;
	/**
	 * One row per party id and one column per slotColumn 0..2.
	 */
	byte[][] slotSettings = { { 0, 3, 0 }, { 0, 3, 0 }, { 0, 3, 0 }, { 0, 3, 0 }, { 0, 3, 0 } };
	int cursorIndex = 0;
	String[] itemNames = { "", "", "", "", "", "", "", "", "", "" };
	static int heroIndex = 0;
	static int selectedHero = 0;
	static int equipScroll = 0;
	static int activeMode = 0;
	static boolean confirmMode = false;
	boolean dialogOpen = false;
	byte equipSlot = 2;
	byte slotChoice = 0;
	boolean equipPending = false;
	boolean dialogOpen2 = false;
	byte optionFlag = 0;
	static byte selectedCell;
	byte[][] tabItems = new byte[5][48];
	byte[][] tabSlots = new byte[5][48];
	int selectedEntry = 0;
	byte[][] shopItems;
	byte[][] bitmapTable;
	byte buyCount;
	byte optionIndex;
	byte optionMax;
	byte confirmChoice;
	byte equipHero;
	static boolean actionConfirmed;
	byte skillScroll;
	boolean pendingRefresh;
	byte saveSlot;
	boolean inDialog;
	int tick = 0;
	boolean fromSubMenu = false;
	static byte messageTimer = 0;
	static int choiceIndex;
	static String[] labels;
	static String[] dialogLines;
	static int pageIndex;
	static boolean confirmPressed;
	int pageCount;
	static boolean keyReceived;
	public static boolean fireHeld = false;
	boolean replaceConfirmed = false;
	int equipPhase = 0;
	static boolean pauseActive = false;
	public static byte lastSelection;
	public static boolean gameOver;
	byte previousState2;
	static boolean featureEnabled = false;
	static byte shopOptionCount = 3;
	String[] gameTitles = { "\u5251\u4fa3\u60c5\u7f18II-\u9b54\u795e\u81f3\u5c0a\u4f20",
			"\u62f3\u738b2009-\u5357\u62f3\u5317\u817f", "\u7bee\u7403\u9ad8\u624b-\u5927\u704c\u7bee" };

	/**
	 * Routes one key press to the handler for the current screenState. Keys 48 to 57 are
	 * Canvas.KEY_NUM0 to KEY_NUM9, so 50, 52, 54, 56 and 53 are the 2, 4, 6, 8 and 5 keys, and
	 * each is paired with a negative device code. A press is dropped while a dialog is showing
	 * (except on screen 9), while paused, while StepTimer.stepCount is positive, or while
	 * messageTimer or lockTimer is running or the game is over.
	 */
	public void keyPressed(int key) {
		boolean handled = false;
		// While a dialog is shown, keys only advance it.
		if (dialogLines != null && screenState != 9) {
			switch (key) {
			case -5:
			case 53:
				confirmPressed = true;
				break;
			default:
				break;
			}
			if (screenState != 9) {
				handled = true;
			}
		}
		if (handled) {
			return;
		}
		// While paused, a fresh key is ignored unless a dialog is up, the game is over or the
		// screen is 26. A replayed held key still gets through.
		if (!GameWorld.keyHeld && pauseActive && dialogLines == null && !gameOver && screenState != 26) {
			return;
		}
		// A replayed held key replaces the incoming code with the mapped last key. Everything
		// below therefore sees the mapped code.
		if (GameWorld.keyHeld) {
			key = GameWorld.mapKey(GameWorld.lastKey);
		}
		if (StepTimer.stepCount > 0) {
			return;
		}
		// Only this path marks keyReceived and fireHeld. Presses dropped by a running message or
		// lock timer leave both unchanged.
		if (messageTimer <= 0 && lockTimer <= 0 && !gameOver) {
			if (key == -5 || key == 53 || key == -6) {
				fireHeld = true;
			}
			keyReceived = true;
			switch (screenState) {
			case -79:
				switch (key) {
				case -7:
					setState((byte) 17);
					break;
				case -6:
					setState(previousState);
					break;
				default:
					break;
				}
				break;
			case -68:
				switch (key) {
				case -7:
					setState(previousState);
					break;
				case -6:
					setState((byte) 18);
					break;
				default:
					break;
				}
				break;
			case -5:
				setState((byte) -4);
				break;
			case -4:
				SplashScreen.handleKey(key);
				break;
			case -3:
				setState((byte) -2);
				break;
			case -2:
				switch (key) {
				case -7:
					// This key starts the game muted. The field and the player volume are both set
					// so they agree.
					MidiPlayer.setVolume(0);
					MidiPlayer.volume = 0;
					MidiPlayer.play(1, -1);
					setState((byte) -1);
					break;
				case -6:
				case -5:
				case 53:
					MidiPlayer.play(1, -1);
					setState((byte) -1);
					break;
				default:
					break;
				}
				break;
			case -1:
				// Screen -1 ignores keys until frameCount reaches 5.
				if (frameCount >= 5) {
					setState((byte) 2);
				}
				break;
			case 0:
				switch (key) {
				case -6:
					setState((byte) 2);
					break;
				default:
					break;
				}
				break;
			case 2:
				switch (key) {
				case -6:
				case -5:
				case 53:
					switch (frameCount) {
					case 0:
						saveSlot = 0;
						setState((byte) 27);
						break;
					case 1:
						this.game.startNewGame();
						setState((byte) 1);
						GameWorld.pendingStop = true;
						break;
					case 2:
						GameMIDlet.instance.openPortal();
						break;
					case 3:
						setState((byte) 4);
						break;
					case 4:
						setState((byte) 5);
						break;
					case 5:
						setState((byte) 6);
						break;
					case 6:
						setState((byte) -79);
						break;
					default:
						break;
					}
					break;
				case -4:
				case 54:
					// frameCount is the main menu cursor and wraps through 0..6. Each index
					// selects one branch of the switch above.
					frameCount = frameCount == 6 ? 0 : frameCount + 1;
					break;
				case -3:
				case 52:
					frameCount = frameCount == 0 ? 6 : frameCount - 1;
					break;
				default:
					break;
				}
				break;
			case 3:
				switch (key) {
				case -11:
				case -7:
					setState((byte) 29);
					menuIndex2 = 0;
					break;
				case -6:
				case -5:
				case 53:
					switch (frameCount) {
					case 0:
						setState((byte) 7);
						break;
					case 1:
						saveSlot = 0;
						setState((byte) 12);
						break;
					case 2:
						setState((byte) 27);
						break;
					case 3:
						setState((byte) 5);
						break;
					case 4:
						setState((byte) 4);
						break;
					case 5:
						setState((byte) -68);
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					// frameCount wraps through 0..5 on this menu.
					frameCount = frameCount == 5 ? 0 : frameCount + 1;
					break;
				case -1:
				case 50:
					frameCount = frameCount == 0 ? 5 : frameCount - 1;
					break;
				default:
					break;
				}
				break;
			case 4:
				switch (key) {
				case -11:
				case -7:
					setState(previousState);
					break;
				case -4:
				case 54:
					// Volume moves in steps of 20 and stops at 0 and 100 when it starts from a
					// multiple of 20. For example, 80 becomes 100, and 100 stays at 100.
					MidiPlayer.volume = (byte) (MidiPlayer.volume == 100 ? 100 : MidiPlayer.volume + 20);
					MidiPlayer.setVolume(MidiPlayer.volume);
					break;
				case -3:
				case 52:
					MidiPlayer.volume = (byte) (MidiPlayer.volume == 0 ? 0 : MidiPlayer.volume - 20);
					MidiPlayer.setVolume(MidiPlayer.volume);
					break;
				default:
					break;
				}
				break;
			case 5:
			case 6:
				switch (key) {
				case -7:
					setState(previousState);
					break;
				case -4:
				case 54:
					// Pages are clamped to 0..pageCount - 1 and do not wrap.
					if (frameCount < pageCount - 1) {
						frameCount++;
					}
					break;
				case -3:
				case 52:
					if (frameCount > 0) {
						frameCount--;
					}
					break;
				default:
					break;
				}
				break;
			case 7:
				this.game.handleKey(key);
				// The world sees every key first. The menu key is only looked at when no script is
				// running, or for a replayed held key.
				if (!EventScript.idle && !GameWorld.keyHeld) {
					break;
				}
				switch (key) {
				case -6:
					if (GameWorld.maps[GameWorld.mapIndex].allowMenu) {
						setState((byte) 28);
						resetSelection();
						this.buff = new byte[GameWorld.partyIds.length];
						// Party order with ids 2 and 3 swapped for display.
						for (int j = 0; j < GameWorld.partyIds.length; j++) {
							this.buff[j] = GameWorld.partyIds[j];
							if (GameWorld.partyIds[j] == 3) {
								this.buff[j] = 2;
							}
							if (GameWorld.partyIds[j] == 2) {
								this.buff[j] = 3;
							}
						}
						System.gc();
						menuIndex2 = 0;
						// With nextState 29, screen 28 opens the in-game menu with its cursor at
						// the top.
						nextState = 29;
					}
					break;
				default:
					break;
				}
				break;
			case 8:
				EventScript.step = 1;
				setState((byte) 18);
				break;
			case 9:
				switch (key) {
				case -7:
					// previousState2 is restored directly rather than through setState, and music
					// resumes.
					screenState = previousState2;
					MidiPlayer.resume();
					break;
				default:
					break;
				}
				break;
			case 10:
			case 21:
				switch (key) {
				case -5:
				case 53:
					confirmPressed = true;
					break;
				default:
					break;
				}
				break;
			case 11:
				switch (key) {
				case -6:
				case -5:
				case 53:
					setState((byte) 7);
					GameWorld.openMenu();
					break;
				case -2:
				case 56:
					// choiceIndex is clamped to the labels range and does not wrap.
					choiceIndex = Math.min(choiceIndex + 1, labels.length - 1);
					break;
				case -1:
				case 50:
					choiceIndex = Math.max(choiceIndex - 1, 0);
					break;
				default:
					break;
				}
				break;
			case 12:
			case 27:
				switch (key) {
				case -7:
					if (!inDialog) {
						setState(previousState);
					}
					break;
				case -6:
				case -5:
				case 53:
					// On screen 12 confirm only sets inDialog. While it is set, back and slot
					// changes are ignored.
					if (screenState == 12) {
						inDialog = true;
						break;
					}
					if (screenState == 27) {
						// load game
						if (loadRecord(saveSlot, true)) {
							GameWorld.pendingStop = true;
							setState((byte) 1);
						} else {
							showMessage(new String[] { "\u6ca1\u6709\u8bb0\u5f55" });
						}
					}
					break;
				case -2:
				case -1:
				case 50:
				case 56:
					if (!inDialog) {
						// There are two save slots, 0 and 1. frameCount mirrors the slot for the
						// highlight.
						saveSlot = (byte) (saveSlot == 0 ? 1 : 0);
						frameCount = saveSlot;
					}
					break;
				default:
					break;
				}
				break;
			case 17:
				switch (key) {
				case -7:
					GameMIDlet.exit();
					break;
				case -6:
					GameMIDlet.instance.openPortal();
					GameMIDlet.exit();
					break;
				default:
					break;
				}
				break;
			case 19:
				this.game.battle.handleKey(key);
				break;
			case 24:
				switch (key) {
				case -7:
					setState((byte) 14);
					break;
				case -6:
					// The coin check comes before the deduction, so this path never takes coins
					// below zero. Every unit comes back with action 0 and gauge 50.
					if (GameWorld.coins >= 12000) {
						showMessage(new String[] { "\u6d88\u801712000\u91d1\u5e01\u590d\u6d3b",
								"\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f\uff01" });
						GameWorld.coins -= 12000;
						// Revive every unit at full health.
						for (int i21 = 0; i21 < Battle.units.length; i21++) {
							Fighter unit = Battle.units[i21];
							unit.hp = Battle.units[i21].maxHp;
							Battle.units[i21].setAction((byte) 0);
							Battle.units[i21].gauge = 50;
						}
						setState((byte) 19);
						break;
					}
					showMessage(new String[] { "\u94b1\u4e0d\u591f\u4e86" });
					break;
				default:
					break;
				}
				break;
			case 25:
				switch (key) {
				case -6:
					setState((byte) 7);
					break;
				case -2:
				case 56:
					frameCount--;
					break;
				case -1:
				case 50:
					frameCount++;
					break;
				default:
					break;
				}
				break;
			case 26:
				if (lastSelection == 4) {
					lastSelection = 10;
				}
				break;
			case 29:
				switch (key) {
				case -7:
					menuIndex2 = 0;
					setState((byte) 28);
					nextState = 7;
					break;
				case -6:
				case -5:
				case 53:
					switch (menuIndex2) {
					case 0:
						this.buff = new byte[GameWorld.partyIds.length];
						for (int j = 0; j < GameWorld.partyIds.length; j++) {
							this.buff[j] = GameWorld.partyIds[j];
							if (GameWorld.partyIds[j] == 3) {
								this.buff[j] = 2;
							}
							if (GameWorld.partyIds[j] == 2) {
								this.buff[j] = 3;
							}
						}
						setState((byte) 33);
						break;
					case 1:
						cursorIndex = 0;
						slotColumn = 0;
						selectedHero = 0;
						confirmDialog = false;
						resetState();
						setState((byte) 48);
						break;
					case 2:
						buildItemNames();
						buildSlotLists();
						scrollOffset2 = -65;
						animTick = 0;
						fromSubMenu = true;
						setState((byte) 31);
						selectedCell = 0;
						break;
					case 3:
						if (!featureEnabled) {
							showMessage(new String[] { "\u6b64\u529f\u80fd\u672a\u5f00\u542f!" });
							return;
						}
						resetSelection();
						refreshSkillTree();
						skillHero = GameWorld.partyIds[0];
						scrollOffset2 = -60;
						animTick = 0;
						System.gc();
						setState((byte) 50);
						skillScroll = 0;
						break;
					case 4:
						shortageShown = false;
						resetCounters();
						loadItemNames();
						setState((byte) 49);
						break;
					// countA entries of buffer index into placeNames. If the array cannot be
					// built, control returns to screen 2. If a lookup fails, the ticket screen 34
					// opens at the first entry instead.
					case 5: {
						cursorIndex = 0;
						confirmPending = 0;
						int j;
						try {
							itemNames = new String[countA];
							j = 0;
						} catch (Exception localException) {
							setState((byte) 2);
							return;
						}
						try {
							for (; j < itemNames.length; j++) {
								itemNames[j] = placeNames[buffer[j]];
							}
						} catch (Exception localException) {
							ticketIndex = 0;
							setState((byte) 34);
							return;
						}
						cursorRow = 0;
						pageIndex = 0;
						setState((byte) 47);
						break;
					}
					case 6:
						setState((byte) 3);
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					menuIndex2 = (byte) (menuIndex2 == 6 ? 0 : menuIndex2 + 1);
					break;
				case -1:
				case 50:
					menuIndex2 = (byte) (menuIndex2 == 0 ? 6 : menuIndex2 - 1);
					break;
				default:
					break;
				}
				break;
			case 30:
			case 35:
			case 56:
				switch (key) {
				case -7:
					setState(previousState);
					// Returning restores the list's tab from curPage, or the equipment slot from
					// charIndex when the previous screen was 56.
					frameCount = curPage;
					if (previousState == 56) {
						frameCount = charIndex;
					}
					break;
				case -6:
				case -5:
				case 53:
					switch (optionIndex) {
					case 0:
						setState(previousState);
						frameCount = curPage;
						if (previousState == 56) {
							frameCount = charIndex;
						}
						break;
					case 1:
						if (optionMax == 1) {
							if (screenState == 56) {
								setState((byte) 31);
								frameCount = 3;
								break;
							}
							if (screenState != 30) {
								setState((byte) 36);
								confirmChoice = 0;
								break;
							}
							refreshEquipment(GameWorld.fighters[GameWorld.partyIds[equipHero]]);
							activeMode = 0;
							confirmMode = true;
							setState((byte) 33);
							equipPending = false;
							cursorIndex = 0;
							frameCount = charIndex;
							break;
						}
						// In battle, an item of type 2 applies to every living unit at once. Any
						// other type goes to single-target selection in phase 21.
						if (Battle.usingItem) {
							Battle.setItem(tabItems[Battle.itemTab][cursorIndex]);
							setState((byte) 19);
							if (GameWorld.items[tabItems[Battle.itemTab][cursorIndex]].type != 2) {
								Battle.phase = 21;
								Battle.selectingTarget = true;
								Battle.targetIndex = 0;
								Battle.targetScroll = 0;
								break;
							}
							actionConfirmed = true;
							// Collect every living unit as a target.
							byte count = 0;
							// Two passes: the first sizes targetList and the second fills it in
							// unit order. With no living unit the list is empty.
							for (int i3 = 0; i3 < Battle.units.length; i3++) {
								if (Battle.units[i3].hp > 0) {
									count++;
								}
							}
							Battle.targetList = new byte[count];
							byte next = 0;
							for (int i3 = 0; i3 < Battle.units.length; i3++) {
								if (Battle.units[i3].hp > 0) {
									Battle.targetList[next] = (byte) i3;
									next++;
								}
							}
							Battle.phase = 9;
							Battle.targetIndex = 0;
							Battle.targetScroll = 0;
							this.game.useItem(selectedCell, 1, (byte) 31, false);
							break;
						}
						if (screenState == 56) {
							setState((byte) 31);
							frameCount = 3;
							break;
						}
						useSelectedItem();
						break;
					case 2:
						if (screenState == 56) {
							setState((byte) 57);
						} else {
							setState((byte) 36);
						}
						pageIndex = 0;
						cursorIndex = 0;
						cursorRow = 0;
						confirmChoice = 0;
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					// optionIndex cycles through 0..optionMax inclusive, so optionMax 1 means two
					// entries.
					optionIndex = (byte) (optionIndex == optionMax ? 0 : optionIndex + 1);
					break;
				case -1:
				case 50:
					optionIndex = (byte) (optionIndex == 0 ? (int) optionMax : optionIndex - 1);
					break;
				default:
					break;
				}
				break;
			case 31:
			case 43:
				switch (key) {
				case -7:
					if (Battle.usingItem) {
						setState((byte) 19);
						Battle.usingItem = false;
						break;
					}
					if (!equipPending && previousState != 33) {
						if (fromSubMenu) {
							setState((byte) 29);
						} else {
							setState((byte) 7);
						}
						fromSubMenu = false;
						menuIndex2 = 0;
						break;
					}
					setState((byte) 33);
					frameCount = charIndex;
					equipPending = false;
					break;
				case -6:
				case -5:
				case 53:
					// Screen 43 keeps the tab in curPage and the chosen cell and entry before
					// moving to 44. The return skips the keyHeld reset.
					if (screenState == 43 && itemNames.length > 0) {
						selectedCell = (byte) cursorIndex;
						selectedEntry = tabSlots[frameCount][cursorIndex];
						curPage = frameCount;
						setState((byte) 44);
						return;
					}
					if (itemNames.length > 0) {
						// frameCount is the bag tab 0..3 here. Tab 1 opens the item options, and
						// tab 3 opens the equip view only while equipPending is set.
						if (frameCount == 1) {
							optionIndex = 0;
							optionMax = 0;
							curPage = frameCount;
							selectedCell = tabSlots[1][cursorIndex];
							setState((byte) 35);
						}
						if (frameCount == 3 && equipPending) {
							optionIndex = 0;
							optionMax = 0;
							confirmMode = true;
							curPage = frameCount;
							selectedCell = tabSlots[3][cursorIndex];
							showStats(currentSlotStats());
							setState((byte) 30);
							frameCount = curPage;
						}
					}
					break;
				case -4:
				case 54:
					if (!Battle.usingItem && previousState != 33) {
						// Tabs wrap through 0..3. Switching is blocked while an item is being used
						// in battle or when the bag was opened from screen 33.
						frameCount = frameCount + 1 > 3 ? 0 : frameCount + 1;
						scrollOffset2 = -60;
						animTick = 0;
						buildSlotLists();
						break;
					}
					return;
				case -3:
				case 52:
					if (!Battle.usingItem && previousState != 33) {
						frameCount = frameCount - 1 < 0 ? 3 : frameCount - 1;
						scrollOffset2 = -60;
						animTick = 0;
						buildSlotLists();
						break;
					}
					return;
				case -2:
				case 56:
					// Five visible rows: cursorIndex is the entry, pageIndex the first entry shown
					// and cursorRow the row 0..4. With 8 entries and the cursor moving from 4 to
					// 5, pageIndex becomes 1 and cursorRow stays at 4.
					if (cursorIndex >= 4 && pageIndex + 5 < itemNames.length) {
						pageIndex++;
					}
					if (cursorIndex < itemNames.length - 1) {
						cursorIndex++;
						scrollOffset2 = -60;
						animTick = 0;
					}
					if (cursorRow < 4 && cursorRow < itemNames.length - 1) {
						cursorRow++;
					}
					break;
				case -1:
				case 50:
					if (cursorIndex > 0) {
						cursorIndex--;
					}
					if (cursorRow > 0 && cursorIndex < 4) {
						cursorRow--;
						scrollOffset2 = -60;
						animTick = 0;
					}
					if (cursorIndex >= 4 && pageIndex > 0) {
						pageIndex--;
					}
					break;
				default:
					break;
				}
				break;
			case 33:
				switch (key) {
				case -7:
					if (Battle.usingItem) {
						Battle.usingItem = false;
						confirmMode = false;
						heroIndex = 0;
						selectedHero = 0;
						activeMode = 0;
						equipScroll = 0;
						menuIndex2 = 0;
						setState(previousState);
						break;
					}
					if (activeMode == 2) {
						activeMode = 3;
						frameCount = 0;
						break;
					}
					if (confirmMode) {
						confirmMode = false;
						break;
					}
					equipPending = false;
					confirmMode = false;
					heroIndex = 0;
					selectedHero = 0;
					activeMode = 0;
					equipScroll = 0;
					equipHero = 0;
					menuIndex2 = 0;
					setState((byte) 29);
					menuIndex2 = 0;
					break;
				case -6:
				case -5:
				case 53:
					if (activeMode == 2) {
						break;
					}
					// The first confirm fixes the hero. Later confirms act on the highlighted
					// slot: 0 and 1 open equipment selection, 2 switches to mode 1.
					if (!confirmMode) {
						confirmMode = true;
						equipHero = (byte) heroIndex;
						selectedHero = heroIndex;
						break;
					}
					if (this.dialogOpen2 && !dialogOpen) {
						dialogOpen = true;
						break;
					}
					switch (frameCount) {
					case 0:
					case 1:
						// charIndex keeps the chosen slot so the back paths and screens 36 and 57
						// can put the cursor back on it.
						equipSlot = (byte) frameCount;
						charIndex = frameCount;
						frameCount = 3;
						buildItemNames();
						buildSlotLists();
						equipPending = true;
						setState((byte) 56);
						optionIndex = 0;
						frameCount = 3;
						break;
					case 2:
						activeMode = 1;
						frameCount = 0;
						break;
					default:
						break;
					}
					break;
				case -4:
				case 54:
					if (activeMode == 2) {
						frameCount = 2;
						break;
					}
					if (!confirmMode) {
						// Before a hero is chosen, left and right cycle through the whole party
						// with wrap-around.
						heroIndex = (byte) (heroIndex == GameWorld.partyIds.length - 1 ? 0 : heroIndex + 1);
						break;
					}
					if (frameCount == 0) {
						frameCount = 1;
					}
					break;
				case -3:
				case 52:
					if (activeMode == 2) {
						frameCount = 0;
						break;
					}
					if (!confirmMode) {
						heroIndex = (byte) (heroIndex == 0 ? GameWorld.partyIds.length - 1 : heroIndex - 1);
						break;
					}
					if (frameCount == 1) {
						frameCount = 0;
					}
					break;
				case -2:
				case 56:
					if (dialogOpen) {
						optionIndex = (byte) (optionIndex == optionMax ? 0 : optionIndex + 1);
						return;
					}
					if (activeMode == 2) {
						frameCount = 3;
						break;
					}
					if (confirmMode & !this.dialogOpen2) {
						frameCount = 2;
					}
					break;
				case -1:
				case 50:
					if (dialogOpen) {
						optionIndex = (byte) (optionIndex == 0 ? (int) optionMax : optionIndex - 1);
						return;
					}
					if (activeMode == 2) {
						frameCount = 1;
						break;
					}
					if (confirmMode) {
						frameCount = 0;
					}
					break;
				default:
					break;
				}
				break;
			case 34:
				switch (key) {
				case -7:
					inviting = false;
					setState(previousState);
					ticketIndex = 0;
					break;
				case -6:
				case -5:
					// Item 53 is the invitation ticket.
					if (!hasItemOfTypeAtLeast(53, ticketCost)) {
						showMessage(new String[] { "\u62db\u5f85\u5238\u4e0d\u591f!" });
						break;
					}
					this.game.useItem(findItemSlot(53), ticketCost, screenState, true);
					inviteFlag = 1;
					inviting = true;
					for (int i3 = 0; i3 < eventRewards[ticketIndex].length; i3++) {
						GameWorld.addReward(eventRewards[ticketIndex][i3]);
					}
					GameWorld.refreshScene(false, false);
					GameWorld.startBattle = true;
					GameWorld.roaming = false;
					break;
				case -4:
				case 54:
					// ticketCosts has 21 entries, so ticketIndex must stay below 21 for the cost
					// lookup.
					if (ticketIndex < eventNames.length - 1) {
						ticketIndex++;
						ticketCost = ticketCosts[ticketIndex];
					}
					break;
				case -3:
				case 52:
					if (ticketIndex > 0) {
						ticketIndex--;
						ticketCost = ticketCosts[ticketIndex];
					}
					break;
				default:
					break;
				}
				break;
			case 36:
			case 57:
				switch (key) {
				case -7:
					if (screenState == 57) {
						setState((byte) 33);
						frameCount = charIndex;
						optionIndex = 0;
						break;
					}
					setState((byte) 31);
					frameCount = curPage;
					break;
				case -6:
				case -5:
				case 53:
					switch (confirmChoice) {
					case 0:
						if (screenState == 57) {
							setState((byte) 33);
							frameCount = charIndex;
							optionIndex = 0;
							break;
						}
						setState((byte) 31);
						frameCount = curPage;
						break;
					case 1:
						if (screenState == 57) {
							// Return the equipped item to the bag and clear the slot.
							byte[] bs = new byte[3];
							bs[0] = 1;
							bs[1] = 0;
							bs[2] = GameWorld.fighters[GameWorld.partyIds[heroIndex]].equipment[charIndex][2];
							GameWorld.giveItems(bs, GameWorld.bag);
							GameWorld.fighters[GameWorld.partyIds[heroIndex]].equipment[charIndex][0] = 0;
							GameWorld.fighters[GameWorld.partyIds[heroIndex]].recalcStats();
							setState((byte) 33);
							frameCount = charIndex;
							optionIndex = 0;
							break;
						}
						dropSelectedItem();
						break;
					default:
						break;
					}
					break;
				case -4:
				case -3:
				case 52:
				case 54:
					confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
					break;
				default:
					break;
				}
				break;
			case 37:
			case 40:
				switch (key) {
				case -7:
					// equipPhase 0 picks a hero, 1 picks a slot and 2 confirms a replacement. Back
					// steps down one phase before it leaves the screen.
					if (equipPhase == 2) {
						equipPhase = 1;
						replaceConfirmed = false;
						break;
					}
					if (equipPhase == 1) {
						equipPhase = 0;
						break;
					}
					scrollOffset2 = -60;
					animTick = 0;
					setState((byte) 31);
					frameCount = curPage;
					break;
				case -6:
				case -5:
				case 53:
					if (screenState == 37) {
						actionConfirmed = true;
						break;
					}
					if (equipPhase == 0) {
						equipPhase = 1;
						break;
					}
					if (equipPhase == 1) {
						equipSlot = slotChoice;
						// An entry [0] of 0 marks an empty equipment slot, which is equipped at
						// once. An occupied slot goes to phase 2 to ask for replacement.
						if (GameWorld.fighters[GameWorld.partyIds[equipHero]].equipment[slotChoice][0] == 0) {
							showMessage(new String[] { "\u5df2\u88c5\u5907" });
							refreshEquipment(GameWorld.fighters[GameWorld.partyIds[equipHero]]);
							setState((byte) 31);
							pageIndex = 0;
							cursorIndex = 0;
							cursorRow = 0;
							frameCount = curPage;
							equipPhase = 0;
							break;
						}
						equipPhase = 2;
						break;
					}
					if (equipPhase == 2) {
						// replaceConfirmed is set by 4/-3 and cleared by 6/-4. Confirming with it
						// cleared returns to slot selection.
						if (replaceConfirmed) {
							replaceConfirmed = false;
							showMessage(new String[] { "\u5df2\u88c5\u5907" });
							refreshEquipment(GameWorld.fighters[GameWorld.partyIds[equipHero]]);
							setState((byte) 31);
							pageIndex = 0;
							cursorIndex = 0;
							cursorRow = 0;
							frameCount = curPage;
							equipPhase = 0;
						} else {
							equipPhase = 1;
						}
					}
					break;
				case -4:
				case 54:
					if (equipPhase == 2) {
						replaceConfirmed = false;
					}
					break;
				case -3:
				case 52:
					if (equipPhase == 2) {
						replaceConfirmed = true;
					}
					break;
				case -2:
				case 56:
					if (equipPhase == 1) {
						if (screenState == 40) {
							slotChoice = 1;
							scrollOffset2 = -60;
							animTick = 0;
							break;
						}
						scrollOffset2 = -60;
						animTick = 0;
						optionFlag = 1;
						break;
					}
					// equipHero cycles over at most the first three party members. Five members
					// give 0, 1, 2; two members give 0, 1.
					equipHero = (byte) (equipHero == (GameWorld.partyIds.length > 3 ? 2 : GameWorld.partyIds.length - 1) ? 0
							: equipHero + 1);
					break;
				case -1:
				case 50:
					if (equipPhase == 1) {
						if (screenState == 40) {
							slotChoice = 0;
							scrollOffset2 = -60;
							animTick = 0;
							break;
						}
						scrollOffset2 = -60;
						animTick = 0;
						optionFlag = 0;
						break;
					}
					equipHero = (byte) (equipHero == 0
							? GameWorld.partyIds.length > 3 ? 2 : GameWorld.partyIds.length - 1
							: equipHero - 1);
					break;
				default:
					break;
				}
				break;
			case 38:
			case 41:
				switch (key) {
				case -7:
					if (screenState == 31) {
						menuIndex2 = 0;
						setState(GameWorld.inBattle ? (byte) 19 : (byte) 29);
						break;
					}
					if (screenState == 43) {
						setState((byte) 7);
						break;
					}
					if (screenState == 41) {
						setState((byte) 7);
						break;
					}
					if (screenState == 38) {
						setState(GameWorld.inBattle ? (byte) 19 : (byte) 7);
						if (GameWorld.inBattle) {
							Battle.phase = 6;
						}
					}
					break;
				case -6:
				case -5:
				case 53:
					if (screenState == 41) {
						buyCount = 1;
						// These lists show six rows, and the selected entry is cursorRow +
						// pageIndex. With pageIndex 3 and cursorRow 2, that is entry 5.
						selectedCell = (byte) (cursorRow + pageIndex);
						setState((byte) 42);
						break;
					}
					if (screenState == 38) {
						buyCount = 1;
						selectedCell = (byte) (cursorRow + pageIndex);
						setState((byte) 39);
					}
					break;
				case -2:
				case 56:
					if (cursorIndex >= 5
							&& pageIndex + 5 < (screenState == 41 ? shopItems.length : bitmapTable.length) - 1) {
						pageIndex++;
					}
					if (cursorIndex < (screenState == 41 ? shopItems.length : bitmapTable.length) - 1) {
						cursorIndex++;
					}
					if (cursorRow < 5 && cursorRow < (screenState == 41 ? shopItems.length : bitmapTable.length) - 1) {
						cursorRow++;
					}
					break;
				case -1:
				case 50:
					if (cursorIndex > 0) {
						cursorIndex--;
					}
					if (cursorRow > 0 && cursorIndex < 5) {
						cursorRow--;
					}
					if (cursorIndex >= 5 && pageIndex > 0) {
						pageIndex--;
					}
					break;
				default:
					break;
				}
				break;
			case 39:
			case 42:
			case 44:
				switch (key) {
				case -7:
					switch (screenState) {
					case 39:
						setState((byte) 38);
						break;
					case 42:
						setState((byte) 41);
						break;
					case 44:
						setState((byte) 43);
						frameCount = curPage;
						break;
					default:
						break;
					}
					break;
				case -6:
				case -5:
				case 53:
					// confirmChoice 0 means yes and only sets actionConfirmed. Choice 1 backs out
					// to the list screen.
					switch (confirmChoice) {
					case 0:
						actionConfirmed = true;
						break;
					case 1:
						switch (screenState) {
						case 39:
							setState((byte) 38);
							break;
						case 42:
							setState((byte) 41);
							break;
						case 44:
							setState((byte) 43);
							break;
						default:
							break;
						}
						if (previousState == 44) {
							frameCount = curPage;
						}
						break;
					default:
						break;
					}
					break;
				case -4:
				case -3:
				case 52:
				case 54:
					confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
					break;
				case -2:
				case 56:
					if (screenState == 39) {
						// buyCount wraps through 1..9, with 8 lowering it, so 1 goes to 9.
						buyCount = (byte) (buyCount == 1 ? 9 : buyCount - 1);
					}
					break;
				case -1:
				case 50:
					if (screenState == 39) {
						buyCount = (byte) (buyCount == 9 ? 1 : buyCount + 1);
					}
					break;
				default:
					break;
				}
				break;
			case 46:
				switch (key) {
				case -7:
					if (GameWorld.inBattle) {
						setState((byte) 19);
						break;
					}
					setState((byte) 7);
					break;
				case -6:
				case -5:
				case 53:
					switch (frameCount) {
					case 0:
						if (SmsPayment.flags[5] == 0) {
							audioPlayer.selectItem(0);
							break;
						}
						showMessage(new String[] { "\u6b64\u529f\u80fd\u6ca1\u5f00\u542f!" });
						break;
					case 1: {
						boolean maxLevel = false;
						// partySlots entries of -1 are empty. Any member at level 80 or above
						// blocks option 1.
						for (int i = 0; i < partySlots.length; i++) {
							if (partySlots[i] != -1) {
								if (GameWorld.fighters[partySlots[i]].level >= 80) {
									maxLevel = true;
								}
							}
						}
						if (!maxLevel) {
							audioPlayer.selectItem(1);
							break;
						}
						showMessage(new String[] { "\u7b49\u7ea7\u5df2\u6ee1\u7ea7\uff01" });
						break;
					}
					case 2:
						if (SmsPayment.flags[2] == 1) {
							audioPlayer.selectItem(2);
						}
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					frameCount = frameCount == shopOptionCount - 1 ? 0 : frameCount + 1;
					break;
				case -1:
				case 50:
					frameCount = frameCount == 0 ? shopOptionCount - 1 : frameCount - 1;
					break;
				default:
					break;
				}
				break;
			case 47:
				switch (key) {
				case -7:
					if (confirmPending == 1) {
						confirmPending = 0;
						break;
					}
					frameCount = 0;
					cursorIndex = 0;
					cursorRow = 0;
					confirmPending = 0;
					setState((byte) 29);
					menuIndex2 = 0;
					break;
				case -6:
				case -5:
				case 53:
					// Confirm is only armed when the list has at least one entry. While it is
					// armed, movement keys return early.
					if (confirmPending == 0 && itemNames.length > 0) {
						confirmPending = 1;
					}
					break;
				case -4:
				case 54:
					if (confirmPending == 1) {
						return;
					}
					// Tab 0 lists the countA entries of buffer and tab 1 the countB entries of
					// extraData, both as placeNames indices. Switching tabs rebuilds itemNames and
					// resets the cursor.
					if (frameCount == 0) {
						frameCount = 1;
						pageIndex = 0;
						itemNames = new String[countB];
						for (int i17 = 0; i17 < itemNames.length; i17++) {
							itemNames[i17] = placeNames[extraData[i17]];
						}
						cursorRow = 0;
						cursorIndex = 0;
					}
					break;
				case -3:
				case 52:
					if (confirmPending == 1) {
						return;
					}
					if (frameCount == 1) {
						frameCount = 0;
						cursorIndex = 0;
						cursorRow = 0;
						pageIndex = 0;
						itemNames = new String[countA];
						for (int i17 = 0; i17 < itemNames.length; i17++) {
							itemNames[i17] = placeNames[buffer[i17]];
						}
					}
					break;
				case -2:
				case 56:
					if (confirmPending == 1) {
						return;
					}
					// This list shows nine rows (cursorRow 0..8), with the same paging scheme.
					if (cursorIndex >= 8 && pageIndex + 8 < itemNames.length - 1) {
						pageIndex++;
					}
					if (cursorIndex < itemNames.length - 1) {
						cursorIndex++;
					}
					if (cursorRow < 8 && cursorRow < itemNames.length - 1) {
						cursorRow++;
					}
					break;
				case -1:
				case 50:
					if (confirmPending == 1) {
						return;
					}
					if (cursorIndex > 0) {
						cursorIndex--;
					}
					if (cursorRow > 0 && cursorIndex < 8) {
						cursorRow--;
					}
					if (cursorIndex >= 8 && pageIndex > 0) {
						pageIndex--;
					}
					break;
				default:
					break;
				}
				break;
			case 48:
				switch (key) {
				case -7:
					// Edit steps: 0 picks a slot with left and right, 1 picks a column 0 to 2, 2
					// picks a value for that column. Back undoes one step at a time before it
					// leaves the screen.
					if (editArmed && editStep == 1 && Battle.usingItem) {
						clearResources();
						Battle.usingItem = false;
						menuIndex2 = 0;
						setState(previousState);
						return;
					}
					if (editStep == 2) {
						editStep = 1;
						break;
					}
					if (editStep == 1) {
						editArmed = false;
						editStep = 0;
						break;
					}
					if (swapSource != -1) {
						swapSource = -1;
						break;
					}
					if (confirmDialog) {
						confirmDialog = false;
						swapSource = -1;
						break;
					}
					clearResources();
					menuIndex2 = 0;
					Battle.usingItem = false;
					setState(previousState);
					break;
				case -6:
				case -5:
				case 53:
					if (editStep == 2) {
						// This is only reached through editStep 1, which is entered only when
						// partySlots[frameCount] is not -1, so the row index is a real party id.
						// slotSettings has five rows, so the ids stored in partySlots must be
						// below 5.
						slotSettings[partySlots[frameCount]][slotColumn] = (byte) cursorIndex;
						break;
					}
					if (editStep == 1) {
						chosenColumn = slotColumn;
						editStep = 2;
						break;
					}
					if (cancelSwap) {
						swapSource = -1;
						cancelSwap = false;
						break;
					}
					if (confirmDialog) {
						if (dropAllowed) {
							swapSlots(swapSource, frameCount);
						} else {
							confirmDialog = false;
						}
						swapSource = -1;
						break;
					}
					if (swapSource != -1) {
						// Count the members in the first three (active) slots.
						byte count2 = 0;
						for (int i19 = 0; i19 < 3; i19++) {
							if (partySlots[i19] != -1) {
								count2++;
							}
						}
						// With fewer than two members in the active slots, a swap is allowed
						// within the active three, from a filled reserve slot, into an occupied
						// slot, or between reserves. For example, moving the only active member
						// into an empty reserve slot matches none of these and shows the refusal
						// message.
						if (count2 < 2) {
							if (swapSource < 3 && frameCount < 3
									|| swapSource >= 3 && partySlots[swapSource] != -1
									|| swapSource < 3 && partySlots[frameCount] != -1
									|| swapSource >= 3 && frameCount >= 3) {
								confirmDialog = true;
								break;
							}
							showMessage(new String[] { "\u65e0\u6cd5\u53d8\u66f4\u961f\u4f0d" });
							break;
						}
						// With two or more active members, only an occupied target asks for
						// confirmation. An empty target leaves swapSource armed.
						if (partySlots[frameCount] != -1) {
							confirmDialog = true;
						}
						break;
					}
					if (editStep == 0) {
						swapSource = (byte) frameCount;
					}
					break;
				case -4:
				case 54:
					if (confirmDialog) {
						// In the swap confirmation, 4 or -3 chooses yes (dropAllowed true) and 6
						// or -4 chooses no.
						dropAllowed = false;
						break;
					}
					if (editStep == 0) {
						// Slots are clamped to 0..6, matching the seven entries of partySlots, and
						// do not wrap.
						frameCount = frameCount + 1 > 6 ? 6 : frameCount + 1;
					}
					break;
				case -3:
				case 52:
					if (confirmDialog) {
						dropAllowed = true;
						break;
					}
					if (editStep == 0) {
						frameCount = frameCount - 1 < 0 ? 0 : frameCount - 1;
					}
					break;
				case -2:
				case 56:
					if (editStep == 0) {
						// The first vertical press on step 0 only arms editing. The next one, on a
						// filled slot, moves into column selection.
						if (!editArmed) {
							editArmed = true;
							break;
						}
						if (partySlots[frameCount] != -1) {
							slotColumn = (byte) (slotColumn + 1 > 2 ? 0 : slotColumn + 1);
							editArmed = true;
							editStep = 1;
						}
						break;
					}
					if (editStep == 1) {
						slotColumn = (byte) (slotColumn + 1 > 2 ? 0 : slotColumn + 1);
						break;
					}
					// The value cursor is bounded by the option list of the chosen column.
					if (editStep == 2 && cursorIndex < slotOptions[slotColumn].length - 1) {
						cursorIndex++;
					}
					break;
				case -1:
				case 50:
					if (editStep == 0) {
						if (!editArmed) {
							editArmed = true;
							break;
						}
						if (partySlots[frameCount] != -1) {
							slotColumn = (byte) (slotColumn - 1 < 0 ? 2 : slotColumn - 1);
							editStep = 1;
						}
						break;
					}
					if (editStep == 1) {
						slotColumn = (byte) (slotColumn - 1 < 0 ? 2 : slotColumn - 1);
						break;
					}
					if (editStep == 2 && cursorIndex > 0) {
						cursorIndex--;
					}
					break;
				default:
					break;
				}
				break;
			case 49:
				switch (key) {
				case -7:
					if (shortageShown) {
						shortageShown = false;
						break;
					}
					setState((byte) 29);
					menuIndex2 = 0;
					break;
				case -6:
				case -5:
				case 53:
					// costBuf is cleared on each attempt. Entries 0 to 5 hold the type and
					// lookupItem()[0] of each short ingredient, and 6 to 8 hold lookupItem()[1]
					// for ingredients that are present.
					this.costBuf = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
					if (!shortageShown) {
						// Recipe layout: pairs of (item type, amount).
						byte[] recipe = GameData.recipes[this.cardTable[frameCount][cursorIndex]];
						if (!hasItemOfTypeAtLeast(recipe[0], recipe[1])) {
							shortageShown = true;
							this.costBuf[0] = recipe[0];
							this.costBuf[1] = lookupItem(recipe[0], recipe[1])[0];
						} else {
							this.costBuf[6] = lookupItem(recipe[0], recipe[1])[1];
						}
						if (!hasItemOfTypeAtLeast(recipe[2], recipe[3])) {
							shortageShown = true;
							this.costBuf[2] = recipe[2];
							this.costBuf[3] = lookupItem(recipe[2], recipe[3])[0];
						} else {
							this.costBuf[7] = lookupItem(recipe[2], recipe[3])[1];
						}
						// Only recipes of six bytes have a third ingredient pair.
						if (recipe.length == 6 && !hasItemOfTypeAtLeast(recipe[4], recipe[5])) {
							shortageShown = true;
							this.costBuf[4] = recipe[4];
							this.costBuf[5] = lookupItem(recipe[4], recipe[5])[0];
						} else if (recipe.length == 6) {
							this.costBuf[8] = lookupItem(recipe[4], recipe[5])[1];
						}
						// The reward and ingredient use only happen when no ingredient was short.
						// The tab is saved in curPage across setState and restored after it.
						if (!shortageShown) {
							curPage = frameCount;
							showMessage(new String[] {
									"\u83b7\u5f97" + GameWorld.items[this.cardTable[frameCount][cursorIndex]].name });
							GameWorld.giveItems(new byte[] { 1, 1, this.cardTable[frameCount][cursorIndex] },
									GameWorld.bag);
							consumeItems(recipe[0], recipe[1]);
							consumeItems(recipe[2], recipe[3]);
							if (recipe.length == 6) {
								consumeItems(recipe[4], recipe[5]);
							}
							setState((byte) 49);
							frameCount = curPage;
						}
						break;
					}
					shortageShown = false;
					break;
				case -4:
				case 54:
					if (shortageShown) {
						return;
					}
					previousTab = (byte) frameCount;
					// Tabs wrap through 0..2. damageValues marks the current tab 11, the previous
					// 9 and the rest 7, so moving from tab 0 to tab 1 gives {9, 11, 7}.
					frameCount = frameCount + 1 > 2 ? 0 : frameCount + 1;
					damageValues[previousTab] = 9;
					damageValues[frameCount] = 11;
					for (int j = 0; j < damageValues.length; j++) {
						if (j != previousTab && j != frameCount) {
							damageValues[j] = 7;
						}
					}
					cursorIndex = 0;
					loadItemNames();
					break;
				case -3:
				case 52:
					if (shortageShown) {
						return;
					}
					previousTab = (byte) frameCount;
					frameCount = frameCount - 1 < 0 ? 2 : frameCount - 1;
					damageValues[previousTab] = 9;
					damageValues[frameCount] = 11;
					for (int j = 0; j < damageValues.length; j++) {
						if (j != previousTab && j != frameCount) {
							damageValues[j] = 7;
						}
					}
					loadItemNames();
					cursorIndex = 0;
					break;
				case -2:
				case 56:
					if (shortageShown) {
						return;
					}
					if (cursorIndex >= 4 && pageIndex + 5 < itemNames.length) {
						pageIndex++;
					}
					if (cursorIndex < itemNames.length - 1) {
						cursorIndex++;
					}
					if (cursorRow < 4) {
						cursorRow++;
					}
					break;
				case -1:
				case 50:
					if (shortageShown) {
						return;
					}
					if (cursorIndex > 0) {
						cursorIndex--;
					}
					if (cursorRow > 0 && cursorIndex < 4) {
						cursorRow--;
					}
					if (cursorIndex >= 4 && pageIndex > 0) {
						pageIndex--;
					}
					break;
				case 48:
					// The 0 key toggles needsRedraw2 on this screen.
					needsRedraw2 = !needsRedraw2;
					break;
				default:
					break;
				}
				break;
			case 50:
				switch (key) {
				case -7:
					if (shortageShown) {
						return;
					}
					if (confirmDialog) {
						confirmDialog = false;
						break;
					}
					resetSelection();
					refreshSkillTree();
					skillScroll = 0;
					setState((byte) 29);
					menuIndex2 = 0;
					// Leaving the screen puts skillCursor on the first used grid cell, indexed row
					// * 3 + column. A first cell at row 1, column 2 gives 5. The return skips the
					// rest of this case.
					for (int i3 = 0; i3 < GameData.skillGrid[skillHero].length; i3++) {
						for (int i4 = 0; i4 < GameData.skillGrid[skillHero][i3].length; i4++) {
							if (GameData.skillGrid[skillHero][i3][i4] != -1) {
								skillCursor = (byte) (i3 * 3 + i4);
								skillHero = 0;
								return;
							}
						}
					}
					break;
				case -6:
				case -5:
				case 53:
					this.labels2 = new String[] { "", "", "", "", "" };
					if (!confirmDialog) {
						confirmDialog = true;
						break;
					}
					this.costBuf = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
					// Entry [3] of skillInfo is the remaining upgrade count. At 0 nothing happens,
					// and each successful upgrade below decrements it.
					if (GameData.skillInfo[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][3] == 0) {
						return;
					}
					if (!shortageShown) {
						byte b10 = 0;
						// Skills needing level 20 or 40 stay closed below that level.
						if (GameWorld.fighters[skillHero].level >= 20
								|| GameData.skillInfo[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][0] != 40) {
							if (GameWorld.fighters[skillHero].level >= 40
									|| GameData.skillInfo[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][0] != 99) {
								if (!isSkillUnlocked(skillHero,
										GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3])) {
									this.labels2 = new String[1];
									this.labels2[0] = "\u6280\u80fd\u672a\u5f00\u542f";
									shortageShown = true;
									return;
								}
								byte[] cost = GameData.skillCosts[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]];
								if (GameData.skillLocked[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]] == 1) {
									switch (GameData.skillInfo[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][0]) {
									case 20:
										this.labels2[b10] = "\u9700\u8981\u7b49\u7ea71-19\u7ea7";
										break;
									case 40:
										this.labels2[b10] = "\u9700\u8981\u7b49\u7ea720-39\u7ea7";
										break;
									case 99:
										this.labels2[b10] = "\u9700\u8981\u7b49\u7ea740-59\u7ea7";
										break;
									default:
										break;
									}
									b10++;
								}
								this.labels2 = new String[] { "", "", "", "", "" };
								if (!hasItemOfTypeAtLeast(cost[0], cost[1])) {
									shortageShown = true;
									this.costBuf[0] = cost[0];
									this.costBuf[1] = lookupItem(cost[0], cost[1])[0];
									// A space is appended after names shorter than four characters
									// so the counts line up.
									this.labels2[b10] = "\u7f3a\u5c11\u7269\u54c1\uff1a"
											+ GameWorld.items[this.costBuf[0]].name
											+ (GameWorld.items[this.costBuf[0]].name.length() < 4 ? " " : "")
											+ this.costBuf[1] + "\u4e2a";
									b10++;
								} else {
									this.costBuf[6] = lookupItem(cost[0], cost[1])[1];
								}
								// levelTable decides how many cost pairs are checked. A value of 3
								// checks pairs 0, 1 and 2, and above 3 adds the fourth pair. The
								// fourth pair's results go to costBuf 9 to 11 because 6 to 8
								// already hold the results for pairs 0 to 2.
								if (levelTable[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]] > 1) {
									if (!hasItemOfTypeAtLeast(cost[2], cost[3])) {
										shortageShown = true;
										this.costBuf[2] = cost[2];
										this.costBuf[3] = lookupItem(cost[2], cost[3])[0];
										this.labels2[b10] = "\u7f3a\u5c11\u7269\u54c1\uff1a"
												+ GameWorld.items[this.costBuf[2]].name
												+ (GameWorld.items[this.costBuf[2]].name.length() < 4 ? " " : "")
												+ this.costBuf[3] + "\u4e2a";
										b10++;
									} else {
										this.costBuf[7] = lookupItem(cost[2], cost[3])[1];
									}
								}
								if (levelTable[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]] > 2) {
									if (!hasItemOfTypeAtLeast(cost[4], cost[5])) {
										shortageShown = true;
										this.costBuf[4] = cost[4];
										this.costBuf[5] = lookupItem(cost[4], cost[5])[0];
										this.labels2[b10] = "\u7f3a\u5c11\u7269\u54c1\uff1a"
												+ GameWorld.items[this.costBuf[4]].name
												+ (GameWorld.items[this.costBuf[4]].name.length() < 4 ? " " : "")
												+ this.costBuf[5] + "\u4e2a";
										b10++;
									} else {
										this.costBuf[8] = lookupItem(cost[4], cost[5])[1];
									}
								}
								if (levelTable[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]] > 3) {
									if (!hasItemOfTypeAtLeast(cost[6], cost[7])) {
										shortageShown = true;
										this.costBuf[9] = cost[6];
										this.costBuf[10] = lookupItem(cost[6], cost[7])[0];
										this.labels2[b10] = "\u7f3a\u5c11\u7269\u54c1\uff1a"
												+ GameWorld.items[this.costBuf[9]].name
												+ (GameWorld.items[this.costBuf[9]].name.length() < 4 ? " " : "")
												+ this.costBuf[10] + "\u4e2a";
										b10++;
									} else {
										this.costBuf[11] = lookupItem(cost[6], cost[7])[1];
									}
								}
								if (!shortageShown) {
									GameData.skillInfo[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][3]--;
									// Certain skills of each hero also teach a special move.
									if ((GameWorld.partyIds[frameCount] == 0 || GameWorld.partyIds[frameCount] == 2)
											&& (GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3] == 3
													|| GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3] == 7)
											|| (GameWorld.partyIds[frameCount] == 1 || GameWorld.partyIds[frameCount] == 4)
													&& (GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3] == 2
															|| GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3] == 5)
											|| GameWorld.partyIds[frameCount] == 3
													&& (GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3] == 3
															|| GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3] == 6)) {
										// unlockedSpecial returns -1 when nothing new is learned.
										// A result of 1 or 2 is stored as the member's
										// specialSkill and announced.
										if (Battle.unlockedSpecial((int) skillHero) != -1) {
											switch (GameWorld.partyIds[frameCount]) {
											case 0:
												switch (Battle.unlockedSpecial((int) skillHero)) {
												case 1:
													showMessage(new String[] { "\u4e60\u5f97\u3010\u98de\u9f99\u5347\u5929\u3011" });
													GameWorld.fighters[GameWorld.partyIds[frameCount]].specialSkill = 1;
													break;
												case 2:
													showMessage(new String[] { "\u4e60\u5f97\u3010\u5929\u4eba\u5408\u4e00\u3011" });
													GameWorld.fighters[GameWorld.partyIds[frameCount]].specialSkill = 2;
													break;
												default:
													break;
												}
												break;
											case 1:
												switch (Battle.unlockedSpecial((int) skillHero)) {
												case 1:
													showMessage(new String[] { "\u4e60\u5f97\u3010\u5236\u624b\u9a6d\u9f99\u3011" });
													GameWorld.fighters[GameWorld.partyIds[frameCount]].specialSkill = 1;
													break;
												case 2:
													showMessage(new String[] { "\u4e60\u5f97\u3010\u9f99\u98de\u51e4\u821e\u3011" });
													GameWorld.fighters[GameWorld.partyIds[frameCount]].specialSkill = 2;
													break;
												default:
													break;
												}
												break;
											case 2:
												switch (Battle.unlockedSpecial((int) skillHero)) {
												case 1:
													showMessage(new String[] { "\u4e60\u5f97\u3010\u529b\u5288\u534e\u5c71\u3011" });
													GameWorld.fighters[GameWorld.partyIds[frameCount]].specialSkill = 1;
													break;
												case 2:
													showMessage(new String[] { "\u4e60\u5f97\u3010\u5f00\u5929\u8f9f\u5730\u3011" });
													GameWorld.fighters[GameWorld.partyIds[frameCount]].specialSkill = 2;
													break;
												default:
													break;
												}
												break;
											case 3:
												switch (Battle.unlockedSpecial((int) skillHero)) {
												case 1:
													showMessage(new String[] { "\u4e60\u5f97\u3010\u51b0\u9488\u4e4b\u96e8\u3011" });
													GameWorld.fighters[GameWorld.partyIds[frameCount]].specialSkill = 1;
													break;
												case 2:
													showMessage(new String[] { "\u4e60\u5f97\u3010\u4e94\u96f7\u8f70\u9876\u3011" });
													GameWorld.fighters[GameWorld.partyIds[frameCount]].specialSkill = 2;
													break;
												default:
													break;
												}
												break;
											case 4:
												switch (Battle.unlockedSpecial((int) skillHero)) {
												case 1:
													showMessage(new String[] { "\u4e60\u5f97\u3010\u91d1\u9488\u6e21\u52ab\u3011" });
													GameWorld.fighters[GameWorld.partyIds[frameCount]].specialSkill = 1;
													break;
												case 2:
													showMessage(new String[] { "\u4e60\u5f97\u3010\u5e7b\u5f71\u6740\u9635\u3011" });
													GameWorld.fighters[GameWorld.partyIds[frameCount]].specialSkill = 2;
													break;
												default:
													break;
												}
												break;
											default:
												break;
											}
										}
									}
									// Items are only consumed here, after every check has passed.
									// The cost array's length decides how many pairs are taken.
									consumeItems(cost[0], cost[1]);
									if (cost.length >= 4) {
										consumeItems(cost[2], cost[3]);
									}
									if (cost.length >= 6) {
										consumeItems(cost[4], cost[5]);
									}
									if (cost.length >= 8) {
										consumeItems(cost[6], cost[7]);
									}
									refreshSkillTree();
									curPage = frameCount;
									// The skill's bonus is added stat by stat into the hero's base
									// stats. recalcStats must follow so derived values include it.
									for (int i3 = 0; i3 < GameWorld.fighters[skillHero].stats.length; i3++) {
										GameWorld.fighters[skillHero].stats[i3] += GameData.skillBonus[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][i3];
									}
									GameWorld.fighters[GameWorld.partyIds[frameCount]].recalcStats();
									setState((byte) 50);
									frameCount = curPage;
								}
								break;
							}
						}
						// Only reached when a level gate failed. labels2 becomes a one-line
						// message, and shortageShown makes the next confirm just dismiss it.
						this.labels2 = new String[1];
						if (GameWorld.fighters[skillHero].level < 20
								&& GameData.skillInfo[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][0] == 40) {
							this.labels2[b10] = "\u9700\u8981\u7b49\u7ea720-39\u7ea7";
						} else {
							this.labels2[b10] = "\u9700\u8981\u7b49\u7ea740-59\u7ea7";
						}
						shortageShown = true;
						return;
					}
					shortageShown = false;
					break;
				case -4:
				case 54:
					if (shortageShown) {
						return;
					}
					if (!confirmDialog) {
						// Each hero's image is slot 18 + hero id. The old one is released before
						// the new one loads, so only one is held at a time.
						ImageCache.release(18 + skillHero);
						frameCount++;
						// The wrap is applied to the index before frameCount itself is corrected.
						// With 3 members and frameCount 2, the press gives 3, picks partyIds[0]
						// and then sets frameCount to 0.
						skillHero = GameWorld.partyIds[frameCount >= GameWorld.partyIds.length ? 0 : frameCount];
						scrollOffset2 = -60;
						animTick = 0;
						ImageCache.load(18 + skillHero);
						if (frameCount >= GameWorld.partyIds.length) {
							frameCount = 0;
						}
						refreshSkillTree();
						for (int i4 = 0; i4 < GameData.skillGrid[skillHero].length; i4++) {
							for (int i5 = 0; i5 < GameData.skillGrid[skillHero][i4].length; i5++) {
								if (GameData.skillGrid[skillHero][i4][i5] != -1) {
									skillCursor = (byte) (i4 * 3 + i5);
									return;
								}
							}
						}
						break;
					}
					// skillLinks holds the neighbour cell for each direction: [0] for 2/-1, [1]
					// for 8/-2, [2] for 4/-3 and [3] for 6/-4. A value of -1 means there is no
					// neighbour. Left and right change hero unless confirmDialog is set.
					if (GameData.skillLinks[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][3] != -1) {
						scrollOffset2 = -60;
						animTick = 0;
						skillCursor = GameData.skillLinks[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][3];
					}
					break;
				case -3:
				case 52:
					if (shortageShown) {
						return;
					}
					if (!confirmDialog) {
						ImageCache.release(18 + skillHero);
						frameCount--;
						skillHero = GameWorld.partyIds[frameCount < 0 ? GameWorld.partyIds.length - 1 : frameCount];
						scrollOffset2 = -60;
						animTick = 0;
						ImageCache.load(18 + skillHero);
						if (frameCount < 0) {
							frameCount = GameWorld.partyIds.length - 1;
						}
						refreshSkillTree();
						for (int i4 = 0; i4 < GameData.skillGrid[skillHero].length; i4++) {
							for (int i5 = 0; i5 < GameData.skillGrid[skillHero][i4].length; i5++) {
								if (GameData.skillGrid[skillHero][i4][i5] != -1) {
									skillCursor = (byte) (i4 * 3 + i5);
									return;
								}
							}
						}
						break;
					}
					if (GameData.skillLinks[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][2] != -1) {
						scrollOffset2 = -60;
						animTick = 0;
						skillCursor = GameData.skillLinks[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][2];
					}
					break;
				case -2:
				case 56:
					if (shortageShown) {
						return;
					}
					// Vertical movement through the tree only works while confirmDialog is set.
					if (!confirmDialog
							|| GameData.skillLinks[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][1] == -1) {
						break;
					}
					scrollOffset2 = -60;
					animTick = 0;
					skillCursor = GameData.skillLinks[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][1];
					break;
				case -1:
				case 50:
					if (shortageShown) {
						return;
					}
					if (!confirmDialog
							|| GameData.skillLinks[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][0] == -1) {
						break;
					}
					scrollOffset2 = -60;
					animTick = 0;
					skillCursor = GameData.skillLinks[skillHero][GameData.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][0];
					break;
				default:
					break;
				}
				break;
			case 54:
				setState((byte) 7);
				break;
			case 58:
				// Screens 58 and 99 pass every key to audioPlayer.
				audioPlayer.keyPressed(key);
				break;
			case 99:
				audioPlayer.keyPressed(key);
				break;
			case 115:
				switch (key) {
				case -7:
					clearResources();
					setState((byte) 2);
					break;
				case -6:
					// frameCount stays within 0..gameTitles.length - 1 on this screen. Each
					// horizontal press also calls clearResources.
					GameMIDlet.instance.openGameLink(frameCount);
					break;
				case -4:
				case 54:
					if (frameCount < gameTitles.length - 1) {
						frameCount++;
					}
					clearResources();
					break;
				case -3:
				case 52:
					if (frameCount > 0) {
						frameCount--;
					}
					clearResources();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			// This reset only happens when a handler finishes with break. Branches that return
			// early leave keyHeld set, and so do presses dropped by the guards above.
			if (GameWorld.keyHeld) {
				GameWorld.keyHeld = false;
			}
			return;
		}
	}
}
