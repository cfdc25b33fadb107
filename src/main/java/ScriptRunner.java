/*
 * Drives scripted game events from plain-text commands: each numbered line becomes a leaf array of
 * text, state and path marker, grouped into nested Vectors for brace, if, loop and sync blocks. A
 * marker such as '|5|4' lists element indexes from the root down, which lets nextStep mark exactly
 * that leaf done and move every enclosing section on, whether it is called at once or from a later
 * actor, view or Stage callback. Conditions, assignments and text tags use a small expression
 * language read by evalBool, evalInt and parseValue over event flags and other static game state.
 * Most effects are writes to static fields of SceneLoader, GameWorld, Clock and Stage. All header
 * and numbered lines must pass through parseLine before compile, and compile must run before the
 * tree is stepped.
 */
import java.util.Vector;

/**
 * Interprets one event script. parseLine collects header values (type, id, condition, keyOK) and
 * numbered lines, compile turns those lines into a tree of sections, and update or advance runs
 * the tree a step at a time. Most commands call finishStep with their own marker when they finish;
 * some leave that to a later callback.
 */
public class ScriptRunner {
	

	
	/**
	 * Block keywords are matched against the first space-separated word of a line, so an opener
	 * must be followed by a space or end the line; 'ready', 'go' and 'end' double as the states
	 * stored in sections and leaves.
	 */
	static final String KEYWORD_IF		= "if";
	static final String KEYWORD_ELSE	= "else";
	static final String KEYWORD_END_IF	= "endIf";
	static final String KEYWORD_SYNC	= "sync";
	static final String KEYWORD_END_SYNC	= "endSync";
	static final String KEYWORD_LOOP	= "loop";
	static final String KEYWORD_END_LOOP	= "endLoop";
	static final String KEYWORD_READY	= "ready";
	static final String KEYWORD_GO		= "go";
	static final String KEYWORD_END		= "end";
	
	static final int STATE_FIRST	= 0;
	static final int STATE_SECOND	= 1;

	/**
	 * Root section built by compile; until then it is an empty Vector. The root's element [1]
	 * reaching 'end' is what update, advance and isFinished read as the whole script having
	 * finished.
	 */
	private Vector sections = new Vector();
public String scriptType;
/**
 * Index into SceneLoader.eventFlags. A negative id makes update and advance ignore flags, and a
 * non-zero flag for this id stops all work in them.
 */
public int eventId;
/**
 * Set by the 'wait' command from its first argument; that command itself finishes at once.
 */
static int waitTime;



	/**
	 * Set by the 'return' command; the next update resets the tree unless an event flag was
	 * written, and hands control back to the player.
	 */
	boolean pendingReturn = false;



	public static final int		MODE_NONE			= -1;
	public static final int		MODE_AREA			= 0;
	public static final int 	MODE_SPRITE			= 1;
	public static final int		MODE_ALWAYS			= 2;
	public static final int		MODE_NEXT_AREA		= 3;
	public static final int		MODE_EXPRESSION		= 4;

	/**
	 * One of the MODE_ constants, chosen by parseCondition; checkTrigger switches on it while the
	 * event is not running.
	 */
	private int	conditionMode;
    /**
     * Actor indexes from a 'sprite' condition; touching any of them while the OK key is held
     * starts the event.
     */
    private int[]	spriteIds;
	/**
	 * Four values from an area or nextArea condition, the first reduced by 1, passed to
	 * Draw.rectsOverlap after the actor's point.
	 */
	private int[]	areaBounds;
        /**
         * Condition text for MODE_EXPRESSION, evaluated with evalBool on each check until it
         * holds.
         */
        private String	expression;

	/**
	 * True while the tree is being stepped; set by checkTrigger and cleared when the root ends or
	 * by the return and complete commands.
	 */
	boolean running;
	/**
	 * True until the actor has been seen outside the area. See checkTrigger.
	 */
	boolean awaitingExit = true;



	/**
	 * Only read for area and nextArea conditions. A sprite condition clears it, but a later keyOK
	 * header line sets it again.
	 */
	public boolean keyOk;

	/**
	 * Raw command texts in the order parseLine received them. compile empties and drops this list,
	 * so every numbered line must be parsed before compile.
	 */
	Vector lines = null;


	/**
	 * Raw text of the most recently started command.
	 */
	static String lastCommand = "null";

	/**
	 * Live length of the array that removeDuplicates shortens in place; syncTeam sets it before
	 * the call.
	 */
	static byte dedupLength = 0;
	static byte[] dedupResult;

	public ScriptRunner() {
		lines = new Vector();
	}



	/**
	 * Copies the collected lines into an array so buildSections can index them and find matching
	 * ends by position.
	 */
	public void compile() {

		// With no lines the tree is never built and sections stays the empty initial Vector.
		if (lines.size() == 0) {
			System.out.println("script error!!!");	
			return;
		}

		String code[] = new String[lines.size()];

		lines.copyInto(code);
		lines.removeAllElements();
		lines = null;

		// Top-level call: head 0 stores no opening line, tag '' gives the root markers '|3', '|4'
		// and so on, and node type 1 runs the lines one after another.
		sections = buildSections(code, 0, code.length, "", 1);
	}

	/**
	 * Each call either checks the trigger or runs one step of the tree, and on the call where the
	 * root ends it hands control back.
	 */
	public void update() {
		// A non-zero flag for this event's id stops both triggering and stepping.
		if ((eventId >= 0) && (SceneLoader.eventFlags[eventId] != 0))
			return;

		if (!running) {
			checkTrigger();
		}

		// Tested again rather than with else, so an event that triggers on this call also runs its
		// first step on the same call.
		if (running) {
			runSection(sections);

			// The root's state becomes 'end' only when nextStep finishes its last element.
			if (((String) sections.elementAt(1)).equals(KEYWORD_END)) {
				running = false;

				// If the script wrote a flag for its own id, the tree is left as it is; otherwise
				// every line goes back to 'ready' so the event can trigger again.
				if ((eventId < 0) || (SceneLoader.eventFlags[eventId] == 0)) {
					resetAll(sections);
					SceneLoader.playerControl = true;
				}

			}
		}

		// Set by a 'return' command during the step above; handled here so control goes back even
		// though running was already cleared.
		if (pendingReturn) {
			if ((eventId < 0) || (SceneLoader.eventFlags[eventId] == 0))
				resetAll(sections);

			SceneLoader.playerControl = true;
			pendingReturn = false;
		}
	}


	/**
	 * Steps the tree once without checking the trigger and without restoring playerControl;
	 * otherwise it ends the event the same way update does.
	 */
	public void advance() {
		if ((eventId >= 0) && (SceneLoader.eventFlags[eventId] != 0))
			return;

		runSection(sections);

		if (((String) sections.elementAt(1)).equals(KEYWORD_END)) {
			running = false;

			if ((eventId < 0) || (SceneLoader.eventFlags[eventId] == 0)) {
				resetAll(sections);
			}

		}
	}



	/**
	 * raw is the word after 'condition'; the part after its first space, or all of it when there
	 * is none, is split on commas. Example: 'area,10,20,32,16' has no space, so params is
	 * {area,10,20,32,16} and areaBounds becomes {9,20,32,16}.
	 */
	private void parseCondition(String raw) {

		int index = raw.indexOf(' ');

		String[] params = splitBy(raw.substring(index + 1, raw.length()), ",");
		// Unrecognised condition types select MODE_NONE, for which checkTrigger never starts the
		// event.
		String conditionType = params[0];

		if (conditionType.equals("area")) {
			conditionMode = MODE_AREA;
			areaBounds = new int[] { parseValue(params[1]) - 1, parseValue(params[2]),
					parseValue(params[3]), parseValue(params[4]) };
		} else if (conditionType.equals("nextArea")) {
			conditionMode = MODE_NEXT_AREA;
			areaBounds = new int[] { parseValue(params[1]) - 1, parseValue(params[2]),
					parseValue(params[3]), parseValue(params[4]) };
		}


		else if (conditionType.equals("sprite")) {

			// Every value after 'sprite' is an actor index, so 'sprite,4,7' gives spriteIds {4,7}.
			int count = params.length - 1;
			spriteIds = new int[count];

			for (int i = 0; i < spriteIds.length; i++)
				spriteIds[i] = parseValue(params[i + 1]);

			conditionMode = MODE_SPRITE;


			keyOk = false;

		} else if (conditionType.equals("null"))
			conditionMode = MODE_ALWAYS;
		else if (conditionType.equals("expression")) {
			conditionMode = MODE_EXPRESSION;
			// Only the first comma-separated piece is kept, so an expression condition must not
			// contain commas.
			expression = params[1];
		} else
			conditionMode = MODE_NONE;

	}

