/**
 * Keeps the game's shared state in static fields and supplies the rules, text and drawing helpers
 * that work on it. Cells link to each other through four direction slots in cardOrder, and
 * neighbor maps a slot to the facing slot in the linked cell. updatePairs records a placed or
 * removed link both as bits in flagsWork and as a row in foundationCards. applyRule adjusts
 * numbers by a reason code, using the effects a GameUnit has and the bits of bitmask. describe and
 * buildText turn six-byte frameTable records into text. writeState and readState save and restore
 * a fixed block of fields in the same order, and recalculate draws the links and cells the active
 * side has unlocked.
 */
public class AppTHQpuqu extends GameMidlet {

	public static boolean cheatsEnabled;
	public static int clipWidth;
	public static int cursorRow;
	public static int selectedIndex;
	public static int boardOffsetY;
	public static int pointerX;
	public static int elapsedTime3;
	/**
	 * Shared scratch buffer that showMessage fills before it shows a panel.
	 */
	public static StringBuffer textBuffer = new StringBuffer(1000);
	public static StringBuffer lineBuffer = new StringBuffer(100);
	public static byte activePlayer;
	public static GameUnit[] players;
	public static byte[] scanOrder;
	public static boolean flags[];
	public static byte handCount;
	public static byte introStage;
	public static byte cardSuits[];
	public static byte cardStates[];
	/**
	 * Read as 45 pairs of (type, level) by hasMatchingEntry.
	 */
	public static byte[] entries;
	public static GameUnit activeSide;
	public static GameUnit activeState;
	public static GameUnit backupState;
	/**
	 * Holds small packed fields read by extractField and written by setField.
	 */
	public static long gameSeed;
	/**
	 * One bit per link slot (0 to 51), set or cleared in pairs by updatePairs.
	 */
	public static long flagsWork;
	public static byte dealCount;
	/**
	 * Rows of three bytes: the two link slots of a placed link, then -1. Only the first dealCount
	 * rows are in use.
	 */
	public static byte foundationCards[][];
	public static boolean started;
	public static int roundCount;
	public static boolean	isActive;
	/**
	 * Bits tested by applyRule reasons 0 and 1 to cancel or lower what the unit's effects would
	 * give.
	 */
	public static long		bitmask;
	/**
	 * Six bytes per record: two (line, value, source) triples read by describe.
	 */
	public static byte[]	frameTable;
	/**
	 * Four bytes per row, which loadRow copies into attackMask.
	 */
	public static byte[]	attackMap;
	public static byte[]	attackMask;
	public static StringBuffer statusText;
	private static boolean isWaiting;
	// four entries per cell, one per direction; -1 where there is no link
	public static byte[] cardOrder;
	public static int cameraX2;
	public static int cameraY2;
	public static int cursorX2;
	public static int cursorY;
	public static byte headerA;
	public static byte headerB;
	/**
	 * cursorPos2, pendingFlags, moveCost, dirty4, hasMove and difficulty are all part of the block
	 * saved by writeState.
	 */
	public static long cursorPos2;
	public static long pendingFlags;
	public static long moveCost;
	public static boolean dirty4;
	public static byte hasMove[];
	public static byte difficulty;
	/**
	 * Used by recalculate as a mask of link slots already drawn in the current pass.
	 */
	public static long baseItemOffset;
	public static int animTotal;
	public static boolean cheatToggle;
	public static String currentMessage;
	public static String itemTexts[];
	public static int[] colorTable;
	public static int bestScore;

