import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
	/** 应用实例 */
	public static AppTHQpuqu app;
	private static int[] channelLevel = new int[]{
		3, 3, 3
	};
	private static int RESULT_BLOCKED = 3;
	public static int[] indexBuffer;
	public static final byte[] dataBuffer;
	private static boolean dirty;
	private static byte[][] frames2;
	private static int currentFrame2;
	private static byte[][] glyphMapA;
	private static byte[][] colorData;
	private static short[][] animData;
	private static long flagsA;
	private static long elapsedTime;
	private static long flagsC;
	private static int frameCount;
	private static int counter;
	private static int mode;
	private static Image[] cachedImages;
	private static int cursorIndex;
	private static int animPhase;
	private static long[] tileFlags;
	private static int[] chunkSizes;
	private static final FontCache defaultHandler;
	private static int curLayer;
	private static int[] paramBuffer;
	private static int[] buffer;
	private static int tickCounter;
	private static int baseTime;
	private static int cursor;
	/** 与截止时间 cursor 比较的当前时间 */
	private static int currentTime;
	private static boolean dirty3;
	private static Menu activeMenu;
	private static int minIndex;
	private static int maxIndex;
	private static boolean flagOne;
	private static boolean flagTwo;
	private static boolean drawn;
	private static boolean finished;
	private static int alpha;
	private static int[] indexBuffer2;

	public abstract String getTitle();

	public abstract String getSubtitle();

	public abstract String getVersion();

	public abstract String getAuthor();

	public abstract String getDescription();

	public abstract String getLabel();

	public abstract String getHint();

	public abstract String getFooter();

	public abstract String getHeader();

	public abstract String getCaption();

	public abstract String getTooltip();

	public abstract String getStatus();

	public abstract String getMessage();

	public abstract String getPrompt();

	public abstract String getButtonText();

	public abstract String getMenuText();

	public abstract String getName();

	public abstract String getPath();

	public abstract String getKey();

	public abstract String getValue();

	public abstract String getIconName();

	public abstract String getLocale();

	public abstract String getTimeText();

	public abstract String getImageName();

	public abstract String getCategory();

	public abstract String getUrl();

	public abstract String getToken();

	public abstract String getSummary();

	public abstract String getNote();

	public abstract String getTag();

	public static final void resetHandler() {
		defaultHandler.reset();
	}
	/**
	 * 每帧更新。到达截止时间时触发槽 61，执行当前层的动作，
	 * drawn 置位后各执行一次附加动作，并同步菜单选择。
	 */
	public static final void updateSession() {
		// Once the deadline passes, slot 61 fires on every frame until cursor is moved again;
		// Integer.MAX_VALUE means it never fires.
		if (currentTime >= cursor) {
			triggerSlot(61);
		}
		int actionInfo;
		// Field 0 packs four action bytes: bits 0-7 run every frame, 8-15 on close, 16-23 on
		// enter, and the top byte runs at most once per state.
		executeAction((actionInfo = getFrameValue(0, curLayer, 0)) & 255);
		if (drawn) {
			if (!flagOne) {
				flagOne = true;
				executeAction(actionInfo >>> 24);
			}
			if (!flagTwo) {
				flagTwo = true;
				// Bits 8-15 of field 1 hold the event; bits 16 and up hold the duration that
				// updateDeadline reads.
				triggerEvent(getFrameValue(0, curLayer, 1) >> 8 & 255);
			}
		}
		if (activeMenu != null) {
			activeMenu.update();
			syncSession();
		}
	}
	/**
	 * alpha holds the last applied menu selection, and -128 means nothing is selected. The method
	 * only acts when the selection has changed.
	 */
	private static void syncSession() {
		if (activeMenu == null) {
			return;
		}
		int selected = activeMenu.getSelectedSlot();
		if (alpha == selected) {
			return;
		}
		// The slots in types 0 and 5 are dropped before the new selection is added, so a selection
		// replaces them instead of stacking.
		removeSlot(paramBuffer[0]);
		removeSlot(paramBuffer[5]);
		if (selected != -128) {
			alpha = selected;
			addSlot(selected);
		} else {
			alpha = -128;
			advance();
		}
		markDirty(true);
	}
	/**
	 * 如果 finished 为 false 且 hasPendingWork() 返回 true,
	 * 则调用 clearSlots()、refreshSlots() 和 markDirty(true)。
	 */
	public static final void advance() {
		if (finished) {
			return;
		}
		if (!hasPendingWork()) {
			return;
		}
		clearSlots();
		refreshSlots();
		markDirty(true);
	}
	/**
	 * 状态复位。重置 flagOne/drawn/flagTwo 为 false，
	 * 执行当前层的进入动作，并按模式处理当前条目或状态值范围，
	 * 调用 refreshSlots() 刷新状态槽并 updateDeadline() 更新截止时间。
	 */
	private static final void resetState2() {
		flagOne = false;
		drawn = false;
		flagTwo = false;
		executeAction(getFrameValue(0, curLayer, 0) >> 16 & 255);
		int actionLog = getFrameValue(0, curLayer, 2) & 255;
		if (actionLog == 1) {
			drawCurrentEntry();
		} else if (actionLog == 2) {
			// Keeps the stored value below the limit. For example, a limit of 5 and a value of 7
			// become 4.
			minIndex = getStateLimit();
			maxIndex = getStateValue();
			if (maxIndex >= minIndex) {
				maxIndex = minIndex - 1;
				setStateValue(maxIndex);
			}
		}
		refreshSlots();
		updateDeadline();
	}
	/**
	 * 结束当前状态。若 flagOne 为 false 则先执行结束动作，
	 * 再执行另一个动作，释放菜单、清零索引范围，清理状态槽并重置按键时间。
	 */
	private static final void closeSession() {
		int actionInfo = getFrameValue(0, curLayer, 0);
		// If drawn never set flagOne, the once-action still runs here, so it runs exactly once
		// between resetState2 and closeSession.
		if (!flagOne) {
			executeAction(actionInfo >>> 24);
			flagOne = true;
		}
		executeAction(actionInfo >> 8 & 255);
		if (activeMenu != null) {
			Menu.current = null;
		}
		activeMenu = null;
		minIndex = 0;
		maxIndex = 0;
		clearSlots();
		resetKeyTimes();
	}
	private static final int findSlot(int type) {
		// The key packs the layer into the low 16 bits and the type above them, so curLayer must
		// stay below 65536. The first matching row wins.
		int key = curLayer | type << 16;
		int count = getFrameHeight2(4);
		for (int i = 0; i < count; i++) {
			if (getFrameValue(4, i, 0) == key) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * 根据状态槽类型查找条目并返回其值，未找到时返回 0。
	 */
	private static final int getSlotValue(int type) {
		int slotIdx = findSlot(type);
		// A missing slot yields 0, and checkCondition(0) then decides the result.
		if (slotIdx == -1) {
			return 0;
		}
		return getFrameValue(4, slotIdx, 1);
	}

	public static void initTables() {
		// The slots must hold -128 before the table is filled and moveToState runs. This array
		// needs at least 146 entries.
		clearSlots();
		long[] flags = tileFlags;
		flags[1] = 384L;
		flags[2] = 147456L;
		flags[3] = 147457L;
		flags[4] = 147456L;
		flags[5] = 147457L;
		flags[6] = 147456L;
		flags[7] = 147456L;
		flags[8] = 147456L;
		flags[9] = 147456L;
		flags[10] = 16384L;
		flags[11] = 147456L;
		flags[12] = 16384L;
		flags[13] = 16777473L;
		flags[14] = 38483578126464L;
		flags[15] = 384L;
		flags[16] = 0L;
		flags[17] = 256L;
		flags[18] = 40L;
		flags[19] = 40L;
		flags[20] = 0L;
		flags[21] = 0L;
		flags[22] = 0L;
		flags[23] = 1L;
		flags[24] = 0L;
		flags[25] = 1L;
		flags[26] = 8388736L;
		flags[27] = 10485760L;
		flags[28] = 40L;
		flags[29] = 0L;
		flags[30] = 40L;
		flags[31] = 0L;
		flags[32] = 33554688L;
		flags[33] = 1L;
		flags[34] = 33554944L;
		flags[35] = 1L;
		flags[36] = 33562624L;
		flags[37] = 1L;
		flags[38] = 70377132786304L;
		flags[39] = 0L;
		flags[40] = 481036337536L;
		flags[41] = 0L;
		flags[42] = 40L;
		flags[43] = 0L;
		flags[44] = 384L;
		flags[45] = 0L;
		flags[46] = 34084860461440L;
		flags[47] = 0L;
		flags[48] = 40L;
		flags[49] = 0L;
		flags[50] = 0L;
		flags[51] = 256L;
		flags[52] = 384L;
		flags[53] = 0L;
		flags[54] = 0L;
		flags[55] = 0L;
		flags[56] = 256L;
		flags[57] = 0L;
		flags[58] = 40L;
		flags[59] = 0L;
		flags[60] = 38483578126464L;
		flags[61] = 0L;
		flags[62] = 0L;
		flags[63] = 384L;
		flags[64] = 384L;
		flags[65] = 384L;
		flags[66] = 524544L;
		flags[67] = 2097536L;
		flags[68] = 3146112L;
		flags[69] = 132L;
		flags[70] = 422212465066116L;
		flags[71] = 8388736L;
		flags[72] = 12582912L;
		flags[73] = 384L;
		flags[74] = 0L;
		flags[75] = 0L;
		flags[76] = 0L;
		flags[77] = 0L;
		flags[78] = 40L;
		flags[79] = 0L;
		flags[80] = 0L;
		flags[81] = 1025L;
		flags[82] = 1025L;
		flags[83] = 1025L;
		flags[84] = 256L;
		flags[85] = 1L;
		flags[86] = 40L;
		flags[87] = 0L;
		flags[88] = 40L;
		flags[89] = 256L;
		flags[90] = 40L;
		flags[91] = 0L;
		flags[92] = 384L;
		flags[93] = 0L;
		flags[94] = 0L;
		flags[95] = 0L;
		flags[96] = 1L;
		flags[97] = 1L;
		flags[98] = 0L;
		flags[99] = 0L;
		flags[100] = 0L;
		flags[101] = 1729382256910270464L;
		flags[102] = 0L;
		flags[103] = 0L;
		flags[104] = 1025L;
		flags[105] = 16512L;
		flags[106] = 16384L;
		flags[107] = 16384L;
		flags[108] = 1L;
		flags[109] = 16384L;
		flags[110] = 16384L;
		flags[111] = 0L;
		flags[112] = 256L;
		flags[113] = 40L;
		flags[114] = 0L;
		flags[115] = 1L;
		flags[116] = 0L;
		flags[117] = 1025L;
		flags[118] = 0L;
		flags[119] = 0L;
		flags[120] = 0L;
		flags[121] = 0L;
		flags[122] = 256L;
		flags[123] = 0L;
		flags[124] = 1L;
		flags[125] = 0L;
		flags[126] = 1L;
		flags[127] = 0L;
		flags[128] = 1025L;
		flags[129] = 1L;
		flags[130] = 0L;
		flags[131] = 0L;
		flags[132] = 0L;
		flags[133] = 1025L;
		flags[134] = 1L;
		flags[135] = 1L;
		flags[136] = 10485760L;
		flags[137] = 40L;
		flags[138] = 1L;
		flags[139] = 0L;
		flags[140] = 0L;
		flags[141] = 0L;
		flags[142] = 256L;
		flags[143] = 1L;
		flags[144] = 0L;
		flags[145] = 1L;
		moveToState(93, false);
	}
	/**
	 * 刷新所有状态槽。遍历 curLayer 的 flags 位图,
	 * 用 % 2L 判断每个 bit，对置位且条件成立的槽调用 addSlot。
	 * 处理 chunkSizes，设置 alpha=-128 并调用 syncSession()。
	 */
	private static final void refreshSlots() {
		int bitIdx = 0;
		// Bit i of the layer mask stands for slot i. Because >> keeps the sign, a negative mask
		// never reaches 0, so masks must stay non-negative.
		long flags = tileFlags[curLayer];
		while (flags != 0L) {
			if (flags % 2L != 0L) {
				int val = getSlotValue(bitIdx) & 255;
				if (checkCondition(val)) {
					addSlot(bitIdx);
				}
			}
			bitIdx++;
			flags >>= 1;
		}
		int chunkLimit = chunkSizes[curLayer];
		// Clamps the chunk size to the last filled buffer index. For example, with 3 entries it is
		// capped at 2.
		if (chunkLimit > 0 && chunkLimit > tickCounter - 1) {
			chunkSizes[curLayer] = tickCounter - 1;
		}
		// Forces syncSession to see a change and reapply the current menu selection.
		alpha = -128;
		syncSession();
	}
	/**
	 * Type 2 slots are appended to buffer with no duplicate or capacity check, and overflow
	 * throws. Every other type keeps one slot per type in paramBuffer.
	 */
	public static final void addSlot(int slot) {
		int stateType;
		if ((stateType = getFrameValue(1, slot, 0)) == 2) {
			buffer[tickCounter++] = slot;
		} else {
			paramBuffer[stateType] = slot;
		}
	}
	public static final void removeSlot(int slot) {
		if (slot == -128) {
			return;
		}
		int stateType;
		if ((stateType = getFrameValue(1, slot, 0)) == 2) {
			for (int i = 0; i < tickCounter; i++) {
				if (buffer[i] == slot) {
					// Only the first occurrence is removed, and the whole tail past tickCounter
					// shifts left with it.
					System.arraycopy(buffer, i + 1, buffer, i, buffer.length - (i + 1));
					tickCounter--;
					break;
				}
			}
		} else {
			paramBuffer[stateType] = -128;
		}
	}
	/**
	 * 检查状态槽是否有待处理工作。使用 % 2L 按位遍历 flags,
	 * 对每个置位 bit 进行条件检查和数组搜索。
	 */
	private static final boolean hasPendingWork() {
		int bitIdx = 0;
		long flags = tileFlags[curLayer];
		while (flags != 0L) {
			// Returns true at the first slot whose condition disagrees with what isSlotPending
			// reports.
			if (flags % 2L != 0L) {
				int val = getSlotValue(bitIdx) & 255;
				if (checkCondition(val)) {
					if (!isSlotPending(bitIdx)) {
						return true;
					}
				} else {
					if (isSlotPending(bitIdx)) {
						return true;
					}
				}
			}
			bitIdx++;
			flags >>= 1;
		}
		return false;
	}
	/**
	 * 检查指定槽的状态。
	 * 如果槽类型为 2，在 buffer 中搜索该槽，未找到时返回 true；
	 * 否则比较 paramBuffer 中该类型的值是否为该槽。
	 */
	private static final boolean isSlotPending(int slot) {
		int stateType;
		if ((stateType = getFrameValue(1, slot, 0)) == 2) {
			int index = 0;
			boolean match = false;
			while (index < tickCounter) {
				if (buffer[index] == slot) {
					match = true;
					break;
				}
				index++;
			}
			if (match != false) {
				return false;
			}
			return true;
		}
		if (paramBuffer[stateType] == slot) {
			return true;
		}
		return false;
	}
	/**
	 * 更新截止时间。调用 defaultHandler.reset()，更新 baseTime，
	 * 若槽 61 的条件成立，按当前层的 duration 更新 cursor，duration 为 0 时不设期限。
	 */
	private static final void updateDeadline() {
		defaultHandler.reset();
		// If the slot 61 condition fails, cursor keeps its old value. Otherwise, a base of 1000
		// with a duration of 250 gives a cursor of 1250.
		baseTime = getFrameTime();
		if (checkCondition(getSlotValue(61) & 255)) {
			int duration;
			if ((duration = getFrameValue(0, curLayer, 1) >>> 16) > 0) {
				cursor = baseTime + duration;
				return;
			}
			cursor = Integer.MAX_VALUE;
		}
	}
	/**
	 * 清理所有状态槽。将 tickCounter 设为 0，
	 * 遍历 paramBuffer 并写入 -128。
	 */
	private static final void clearSlots() {
		// Only the count is reset, so stale entries stay in buffer beyond tickCounter.
		tickCounter = 0;
		for (int i = 0; i < paramBuffer.length; i++) {
			paramBuffer[i] = -128;
		}
	}
}