	/**
	 * Triggering is checked only while playerControl is set and the focused actor stands exactly on
	 * its cell (posY equal to cellY + 1).
	 */
	private void checkTrigger() {

		if (!SceneLoader.playerControl)
			return;

		// x and y start as the focused actor's cell position; for sprite and nextArea conditions
		// they are moved ahead of it before testing.
		int x = GameWorld.actors[GameWorld.focusActor].cellX, y = GameWorld.actors[GameWorld.focusActor].cellY;

		// only checked while the focused actor stands exactly on its cell
		if ((GameWorld.actors[GameWorld.focusActor].posX != x) || (GameWorld.actors[GameWorld.focusActor].posY != (y + 1)))
			return;

		// The probe offset depends on direction. Example: an actor at cell (100, 200) with
		// direction 1 is tested at (124, 192); any other direction value leaves the point on the
		// cell.
		if ((conditionMode == MODE_SPRITE) || (conditionMode == MODE_NEXT_AREA)) {
			switch (GameWorld.actors[GameWorld.focusActor].direction) {
			case 0:
				x += 8;
				y -= 24;
				break;

			case 1:
				x += 24;
				y -= 8;
				break;

			case 2:
				x += 8;
				y += 8;
				break;

			case 3:
				x -= 8;
				y -= 8;
				break;
			}
		}

		switch (conditionMode) {

		case MODE_AREA:
		case MODE_NEXT_AREA: {

			// While awaitingExit holds, being inside does nothing and being outside clears it, so
			// an actor who starts or stays in the area does not set the event off.
			if (awaitingExit) {
				if (Draw.rectsOverlap(x, y, 0, 0, areaBounds[0], areaBounds[1], areaBounds[2],
						areaBounds[3] ))
				{
				} else {
					awaitingExit = false;
				}
			} else {
				if (Draw.rectsOverlap(x, y, 0, 0, areaBounds[0], areaBounds[1], areaBounds[2],
						areaBounds[3] )) {
					// Without keyOK the trigger fires on entry and re-arms awaitingExit, so it needs
					// another exit before firing again. With keyOK it fires only while the OK key
					// is pressed inside the area.
					if (!keyOk)
					{

						awaitingExit = true;
						running = true;
					} else {
						// With keyOK awaitingExit is not set again, so the area can start the
						// event every time the key is held inside it.
						if (Clock.fireHeld) {
							running = true;
						}
					}

				}
			}
			break;
		}

		case MODE_SPRITE:
			// No sprite list means nothing can start this event.
			if (spriteIds == null)
			{
				return;
			}

			// Touching a sprite only counts while the OK key is held.
			if (!Clock.fireHeld)
			{
				return;
			}
			for (int i = 0; i < spriteIds.length; ++i) {
				// Sprites are only tested on the field map screen; on any other screen the loop
				// matches nothing and the event does not start.
				if (Clock.screenState == Clock.STATE_FIELD_MAP)
				{

					if (GameWorld.actors[spriteIds[i]].visible == true) {
						int boxX = 0, boxY = 0;
                                                int boxWidth = 0;
						boxX += GameWorld.actors[spriteIds[i]].posX;
						// posY is the bottom of the actor's cell, so its 16-high box starts 16
						// above it.
						boxY += GameWorld.actors[spriteIds[i]].posY - 16;

						// Kinds 10 and 6 get a 32-wide box, shifted 16 left when facing 2 or 3.
						// Example: such an actor at (50, 80) facing 3 has box x 34, y 64, width
						// 32, height 16; other kinds get a 16 by 16 box at (posX, posY - 16).
						if (GameWorld.actors[spriteIds[i]].facing == 3
								|| GameWorld.actors[spriteIds[i]].facing == 2)
						{
							if (GameWorld.actors[spriteIds[i]].kind == 10
									|| GameWorld.actors[spriteIds[i]].kind == 6)
								boxX -= 16;
						}
						boxWidth = 16 + ( GameWorld.actors[spriteIds[i]].kind == 10
						|| GameWorld.actors[spriteIds[i]].kind == 6 ? 16
								: 0);

						if (Draw.rectsOverlap(x, y, 0, 0, boxX, boxY,
								boxWidth, 16 )) {
                                                        
							// The event starts even for a kind 64 sprite, which returns before
							// being paused or turned.
							running = true;

							if (GameWorld.actors[spriteIds[i]].kind == 64)
								return;
							// The touched sprite is paused; state 13 leaves it unturned and ends
							// the search.
							GameWorld.actors[spriteIds[i]].paused = true;
							if (GameWorld.actors[spriteIds[i]].state == 13)
								break;
							// turn the touched sprite toward the focused actor
							if (GameWorld.actors[GameWorld.focusActor].posX > GameWorld.actors[spriteIds[i]].posX) {
								// Focused actor to the right loads frame set 2 with true, to the
								// left set 2 with false, lower (greater posY) set 0, higher set 1;
								// each only when FighterTable has frames for that set.
								if (FighterTable.actionFrames[GameWorld.actors[spriteIds[i]].kind][2] != null) {

									GameWorld.actors[spriteIds[i]].frameIndex = 0;
									GameWorld.actors[spriteIds[i]].loadFrameData(
											(byte) 2, true);
								}
							} else if (GameWorld.actors[GameWorld.focusActor].posX < GameWorld.actors[spriteIds[i]].posX) {
								if (FighterTable.actionFrames[GameWorld.actors[spriteIds[i]].kind][2] != null) {

									GameWorld.actors[spriteIds[i]].frameIndex = 0;
									GameWorld.actors[spriteIds[i]].loadFrameData(
											(byte) 2,
											false );
								}
							} else if (GameWorld.actors[GameWorld.focusActor].kind != 60
									&& GameWorld.actors[GameWorld.focusActor].kind != 6
									&& GameWorld.actors[GameWorld.focusActor].posY > GameWorld.actors[spriteIds[i]].posY) {
								if (GameWorld.actors[GameWorld.focusActor].kind != 60) {
									if (FighterTable.actionFrames[GameWorld.actors[spriteIds[i]].kind][0] != null) {
										GameWorld.actors[spriteIds[i]].frameIndex = 0;
										GameWorld.actors[spriteIds[i]].loadFrameData(
												(byte) 0,
												false );
									}
								}
							} else if (GameWorld.actors[GameWorld.focusActor].kind != 6
									&& GameWorld.actors[GameWorld.focusActor].posY < GameWorld.actors[spriteIds[i]].posY) {
								if (FighterTable.actionFrames[GameWorld.actors[spriteIds[i]].kind][1] != null) {

									GameWorld.actors[spriteIds[i]].frameIndex = 0;
									GameWorld.actors[spriteIds[i]].loadFrameData(
											(byte) 1,
											false );
								}
							}
							// Only the first touched sprite is handled.
							break;

						}
					}
				}
			}

			break;

		// A null condition starts the event on the first check made while the player has control
		// and the actor stands on its cell.
		case MODE_ALWAYS:
			running = true;
			break;

		case MODE_EXPRESSION: {
			// Re-evaluated on every check, so the event starts on the first call where the
			// expression holds.
			if (evalBool(expression))
				running = true;
		}
			break;
			
		}

	}


	/**
	 * Header lines set fields directly; any line whose first word contains a '.' is treated as a
	 * numbered script line, and other lines are ignored.
	 */
	public void parseLine(String raw) {


		String keyword = firstWord(raw);

		if (keyword.equals("type")) {
			// Only the second space-separated word is kept, so header values cannot contain
			// spaces.
			scriptType = splitBy(raw, " ")[1].trim();
		}

		else if (keyword.equals("id")) {

			eventId = parseValue(splitBy(raw, " ")[1]);


		}

		else if (keyword.equals("condition")) {
			parseCondition(splitBy(raw, " ")[1]);
		}

		else if (keyword.equals("keyOK"))
		{
			// Any value other than exactly 'true' gives false.
			keyOk = splitBy(raw, " ")[1].equals("true") ? true : false;
		}

		else if (keyword.indexOf(".") != -1) {


			// Example: '12. move 1,40,60' stores 'move 1,40,60'. The number itself is not used, so
			// order comes from call order alone.
			String text = raw.substring(raw.indexOf(" ") + 1, raw.length()).trim();

			// A numbered line with nothing after it is skipped and takes no index in the tree.
			if (!text.equals(""))
				lines.addElement(text);
		}

	}

	/**
	 * Applied to if and loop conditions, so those expressions may contain spaces that never reach
	 * the evaluators.
	 */
	private static String stripSpaces(String raw) {

		StringBuffer dest = new StringBuffer();

		for (int k = 0; k < raw.length(); k++) {

			char ch = raw.charAt(k);

			if (ch != ' ')
				dest.append(ch);
		}

		return dest.toString();
	}


	// A section holds: [0] node type (1 sequential, 0 parallel), [1] state,
	// [2] index of the current element; lines and child sections follow from index 3.
	private Vector buildSections(String[] code, int head, int tail, String tag, int nodeType) {

		// Elements 0 to 2 are the header described above, so the first line or child of any
		// section sits at index 3.
		int elementIndex = 3;
		Vector section;
		section = new Vector();

		section.addElement(nodeType + "");
		section.addElement(KEYWORD_READY);
		// The current-element index is stored as text, like every header value, and read back with
		// parseValue.
		section.addElement("3");


		// Nested sections keep their opening line ("if ...", "loop ...", "sync" or "{") at index
		// 3. runSection reads that line to decide how the section runs.
		if (head > 0)
		{ 
			section.addElement(new String[] { code[head - 1], KEYWORD_READY,
					tag + "|" + (elementIndex++) });
		}

		// tail is the matching end plus one, so the closing line (endIf, endLoop, endSync or "}")
		// always becomes the last element. Both nextStep and runSection treat size() - 1 as
		// that closing line.
		for (int i = head; i < tail; i++) {

			// Markers nest: a child built for element 5 of the root gets tag '|5', so its opening
			// line is '|5|3' and its next line '|5|4'.
			String marker = tag + "|" + (elementIndex++), keyword = firstWord(code[i]);
			Vector child = null;


			if (compareStrings(keyword, "{") == 0) {

				// The block runs from the opener through its matching close; i then jumps to the
				// close so this level does not read the block's lines again.
				int startIndex = i, endIndex = findMatchingEnd(code, startIndex, "{", "}");

				child = buildSections(code, startIndex + 1, endIndex + 1, marker, 1);

				section.addElement(child);
				i = endIndex;
			}

			else if (compareStrings(keyword, KEYWORD_IF) == 0) {

				int startIndex = i, endIndex = findMatchingEnd(code, startIndex, KEYWORD_IF,
						KEYWORD_END_IF );

				child = buildSections(code, startIndex + 1, endIndex + 1, marker, 1);
				section.addElement(child);
				i = endIndex;

			}

			else if (compareStrings(keyword, KEYWORD_LOOP) == 0) {

				int startIndex = i, endIndex = findMatchingEnd(code, startIndex, KEYWORD_LOOP,
						KEYWORD_END_LOOP);

				child = buildSections(code, startIndex + 1, endIndex + 1, marker, 1);
				section.addElement(child);
				i = endIndex;

			}

			else if (compareStrings(keyword, KEYWORD_SYNC) == 0) {

				int first = i, end = findMatchingEnd(code, first, KEYWORD_SYNC,
						KEYWORD_END_SYNC );

				// A sync block is the only kind built with node type 0, so its lines run side by
				// side.
				child = buildSections(code, first + 1, end + 1, marker, 0);
				section.addElement(child);
				i = end;
			}
			else {

				// Any other line, including else and the closing lines at this level, is stored as
				// a leaf {text, state, marker}.
				section.addElement(new String[] { code[i], KEYWORD_READY, marker });
			}

		}

		return section;
	}