	/**
	 * pos >> 2 is the cell and pos & 3 the direction. The loop reuses pos and stops at the first
	 * of the cell's four slots holding the same target, so the first matching slot is always the
	 * one recorded. It always finds one, because the original slot is among the four. Example: pos
	 * 21 is cell 5; if slot 20 also holds that target, pos becomes 20 and match is
	 * neighbor(target, 0) = target*4+1.
	 */
	public static final void updatePairs(int pos, boolean apply)
	{
		int loc = pos >> 2;
		byte card = cardOrder[pos];
		int match = -1;
		for ( int i = 0; i < 4; i ++ ) {
			pos = (loc << 2) + i;
			if ( cardOrder[pos] == card ) {
				match = neighbor(card, pos&3);
				flagsWork = setBit(flagsWork, pos, apply);
				flagsWork = setBit(flagsWork, match, apply);
				break;
			}
		}
		if ( apply ) {
			// Adding appends a row at index dealCount, so the row count must stay below the
			// array's length.
			foundationCards[dealCount][0] = (byte) pos;
			foundationCards[dealCount][1] = (byte) match;
			foundationCards[dealCount][2] = -1;
			dealCount ++;
		} else {
			// Removing moves the last row into the freed row, so rows do not keep their order.
			// With only one row there is nothing to move.
			byte slot = isFrameCached(pos, match);
			if ( dealCount > 1 ) {
				for ( int i = 0; i < 3; i ++ ) {
					foundationCards[slot][i] = foundationCards[(dealCount-1)][i];
				}
			}
			dealCount --;
		}
	}

	/**
	 * Finds the row holding the two slots in either order, or returns -1 when no row in use has
	 * them.
	 */
	private static final byte isFrameCached(int card1, int card2)
	{
		for ( byte slot = 0; slot < dealCount; slot ++ ) {
			byte c1 = foundationCards[slot][0];
			byte c2 = foundationCards[slot][1];
			if ( (c1==card1 && c2==card2) || (c2==card1 && c1==card2) ) {
				return slot;
			}
		}
		return -1;
	}

	public final void endRound()
	{
		if ( activeState.type == 16 ) {
			clearPending();
		}
		trigger((byte) 15);
		markItemsTimed();
	}

	public static void checkDone()
	{
		if ( showHandWarning() ) {
			return;
		}
	}

	public final int getSize()
	{
		// The menu has three entries when canMoveToTarget is true, and two otherwise.
		return canMoveToTarget() ? 3: 2;
	}

	public final String getTitle(int i)
	{
		// When the middle entry is hidden, index 1 shifts to the third title: index 0 gives string
		// 59 and index 1 gives string 61.
		if ( !canMoveToTarget() && i == 1 ) {
			i ++;
		}
		return GameMidlet.getString(59+i);
	}

	public final void startGame2()
	{
		// started is set before the other steps, so isStarted already returns true while
		// decrementValue and refreshScreen run.
		started = true;
		if ( !isReady2() ) {
			decrementValue();
		}
		refreshScreen();
	}

	public static boolean isStarted()
	{
		return started;
	}

	public static final int computeScore(int turn, int points)
	{
		// The score is never below 450. Example: points 5 with bonus 3 gives 450 + 2*50 = 550,
		// while points 2 with bonus 3 gives 450.
		return 450 + GameMidlet.max((points-getBonus(turn)), 0) * 50;
	}

	public static final int lookupSlot(int turn)
	{
		// Reads entry 4 + 2*turn, so turn 0 reads 4 and turn 1 reads 6.
		return GameMidlet.getFrameValue(13, activeSide.type, 4 + (turn<<1));
	}

	public static final boolean hasThreeOrMore(byte position)
	{
		// True when the field extractField returns for this position is at least 3.
		if ( extractField(position) >= 3 ) {
			return true;
		}
		return false;
	}

	// each field takes three bits of gameSeed
	public static final int extractField(long position)
	{
		return (int)((gameSeed >> (int)(3 * position)) & 3);
	}

	/**
	 * Clears the field's three bits and then ORs in val. Example: slot 2 covers bits 6 to 8. val
	 * must be non-negative and below 8, or it spills into the next field.
	 */
	public static final void setField(long slot, long val)
	{
		for ( int i = 0; i < 3; i ++ ) {
			gameSeed = setBit(gameSeed, slot*3+i, false);
		}
		gameSeed |= (val << (int)(3 * slot));
	}

