/*
 * Sells in-game items that are paid for by sending text messages. loadPayPoints, called from the
 * constructor, reads item definitions from /payPoint.txt into parallel static arrays, and
 * selectItem picks one by position. Each frame paintPage draws a paged prompt, while keyPressed
 * turns pages or confirms. After confirmation, paintPage counts frames, starts a worker thread
 * that sends one message through the Wireless Messaging API, waits for threadDone and shows the
 * result. Each successful send lowers the item's remaining count; at zero applyReward changes the
 * game state by item type, while cancelling or a failed send goes through applyFailure.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Runnable so that run can send the message off the thread that drives painting and key
 * handling.
 */
public class SmsPayment implements Runnable {
	static GameWorld gameData;
	int retryCount;
	static String lastText;
	static String channelCode = "83";
	static String productCode = "142";
	static String modelCode = "Z600";
	static String titleText;
	static String infoText;
	static String hintText;
	static String noteText;
	static String tipText;
	static String itemCode;
	static String labelText;
	static String footerText;
	static String extraText;
	String appKey;
	static String smsBody = "";
	static String smsAddress = "";
	/**
	 * Set false by startSending and back to true by run once the send has finished; paintPage
	 * polls it while waitTicks is 6.
	 */
	public static boolean threadDone = true;
	private Thread worker = null;
	/**
	 * Type code of each pay point, read from field 3. It selects the branch in applyReward,
	 * applyFailure and setItemCode and is what findIndex searches.
	 */
	static byte[] types;
	/**
	 * Messages still to send for each pay point, starting at costs/prices; for example, cost 6 at
	 * price 2 needs 3 messages.
	 */
	static byte[] remaining;
	static String[] names;
	static String[] messages;
	static byte[] costs;
	static byte[] prices;
	/**
	 * A nonzero entry refills remaining after the reward, so the item can be bought again.
	 */
	static byte[] resetFlags;
	/**
	 * When true, confirmation is only accepted on the last page of the prompt.
	 */
	static boolean hasConfirm;
	static boolean useCustomText;
	/**
	 * Frames counted since the player confirmed; the send starts at 5 and the result is applied at
	 * 40.
	 */
	private int waitTicks;
	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = 1;
	public static final byte MODE_2 = 2;
	public static final byte MODE_3 = 3;
	public static final byte MODE_4 = 4;
	public static final byte MODE_5 = 5;
	public static final byte MODE_6 = 6;
	public static final byte MODE_7 = 7;
	public static int current;
	/**
	 * Set by the confirm key. While true, keys are ignored and the send overlay is drawn.
	 */
	boolean closing;
	int pageCount;
	int pageIndex;
	static boolean sendOk = true;
	public static final byte CODE_0 = 0;
	public static final byte CODE_1 = 1;
	public static final byte CODE_2 = 2;
	public static final byte CODE_3 = 3;
	public static final byte CODE_4 = 4;
	public static final byte CODE_5 = 5;
	public static final byte CODE_6 = 6;
	public static final byte CODE_7 = 7;
	public static final byte CODE_8 = 8;
	public static final byte CODE_10 = 10;
	public static final byte CODE_11 = 11;
	public static final byte CODE_12 = 12;
	public static final byte CODE_13 = 13;
	public static final byte CODE_14 = 14;
	public static final byte CODE_20 = 20;
	public static final byte CODE_21 = 21;
	public static final byte CODE_22 = 22;
	public static final byte CODE_23 = 23;
	public static final byte CODE_24 = 24;
	public static final byte CODE_30 = 30;
	public static final byte CODE_31 = 31;
	public static final byte CODE_32 = 32;
	public static final byte CODE_33 = 33;
	public static final byte CODE_34 = 34;
	public static final byte CODE_35 = 35;
	public static final byte CODE_36 = 36;
	public static final byte CODE_37 = 37;
	public static final byte CODE_38 = 38;
	public static final byte CODE_39 = 39;
	public static final byte CODE_40 = 40;
	public static final byte CODE_41 = 41;
	public static final byte CODE_42 = 42;
	public static final byte CODE_43 = 43;
	public static final byte CODE_44 = 44;
	public static final byte CODE_45 = 45;
	public static final byte CODE_46 = 46;
	public static final byte CODE_47 = 47;
	public static final byte CODE_48 = 48;
	public static final byte CODE_49 = 49;
	public static final byte CODE_50 = 50;
	public static final byte CODE_51 = 51;
	public static final byte CODE_52 = 52;
	public static final byte CODE_53 = 53;
	public static final byte CODE_54 = 54;
	public static final byte CODE_55 = 55;
	public static final byte CODE_56 = 56;
	public static final byte CODE_57 = 57;
	public static final byte CODE_58 = 58;
	public static final byte CODE_59 = 59;
	public static final byte CODE_60 = 60;
	public static final byte CODE_61 = 61;
	public static final byte CODE_62 = 62;
	public static final byte CODE_63 = 63;
	public static final byte CODE_64 = 64;
	public static final byte CODE_70 = 70;
	public static final byte CODE_71 = 71;
	public static final byte CODE_72 = 72;
	public static final byte CODE_73 = 73;
	public static final byte CODE_74 = 74;
	public static final byte CODE_80 = 80;
	public static final byte CODE_81 = 81;
	public static final byte CODE_82 = 82;
	public static final byte CODE_83 = 83;
	public static final byte CODE_84 = 84;
	public static final byte CODE_85 = 85;
	public static final byte CODE_86 = 86;
	public static final byte CODE_87 = 87;
	public static final byte CODE_88 = 88;
	public static final byte CODE_89 = 89;
	/**
	 * Wrapped lines shown per page; charsPerLine is the width used by Clock.splitText.
	 */
	private int linesPerPage;
	private int charsPerLine;
	static boolean canSend = true;