	/**
	 * Only direct leaves are searched; an else inside a nested if belongs to that child Vector and
	 * is never found here.
	 */
	private int findElse(Vector section) {

		for (int i = 3; i < section.size(); i++) {
			Object element = section.elementAt(i);

			if (!(element instanceof Vector)) {
				if (compareStrings(firstWord(((String[]) element)[0]), KEYWORD_ELSE) == 0)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Counts openers and closers by first word from head, which must be the opener itself, and
	 * returns the close that brings the depth back to zero, or -1. Example: if, if, endIf, endIf
	 * gives depths 1, 2, 1, 0 and returns the fourth line.
	 */
	private int findMatchingEnd(String[] lines, int head, String openWord, String closeWord) {

		int level = 0;

		for (int i = head; i < lines.length; i++) {

			String word = firstWord(lines[i]);

			if (compareStrings(word, openWord) == 0)
				level += 1;

			else if (compareStrings(word, closeWord) == 0) {
				if ((--level) == 0)
					return i;
			}
		}

		return -1;
	}

	/**
	 * Called when a command finishes, either at the end of executeCommand or later by a callback
	 * holding the marker.
	 */
	public void finishStep(String target) {
		nextStep(sections, target);
	}

	/**
	 * Reads the marker's first '|' segment as an index here, passes the rest to that child, and
	 * returns 'end' once this section has finished. Example: target '|5|4' reads index 5 and hands
	 * '|4' to element 5.
	 */
	private String nextStep(Vector sections, String target) {

		if (sections.size() <= 0)
			return KEYWORD_END;

		int indexEnd = target.indexOf('|', 1);
		if (indexEnd == -1)
			indexEnd = target.length();

		int type = parseValue((String) sections.elementAt(0));
		int index = parseValue(target.substring(1, indexEnd));

		switch (type) {

		case 0: {
			String state = KEYWORD_END;

			// Parallel: the target leaf is marked 'end', then the section stays 'ready' while any
			// element between the opener and the closer is unfinished.
			for (int i = 4; i < sections.size() - 1; i++) {
				Object next = sections.elementAt(i);

				if (next instanceof Vector) {
					Vector section = (Vector) next;

					if (i == index) {
						if (!nextStep(section, target.substring(indexEnd, target.length()))
								.equals(KEYWORD_END)) {
							state = KEYWORD_READY;
						}
					} else if (!((String) section.elementAt(1)).equals(KEYWORD_END)) {
						state = KEYWORD_READY;
					}
				} else {
					String line[] = (String[]) next;

					if (i == index)
						line[1] = KEYWORD_END;

					if (!line[1].equals(KEYWORD_END))
						state = KEYWORD_READY;
				}
			}

			sections.setElementAt(state, 1);
			return state;
		}

		// Sequential: a finished leaf or child moves the current index on by one, and the section
		// ends only when the finished element is the last one, its closing line.
		case 1: {
			Object next = sections.elementAt(index);

			if (next instanceof Vector) {
				Vector section = (Vector) next;

				if (nextStep(section, target.substring(indexEnd, target.length()))
						.equals(KEYWORD_END)) {
					sections.setElementAt("" + (parseValue((String) sections.elementAt(2)) + 1), 2);

					if (index == sections.size() - 1) {
						sections.setElementAt(KEYWORD_END, 1);
						return KEYWORD_END;
					} else
						return KEYWORD_READY;
				} else
					return KEYWORD_READY;
			} else if (true) {
				sections.setElementAt("" + (parseValue((String) sections.elementAt(2)) + 1), 2);
				String line[] = (String[]) sections.elementAt(index);
				line[1] = KEYWORD_END;

				if (index == sections.size() - 1) {
					sections.setElementAt(KEYWORD_END, 1);
					return KEYWORD_END;
				} else
					return KEYWORD_READY;
			}
		}
		}

		return KEYWORD_END;
	}

	/**
	 * Runs the element at the current index of a sequential section, or every element of a
	 * parallel one; a section already at 'end' is skipped. Block keywords are handled here and
	 * every other leaf goes to executeCommand.
	 */
	private void runSection(Vector section) {

		if (section.size() <= 0)
			return;

		if (((String) section.elementAt(1)).equals(KEYWORD_END))
			return;

		switch (parseValue((String) section.elementAt(0))) {
		case 0:
			// Index 3 and size() - 1 hold the opener and closer, which a parallel section never
			// runs; each body element gets a turn on every call, and executeCommand skips leaves
			// that already started.
			for (int i = 4; i < section.size() - 1; i++)
			{

				Object element = section.elementAt(i);

				if (element instanceof Vector)
					runSection((Vector) element);
				else
					executeCommand((String[]) element);

			}

			break;

		case 1:
			int index = parseValue((String) section.elementAt(2));
			Object next = section.elementAt(index);

			if (next instanceof Vector) {
				runSection((Vector) next);
			} else {
				String[] line = (String[]) next;
				String head = firstWord(line[0]);

				// At the loop opener a true condition resets the whole block to 'ready' and starts
				// its body at index 4 on this same call; resetAll sets the index back to 3, so it
				// must be set afterwards.
				if (head.equals(KEYWORD_LOOP) ) {
					if (evalBool(stripSpaces(argumentPart(line[0]))) ) {

						resetAll(section);
						section.setElementAt(index + 1 + "", 2);
						runSection(section);
					} else {
						// finishStep on the closing line's marker marks that line done. Because it
						// is the last element, the section ends and the parent advances.
						int endIndex = section.size() - 1;
						section.setElementAt(endIndex + "", 2);
						finishStep(((String[]) section.elementAt(endIndex))[2]);
					}
				}

				else if (head.equals(KEYWORD_IF)) {

					// A false condition jumps past the else, or when there is none to the endIf,
					// which ends the block. Example: if at 3, commands at 4 and 5, else at 6,
					// command at 7: false continues at 7.
					int nextIndex;
					String arg = argumentPart(line[0]);

					boolean match = evalBool(stripSpaces(arg));
					if (match == true) {
						nextIndex = index + 1;
					} else {

						int elseIndex = findElse(section);
						if (elseIndex == -1) {
							int endIndex = section.size() - 1;
							section.setElementAt(endIndex + "", 2);
							finishStep(((String[]) section.elementAt(endIndex))[2]);
							return;
						} else {
							nextIndex = elseIndex + 1;
						}
					}

					section.setElementAt("" + (nextIndex), 2);
					// Recurses so the chosen element runs on this same call.
					runSection(section);
				}

				else if (head.equals(KEYWORD_SYNC) || head.equals("{")) {
					// Openers without a condition just step to the next element.
					section.setElementAt(index + 1 + "", 2);
					runSection(section);
				}

				else if ((head.equals(KEYWORD_ELSE) )) {
					int endIndex = section.size() - 1;
					section.setElementAt(endIndex + "", 2);
					finishStep(((String[]) section.elementAt(endIndex))[2]);
				}

				else if (head.equals(KEYWORD_END_SYNC)
						|| head.equals("}")
						|| head.equals(KEYWORD_END_IF) ) {
					// The closer advances and calls finishStep on itself, which marks this section
					// 'end' so the parent moves past it.
					section.setElementAt(parseValue((String) section.elementAt(2)) + 1 + "", 2);
					finishStep(line[2]);
				}

				else if (head.equals(KEYWORD_END_LOOP)) {
					// endLoop goes back to the opener at index 3, which tests the condition again
					// on this call.
					section.setElementAt(3 + "", 2);
					runSection(section);
				}

				else
					executeCommand(line);
			}
			break;
		}

	}


	/**
	 * Returns a section and all its children to the state right after buildSections: every state
	 * 'ready' and every index 3, so lines that were 'go' can start again.
	 */
	private void resetAll(Vector sections) {


		for (int i = 0; i < sections.size(); i++) {

			Object element = sections.elementAt(i);

			switch (i) {


			case 0:
				break;


			case 1:
				sections.setElementAt(KEYWORD_READY, 1);
				break;


			case 2:
				sections.setElementAt("3", 2);
				break;

			default:
				if (element instanceof Vector)
					resetAll((Vector) element);
				else
					((String[]) element)[1] = KEYWORD_READY;

				break;
			}

		}

	}


	/**
	 * Only a 'ready' leaf starts; it becomes 'go' at once, so repeated calls during a wait do
	 * nothing. Commands that return early finish later through a callback; all others reach
	 * finishStep at the end.
	 */
	private void executeCommand(String[] command) {

		if (!command[1].equals(KEYWORD_READY))
			return;

		lastCommand = command[0];
		command[1] = KEYWORD_GO;

		String commandName = firstWord(command[0]);


		System.out.println("command===" + commandName);

		if (commandName.equals("ctrl")) { 

			// 'ctrl true' also moves focus to the player actor and sets TileMap.waitingTrigger.
			SceneLoader.playerControl = parseBool(splitBy(command[0], " ")[1]);

			if (SceneLoader.playerControl) {
				GameWorld.focusActor = GameWorld.playerActor;
				TileMap.waitingTrigger = true;


			}
			stopFocusActor();
		}

		else if (commandName.equals("input")) {
			// The first comma-separated value is the key code to wait for.
			GameWorld.awaitedKey = parseValue(splitBy(splitBy(command[0], " ")[1], ",")[0]);

			// Returns before finishStep, so the line stays at "go" until its marker is passed to
			// finishStep later. Every command below that passes command[2] and returns follows the
			// same rule.
			GameWorld.waitForInput(this, command[2]);
			return;
		}

		else if (commandName.equals("groupstart")) {
			Clock.growthMenuEnabled = true;
			Clock.showPopup(new String[] { "成长功能菜单开启!" } );
		}

		else if (commandName.equals("press")) {
			// The key goes to Clock.instance.keyPressed after scriptPress and scriptedInput are
			// set.
			GameWorld.scriptPressKey = parseValue(splitBy(splitBy(command[0], " ")[1], ",")[0]);
			GameWorld.scriptPress = true;
			Clock.scriptedInput = true;
			Clock.instance.keyPressed(GameWorld.scriptPressKey);
		}

		else if (commandName.equals("teachInfo")) {
			int pos = command[0].indexOf(" ");
			// The name keeps everything after the first space. 'null' clears awaitedKey; any other
			// name first sets every ally with hp above 0 to action 0 and closes the battle menu.
			String name = command[0].substring(pos, command[0].length()).trim();

			if (!name.equals("null")) {

				for (int i = 0; i < Stage.allies.length; i++) {
					if (Stage.allies[i].hp > 0) {

						Stage.allies[i].setAction((byte) 0);
						Stage.battleMenuOpen = false;
					}
				}
			} else
				GameWorld.awaitedKey = -1;
			GameWorld.showTeachInfo(name);
		}


		else if (commandName.equals("set")) {

			// Only the second space-separated word is used as the argument list, so arguments must
			// not contain spaces. Example: 'set event[5],temp+1' stores temp + 1 in event flag 5.
			String[] para = splitBy(splitBy(command[0], " ")[1], ",");
			assignVar(para[0], para[1]);

		}

		else if (commandName.equals("shakeXY"))
			;
		else if (commandName.equals("setLayer")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int index = parseValue(paras[0]);
			GameWorld.actors[index].layerOffset = (byte) parseValue(paras[1]);
		}

		else if (commandName.equals("setNpcStatus")) {
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int index = parseValue(paras[0]);
			byte stateIndex = (byte) parseValue(paras[1]);
			byte[] states = { -1, 13, 14, 17, 40 };

			// The second value indexes the states table: 0 to 4 give -1, 13, 14, 17, 40, so 2
			// gives 14. state and nextState are both set.
			GameWorld.actors[index].state = GameWorld.actors[index].nextState = states[stateIndex];
			GameWorld.actors[index].frameIndex = 0;

		}
		else if (commandName.equals("stop")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			int index = parseValue(paras[0]);
			int duration = parseValue(paras[1]);

			// The callback is registered before the wait starts, so this leaf stays 'go' until the
			// actor reports back.
			GameWorld.actors[index].setCallback(this, command[2]);
			GameWorld.actors[index].stopFor(duration);
			return;
		}
		else if (commandName.equals("stopBattle")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			int fighterIndex = parseValue(paras[0]);
			int side = parseValue(paras[1]);
			int duration = parseValue(paras[2]);

			// side 0 selects an enemy, any other value an ally.
			if (side == 0) {
				Stage.enemies[fighterIndex].setCallback(this, command[2]);
				Stage.enemies[fighterIndex].startDelayedAction(duration);
			} else {
				Stage.allies[fighterIndex].setCallback(this, command[2]);
				Stage.allies[fighterIndex].startDelayedAction(duration);
			}
			return;

		}
		else if (commandName.equals("setSenceBG")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			int index = parseValue(paras[0]);
			 

			GameWorld.sceneBackground = (byte) index;
		}
		else if (commandName.equals("setNpcInitPos")) { 

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			String name = paras[0];

			// The first argument names an index in brackets, such as 'npc[3]'. The three positions
			// go through parseShort, so they must be plain numbers and cannot name variables.
			int left = name.indexOf("["), right = name.indexOf("]");
			int index = parseValue(name.substring(left + 1, right));

			SceneLoader.npcInitPositions[index][0] = parseShort(paras[1]) ;
			SceneLoader.npcInitPositions[index][1] = parseShort(paras[2]) ;
			SceneLoader.npcInitPositions[index][2] = parseShort(paras[3]) ;
		}

		else if (commandName.equals("debug")) {
			int pos = command[0].indexOf(" ");
			String text = command[0].substring(pos, command[0].length()).trim();
			// Tags are expanded before display, as in the other text commands.
			Clock.showPopupScreen(new String[] { expandTags(text) } );
		}

		else if (commandName.equals("return")) {
			// Writes the event flag and stops running. update then finishes the event through
			// pendingReturn. The line is still advanced by the finishStep at the end.
			int value = parseValue(splitBy(command[0], " ")[1]);

			if (eventId >= 0)
				SceneLoader.eventFlags[eventId] = (byte) value;

			running = false;
			pendingReturn = true;
			if (scenePending) {
				applySceneChange();
			}

			if (battleEnding) {
				battleEnding = false;
			}
			GameWorld.resumeAfterEvent();

		}

		else if (commandName.equals("complete")) {

			// Hint 0 is shown only while event flag 3 is 1 and flag 4 is 0.
			if (SceneLoader.eventFlags[3] == 1 && SceneLoader.eventFlags[4] == 0) {
				Clock.instance.showHint(0);
			}

			GameWorld.actors[0].currentSpeed = 2;
			GameWorld.actors[0].baseSpeed = 2;

			if (MapObject.noEncounterMode)
				GameWorld.actors[0].setAction(-4);

			// Unlike return, complete does not set pendingReturn, so update does not hand control
			// back for it.
			Clock.scriptedInput = false;
			int value = parseValue(splitBy(command[0], " ")[1]);

			// running is cleared only by a positive value on an event that has an id.
			if (eventId >= 0) {
				SceneLoader.eventFlags[eventId] = (byte) value;
				if (value > 0)
					running = false;
			}


			if (scenePending) {
				applySceneChange();
			}

			if (battleEnding) {
				battleEnding = false;
			}

			GameWorld.resumeAfterEvent();
			GameMIDlet.frameDelay = 45;
		}
		else if (commandName.equals("movehawk")) {
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			int index = parseValue(paras[0]);
			int targetX = parseValue(paras[1]);
			int targetY = parseValue(paras[2]);
			// mirrored 0 selects action 42, any other value 43.
			int mirrored = parseValue(paras[3]);

			GameWorld.actors[index].setCallback(this, command[2]);
			GameWorld.actors[index].setTargetAction(targetX,
					targetY,
					mirrored == 0 ? (byte) 42
							: (byte) 43 );
			return;
		}

		else if (commandName.equals("move")) {
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int index = parseValue(paras[0]);
			int targetX = parseValue(paras[1]);
			int targetY = parseValue(paras[2]);

			// On the field the actor walks to the target and its start position is recorded; in
			// either battle state the ally with that index moves instead, backward when the fourth
			// value is 0.
			if ((Clock.screenState != Clock.STATE_BATTLE_RUNNING) && (Clock.screenState != Clock.STATE_BATTLE_FROZEN))
				{
				GameWorld.actors[index].setCallback(this, command[2]);
				GameWorld.actors[index].moveStartX = GameWorld.actors[index].posX;
				GameWorld.actors[index].moveStartY = GameWorld.actors[index].posY;
				GameWorld.actors[index].setTargetAction(targetX,
						targetY,
						(byte) -2) ;
			} else {
				Stage.allies[index].setCallback(this, command[2]);
				Stage.allies[index].startMoveTo(targetX, targetY);
				Stage.allies[index].moveBackward = parseValue(paras[3]) == 0 ? true : false;
			}

			return;
		}

		else if (commandName.equals("enemymove")) {
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			int row = parseValue(paras[0]);
			int targetX = parseValue(paras[1]);
			int targetY = parseValue(paras[2]);

			Stage.enemies[row].setCallback(this, command[2]);

			Stage.enemies[row].startMoveTo(targetX, targetY);
			Stage.enemies[row].moveBackward = parseValue(paras[3]) == 0 ? true : false;
			return;
		}

		else if (commandName.equals("injuremove")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			int index = parseValue(paras[0]);
			int targetX = parseValue(paras[1]);
			int targetY = parseValue(paras[2]);

			GameWorld.actors[index].setCallback(this, command[2]);
			GameWorld.actors[index].setTargetAction(targetX,
					targetY,
					(byte) 39) ;
			return;
		}

		else if (commandName.equals("attackmove")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			int index = parseValue(paras[0]);
			int targetX = parseValue(paras[1]);
			int targetY = parseValue(paras[2]);

			GameWorld.actors[index].setCallback(this, command[2]);
			GameWorld.actors[index].setTargetAction(targetX,
					targetY,
					(byte) 39) ;
			return;
		}

		else if (commandName.equals("wait")) {
			waitTime = parseValue(splitBy(splitBy(command[0], " ")[1], ",")[0]);
		}

		else if (commandName.equals("isfight"))
		{
			// Stores the first value as SceneLoader.runState and requests a battle; the leaf still
			// finishes at once.
			SceneLoader.runState = parseValue(splitBy(splitBy(command[0], " ")[1], ",")[0]);
			Stage.battleRequested = true;
			Clock.scriptedInput = false;
			GameWorld.eventActive = false;
		}
		else if (commandName.equals("npcAppear")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int index = parseValue(paras[0]);
			int x = parseValue(paras[2]);
			int y = parseValue(paras[3]);

			// The second argument is not read; x and y are the third and fourth values.
			int direction = MapObject.parseDirection(paras[4]);
			byte status = (GameWorld.actors[index].state) ;

			// An actor in state 19 keeps its current action when placed.
			if (status != 19)
			{
				GameWorld.actors[index].setAction(-1);
			}

			GameWorld.actors[index].placeAt(x, y, direction);

		}

		else if (commandName.equals("npcDisappear")) {
                    
			int index = parseValue(splitBy(splitBy(command[0], " ")[1], ",")[0]);
			GameWorld.actors[index].hide();
		}

		else if (commandName.equals("setenemyDir")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			int index = parseValue(paras[0]);
			int direction = MapObject.parseDirection(paras[1]);

			Fighter enemy = Stage.enemies[index];
			Stage.enemies[index].nextFacing = direction;
			enemy.facing = direction;
			Stage.enemies[index].frameIndex = 0;

		}

		else if (commandName.equals("setDir")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int index = parseValue(paras[0]);
			int direction = MapObject.parseDirection(paras[1]);
			// On the three field and loading screens listed the map actor turns; on any other
			// screen the battle ally with that index does.
			if (Clock.screenState == Clock.STATE_FIELD_MAP
					|| Clock.screenState == Clock.STATE_FIELD_SCENE
					|| Clock.screenState == Clock.STATE_STAGE_LOADING) {

				GameWorld.actors[index].setDirection(direction);
				GameWorld.actors[index].frameIndex = 0;

			} else {

				Fighter ally = Stage.allies[index];
				Stage.allies[index].nextFacing = direction;
				ally.facing = direction;
				Stage.allies[index].frameIndex = 0;

			}
		}
		
		

		else if ( (commandName.equals("setFace") ) ) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int index = parseValue(paras[0]);
			int value = parseValue(paras[1]);

			// Only faces 0 to 7 wait for a callback; any other value leaves the actor alone and
			// finishes the leaf at once.
			if ((value >= 0) && (value <= 7))
			{
				GameWorld.actors[index].setFace(value);
				GameWorld.actors[index].setCallback(this, command[2]);
				return;
			}

		}

		else if (commandName.equals("step")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int index = parseValue(paras[0]);
			boolean turnAround = parseBool(paras[1]);
			int pace = parseValue(paras[2]);
			boolean useFocusActor = parseBool(paras[3]);

			// With the fourth value true the focused actor steps and the first value is ignored.
			int destIndex = useFocusActor ? GameWorld.focusActor : index;
			GameWorld.actors[destIndex].startSteps(turnAround, pace);
			GameWorld.actors[destIndex].setCallback(this, command[2]);

			return;
		}

		else if (commandName.equals("settalk"))
			;

		else if (commandName.equals("checkItem")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			int id = parseValue(paras[0]);
			byte count = (byte) parseValue(paras[1]);

			// The result goes to scriptTemp, which expressions read as 'temp', so a later 'if
			// temp=1' tests for the item.
			SceneLoader.scriptTemp = Clock.hasItemAtLeast(id, count) ? 1 : 0;
		}


		else if (commandName.equals("showAction")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			int index = parseValue(paras[0]);
			byte motion = (byte) parseValue(paras[1]);

			// In battle the motion indexes battleActions, and a mapped value of 4 also sets hp to
			// 0; motion 8 gives action 4. A third value of 0 selects an enemy, anything else an
			// ally.
			if ((Clock.screenState == Clock.STATE_BATTLE_RUNNING) || (Clock.screenState == Clock.STATE_BATTLE_FROZEN))
			{
				byte[] battleActions = { 13, 15, 2, 14, 8, 9, 10, 11, 4, 0 };

				if (parseValue(paras[2]) == 0) {
					Stage.enemies[index].forceAction(battleActions[motion]);
					Stage.enemies[index].setCallback(this, command[2]);

					if (battleActions[motion] == 4)
                                             { 
						Stage.enemies[index].hp = 0;
					}

				} else {
					Stage.allies[index].forceAction(battleActions[motion]);
					Stage.allies[index].setCallback(this, command[2]);

					if (battleActions[motion] == 4)
						Stage.allies[index].hp = 0;
				}

			} else {

				// On the field the motion indexes fieldActions instead, so motion 3 gives action
				// 19.
				byte[] fieldActions = { -1, 17, 13, 19, 15, 18, 14, 16, 20, 25, 19, 27, 7, 28, 29,
						30, 31, 32, 33, 34, 35, 36, 37, 38, 40, 41, 42, 43, 44, 45, 46 };
		
				GameWorld.actors[index].setActionOnce(fieldActions[motion]) ;
	

				GameWorld.actors[index].setCallback(this, command[2]);

				GameWorld.resumeAfterEvent();
			}
			return;
		}

		else if (commandName.equals("saveTeam"))

		{

			// Array assignment makes party_order refer to the current party_ids array; addMan,
			// delMan and setTeam later put a new array in party_ids, leaving party_order on the
			// old one.
			GameWorld.party_order = GameWorld.party_ids ;


		} else if (commandName.equals("showText")) {



			// Example: 'showText 1,0,2,A,Hi,there' uses speaker 'A' and, rejoining pieces 4 onward
			// with commas, text 'Hi,there'. splitBy drops empty pieces, so doubled commas
			// collapse.
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int role = parseValue(paras[0]);
			int alignMode = parseValue(paras[1]);
			Clock.portraitVariant = parseValue(paras[2]);

			String speaker = paras[3];

			String content = "";
			StringBuffer sb = new StringBuffer();
			for (int i = 4; i < paras.length; i++) {
				sb.append(paras[i]);
				if (i != paras.length - 1)
					sb.append(",");
			}
			content = sb.toString();

			Clock.startText(( byte) role, (byte) alignMode, speaker, expandTags(content), Clock.screenState == Clock.STATE_BATTLE_RUNNING
					|| Clock.screenState == Clock.STATE_BATTLE_FROZEN);

			stopFocusActor();
		}

		else if (commandName.equals("showPoem"))
		{
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			Clock.poemSpeed = (byte) parseValue(paras[0]);
			int colorStyle = parseValue(paras[1]);
			Clock.poemLineLength = parseValue(paras[2]);
			Clock.poemHoldFrames = parseValue(paras[3]);

			// Style values other than 1 to 3 keep the previous poemColor.
			switch (colorStyle) {
			case 1:
				Clock.poemColor = 0x000000;
				break;
			case 2:
				Clock.poemColor = 0xffffff;
				break;
			case 3:
				Clock.poemColor = 0xff00ff;
				break;
			}

			StringBuffer sb;
			sb = new StringBuffer();

			// Poem pieces are joined without commas.
			for (int i = 4; i < paras.length; i++) {
				sb.append(paras[i]);
			}
			Clock.poemText = expandTags(sb.toString());
			Clock.setState(Clock.STATE_POEM);
			stopFocusActor();


		}

		else if (commandName.equals("showBattleText"))
		{

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");


			int role = parseValue(paras[0]);
			int alignMode = parseValue(paras[1]);
			String speaker = paras[2];

			StringBuffer sb;
			sb = new StringBuffer();

			for (int i = 3; i < paras.length; i++) {
				sb.append(paras[i]);
				if (i != paras.length - 1)
					sb.append(",");
			}

			Clock.startText(role, (byte) alignMode, speaker, expandTags(sb.toString()), true);
		} else if (commandName.equals("showChoice")) {
			// In the running battle state no choice is shown, but the leaf still finishes.
			if (Clock.screenState != Clock.STATE_BATTLE_RUNNING) {


				String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
				boolean isText = parseBool(paras[0]);
				String content = expandTags(paras[1]);

				String choices[] = new String[paras.length - 2];

				for (int i = 0; i < choices.length; i++)
					choices[i] = paras[i + 2];

				// Every actor is paused while the choice is open.
				for (int k = 0; k < GameWorld.actors.length; k++) {

					GameWorld.actors[k].paused = true;

				}

				GameWorld.showChoice(content, choices, isText);
				stopFocusActor();
			}
		}

		else if (commandName.equals("setScene")) {

			String[] para = splitBy(splitBy(command[0], " ")[1], ",");

			int sceneId = parseValue(para[0]);
			int entryX = parseValue(para[1]);
			int entryY = parseValue(para[2]);
			int direction = MapObject.parseDirection(para[3]);
			boolean visible = parseBool(para[4]);

			// The scene is only queued; it loads when a later return or complete command runs.
			queueSceneChange(sceneId, entryX, entryY, direction, visible);
			stopFocusActor();

		} else if (commandName.equals("setCamera")) {

			GameWorld.fixedCamera = false;

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			TileMap.centerOffsetX = TileMap.screenWidth / 2;

			// In battle, two values set the focus index and side (second value 0 means ally); any
			// other count fixes the camera at the offset from the second value. On the field one
			// value selects the actor to follow and two values fix the camera at that point.
			if ((Clock.screenState == Clock.STATE_BATTLE_RUNNING) || (Clock.screenState == Clock.STATE_BATTLE_FROZEN)) {

				if (paras.length == 2) {
					GameWorld.fixedCamera = false;

					Stage.focusIndex = (byte) parseValue(paras[0]);
					Stage.focusOnAlly = (parseValue(paras[1]) == 0);
				} else {
					Stage.cameraOffset =
					(short) parseValue(paras[1]);

					GameWorld.fixedCamera = true;
				}

			} else {

				if (paras.length == 1) {
					GameWorld.focusActor = (byte) parseValue(paras[0]);
				} else {
					int x = parseValue(paras[0]);
					int y = parseValue(paras[1]);
					GameWorld.fixedCameraX = x;
					GameWorld.fixedCameraY = y;

					GameWorld.fixedCamera = true;
				}
			}

			// The leaf waits for the view's callback.
			GameWorld.view.setCallback(
					this,
					command[2]
			);
			TileMap.waitingTrigger = true;
			stopFocusActor();
			return;
		}

		else if (commandName.equals("gameOver")) {
			GameWorld.gameOver();

		}

		else if (commandName.equals("addManOnce")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			// Appends the value at taskFlagCount and advances the count.
			GameWorld.taskFlags[GameWorld.taskFlagCount] = (byte) parseValue(paras[0]);
			GameWorld.taskFlagCount++;
		}

		else if (commandName.equals("addMan")) {
			int roleindex = parseValue(splitBy(splitBy(command[0], " ")[1], ",")[0]);




			// The role goes into the first -1 slot, and setting i to the length ends the loop
			// after one write; party_ids is then rebuilt from the non-empty slots among the first
			// three. Example: slots {0,-1,2,...} and addMan 5 give slots {0,5,2,...} and party_ids
			// {0,5,2}.
			for (int i = 0; i < Clock.partySlots.length; i++) {
				if (Clock.partySlots[i] == -1)
				{
					Clock.partySlots[i] = (byte) roleindex;
					i = Clock.partySlots.length;
				}
			}

			int partyCount = 0;
			for (int i = 0; i < 3; i++) {
				if (Clock.partySlots[i] != -1)
					partyCount++;
			}

			GameWorld.party_ids = new byte[partyCount];

			int j = 0;
			for (int i = 0; i < 3; i++) {
				if (Clock.partySlots[i] != -1) {
					GameWorld.party_ids[j] = Clock.partySlots[i];
					j++;
				}
			}


		}

		else if (commandName.equals("delMan")) {

			int roleIndex = parseValue(splitBy(splitBy(command[0], " ")[1], ",")[0]);


			// Only the first slot holding roleIndex is cleared.
			for (int i = 0; i < Clock.partySlots.length; i++) {
				if (Clock.partySlots[i] == roleIndex) {
					Clock.partySlots[i] = -1;
					i = Clock.partySlots.length;
				}
			}

			// party_ids is rebuilt the same way as for addMan.
			int partyCount = 0;
			for (int i = 0; i < 3; i++) {
				if (Clock.partySlots[i] != -1)
					partyCount++;
			}
			GameWorld.party_ids = new byte[partyCount];

			int j = 0;
			for (int i = 0; i < 3; i++) {
				if (Clock.partySlots[i] != -1) {
					GameWorld.party_ids[j] = Clock.partySlots[i];
					j++;
				}
			}

		} else if (commandName.equals("setTeam")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			byte ids[] = new byte[paras.length];

			for (int i = 0; i < ids.length; i++)
				ids[i] = (byte) parseValue(paras[i]);


			GameWorld.party_ids = new byte[ids.length];
			GameWorld.party_ids = ids;

			// syncTeam rewrites partySlots so the new team fills slots 0 to 2 and the rest of the
			// roster follows.
			syncTeam();
		}

		else if (commandName.equals("changeBattleSpeed")) {




			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int fighterIndex = parseValue(paras[0]);
			int type = parseValue(paras[1]);
			int value = parseValue(paras[2]);

			// type 0 selects an ally here, while addShowNum and setHp use 0 for enemies.
			if (type == 0) {
				Stage.allies[fighterIndex].moveSpeed = (byte) value;
			} else {
				Stage.enemies[fighterIndex].moveSpeed = (byte) value;

			}
		} else if (commandName.equals("initRole")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int row = parseValue(paras[0]);
			Stage.startPositions[row][0] = (short) parseValue(paras[1]);
			Stage.startPositions[row][1] = (short) parseValue(paras[2]);

		} else if (commandName.equals("attackRoleIndex")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int row = parseValue(paras[0]);
			int targetIndex = parseValue(paras[1]);

			Stage.enemies[row].targetAllyIndex = (byte) targetIndex;

		}

		else if (commandName.equals("initEmy")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int enemyId = parseValue(paras[0]);
			int enemySlot = parseValue(paras[1]);

			// Enemy slot s uses row 3 + s of startPositions, so slot 0 writes row 3.
			Stage.startPositions[3 + enemySlot][0] = (short) parseValue(paras[2]);
			Stage.startPositions[3 + enemySlot][1] = (short) parseValue(paras[3]);

			GameWorld.queueEnemy(enemyId);

		} else if (commandName.equals("setBattle"))
		{

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			boolean isSpirit = parseBool(paras[0]);
			boolean canIgnite = parseBool(paras[1]);

			// 'null' gives battle background -1.
			if (paras[2].equals("null")) {
				Stage.battleBackground = -1;
			} else {
				Stage.battleBackground = (byte) parseValue(paras[2]);
			}

			GameWorld.startBattle(isSpirit, canIgnite);
			stopFocusActor();
		}

		else if (commandName.equals("breakBattle")) {
			setBattleOver();

			TileMap.centerOffsetX = TileMap.screenWidth / 2;
			GameMIDlet.frameDelay = 45;

			// With another wave, battleState 11 is set and the leaf waits for Stage's callback;
			// otherwise the field map and saved camera come back and the leaf finishes.
			if (Stage.hasNextWave()) {

				Stage.battleState = 11;
				Stage.setCallback(this, command[2]);
				return;
			} else {
				Clock.setState(Clock.STATE_FIELD_MAP);
				TileMap.cameraX = TileMap.savedCameraX;
				TileMap.cameraY = TileMap.savedCameraY;
				GameWorld.battleActive = false;
			}
		}

		else if (commandName.equals("break")) {
			GameWorld.battleActive = false;
			GameWorld.eventActive = false;
		}

		else if (commandName.equals("addLog")) {

			// Splits on spaces only, so the task id is the second word.
			String[] paras = splitBy(command[0], " ");
			Clock.currentTasks[Clock.currentTaskCount] = (byte) parseValue(paras[1]);
			Clock.currentTaskCount++;
		}

		else if (commandName.equals("delLog")) {

			String option = splitBy(command[0], " ")[1];
			String[] paras = splitBy(command[0], " ");
			Clock.finishedTasks[Clock.finishedTaskCount] = (byte) parseValue(paras[1]);
			Clock.finishedTaskCount++;

			int found = 0;
			// From the first matching entry on, each entry takes the next one's value, closing the
			// gap, and the count drops once. Example: {4,7,9,...} with 7 gives {4,9,...}; the last
			// array entry keeps its old value.
			for (int i = 0; i < Clock.currentTasks.length; i++) {
				if (Clock.currentTasks[i] == parseValue(paras[1]))
					found = 1;

				if (found != 0) {
					if (i <= Clock.currentTasks.length - 2) {
						Clock.currentTasks[i] = Clock.currentTasks[i + 1];
					}
				}
			}

			if (found != 0) {
				Clock.currentTaskCount--;
			}
		}

		else if (commandName.equals("changeSkill")) {
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");


			// Only 'true' adds a pending skill; any other value does nothing.
			boolean isAdd = paras[0].equals("true");
			int roleIndex = parseValue(paras[1]);
			int seedIndex = parseValue(paras[2]);

			if (isAdd) {

				GameWorld.addPending(GameWorld.fighters[roleIndex], seedIndex);
			}
		}

		else if (commandName.equals("changeEquip")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");


			boolean isAdd = paras[0].equals("add");
			int equipId = parseValue(paras[1]);
			int roleIndex = parseValue(paras[2]);
			// Only 'add' gives the equipment.
			if (isAdd) {
				GameWorld.giveEquip(equipId);
			}

		}

		else if (commandName.equals("changeItem")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");


			boolean isAdd = paras[0].equals("add");
			int itemId = parseValue(paras[1]);
			int roleIndex = parseValue(paras[2]);
			if (isAdd) {
				GameWorld.giveItem(itemId, roleIndex);
			}
		}

		else if (commandName.equals("changeExp")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			boolean isAdd = paras[0].equals("add");
			int moreExp = parseValue(paras[1]);
			int roleIndex = parseValue(paras[2]);


			if (isAdd) {
				GameWorld.fighters[roleIndex].experience += moreExp;
				GameWorld.fighters[roleIndex].gainLevels();
			}
		}

		else if (commandName.equals("changeMoney")) {
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			boolean isAdd = paras[0].equals("add");
			int moreMoney = parseValue(paras[1]);


			// Any first value other than 'add' subtracts the amount.
			GameWorld.addMoney(isAdd ? moreMoney : -moreMoney);

		}

		else if (commandName.equals("gotoTask")) {

			Clock.challengeAccepted = 0;
			Clock.inChallenge = true;
			Clock.challengeIndex = 0;

			Clock.setState(Clock.STATE_CHALLENGE_BOARD);

		} else if (commandName.equals("showEffect")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int effect = parseValue(paras[0]);
			// x is moved by plus and y by minus half a tile width. Effect 57 is not spawned, and
			// the last argument is y for effect 10 and y + 400 otherwise.
			int x = parseValue(paras[1]) + TileMap.tileWidth / 2;
			int y = parseValue(paras[2]) - TileMap.tileWidth / 2;

			int facing = parseValue(paras[3]) == 0 ? 0 : 1; 

			Stage.showBattleEffects = false;

			if (effect != 57)
			{
				SpriteEffects.addEffect(x, y, effect, facing, effect == 10 ? y : y + 400);
			}

		}


		else if (commandName.equals("showShot")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int effect = parseValue(paras[0]);
			int x = parseValue(paras[1]) + TileMap.tileWidth / 2;
			int y = parseValue(paras[2]) - TileMap.tileWidth / 2;
			int layout = parseValue(paras[3]);

			Stage.spawnShot(Stage.shots, effect, x, y, layout, 0, 0, 0);
		}

		else if (commandName.equals("addShowNum")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int type = parseValue(paras[0]);
			int fighterIndex = parseValue(paras[1]);
			int num = parseValue(paras[2]);
			// type 0 selects an enemy, any other value an ally.
			if (type == 0) {
				Stage.enemies[fighterIndex].showNumber = true;
				Stage.enemies[fighterIndex].lastDamage = num;
			} else {
				Stage.allies[fighterIndex].showNumber = true;
				Stage.allies[fighterIndex].lastDamage = num;
			}
		}

		else if (commandName.equals("setHp")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int type = parseValue(paras[0]);
			int index = parseValue(paras[1]);
			int hp = parseValue(paras[2]);

			// Both hp and maxHp are set to the same value.
			if (type == 0) {
				Stage.enemies[index].hp = hp;
				Stage.enemies[index].maxHp = hp;


			} else {
				Stage.allies[index].hp = hp;
				Stage.allies[index].maxHp = hp;


			}
		} else if (commandName.equals("random")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			// Example: 'random temp,1,6' stores the result of GameWorld.randomInt(1, 6) in temp,
			// passing it through assignVar as text.
			int randomRet = GameWorld.randomInt(parseValue(paras[1]), parseValue(paras[2]));

			assignVar(paras[0], randomRet + "");
		}

		else if (commandName.equals("showGame")) {
			GameWorld.gameShown = parseBool(splitBy(command[0], " ")[1]) ;
		}
		else if (commandName.equals("showGame2")) {
			GameWorld.gameShown2 = parseBool(splitBy(command[0], " ")[1]);
		}
		
		


		else if (commandName.equals("showCG"))
		{
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int index = parseValue(paras[0]);
			String filename = paras[1];

			GameWorld.showCG(filename) ;
		} else if (commandName.equals("showCG1"))
		{

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			TileMap.cgNumber = (byte) parseValue(paras[0]);
			TileMap.cgShown = true;

		} else if (commandName.equals("CGEnd"))
		{
			TileMap.cgShown = false;


		}

		else if (commandName.equals("aside")) {
			int pos = command[0].indexOf(" ");
			String text = command[0].substring(pos, command[0].length()).trim();
			// Tags are expanded twice, so tags produced by the first pass are replaced as well;
			// the result goes to Clock.splitText with 11.
			Clock.showPopupScreen(
					Clock.splitText(expandTags(expandTags(text)), 11)
			);
		}


		else if (commandName.equals("changeSpeed")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int index = parseValue(paras[0]);
			int speedIndex = parseValue(paras[1]);

			GameWorld.actors[index].setSpeedIndex(speedIndex);

		} else if (commandName.equals("changeFrequency")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int index = parseValue(paras[0]);
			int speedIndex = parseValue(paras[1]);

			GameWorld.actors[index].setSpeedIndex(speedIndex);

		} else
		if (commandName.equals("buyEquip"))
		{
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			byte indexes[] = new byte[paras.length];

			for (int i = 0; i < indexes.length; i++) {
				indexes[i] = (byte) parseValue(paras[i]);
			}


			Clock.instance.setEquipShopItems(indexes);
			Clock.setState(Clock.STATE_EQUIP_SHOP);
			Clock.cursorRow = 0;
			stopFocusActor();

		} else
		if (commandName.equals("returnStatus"))
		{
			Clock.setState
					(Clock.STATE_FIELD_MAP
			);
		} else if (commandName.equals("buyItem"))
		{
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			byte indexes[] = new byte[paras.length];

			for (int i = 0; i < indexes.length; i++) {
				indexes[i] = (byte) parseValue(paras[i]);
			}

			Clock.instance.setItemShopItems(indexes);
			Clock.selectedEntry = 0;
			Clock.pageIndex = 0;
			Clock.instance.cursorIndex = 0;

			Clock.setState(Clock.STATE_ITEM_SHOP);
			Clock.cursorRow = 0;
			stopFocusActor();

		} else
		if (commandName.equals("sellItem")) {
			Clock.setState(Clock.STATE_SELL_LIST);
			Clock.cursorRow = 0;
			Clock.instance.buildBagLists();
			Clock.instance.buildItemNames();
			stopFocusActor();
		} else
		if (commandName.equals("rest"))
		{
			GameWorld.healAll();
		} else
		if (commandName.equals("save"))
		{
			Clock.setState(Clock.STATE_SAVE_SLOTS);
		} else
		if (commandName.equals("groupzero"))
		{
			resetGrowth();
		} else if (commandName.equals("changeLevel")) {
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int roleIndex = parseValue(paras[0]);
			int level = parseValue(paras[1]);

			GameWorld.fighters[roleIndex].setCharLevel(level);

		} else if (commandName.equals("changeBGM"))
		{
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int trackId = parseValue(paras[0]);
			int loopCount = parseValue(paras[1]);

			// A loop count of 0 calls MidiPlayer.release instead of playing a track.
			if (loopCount == 0) {
				MidiPlayer.release();
			} else {
				MidiPlayer.play(trackId, loopCount);
			}
		} else if (commandName.equals("chargePoint"))
		{
			if (SmsPayment.remaining[5] == 1) {
				SmsPayment.remaining[5] = 0;
			}
		}

		else if (commandName.equals("screenFlash")) {

			GameWorld.screenFlashOn = parseBool(splitBy(command[0], " ")[1]) ;

		}

		else if (commandName.equals("flash")) {


			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			GameWorld.flashTime = parseValue(paras[0]);
			GameWorld.flashColor = parseValue(paras[1]);
		}

		else if (commandName.equals("setStatus")) {
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int index = parseValue(paras[0]);
			byte action = (byte) parseValue(paras[1]);

			GameWorld.actors[index].setAction(action);
		}

		else if (commandName.equals("changeBomb")) {
			GameWorld.bombDisabled = !parseBool(splitBy(command[0], " ")[1]);
		}

		else if (commandName.equals("screenWhite")) {

			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int duration = parseValue(paras[0]);
			// 0 gives white (0xffffff), any other value red (0xff0000).
			int color = parseValue(paras[1]) == 0 ? 0xffffff : 0xff0000;
			GameWorld.flashScreen(duration, color);
		}


		else if (commandName.equals("setPricePro")) {

			Clock.pricePercent = parseValue(splitBy(command[0], " ")[1]);


		}

		else if (commandName.equals("shake")) {

			GameWorld.shakeTimer = parseValue(splitBy(command[0], " ")[1])
					;
		}

		else if (commandName.equals("fullHp")) {


			GameWorld.healAll();
		}

		else if (commandName.equals("setRunXY")) {
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");
			int index = parseValue(paras[0]);
			// The full argument list, index included at [0], goes to readWaypoints.
			GameWorld.actors[index].readWaypoints(paras);
		}

		else if (commandName.equals("changeModle")) {
			String[] paras = splitBy(splitBy(command[0], " ")[1], ",");

			int index = parseValue(paras[0]);
			int model = parseValue(paras[1]);

			GameWorld.actors[index].setSpriteIndex(model);
		}

		// Reached by every command that did not return early, unknown names included, so their
		// leaves finish on the same call.
		finishStep(command[2]);
	}

	/**
	 * Slots 0 to 2 take party_ids in order and later slots take every earlier roster member not in
	 * party_ids. Example: slots {1,2,-1,3,-1,...} and party_ids {3,1} give roster {1,2,3},
	 * reserves {2}, and slots {3,1,-1,2,-1,...}.
	 */
	public static void syncTeam() {


		byte newTeammates[] = new byte[GameWorld.party_ids.length];


		// The roster is counted first so rosterMembers can be sized exactly.
		Clock.rosterCount = 0;
		for (int i = 0; i < Clock.partySlots.length; i++)
			if (Clock.partySlots[i] != -1)
				Clock.rosterCount++;

		Clock.rosterMembers = new byte[Clock.rosterCount]; 
		Clock.rosterCount = 0;
		for (int i = 0; i < Clock.partySlots.length; i++) {
			if (Clock.partySlots[i] != -1) {
				Clock.rosterMembers[Clock.rosterCount] = Clock.partySlots[i];
				Clock.rosterCount++;
			}
		}



		dedupLength = (byte) Clock.rosterMembers.length;

		// A null result, when every roster member is already in the team, leaves slots 3 onward at
		// -1.
		byte[] reserveIds = removeDuplicates(GameWorld.party_ids, Clock.rosterMembers);
		for (int i = 0; i < Clock.partySlots.length; i++) {

			if (i < 3) {
				if (i < (GameWorld.party_ids).length ) {
					Clock.partySlots[i] = (GameWorld.party_ids)[i] ;
				} else
					Clock.partySlots[i] = -1;
			} else {
				if ((reserveIds != null) && (i < 3 + reserveIds.length))
					Clock.partySlots[i] = reserveIds[i - 3];
				else
					Clock.partySlots[i] = -1;
					
				
			}
		}
		
	}

	/**
	 * Removes from values every value that also appears in exclude. Each pass removes one duplicate and
	 * then calls itself again while any remain. The live length is the static dedupLength, which
	 * must be set before the call. values is shifted in place, and the result is returned in the
	 * shared dedupResult. Example: exclude {3}, values {1,3,2} gives {1,2}. An empty result gives null.
	 */
	public static byte[] removeDuplicates(byte[] exclude, byte[] values) {

		int found = 0;

		for (int i = 0; i < dedupLength; i++) {

			for (int j = 0; j < exclude.length; j++) {
				if (values[i] == exclude[j]) {
					found = 1;
					// Setting j to the last index ends the inner loop after a match.
					j = exclude.length - 1;
				}
			}

			// found is never cleared, so once a duplicate is found, every later element shifts left by
			// one. This overwrites that duplicate.
			if (found != 0) {
				if (i <= dedupLength - 2) {
					values[i] = values[i + 1];
				}
			}
		}

		// One pass removes exactly one element, even when several matched.
		if (found != 0) {
			dedupLength--;
		}


		int moreFound = 0;
		for (int i = 0; i < dedupLength; i++) {
			for (int j = 0; j < exclude.length; j++) {
				if (values[i] == exclude[j]) {
					moreFound = 1;
				}
			}
		}

		// The live part is checked again, and another pass runs until no value in it is excluded.
		if (moreFound != 0) {
			removeDuplicates(exclude, values);
		} else {
			if (dedupLength > 0) {
				dedupResult = new byte[dedupLength];

				for (int k = 0; k < dedupLength; k++) {
					dedupResult[k] = values[k];
				}
			} else {
				dedupResult = null;
			}
		}
		return dedupResult;
	}


	/**
	 * Called by commands that open text, choices, shops, camera moves or scene changes; only
	 * states -2, -3 and -4 are changed, to action -1 with frame 0.
	 */
	public static void stopFocusActor() {

		if (GameWorld.actors[GameWorld.focusActor].state == -2
				|| GameWorld.actors[GameWorld.focusActor].state == -3
				|| GameWorld.actors[GameWorld.focusActor].state == -4) {


			GameWorld.actors[GameWorld.focusActor].setAction(-1);
			GameWorld.actors[GameWorld.focusActor].frameIndex = 0;
		}

	}

	/**
	 * Saved by queueSceneChange until a return or complete command applies them; scenePending
	 * tells whether one is waiting.
	 */
	static int pendingSceneId, pendingEntryX, pendingEntryY, pendingDirection;
	static boolean scenePending;
	static boolean pendingVisible;
	/**
	 * Stored until a "return" or "complete" command calls applySceneChange.
	 */
	public static void queueSceneChange(int sceneId, int entryX, int entryY, int direction, boolean visible) {

		pendingSceneId = sceneId;
		pendingEntryX = entryX;
		pendingEntryY = entryY;
		pendingDirection = direction;
		scenePending = true;
		pendingVisible = visible;
	}

	public static void applySceneChange() {
		// The saved scene change is used once; later returns must not leave the scene again.
		scenePending = false;
		GameWorld.setEntryPoint(pendingEntryX, pendingEntryY, pendingDirection,pendingVisible);
		GameWorld.loadScene(pendingSceneId);
	}


	/**
	 * Set by setBattleOver along with battleResult 1, which parseBool reads as 'isWin'; return and
	 * complete clear it.
	 */
	static boolean battleEnding;
public static void setBattleOver()
{
 battleEnding=true;
	 Stage.battleResult = 1;
}



	/**
	 * Splits on every occurrence of separator, trims each piece, drops a carriage return just
	 * before each separator and leaves out empty pieces. Example: 'a, ,b' gives {a,b}, so an empty
	 * argument shifts the later ones down by one.
	 */
	public static String[] splitBy(String raw, String separator) {

		Vector pieceList = new Vector();
		int start = 0;
		int done = 0;

		while (done == 0) {

			int i = raw.indexOf(separator, start);

			if (i == -1) {
				i = raw.length();
				done = 1;
			}

			int end = i;

			if (i > 0 && raw.charAt(i - 1) == 0xd)
			{
				end = i - 1;
			}

			String piece = raw.substring(start, end).trim();

			if (!piece.equals(""))
				pieceList.addElement(piece);

			start = i + 1;
		}

		String[] pieces = new String[pieceList.size()];

		pieceList.copyInto(pieces);
		pieceList = null;

		return pieces;

	}

	/**
	 * The text before the first space, or the whole text when there is none.
	 */
	private String firstWord(String raw) {

		int spaceIndex = raw.indexOf(' ');

		if (spaceIndex != -1)
			return raw.substring(0, spaceIndex);

		else
			return raw.substring(0, raw.length());
	}

	/**
	 * Steps the tree once like advance but ignores event flags and running; when the root ends it
	 * clears SceneLoader.initEvents and reports true.
	 */
	public boolean isFinished() {
		runSection(sections);

		if (((String) sections.elementAt(1)).equals(KEYWORD_END)) {

			SceneLoader.initEvents = null ;
			return true;

		}

		return false;
	}


	/**
	 * Unlike parseValue this accepts only plain numbers and throws NumberFormatException
	 * otherwise.
	 */
	public static short parseShort(String value) {
		return Short.parseShort(value);
	}

	/**
	 * 0 for equal and 1 otherwise; only equality is detected.
	 */
	private int compareStrings(String a, String b) {
		return (a.equals(b)) ? 0 : 1;
	}

	/**
	 * Returns the text from the first space up to a carriage return or the end; the leading space
	 * is kept and later removed by stripSpaces.
	 */
	private String argumentPart(String raw) {

		int spaceIndex = raw.indexOf(' ');
		int lineEnd = raw.indexOf(0xd);

		if (lineEnd == -1)
			lineEnd = raw.length();

		return raw.substring(spaceIndex, lineEnd);
	}

	// '&' is logical and, '@' is logical or
	private static int findTopLevelOp(String expr) {

		// Position 0 is never returned. The first '&' or '@' outside parentheses splits the text,
		// so there is no precedence: 'a=1&b=2@c=3' is read as a=1 and (b=2 or c=3).
		int i, l = expr.length();
		char ch;
		int level = 0;

		for (i = 0; i < l; i++) {
			ch = expr.charAt(i);
			if (ch == '(')
				level++;
			else if (ch == ')')
				level--;

			if ((i > 0) && (level == 0))
				if ((ch == '&') || (ch == '@'))
					return i;
		}
		return -1;
	}

	// '~' means not equal
	private static boolean evalCompare(String expr) {

		// opIndex ends at the last comparison character, so 'x=1' splits into 'x' and '1'. Without
		// one the text is a boolean name for parseBool, negated when it contains '!', whose first
		// character is then dropped; '!KEY_OK' is true while the OK key is not held.
		int i, l = expr.length();
		int opIndex = -1;
		String left, right;
		char ch, op;
		boolean ret = false;

		for (i = 0; i < l; i++) {
			ch = expr.charAt(i);
			if ((ch == '>') || (ch == '<') || (ch == '=') || (ch == '~'))
				opIndex = i;
		}

		if (opIndex == -1) {

			return expr.indexOf('!') != -1 ? !parseBool(expr.substring(1, expr
					.length())) : parseBool(expr);
		}

		left = expr.substring(0, opIndex);
		right = expr.substring(opIndex + 1, expr.length());

		op = expr.charAt(opIndex);

		switch (op) {
		case '>':
			ret = (parseValue(left) > parseValue(right));
			break;
		case '<':
			ret = (parseValue(left) < parseValue(right));
			break;
		case '=':
			ret = (parseValue(left) == parseValue(right));
			break;
		case '~':
			ret = (parseValue(left) != parseValue(right));
			break;
		}
		return ret;
	}

	/**
	 * Result flag of stripOuterParens, set on each call; evalBool copies it at once because its
	 * own recursive calls overwrite it.
	 */
	private static boolean lastNegated = false;

	/**
	 * Counts leading '!' and, when a group then spans the rest, removes it: an even count drops
	 * bangs and parentheses, an odd count drops the bangs, keeps the parentheses and sets
	 * lastNegated. Example: '!(a=1&b=2)' returns '(a=1&b=2)' with lastNegated true; '(a)&(b)',
	 * whose first group closes early, comes back unchanged.
	 */
	private static String stripOuterParens(String expr, int begin, int end) {

		int i, bangCount;
		String str = expr.substring(begin, end);
		char ch;

		int level = 0;
		lastNegated = false;

		bangCount = 0;

		for (i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			if ((ch == '!') && (i == bangCount))
				bangCount++;
			else
				break;
		}

		ch = str.charAt(bangCount);

		if (ch == '(') {
			level = 1;

			for (i = bangCount + 1; i < str.length(); i++) {
				ch = str.charAt(i);
				if (ch == '(')
					level++;
				else if (ch == ')')
					level--;

				if ((level == 0) && (i < str.length() - 1))
					return str;
			}

			lastNegated = ((bangCount % 2) != 0);

			if (lastNegated)
				return str.substring(bangCount, str.length());
			else
				return str.substring(bangCount + 1, str.length() - 1);
		}
		return str;
	}

	/**
	 * Example: '!(a=1&b=2)' loses its '!', finds no top-level operator in '(a=1&b=2)', sees '('
	 * and negates a recursive call, which strips the parentheses and splits at '&'. A '!' before a
	 * comparison without parentheses is not a negation here.
	 */
	public static synchronized boolean evalBool(String expr) {

		int i, opIndex;
		char ch;
		boolean left, right;
		boolean ret = false;
		expr = stripOuterParens(expr, 0, expr.length());
		boolean negated = lastNegated;
		char op;

		opIndex = findTopLevelOp(expr);

		if (opIndex == -1) {
			boolean isCompound = false;

			for (i = 0; i < expr.length(); i++) {
				ch = expr.charAt(i);
				if ((ch == '&') || (ch == '@') || (ch == '(')) {
					isCompound = true;
					break;
				}
			}

			if (isCompound) {
				if (negated)
					return (!evalBool(expr));
				else
					return evalBool(expr);
			} else {
				if (negated)
					return !evalCompare(expr);
				else
					return evalCompare(expr);
			}
		} else {
			left = evalBool(expr.substring(0, opIndex));
			op = expr.charAt(opIndex);
			right = evalBool(expr.substring(opIndex + 1, expr.length()));

			switch (op) {
			case '@':
				ret = (left || right);
				break;
			case '&':
				ret = (left && right);
				break;
			default:
				ret = false;
				break;
			}
			return ret;
		}
	}

	/**
	 * Set by stripCaret and copied by evalInt right away, for the same reason as lastNegated.
	 */
	private static boolean lastCaret = false;

	// a leading '^' negates the arithmetic value
	private static String stripCaret(String expr, int begin, int end) {

		int i, caretCount;
		String str = expr.substring(begin, end);
		char ch;

		int level = 0;
		lastCaret = false;

		caretCount = 0;

		for (i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			if ((ch == '^') && (i == caretCount)) {
				caretCount++;
				lastCaret = true;
			} else
				break;
		}

		// Any number of leading carets counts as one negation. A following group that spans the
		// rest keeps its parentheses when negated and loses them otherwise; '^5' returns '5' with
		// lastCaret true.
		ch = str.charAt(caretCount);

		if (ch == '(') {
			level = 1;

			for (i = caretCount + 1; i < str.length(); i++) {
				ch = str.charAt(i);
				if (ch == '(')
					level++;
				else if (ch == ')')
					level--;

				if ((level == 0) && (i < str.length() - 1))
					return str;
			}

			if (lastCaret)
				return str.substring(caretCount, str.length());
			else
				return str.substring(caretCount + 1, str.length() - 1);
		}

		if (lastCaret)
			return str.substring(caretCount, str.length());
		else
			return str;
	}

	/**
	 * Returns the first '+', '-', '*', '/' or '%' outside parentheses, including one at position
	 * 0, so a leading '-' is read as an operator and '^' is the unary minus. No precedence
	 * applies: '10-2-3' gives 10 - (2 - 3) = 11, and '2*3+4' gives 2 * 7 = 14.
	 */
	private static int findArithOp(String expr) {

		int i, l = expr.length();
		char ch;
		int level = 0;

		for (i = 0; i < l; i++) {
			ch = expr.charAt(i);
			if (ch == '(')
				level++;
			else if (ch == ')')
				level--;

			if (level == 0)
				if ((ch == '+') || (ch == '-') || (ch == '*') || (ch == '/')
						|| (ch == '%'))
					return i;
		}
		return -1;
	}

	/**
	 * Same shape as evalBool for integers, with numbers or script variable names read by
	 * parseValue at the leaves. Example: '^5' strips to '5' with the caret flag set and returns
	 * -5.
	 */
	private static synchronized int evalInt(String expr) {

		int i, opIndex;
		char ch;
		int left = 0, right = 0;
		int ret = 0;

		expr = stripCaret(expr, 0, expr.length());
		boolean negated = lastCaret;

		opIndex = findArithOp(expr);

		if (opIndex == -1) {
			boolean isCompound = false;

			for (i = 0; i < expr.length(); i++) {
				ch = expr.charAt(i);
				if ((ch == '+') || (ch == '-') || (ch == '*') || (ch == '/')
						|| (ch == '%') || (ch == '^') || (ch == '(')) {
					isCompound = true;
					break;
				}
			}

			if (isCompound) {
				if (negated)
					return -evalInt(expr);
				else
					return evalInt(expr);
			} else {
				if (negated)
					return -parseValue(expr);
				else
					return parseValue(expr);
			}
		} else {
			left = evalInt(expr.substring(0, opIndex));
			ch = expr.charAt(opIndex);
			right = evalInt(expr.substring(opIndex + 1, expr.length()));

			switch (ch) {
			case '%':
				ret = (left % right);
				break;
			case '*':
				ret = (left * right);
				break;
			case '/':
				ret = (left / right);
				break;
			case '+':
				ret = (left + right);
				break;
			case '-':
				ret = (left - right);
				break;
			}
			return ret;
		}
	}


	/**
	 * Besides the literals, 'KEY_OK' reads whether the OK key is held now and 'isWin' tests
	 * battleResult 1; anything else is false.
	 */
	private static boolean parseBool(String str) {


		String value = str.trim();

		if (value.equals("true")) {
			return true;
		}

		else if (value.equals("false")) {
			return false;
		} else if (value.equals("KEY_OK")) {
			return Clock.fireHeld;
		} else if (value.equals("isWin")) {
			return Stage.battleResult ==1;

		} else
		{
			return false;
		}
	}

	/**
	 * Every str tag expands to this same text whatever the name.
	 */
	public static String errorString(String varName) {
		String name = varName.trim();

		return "!!!error string!!!";
	}


	/**
	 * Example: 'event[12]' gives {event, 12}; text without '[' gives null and is read as a plain
	 * name.
	 */
	public static String[] splitIndex(String value) {
		int startIndex = value.indexOf("[");

		if (startIndex == -1)
			return null;
		else {
			String[] result = new String[2];
			result[0] = value.substring(0, startIndex);
			result[1] = value
					.substring(startIndex + 1, value.indexOf("]"));

			return result;
		}
	}



	/**
	 * Indexed variables for parseValue. pieces[1] is itself parsed with parseValue, so an index
	 * may be a variable; isChoiceTask and input ignore the index, and unknown array names give
	 * Integer.MAX_VALUE.
	 */
	private static int lookupVar(String[] pieces) {

		String arrayName = pieces[0];
		int index = parseValue(pieces[1]);

		if (arrayName.equals("event")) {

			return SceneLoader.eventFlags[index];
		}
		else if (arrayName.equals("isChoiceTask")) {

			return Clock.challengeAccepted;
		}
		else if (arrayName.equals("hp")) {

			return Stage.enemies[index].hp;
		} else if (arrayName.equals("input")) {

			return MapObject.inputConfirmed ? 1 : 0;
		} else if (arrayName.equals("level")) {

			return GameWorld.fighters[index].charLevel ;
		}

		return Integer.MAX_VALUE;
	}

	/**
	 * Linear search for the first {key, value} pair whose key matches; a null list or no match
	 * gives 0.
	 */
	public static int lookupArray(Vector pairs, int key) {

		if (pairs == null)
			return 0;

		for (int i = 0; i < pairs.size(); i++) {

			short pair[] = (short[]) pairs.elementAt(i);

			if (pair[0] == key) {
				return pair[1];
			}
		}
		return 0;
	}

	/**
	 * Only event flags can be assigned, and the value is cast to byte, so 300 is stored as 44.
	 * Other array names print an error and change nothing.
	 */
	private void setVar(String[] pieces, int value) {

		String arrayName = pieces[0];
		int index = parseValue(pieces[1]);
		

		if (arrayName.equals("event"))
		{
			SceneLoader.eventFlags[index] = (byte) value;
		}

		else
			System.out.println("set array value error !!!    " + arrayName);
	}

	/**
	 * A script value: the number in str, or the value of the script variable it names. Numbers
	 * are parsed from the untrimmed text; the trimmed text is used only for names. Unknown
	 * names give Integer.MAX_VALUE, so any comparison against them is still evaluated.
	 */
	public static int parseValue(String str) {

		String name = str.trim();

		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException ex) {

			String[] pieces = splitIndex(name);
			if (pieces != null) {
				return lookupVar(pieces);
			}

			else if (name.equals("temp")) {

				return SceneLoader.scriptTemp;
			} else if (name.equals("gameRank")) {

				return GameWorld.currentSceneId;
			} else if (name.toLowerCase().equals("choice")) {

				return Clock.choiceIndex;
			} else if (name.equals("battleResult")) {

				return Stage.battleResult;
			} else if (name.equals("money")) {

				return GameWorld.gold;
			} else if (name.equals("pointe")) {

				return SmsPayment.remaining[5];
			} else
				return Integer.MAX_VALUE;
		}

	}

	/**
	 * The value text is always evaluated with evalInt; names other than an indexed array or 'temp'
	 * are not stored.
	 */
	private void assignVar(String name, String value) {


		String[] pieces = splitIndex(name);

		int number = evalInt(value);

		if (pieces != null) {
			setVar(pieces, number);
		}

		else if (name.equals("temp")) {

			SceneLoader.scriptTemp = evalInt(value);
		}
	}

	// replaces <int name> and <str name> tags inside a text
	public static String expandTags(String str) {

		// Text between '<' and '>' is split on spaces: 'int name' becomes parseValue(name), 'str
		// name' becomes errorString's text, and any other tag vanishes. Example: 'Gold <int
		// money>' becomes 'Gold ' plus the current gold. An unclosed '<' drops the rest of the
		// text.
		StringBuffer dest = new StringBuffer();
		boolean outsideTag = true;
		StringBuffer tag = new StringBuffer();

		for (int i = 0; i < str.length(); i++) {

			char ch = str.charAt(i);

			if (ch == '<')
				outsideTag = false;
			else if (ch == '>') {
				outsideTag = true;

				String parts[] = splitBy(tag.toString(), " ");

				if (parts[0].equals("int"))
					dest.append(parseValue(parts[1]));
				else if (parts[0].equals("str"))
					dest.append(errorString(parts[1]));

				tag = new StringBuffer();
			}

			else if (outsideTag)
				dest.append(ch);
			else
				tag.append(ch);
		}

		return dest.toString();
	}

	/**
	 * Run by the 'groupzero' command: upgrades in FighterTable are reset, every stat of every
	 * fighter goes to 0 before applyBonuses, and special level, round timer and stability go to 0
	 * with baseRange 4.
	 */
	public void resetGrowth() {
		FighterTable.resetUpgrades();

		for (int ii = 0; ii < GameWorld.fighters.length; ii++) {
			for (int iii = 0; iii < GameWorld.fighters[ii].stats.length; iii++) {
				GameWorld.fighters[ii].stats[iii] = 0;
			}
			GameWorld.fighters[ii].applyBonuses();
		}

		for (int ii = 0; ii < GameWorld.fighters.length; ii++) {
			GameWorld.fighters[ii].specialLevel = 0;
			GameWorld.fighters[ii].baseRange = 4;
			GameWorld.fighters[ii].roundTimer = 0;
			GameWorld.fighters[ii].stability = 0;
			
		}

		// A skill is unlocked (0) only if its requirement in column 0 is 20, or 40 with the
		// current role's level at 20 or more, or 99 with level at 40 or more, and skillUnlocked
		// also agrees. Every other skill is locked (1).
		for (int ii = 0; ii < FighterTable.skillLockFlags.length; ii++) {
			for (int iii = 0; iii < FighterTable.skillLockFlags[ii].length; iii++) {
				// The level tested for every skill is that of Clock.skillHero, not of the skill's
				// own row.
				for (int iv = 0; iv < FighterTable.skillData.length; iv++) {
					if (
							(GameWorld.fighters[Clock.skillHero].charLevel >= 20 && FighterTable.skillData[iv][iii][0] == 40) || (GameWorld.fighters[Clock.skillHero].charLevel >= 40 && FighterTable.skillData[iv][iii][0] == 99) ||
									(FighterTable.skillData[iv][iii][0] == 20)) {
						if (Clock.isUnlocked(iv, iii)) {
							FighterTable.skillLockFlags[iv][iii] = 0;
							
						}
						else {
							FighterTable.skillLockFlags[iv][iii] = 1;
						}
					}
	
					else {
						FighterTable.skillLockFlags[iv][iii] = 1;

					}
				}
			}
		}

		
	}
}