	public static final boolean isFlagTwoSet()
	{
		return isCardInPile(2);
	}
	public static final boolean isFlagThreeSet()
	{
		return hasCardState(3, (byte) 1);
	}

	public static boolean isFlagThreeAndMore()
	{
		if ( isCardInPile(3) && isFirstTile((byte) 35) ) {
			return true;
		}
		return false;
	}
	/**
	 * what 0 sets only the other unit's slots, from its own reason-5 result. what 1 sets the
	 * current unit to endValue and the other to endValue2. Any other value sets only the current
	 * unit. All four slots get the same value, and a null other unit is skipped.
	 */
	public static final void fillSlots(byte what)
	{
		GameUnit current = players[activePlayer];
		GameUnit target = getOtherUnit();
		int endValue = applyRule((byte) 5, 0, what, current);
		int endValue2 = applyRule((byte) 6, 0, what, current);
		for ( int i = 0; i < 4; i ++ ) {
			if ( what == 0 ) {
				if ( target != null ) {
					target.setSlot(i, applyRule((byte) 5, 0, what, target));
				}
			} else if ( what == 1 ) {
				current.setSlot(i, endValue);
				if ( target != null ) {
					target.setSlot(i, endValue2);
				}
			} else {
				current.setSlot(i, endValue);
			}
		}
	}

	/**
	 * For player 0 the target goes through reason 3. Reason 5 with source 6 then keeps that result
	 * only when the side has effect 25, and gives 0 otherwise, so the slots are filled only then.
	 * Example: target 4 with effects 6 and 20 gives (4+2)*2 = 12. The byte cast wraps any result
	 * above 127.
	 */
	public static final byte applyStep(int target, GameUnit side, GameUnit state)
	{
        int endValue;
		if ( activePlayer == 0 ) {
			endValue = applyRule((byte) 3, target, 0, side);
			int int1;
			if ( (int1 = applyRule((byte) 5, endValue, 6, side)) > 0 ) {
				for ( int i = 0; i < 4; i ++ ) {
					side.setSlot(i, int1);
				}
			}
		} else {
			endValue = applyRule((byte) 2, target, 0, state);
		}
		return (byte) endValue;
	}

	/**
	 * Adds the same effect bonuses that applyRule reason 1 adds, but for activeSide and without
	 * the bitmask. Example: what 6 with effects 5 and 21 gives 13. what 0 to 3 with effects 9 and
	 * 13 gives 4. Any other value gives 0.
	 */
	public static final int getBonus(int what)
	{
		int res = 0;
        if (what == 6) {
            if (activeSide.hasEffect(5)) {
                res += 3;
            }
            if (activeSide.hasEffect(21)) {
                res += 10;
            }
        } else if (what == 4) {
            if (activeSide.hasEffect(7)) {
                res += 3;
            }
            if (activeSide.hasEffect(22)) {
                res += 10;
            }
        } else if (what == 5) {
            if (activeSide.hasEffect(8)) {
                res += 3;
            }
            if (activeSide.hasEffect(18)) {
                res += 10;
            }
        } else {
            if (0 <= what && what <= 3) {
                if (activeSide.hasEffect(9)) {
                    res ++;
                }
                if (activeSide.hasEffect(13)) {
                    res += 3;
                }
            }
        }
		return res;
	}