	public SmsPayment(GameWorld world) {
		linesPerPage = 15;
		charsPerLine = 11;
		gameData = world;
		// The static arrays are rebuilt each time an instance is created, replacing any purchase
		// progress held in memory.
		loadPayPoints();
	}

	void buildMessage(int index) {
		// The application property "key" is read once and cached; a missing property adds nothing
		// to the body.
		if (appKey == null) {
			appKey = ((MIDlet) GameMIDlet.instance).getAppProperty("key");
		}
		// The table has 23 entries, so an index of 23 or more throws
		// ArrayIndexOutOfBoundsException during loading.
		String[] codes = { "PAYCODE_PLACEHOLDER_1", "PAYCODE_PLACEHOLDER_2", "PAYCODE_PLACEHOLDER_3", "PAYCODE_PLACEHOLDER_4", "PAYCODE_PLACEHOLDER_5", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		smsBody = new StringBuffer().append(codes[index]).append((appKey == null) ? "" : appKey).toString();
		// Every pay point gets the same destination address; only the body differs.
		smsAddress = "106588992";
	}

	void setItemCode(int index) {
		// Several type codes share one item code, and any type not listed falls back to the
		// default code.
		switch (types[index]) {
		case 10:
		case 11:
			itemCode = "01";
			break;
		case 1:
			itemCode = "14";
			break;
		case 2:
			itemCode = "02";
			break;
		case 20:
			itemCode = "11";
			break;
		case 3:
			itemCode = "09";
			break;
		case 4:
			itemCode = "10";
			break;
		case 5:
			itemCode = "15";
			break;
		case 80:
			itemCode = "10";
			break;
		case 82:
			itemCode = "10";
			break;
		case 6:
			itemCode = "06";
			break;
		case 30:
			itemCode = "04";
			break;
		case 0:
			itemCode = "13";
			break;
		default:
			itemCode = "17";
			break;
		}
	}

	void initItem(int index) {
		// Setting the price equal to the cost makes the item need exactly one message.
		prices[index] = costs[index];
		remaining[index] = 1;
		int kind;
		switch (types[index]) {
		case 5:
			kind = 1;
			break;
		case 6:
			kind = 4;
			break;
		case 10:
			kind = 2;
			break;
		default:
			kind = 3;
			break;
		}
	}

	private void loadPayPoints() {
		String[] lines = ScriptRunner.splitBy(SceneLoader.readResourceText("/payPoint.txt"), "\n");
		hasConfirm = ScriptRunner.splitBy(lines[0], "=")[1].equals("true");
		useCustomText = ScriptRunner.splitBy(lines[1], "=")[1].equals("true");
		int count = lines.length - 2;
		remaining = new byte[count];
		prices = new byte[count];
		types = new byte[count];
		costs = new byte[count];
		resetFlags = new byte[count];
		names = new String[count];
		messages = new String[count];
		for (int i = 0; i < count; i++) {
			// Fields are '#'-separated: 0 price per message, 3 type, 4 total cost, 5 reset flag, 6
			// name, 7 prompt prefix. Fields 1 and 2 are not read. Byte.parseByte limits the
			// numbers to -128..127.
			String[] fields = ScriptRunner.splitBy(lines[i + 2], "#");
			prices[i] = Byte.parseByte(fields[0]);
			types[i] = Byte.parseByte(fields[3]);
			costs[i] = Byte.parseByte(fields[4]);
			resetFlags[i] = Byte.parseByte(fields[5]);
			names[i] = fields[6];
			// Integer division, so cost 5 at price 2 gives 2 messages. A price of 0 throws
			// ArithmeticException.
			remaining[i] = (byte) (costs[i] / prices[i]);
			buildMessage(i);
			// The prompt states the total fee, the number of messages and the price per message,
			// and it follows the field 7 prefix.
			String text = new StringBuffer().append("需支付信息费").append(costs[i]).append("元，需发送").append(remaining[i]).append("条短信，").append(prices[i]).append("元/条（不含通信费），是否发送？")
					.toString();
			if (useCustomText) {
				messages[i] = new StringBuffer().append(fields[7]).append(text).toString();
			} else {
				messages[i] = new StringBuffer().append(fields[7]).append(text).toString();
			}
		}
	}

	public void selectItem(int index) {
		// Passing -1 keeps the current item and only resets paging and the send counter. paintPage
		// uses this after a partial payment to show the next prompt.
		if (index != -1) {
			Clock.setState((byte) 58);
			current = index;
		}
		resetState();
	}

	private boolean isPaid() {
		// True only while no message for the current item has been sent; for example, 3 remaining
		// of 3 needed.
		return remaining[current] == costs[current] / prices[current];
	}

	private void resetState() {
		closing = false;
		pageCount = 0;
		pageIndex = 0;
		waitTicks = 0;
	}

	// Sends the message on a worker thread.
	private void startSending() {
		// threadDone must be false before the thread starts, or run's loop would not execute. Any
		// exception from wait is printed and ignored, and paintPage still polls threadDone.
		threadDone = false;
		worker = new Thread(this);
		worker.start();
		try {
			GameMIDlet.instance.thread.wait();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void paintPage(Graphics graphics, int x, int y) {
		Draw.drawRect((byte) 1, x, y, 240, 320, true, 20, 0, 0);
		gameData.state.update();
		String text = messages[current];
		// Once at least one message has gone, the stored prompt is replaced by a progress text.
		// For example, with 3 needed and 2 remaining it reports 1 sent and asks about the 2nd.
		if (!isPaid()) {
			int total = costs[current] / prices[current];
			text = new StringBuffer().append("您选择[").append(names[current]).append("]功能，需支付信息费").append(costs[current]).append("元，需发送").append(total).append("条短信, ").append(prices[current])
					.append("元/条（不含通信费）。您已经发送了").append(total - remaining[current]).append("条短信，是否继续发送第").append(total - remaining[current] + 1).append("条？").toString();
		}
		String[] parts = Clock.splitText(text, charsPerLine);
		// Rounds up and always gives at least one page: 16 lines give (15)/15+1 = 2 pages, 15
		// lines give 1, and no lines give 1.
		pageCount = (parts.length - 1) / linesPerPage + 1;
		if (pageIndex >= pageCount || pageIndex < 0) {
			// Wraps an out-of-range page, so -1 with 2 pages becomes 1.
			pageIndex = (pageIndex + pageCount) % pageCount;
		}
		int first = pageIndex * linesPerPage;
		for (int j = 0; j < linesPerPage && first + j < parts.length; j++) {
			Draw.drawText((byte) 4, parts[first + j], x + 120, y + 40 + j * 19, 17, 16775337, 10);
		}
		if (pageIndex != 0) {
			// The arrow colours blink, switching on every third frame.
			Draw.drawText((byte) 4, "<<", x + 120 - 1, y + 320 - 1, 40, (Clock.frameCount % 3 == 0) ? 16777215 : 16711680, 10);
		}
		if (pageIndex != pageCount - 1) {
			Draw.drawText((byte) 4, ">>", x + 120 + 1, y + 320 - 1, 36, (Clock.frameCount % 3 == 0) ? 16777215 : 16711680, 10);
		}
		if (closing) {
			Draw.drawRect((byte) 1, x + 120 - 60, y + 160 - 10, 124, 28, true, 20, 0, 1150);
			Draw.drawRect((byte) 1, x + 120 - 60 + 1, y + 160 - 10 + 1, 122, 26, true, 20, 7254271, 1150);
			Draw.drawRect((byte) 1, x + 120 - 60 + 2, y + 160 - 10 + 2, 120, 24, true, 20, 0, 1150);
			// Frames 0 to 4 only count. At 5 the send starts, and the counter stays at 6 until the
			// worker sets threadDone. After that, "please wait" shows until frame 20 and the
			// result until frame 40.
			if (waitTicks == 5) {
				startSending();
				waitTicks++;
			} else if (waitTicks == 6) {
				if (threadDone) {
					waitTicks++;
				}
			} else {
				waitTicks++;
			}
			if (waitTicks < 20) {
				Draw.drawText((byte) 4, "请稍候", x + 120, y + 160 - 10 + 2, 17, 16777215, 1200);
			} else {
				Draw.drawText((byte) 4, sendOk ? "发送成功" : "发送失败", x + 120, y + 160 - 10 + 2, 17, 16777215, 1200);
			}
			if (waitTicks >= 40) {
				if (sendOk) {
					// Saving after every successful send keeps partial progress. When messages
					// remain, selectItem(-1) returns to the prompt for the next one.
					remaining[current]--;
					if (remaining[current] <= 0) {
						applyReward();
					} else {
						selectItem(-1);
						waitTicks = 0;
					}
					Clock.writeSaveData();
				} else {
					applyFailure();
				}
				// Clearing closing re-enables keys and hides the overlay.
				resetState();
			}
		}
		// The OK label is only drawn when keyPressed would accept the confirm key, following the
		// same hasConfirm rule.
		if (!hasConfirm || pageIndex == pageCount - 1) {
			Draw.drawText((byte) 4, "确定", x + 2, y + 320 - 2, 36, 16775337, 500);
		}
		Draw.drawText((byte) 4, "返回", x + 240 - 2, y + 320 - 2, 40, 16775337, 500);
	}

	public void paintButtons(Graphics graphics, int x, int y) {
		Draw.drawRect((byte) 1, x, y, 240, 320, true, 20, 0, 1);
		Draw.drawText((byte) 4, "确定", x + 2, y + 320 - 2, 36, 16775337, 500);
		Draw.drawText((byte) 4, "返回", x + 240 - 2, y + 320 - 2, 40, 16775337, 500);
	}

	public void keyPressed(int key) {
		// Keys are blocked while a send is in progress, so it cannot be cancelled or repeated.
		if (closing) {
			return;
		}
		switch (key) {
		// Key code -7 cancels through applyFailure without sending. Keys -3/52 and -4/54 page left
		// and right, clamped to the valid range.
		case -7:
			applyFailure();
			break;
		case -3:
		case 52:
			if (pageIndex > 0) {
				pageIndex--;
			}
			break;
		case -4:
		case 54:
			if (pageIndex < pageCount - 1) {
				pageIndex++;
			}
			break;
		case -6:
			if (hasConfirm && pageIndex != pageCount - 1) {
				break;
			}
			closing = true;
			break;
		}
	}

	private void resetCount() {
		// When the flag is zero, remaining stays at 0 and hasRemaining reports the item as used
		// up.
		if (resetFlags[current] != 0) {
			remaining[current] = (byte) (costs[current] / prices[current]);
		}
	}

	static boolean hasRemaining(int index) {
		// Takes a type code, not a position, and resolves it through findIndex.
		return remaining[findIndex(index)] > 0;
	}

	static byte findIndex(int index) {
		// Returns the first position whose type matches. An unknown type returns 0, so the first
		// pay point is checked instead.
		for (int i = 0; i < types.length; i++) {
			if (types[i] == index) {
				return (byte) i;
			}
		}
		return 0;
	}

	public void run() {
		// The loop body runs once per startSending, because it sets threadDone before looping
		// again. notifyAll wakes the frame thread waiting in startSending.
		while (!threadDone) {
			sendSms();
			try {
				GameMIDlet.instance.thread.notifyAll();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			threadDone = true;
		}
	}


    private boolean sendSms() {
        // A blank address fails at once without opening a connection.
        if (smsAddress.trim().equals("")) {
            sendOk = false;
        } else {
            sendOk = true;
            MessageConnection connection = null;
            try {
                String address = new StringBuffer().append("sms://").append(smsAddress).toString();
                String payload = smsBody;
                connection = (MessageConnection) Connector.open(address);
                TextMessage message = (TextMessage) connection.newMessage("text");
                ((Message) message).setAddress(address);
                message.setPayloadText(payload);
                connection.send(message);
            } catch (Exception ex) {
                // Any failure while opening or sending marks the purchase as failed, and paintPage
                // then calls applyFailure.
                sendOk = false;
                ex.printStackTrace();
                System.out.println("message null");
            }

        }
        return sendOk;
    }

	private void applyReward() {
		switch (types[current]) {
		case 2:
			Clock.showPopup(new String[] { "全体复活" });
			// Type 2 restores every ally to full hp and height and resets its action.
			for (int i = 0; i < gameData.battleStage.allies.length; i++) {
				gameData.battleStage.allies[i].hp = gameData.battleStage.allies[i].maxHp;
				gameData.battleStage.allies[i].lastHeight = gameData.battleStage.allies[i].heightCap;
				gameData.battleStage.allies[i].setAction((byte) 0);
			}
			for (int i = 0; i < gameData.battleStage.enemies.length; i++) {
				if (gameData.battleStage.enemies[i].hp > 0) {
					// Living enemies have attack and skillPower both forced to 1.
					gameData.battleStage.enemies[i].attack = (gameData.battleStage.enemies[i].skillPower = 1);
				}
			}
			// Slots holding -1 are empty. Each filled slot gains one level, capped at 80, then has
			// its stats recomputed and hp refilled.
			for (int j = 0; j < Clock.partySlots.length; j++) {
				if (Clock.partySlots[j] != -1) {
					gameData.fighters[Clock.partySlots[j]].charLevel++;
					if (gameData.fighters[Clock.partySlots[j]].charLevel >= 80) {
						gameData.fighters[Clock.partySlots[j]].charLevel = 80;
					}
					gameData.fighters[Clock.partySlots[j]].setCharLevel(gameData.fighters[Clock.partySlots[j]].charLevel);
					gameData.fighters[Clock.partySlots[j]].applyBonuses();
					gameData.fighters[Clock.partySlots[j]].hp = gameData.fighters[Clock.partySlots[j]].maxHp;
				}
			}
			gameData.battleStage.phase = 1;
			Clock.setState((byte) 19);
			break;

		case 4:
			Clock.showPopup(new String[] { "不遇敌开启,0键开关不遇敌" });
			// Type 4 sets the lead actor's speed to 2 and turns on no-encounter mode.
			gameData.actors[0].currentSpeed = gameData.actors[0].baseSpeed = 2;
			Clock.setState((byte) 7);
			MapObject.noEncounterMode = true;
			gameData.actors[0].setAction(47);
			break;

		case 5:
			for (int j = 0; j < Clock.partySlots.length; j++) {
				if (Clock.partySlots[j] != -1) {
					// Type 5 adds three levels to each party member, capped at 80. It then adds
					// five bag entries whose third byte runs from 37 to 41.
					gameData.fighters[Clock.partySlots[j]].charLevel += 3;
					if (gameData.fighters[Clock.partySlots[j]].charLevel >= 80) {
						gameData.fighters[Clock.partySlots[j]].charLevel = 80;
					}
					gameData.fighters[Clock.partySlots[j]].setCharLevel(gameData.fighters[Clock.partySlots[j]].charLevel);
					gameData.fighters[Clock.partySlots[j]].applyBonuses();
					gameData.fighters[Clock.partySlots[j]].hp = gameData.fighters[Clock.partySlots[j]].maxHp;
				}
			}
			Clock.showPopup(new String[] { "等级提升,请尽快存档" });
			for (int k = 0; k < 5; k++) {
				GameWorld.addToBag(new byte[] { 5, 1, (byte) (37 + k) }, gameData.bagRows);
			}
			Clock.setState((byte) 46);
			break;
			
		case 6:
			// Type 6 adds 5000 gold and returns to the state that was active before the purchase.
			gameData.gold += 5000;
			Clock.showPopup(new String[] { "获得5000两,请尽快存档" });
			Clock.setState(Clock.previousState);
			break;

		case 10:
			Clock.showPopup(new String[] { "后续游戏开启！" });
			Clock.setState((byte) 7);
			break;

		case 80:
			Clock.setState((byte) 19);
			// Type 80 adds 2000 gold, moves the battle controller on and resets the action of
			// every living combatant.
			gameData.gold += 2000;
			Clock.showPopup(new String[] { "获得2000两,请尽快存档" });
			gameData.battleStage.controller.setPhase((byte) 16);
			for (int i = 0; i < gameData.battleStage.allies.length; i++) {
				if (gameData.battleStage.allies[i].hp > 0) {
					gameData.battleStage.allies[i].setAction((byte) 0);
				}
			}
			for (int i = 0; i < gameData.battleStage.enemies.length; i++) {
				if (gameData.battleStage.enemies[i].hp > 0) {
					gameData.battleStage.enemies[i].setAction((byte) 0);
				}
			}
			break;

		default:
			break;
		}
		// Runs after every type, including unlisted ones: refill if allowed, resume music, then
		// save.
		resetCount();
		MidiPlayer.resume();
		Clock.writeSaveData();
	}

	private void applyFailure() {
		// Only the state changes; types with no case keep the current state, but music still
		// resumes.
		switch (types[current]) {
		case 10:
			Clock.setState((byte) 7);
			break;
		case 20:
			Clock.setState((byte) 7);
			break;

		case 2:
			Clock.setState((byte) 14);
			break;

		case 4:
			Clock.setState((byte) 46);
			break;

		case 6:
			Clock.setState(Clock.previousState);
			break;
			
		case 5:
			Clock.setState((byte) 46);
			break;
			
		case 80:
			Clock.setState((byte) 19);
		}
		MidiPlayer.resume();
	}
}