	public static final int applyRule(byte reason, int value, int source, GameUnit check)
	{
		// With no unit to check, the value passes through unchanged. An unknown reason gives -1.
		if ( check == null ) {
			return value;
		}
		int end = value;
		switch ( reason ) {
		case 0 : {
			// The bitmask checks run first and set 0; the effect checks after them set 1, so an
			// effect wins over a bit. Bit 15 and effect 15 apply to every source.
			if ( isBitSet(bitmask, 15) ) {
				end = 0;
			} else if ( source == 0 && isBitSet(bitmask, 0) ) {
				end = 0;
			} else if ( source == 2 && isBitSet(bitmask, 1) ) {
				end = 0;
			} else if ( source == 3 && isBitSet(bitmask, 3) ) {
				end = 0;
			} else if ( source == 1 && isBitSet(bitmask, 4) ) {
				end = 0;
			}
			if ( check.hasEffect(0) && source == 0
					|| check.hasEffect(1) && source == 2
					|| check.hasEffect(3) && source == 3
					|| check.hasEffect(4) && source == 1
					|| check.hasEffect(15) ) {
				end = 1;
			}
			break;
		}
		case 1 : {
            // Each effect bonus has a bitmask bit that takes the same amount away. Example: source
            // 6, value 10, effect 5 and bit 21 set: 10 + 3 - 10 = 3.
            if (source == 6) {
                if (isBitSet(bitmask, 5)) {
                    end -= 3;
                }
                if (check.hasEffect(5)) {
                    end += 3;
                }
                if (isBitSet(bitmask, 21)) {
                    end -= 10;
                }
                if (check.hasEffect(21)) {
                    end += 10;
                }
            } else if (source == 4) {
                if (isBitSet(bitmask, 7)) {
                    end -= 3;
                }
                if (check.hasEffect(7)) {
                    end += 3;
                }
                if (isBitSet(bitmask, 22)) {
                    end -= 10;
                }
                if (check.hasEffect(22)) {
                    end += 10;
                }
            } else if (source == 5) {
                if (isBitSet(bitmask, 8)) {
                    end -= 3;
                }
                if (check.hasEffect(8)) {
                    end += 3;
                }
                if (isBitSet(bitmask, 18)) {
                    end -= 10;
                }
                if (check.hasEffect(18)) {
                    end += 10;
                }
            } else {
                if (0 <= source && source <= 3) {
                    if (isBitSet(bitmask, 9)) {
                        end--;
                    }
                    if (check.hasEffect(9)) {
                        end++;
                    }
                    if (isBitSet(bitmask, 13)) {
                        end -= 3;
                    }
                    if (check.hasEffect(13)) {
                        end += 3;
                    }
                }
            }
			break;
		}
		case 2 : {
			// Both limits are strict. Example: value 9 with effects 2 and 14 gives 9 - 1 - 3 = 5,
			// and only effect 2 shows a message.
			if ( check.hasEffect(2) && value > 3 ) {
				end --;
				showMessage((byte) 2, 0);
			}
			if ( check.hasEffect(14) && value > 7 ) {
				end -= 3;
			}
			break;
		}
		case 3 : {
			// The +2 is added before the doubling: 3 becomes 5, then 10.
			if ( check.hasEffect(6) && end >= 3 ) {
				end += 2;
				showMessage((byte) 6, 0);
			}
			if ( check.hasEffect(20) ) {
				end <<= 1;
			}
			break;
		}
		case 4 : {
			// These are else-if branches, so at most one +2 is added.
			if ( check.hasEffect(11) && source == 3 && !hasMoveLeft() ) {
				end += 2;
			} else if ( check.hasEffect(23) && source == 4 ) {
				end += 2;
				showMessage((byte) 23, 0);
			} else if ( check.hasEffect(24) && source == 5 ) {
				end += 2;
				showMessage((byte) 24, 0);
			}
			break;
		}
		case 5 : {
			if ( check.hasEffect(10) && source == 0 ) {
				end += 5;
			} else if ( check.hasEffect(17) && source == 1 ) {
				end += 5;
				showMessage((byte) 17, 0);
			} else if ( check.hasEffect(16) && source == 2 ) {
				end += 5;
			} else if ( source == 6 ) {
				if ( check.hasEffect(25) ) {
					end *= 1;
					showMessage((byte) 25, end);
				} else {
					end = 0;
				}
			}
			break;
		}
		case 6 : {
			if ( check.hasEffect(12) && source == 1 ) {
				end -= 3;
				showMessage((byte) 12, 0);
			}
			break;
		}
		case 7 : {
			if ( check.hasEffect(19) ) {
				end = 1;
			}
			break;
		}
		default : {
			end = -1;
			break;
		}
		}
		return end;
	}

	public static final void showMessage(byte item, int where)
	{
	    // Items without a text id here show nothing.
	    int num = -1;
		switch ( item ) {
		case 2 : {
			num = 413;
			break;
		}
		case 6 : {
			num = 414;
			break;
		}
		case 12 : {
			num = 415;
			break;
		}
		case 17 : {
			num = 417;
			break;
		} case 19 : {
			num = 416;
			break;
		} case 23 : {
			num = 418;
			break;
		} case 24 : {
			num = 419;
			break;
		} case 25 : {
			num = 420;
			break;
		} default : {
			break;
		}
		}
		if ( num != -1 ) {
			tryPlayOp(num);
			// The text is string 361+item. Item 25 also puts the number where in slot 1.
			GameMidlet.appendString(textBuffer, 0, GameMidlet.getString(361+item));
			if ( item == 25 ) {
				appendIntPair(textBuffer, 1, where);
			}
			showCenteredPanel(textBuffer.toString(), 1500, 8, 96, 96, false);
		}
	}

	public static void updateStates()
	{
		// Tile index i is passed as the source, so tiles 0 to 3 get the shared bonus and tiles 4,
		// 5 and 6 get their own. The byte cast wraps results outside -128..127.
		for ( int i = 0; i < 7; i ++ ) {
			activeSide.tiles[i] = (byte) applyRule((byte) 1, activeSide.tiles[i], i, activeSide);
		}
        long val = 0;
        // Rebuilds the low four flag bits from reason 0. A bit is set when the result is above 0.
        // Any higher bits of flagBits become zero.
        for ( int i = 0; i < 4; i ++ ) {
            val = setBit(val, i, applyRule((byte) 0, GameUnit.getBitAt((short) activeSide.flagBits, i), i, activeSide) > 0);
        }
        activeSide.flagBits = (byte) val;
	}

	public static final boolean canFit(GameUnit source, int position)
	{
		if ( position < 0 ) {
			return false;
		}
		// Leaves attackMask holding this row after the call. The position fits only if none of the
		// four values is above the unit's matching limit.
		loadRow(position);
		for ( int i = 0; i < 4; i ++ ) {
			if ( attackMask[i] > source.limits[i] ) {
				return false;
			}
		}
		return true;
	}

	public static final String describe(StringBuffer buffer, int position)
	{
		String desc1, desc2;
		int i;
		// A negative position gives empty text without touching the buffer.
		if ( (i = position*6) < 0 ) {
			return "";
		}
		isWaiting = false;
		desc1 = buildText(buffer, AppTHQpuqu.frameTable[i++], AppTHQpuqu.frameTable[i++], AppTHQpuqu.frameTable[i++]);
		desc2 = buildText(buffer, AppTHQpuqu.frameTable[i++], AppTHQpuqu.frameTable[i++], AppTHQpuqu.frameTable[i++]);
		// buildText clears and refills the shared buffer, so each result is copied to a String
		// before the buffer is reused. The buffer is cleared once more before the two are joined
		// with '|'.
		buffer.setLength(0);
		if ( desc1 == null || desc1.length() == 0 ) {
			if ( desc2 == null || desc2.length() == 0 ) {
				return "";
			} else {
				return desc2;
			}
		}
		if ( desc2 == null || desc2.length() == 0 ) {
			return desc1;
		}
		return buffer.append(desc1).append('|').append(desc2).toString();
	}

	private static final String buildText(StringBuffer buffer, byte line, int value, int source)
	{
		// A line with no case here returns an empty string, because the buffer was just cleared.
		buffer.setLength(0);
		String pairStatus = null;
		switch ( line ) {
		case 13 : {
			// Each case starts from a text id and then fills numbered slots through appendIntPair
			// and appendString.
			appendInt(buffer, !isWaiting ? 325: 326);
			appendIntPair(buffer, 0, value);
			GameMidlet.appendString(buffer, 1, getStatusText(source, true));
			break;
		}
		case 18 : {
			appendInt(buffer, 329);
			GameMidlet.appendString(buffer, 0, getOrdinalText(value));
			GameMidlet.appendString(buffer, 1, getStatusText(source, false));
			break;
		}
		case 21 : {
			appendInt(buffer, 330);
			GameMidlet.appendString(buffer, 0, getOrdinalText(value));
			GameMidlet.appendString(buffer, 1, getStatusText(source, false));
			break;
		} case 3 : case 2 : {
			appendInt(buffer, 319);
			appendIntPair(buffer, 0, value);
			break;
		}
		case 24 : case 4 : {
			appendInt(buffer, 321);
			appendIntPair(buffer, 0, value);
			// source 1 maps to string 346, so source must be at least 1.
			GameMidlet.appendString(buffer, 1, GameMidlet.getString(346+(source-1)));
			break;
		}
		case 22 : {
			appendInt(buffer, 338);
			appendIntPair(buffer, 0, value);
			GameMidlet.appendString(buffer, 1, source == 0 ? GameMidlet.getString(350): getStatusText(source, false));
			break;
		}
		case 16 : {
			appendInt(buffer, 332);
			appendIntPair(buffer, 0, value);
            GameMidlet.appendString(buffer, 1, getStatusText(source, true));
			break;
		}
		case 17 : {
			appendInt(buffer, 333);
			appendIntPair(buffer, 0, value);
			GameMidlet.appendString(buffer, 1, getRankText(source));
			GameMidlet.appendString(buffer, 2, getStatusText(source, true));
			break;
		}
		case 15 : {
			if ( source == 0 ) {
				appendInt(buffer, 322);
				GameMidlet.appendString(buffer, 0, getStatusText(value, true));
			} else {
				appendInt(buffer, 331);
				GameMidlet.appendString(buffer, 0, getStatusText(value, true));
				GameMidlet.appendString(buffer, 1, getStatusText(source, true));
			}
			break;
		} case 12 : case 23 : {
			if ( value == 1 ) {
				appendInt(buffer, 323);
			} else {
				appendInt(buffer, 324);
				appendIntPair(buffer, 0, value);
			}
			isWaiting = true;
			break;
		}
		case 19 : {
			appendInt(buffer, 327);
			appendIntPair(buffer, 0, value);
			GameMidlet.appendString(buffer, 1, getOrdinalText(source));
			break;
		}
		case 20 : {
			appendInt(buffer, 335);
			break;
		}
		case 14 : {
			appendInt(buffer, 328);
			appendIntPair(buffer, 0, value);
			break;
		}
		case 5 : {
			appendInt(buffer, 334);
			break;
		}
		// the next three groups fall through to share the text below
		case 7 : case 10 : {
			pairStatus = GameMidlet.getString(339);
		}
		case 8 : case 11 : {
			if ( pairStatus == null ) {
				pairStatus = GameMidlet.getString(340);
			}
		}
		case 6: case 9: {
			if ( pairStatus == null ) {
				pairStatus = GameMidlet.getString(341);
			}
			// value 1 uses text 336 with no number. Other values use 337 with the number in slot
			// 2.
			if ( value == 1 ) {
				appendInt(buffer, 336);
			} else {
				appendInt(buffer, 337);
				appendIntPair(buffer, 2, value);
			}
			GameMidlet.appendString(buffer, 0, pairStatus);
			String itemName = "";
			if ( source == 0 ) {
				itemName = GameMidlet.getString(350);
			} else if ( 1 <= source && source <= 4 ) {
				if ( line == 10 || line == 11 || line == 9 ) {
					itemName = getRankText(source);
				} else {
					itemName = getStatusText(source, false);
				}
			} else if ( source == 7 || source == 16 ) {
				itemName = GameMidlet.getString(351);
			}
			GameMidlet.appendString(buffer, 1, itemName);
			break;
		}
		case 1 : case 25 : {
			appendInt(buffer, 320);
			appendIntPair(buffer, 0, value);
			break;
		}
		}
		return buffer.toString();
	}

	private static final String getOrdinalText(int item)
	{
		// item 1 maps to string 346, and items below 1 reach ids below the ordinal range.
		return GameMidlet.getString(346+(item-1));
	}

	private static final String getRankText(int item)
	{
		return GameMidlet.getString(342+(item-1));
	}

	/**
	 * Items 1 to 4 are built in statusText and returned as a new String, so the buffer can be
	 * reused. For the other items, more picks the second id of each pair. Items 0 and 8, and items
	 * above 15, give "".
	 */
	private static final String getStatusText(int item, boolean more)
	{
        if (1 <= item && item <= 4) {
            statusText.setLength(0);
            statusText.append(GameMidlet.getString(more ? 354: 353));
            GameMidlet.appendString(statusText, 0, getOrdinalText(item));
            return statusText.toString();
        } else if (item == 7 || item == 16) {
            return GameMidlet.getString(more ? 352: 351);
        } else if (item == 5) {
            return GameMidlet.getString(more ? 356: 355);
        } else if (item == 6) {
            return GameMidlet.getString(more ? 358: 357);
        } else if ( 9 <= item && item <= 15 ) {
            return GameMidlet.getString(more ? 360: 359);
        }
		return "";
	}

	public static boolean hasMatchingEntry()
	{
		for ( int i = 0; i < 45; i ++ ) {
			byte val = entries[(i<<1)+1];
			// The lower level bound is exclusive. Example: with minLevel 2 and maxLevel 5, levels
			// 3, 4 and 5 match.
			if ( entries[i<<1] == activeSide.type && val > activeSide.minLevel && val <= activeSide.maxLevel ) {
				return true;
			}
		}
		return false;
	}

	public static final void loadRow(int line)
	{
		for ( int i = 0; i < 4; i ++ ) {
			if ( line < 0 ) {
				attackMask[i] = 0;
			} else {
				attackMask[i] = attackMap[(line<<2)+i];
			}
		}
	}

	public static final void refreshDisplay()
	{
		resetCursor();
	}

	public static final int writeState(byte[] buffer, int offset)
	{
		// The block is four ints, two header bytes, three longs, a flag byte, eight hasMove bytes
		// and difficulty: 52 bytes in all. The return value is the offset just after it.
		int pos = offset;
		pos = GameMidlet.writeInt(buffer, pos, cameraX2);
		pos = GameMidlet.writeInt(buffer, pos, cameraY2);
		pos = GameMidlet.writeInt(buffer, pos, cursorX2);
		pos = GameMidlet.writeInt(buffer, pos, cursorY);
		buffer[pos++] = headerA;
		buffer[pos++] = headerB;
		pos = GameMidlet.writeLong(buffer, pos, cursorPos2);
		pos = GameMidlet.writeLong(buffer, pos, pendingFlags);
		pos = GameMidlet.writeLong(buffer, pos, moveCost);
		buffer[pos++] = (byte)(dirty4 ? 1 : 0);
		for ( int i = 0; i < 8; i ++ ) {
			buffer[pos++] = hasMove[i];
		}
		buffer[pos++] = difficulty;
		return pos;
	}

	public static final int readState(byte[] buffer, int offset)
	{
		int pos = offset;
		// Must read in the same order as writeState. It steps 4 bytes per int and 8 per long, so
		// writeInt and writeLong must write exactly that many.
		cameraX2 = GameMidlet.readInt(buffer, pos);
		pos += 4;
		cameraY2 = GameMidlet.readInt(buffer, pos);
		pos += 4;
		cursorX2 = GameMidlet.readInt(buffer, pos);
		pos += 4;
		cursorY = GameMidlet.readInt(buffer, pos);
		pos += 4;
		headerA = buffer[pos++];
		headerB = buffer[pos++];
		cursorPos2 = GameMidlet.readLong(buffer, pos);
		pos += 8;
		pendingFlags= GameMidlet.readLong(buffer, pos);
		pos += 8;
		moveCost= GameMidlet.readLong(buffer, pos);
		pos += 8;
		dirty4 = buffer[pos++] == 1;
		for ( int i = 0; i < 8; i ++ ) {
			hasMove[i] = buffer[pos++];
		}
		difficulty = buffer[pos++];
		return pos;
	}

	public static final void recalculate()
	{
		GameUnit obj;
		if ( (obj = activeSide) == null ) {
			return;
		}
		byte card = obj.currentLevel;
		// Reset on every redraw. baseItemOffset starts empty so each link can be drawn once in
		// this pass.
		animTotal = -1;
		baseItemOffset = 0;
		// Runs over the 52 slots of 13 cells, so 1L << i stays inside a long.
		for ( int i = 0; i < 52; i ++ ) {
			int loc = i >> 2;
			byte bit = cardOrder[i];
			// with cheats on every cell counts as unlocked
			if ( (cheatsEnabled && cheatToggle) || (loc >= 0 && isBitSet(obj.unlockedMask, loc)) ) {
				if ( (cheatsEnabled && cheatToggle) || (bit >= 0 && isBitSet(obj.unlockedMask, bit)) ) {
					long value = 1L << i;
					if ( (baseItemOffset & value) == 0 ) {
						if ( bit != -1 ) {
							// When the facing slot links back, it is marked too, so the same link
							// is not drawn again from the other cell. Example: slot 21 (cell 5,
							// direction 1) linking to cell 8 gives pos 32. If cardOrder[32] is 5,
							// bit 32 is marked.
							int pos = neighbor(bit, i&3);
							drawLink(loc, bit);
							baseItemOffset |= value;
							if ( cardOrder[pos] == loc ) {
								baseItemOffset |= (1L << pos);
							}
						}
					}
				}
			}
		}
		boolean isEnabled = isDrawEnabled();
		for ( byte i = 0; i < 13; i ++ ) {
			if ( (cheatsEnabled && cheatToggle) || (i >= 0 && isBitSet(obj.unlockedMask, i)) ) {
				drawCell(i, card==i, isEnabled);
			}
		}
		// The current cell is drawn once more after the others, so it is painted last.
		if ( (cheatsEnabled && cheatToggle) || (card >= 0 && isBitSet(obj.unlockedMask, card)) ) {
			drawCell(card, true, isEnabled);
		}
		refreshSide(obj, card);
		// With isActive set, string 2 is drawn over the scene after the refresh.
		if ( isActive ) {
			GameMidlet.drawAlignedString(8, GameMidlet.getString(2), 3);
		}
	}

	public static int computeLimit(int offset, boolean axis)
	{
		// axis true gives cellX minus cameraX2; false gives cellY plus cameraY2. The result is
		// converted with GameMidlet.fixedToInt.
		return GameMidlet.fixedToInt(axis?(cellX(offset)-cameraX2):(cellY(offset)+cameraY2));
	}

	public static final int neighbor(int max, int offset)
	{
		// Directions pair up as 0 with 1 and 2 with 3, so the facing slot of the facing slot is
		// the start slot again. Example: neighbor(8, 2) is 8*4 + 3 = 35.
		return (max<<2) + (offset == 0 ? 1: (offset == 1 ? 0: (offset == 2 ? 3: 2)));
	}

}
