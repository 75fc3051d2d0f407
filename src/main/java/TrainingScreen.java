/*
 * Runs a timed matching game in which the player finds the one value placed in two cells of a
 * grid. The cells hold either consecutive numbers or rotated letter strings. The host canvas
 * drives it through update, paint and onKey. update applies pendingState at its start, so every
 * transition takes effect on the following update, and paint draws nothing while one is pending.
 * Play goes LOAD, then ANSWERING, FEEDBACK and PROMPT in a loop, and SUMMARY after the tenth level
 * of a block. Each correct round scores 15 plus a speed bonus, and the total is halved and
 * recorded at the summary.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 眼力训练界面：在方格中找出两个相同的项
 * */
public final class TrainingScreen {
	// <常量>
	// 游戏流程状态
	/** 初始化中 */
	private final static int LOAD = 0;
	/** 回答中 */
	private final static int ANSWERING = 2;
	/** 回答反馈中 */
	private final static int FEEDBACK = 3;
	/** 状态栏提示 */
	private final static int PROMPT = 4;
	/** 统计 */
	private final static int SUMMARY = 5;
	/** 关卡数 */
	private final static int TOTAL_LEVEL = 10;
	/** 奖励分的耗时门限(秒)，越快答对奖励越多 */
	private final static int[] bonusSeconds = {3, 6, 8, 9, 10};
	/**
	 * 方格图块区域数组
	 * <p>二级数组
	 * 一级：cellRects[0]-两端图块; cellRects[1]-中间填充图块
	 * 二级：cellRects[x][0]-起点x坐标; cellRects[x][1]-起点y坐标
	 * <br>cellRects[x][2]-区域宽; cellRects[x][3]-区域高
	 * */
	private final static int[][] cellRects = {{0, 0, 5, 27}, {6, 0, 11, 27}};
	/**
	 * 行标签可显示字符数组
	 * <p>共5组字符，字母模式下由 baseValue-100 选定一组
	 * */
	private final static char[][] letterSets = {//
	{'A', 'I', 'E', 'O', 'U'}, //
	{'L', 'T', 'N', 'F', 'H'}, //
	{'A', 'I', 'J', 'E', 'I'}, //
	{'T', 'L', 'F', 'D', 'N'}, //
	{'T', 'L', 'R', 'N', 'X'}//
	};
	/**
	 * 关卡参数数组
	 * <p>每项：{方格总数, 方格数字基数, 回合时间限制(秒)}
	 * */
	private final static byte[][] levelParams = {
					{6,0,11},{6,5,11},{6,10,11},
					{6,100,11},{6,101,11},
					{8,15,13},{8,22,13},{8,102,13},
					{8,103,13},{8,104,13},
					{10,29,15},{10,38,15},{10,47,15},
					{10,100,15},{10,101,15},
					{12,56,17},{12,67,17},{12,78,17},
					{12,102,17},{12,104,17}};
	// </常量>

	// <变量>
	/** 游戏画布 */
	private GameCanvas canvas;
	/** 游戏状态 */
	private int state = -1;
	/** 待处理游戏状态 */
	private int pendingState = -1;
	/** 临时变量数组 */
	private int[] scratch = new int[4];
	/** 正在生成的字符行 */
	private char[] letterRow = new char[5];
	/** 交换用的临时变量 */
	private char swapChar;
	/** 开始关卡值 */
	private int startLevel = 0;
	/** 当前关卡 */
	private int level = 0;
	/** 当前使用的关卡参数索引 */
	private int paramIndex = -1;
	/** 游戏暂停时设置 */
	private boolean pauseRequested = false;
	/** 回合已耗时间 */
	private long elapsedMs = 0;
	/** 正确回答标识 */
	private boolean answeredCorrectly;
	/**
	 * 各方格显示的内容
	 * <p>数字模式下为数字，字母模式下为行标签索引
	 * */
	private int[] sequence = new int[12];
	/**
	 * 字母模式下的行标签
	 * */
	private String[] rowLabels = new String[12];
	/**
	 * 选中编号
	 * @see selected[i]=-1表示未选
	 * */
	private short[] selected = new short[2];
	/**
	 * 光标位置
	 * @see cursor<cellCount
	 * */
	private short cursor;
	/** 本回合的目标数字 */
	private short target;
	/** 显示标记 */
	private boolean showMarker = false;
	/** 是否数字模式 */
	private boolean numericMode;
	/** 方格总数 */
	private short cellCount;
	/**
	 * 方格数字基数
	 * <p>小于100时为显示数字的起始值，否则减100为字符组索引
	 * */
	private short baseValue;
	/** 回合时间限制(秒) */
	private short timeLimitSec;
	/** 界面重绘 */
	private boolean needsRedraw = false;
	/** 需重绘状态栏 */
	private boolean needsStatusBar = false;
	/** 总分 */
	private int score = 0;
	// </变量>

	public TrainingScreen(GameCanvas canvas, int startLevel) {
		this.canvas = canvas;
		// Setting pendingState instead of state defers all loading to the first update call, and
		// paint draws nothing until then.
		pendingState = LOAD;
		this.startLevel = startLevel;
		GameUtil.stopSound();
	}

	/**
	 * 绘制
	 * @param g 画布
	 */
	public final void paint(Graphics g) {
		// A transition that update has not yet applied would leave round data half set up, so the
		// frame is skipped.
		if (pendingState != -1)
			return;
		if (canvas.dirty) {
			GameCanvas.clipFull(g);
			drawFrame(g);
			canvas.dirty = false;
		}
		if (needsRedraw) {
			drawFrame(g);
			needsRedraw = false;
		}
		if (needsStatusBar) {
			drawStatusBar(g);
			needsStatusBar = false;
		}

		switch (state) {
		case ANSWERING:
			canvas.drawFloor(g);
			drawCells(g);
			// Maps the remaining time onto -2..12, for example with an 11 s limit: elapsed 0 gives
			// min(15,14)-2 = 12, and elapsed 5500 gives 165000/11000 = 7 (integer division of
			// 82500000/11000), minus 2, which is 5.
			scratch[0] = (int) (Math.min(((timeLimitSec * 1000 - elapsedMs) * 15l)
					/ (timeLimitSec * 1000), 14) - 2);
			// From index 3 down the timer is drawn only in the first 250 ms of every 500 ms, so it
			// blinks.
			if (scratch[0] > 3 || (scratch[0] <= 3
					&& (elapsedMs % 500) < 250))
				canvas.drawChrono(g, scratch[0], canvas.getBound(0)+2);
			break;
		case FEEDBACK:
			canvas.drawFloor(g);
			drawCells(g);
			showMarker = false;
			break;
		case PROMPT:
			canvas.drawFloor(g);
			// PROMPT runs before level is incremented, so +2 names the coming round. In block 0 at
			// level 3, the counter shows 4 and the banner shows 5.
			canvas.drawBanner(g, level - startLevel * TOTAL_LEVEL + 2);
			drawCounter(g);
			break;
		case SUMMARY:
			canvas.drawResult(g, score);
			break;
		}
	}

	/**
	 * 绘制主界面基本元素
	 * @param g 画布
	 * */
	private void drawFrame(Graphics g) {
		drawStatusBar(g);
		drawCounter(g);
	}

	/**
	 * 绘制顶部状态栏
	 * @param g 画布
	 */
	private void drawStatusBar(Graphics g) {
		canvas.drawSoftKeys(g, false, true, -1, 4, true);
	}

	/**
	 * 绘制右下角关卡提示
	 * @param g 画布
	 */
	private void drawCounter(Graphics g) {
		// Subtracting startLevel*TOTAL_LEVEL maps levels 0–9 and 10–19 alike onto 1/10 … 10/10.
		canvas.drawHeader(g, String.valueOf(level - startLevel * TOTAL_LEVEL + 1) + "/"
				+ TOTAL_LEVEL, 178, false);
	}

	/**
	 * 绘制游戏方格
	 * */
	private void drawCells(Graphics g) {
		//起点Y坐标
		scratch[1] = canvas.getBound(0) + canvas.getImageHeight(GameCanvas.IMG_CHRONO) + 2
				+ (canvas.getAreaHeight()-2-canvas.getImageHeight(GameCanvas.IMG_CHRONO)-(cellCount/2)
				*(cellRects[0][3]+5)-5)/2;
		GameUtil.selectFont(4);
		// Each pass draws one row, with the even cell at x 28 and the odd cell at x 122.
		// scratch[1] starts where the statement above placed it, centring cellCount/2 rows at a 32
		// px pitch in the area below the timer image.
		for (scratch[0] = 0; scratch[0] < cellCount; scratch[0] += 2) {
			// drawCell writes only scratch[2] and scratch[3], so the loop index and row Y survive.
			// Text is centred at 73 = 28 + 45, the middle of the 90 px cell, and is skipped when
			// drawCell returns false.
			if (drawCell(g, 28, scratch[1], scratch[0])) {
				if (numericMode)
					GameUtil.drawString(g, String.valueOf(sequence[scratch[0]]), 73,
							scratch[1] + cellRects[0][3] / 2, 3);
				else
					GameUtil.drawString(g, rowLabels[sequence[scratch[0]]], 73,
							scratch[1] + cellRects[0][3] / 2, 3);
				GameCanvas.clipFull(g);
			}
			if (drawCell(g, 122, scratch[1], scratch[0] + 1)) {
				if (numericMode)
					GameUtil.drawString(g, String.valueOf(sequence[scratch[0] + 1]), 167,
							scratch[1] + cellRects[0][3] / 2, 3);
				else
					GameUtil.drawString(g, rowLabels[sequence[scratch[0] + 1]], 167,
							scratch[1] + cellRects[0][3] / 2, 3);
				GameCanvas.clipFull(g);
			}
			// The cursor image appears only while answering, never during feedback.
			if (state == ANSWERING && (cursor == scratch[0] || cursor == scratch[0] + 1)) {
				if (cursor % 2 == 0)//左列
					scratch[2] = 28;
				else//右列
					scratch[2] = 122;
                g.drawImage(canvas.getImage(GameCanvas.IMG_CURSEUR), scratch[2]+3, scratch[1]+3,
                        Graphics.TOP | Graphics.LEFT);
            }
            // The row pitch is the 27 px cell height plus a 5 px gap.
            scratch[1] += cellRects[0][3]+5;
		}
	}

	/**
	 * 绘制一个方格
	 * @param g 画布
	 * @param left 起点X坐标
	 * @param top 起点Y坐标
	 * @param cellIndex 选中游标
	 * @return true表示有绘制
	 * */
	private boolean drawCell(Graphics g, int left, int top, int cellIndex) {
		// For left 28, the right cap sits at 28 + 90 - 5 = 113.
		scratch[2] = left + 90 - cellRects[0][2];/*方格总宽90，此为右端图块的X坐标*/
		switch (state) {
			case ANSWERING:
				// While answering, only the selection decides the look.
				if (selected[0] == cellIndex || selected[1] == cellIndex)
					scratch[3] = GameCanvas.IMG_CASE2;//选中
				else
					scratch[3] = GameCanvas.IMG_CASE;//常态
				break;
			default:
				// After a correct answer both target cells are highlighted and the rest are drawn
				// plain.
				if (answeredCorrectly) {
					if (sequence[cellIndex] == target)
						scratch[3] = GameCanvas.IMG_CASE2;//正确答案
					else
						scratch[3] = GameCanvas.IMG_CASE;//常态
				} else {
					// After a wrong answer or a timeout, the selected cells show whether they were
					// right. The unselected target cell is drawn only when elapsedMs % 1000 ≤ 500,
					// and all other cells disappear.
					if (selected[0] == cellIndex || selected[1] == cellIndex) {
						//cellIndex被选中
						if (sequence[cellIndex] == target)
							scratch[3] = GameCanvas.IMG_CASE2;//选中的是正确答案
						else
							scratch[3] = GameCanvas.IMG_CASEROUGE;//选中了，但没选对
					} else if (sequence[cellIndex] == target	&& (elapsedMs % 1000) <= 500)
						scratch[3] = GameCanvas.IMG_CASE;//显示正确答案（0.5秒闪烁）
					else
						return false;//其余方格不显示
				}
				break;
		}
		GameCanvas.drawSprite(g, canvas.getImage(scratch[3]),
				cellRects[0][0], cellRects[0][1], 
				cellRects[0][2], cellRects[0][3], 0, left, top, Graphics.TOP | Graphics.LEFT);//画左端图块
		// With left 28, full 11 px fill tiles go at 33, 44 … 99, and the tile at 110 is cut to 113
		// - 110 = 3 px so it ends exactly at the right cap.
		for (int i = left + cellRects[0][2]; i < scratch[2]; i += cellRects[1][2]) {//循环画中间填充图块
			if (i + cellRects[1][2] > scratch[2])
				GameCanvas.drawSprite(g, canvas.getImage(scratch[3]),
						cellRects[1][0], cellRects[1][1], 
						scratch[2] - i, cellRects[1][3], 0, i, top, Graphics.TOP | Graphics.LEFT);
			else
				GameCanvas.drawSprite(g, canvas.getImage(scratch[3]),
						cellRects[1][0], cellRects[1][1], 
						cellRects[1][2], cellRects[1][3], 0, i, top, Graphics.TOP | Graphics.LEFT);
		}
		GameCanvas.drawSprite(g, canvas.getImage(scratch[3]),
				cellRects[0][0], cellRects[0][1], 
				cellRects[0][2], cellRects[0][3], 2, scratch[2], top, Graphics.TOP | Graphics.LEFT);//画右端图块（镜像）
		// The x works out to left (left + 85 + 5 - 90), covering the whole cell. showMarker is
		// cleared in paint's FEEDBACK branch after drawCells.
		if (showMarker && sequence[cellIndex] == target)// 标记正确答案
			canvas.spawnParticles(scratch[2] + cellRects[0][2] - 90, top, 90, cellRects[0][3], true);
		return true;
	}

	/**
	 * 更新逻辑
	 * @param t 距上次更新的耗时(毫秒)
	 * */
	public final void update(long t) {
		// Transitions are applied here and nowhere else. Any pendingState set later in this call
		// waits for the next update.
		if (pendingState != -1) {
			state = pendingState;
			pendingState = -1;
			switch (state) {
			case LOAD:
				// startLevel 1 plays levels 10–19 and uses parameter rows 10 onward. Any other
				// value plays levels 0–9.
				if (startLevel == 1)
					setLevel(TOTAL_LEVEL);
				else
					setLevel(0);
				needsRedraw = true;
				score = 0;
				canvas.loadImage(GameCanvas.IMG_FOND);//方格
				canvas.loadImage(GameCanvas.IMG_CASE);//常态方格
				canvas.loadImage(GameCanvas.IMG_CASE2);//查看答案和选中
				canvas.loadImage(GameCanvas.IMG_CASEROUGE);//错误答案
				canvas.loadImage(GameCanvas.IMG_CURSEUR);//光标
				canvas.loadImage(GameCanvas.IMG_CHRONO);//标题图
				GameUtil.loadPack(0);
				canvas.initBounds();// 加载完毕
				// The first round is built on the next update, after all images are loaded.
				pendingState = ANSWERING;
				break;
			case ANSWERING:
				//画方格
				needsRedraw = true;
				elapsedMs = 0;
				selected[0] = selected[1] = -1;
				cursor = 0;
				if (numericMode) {// 直接数字
					// Cells 0..n-2 get distinct values and the last cell repeats one of them. For
					// example, with 6 cells and base 5 the cells hold 5,6,7,8,9 plus target 5 +
					// r%5, say 7. The & 0x7fffffff keeps the remainder non-negative.
					for (scratch[0] = 0; scratch[0] < cellCount - 1; scratch[0] += 1)
						sequence[scratch[0]] = baseValue + scratch[0];
					sequence[cellCount - 1] = target = (short) (baseValue
							+ (GameUtil.random.nextInt() & 0x7fffffff) % (cellCount - 1));
				} else {// 字母行
					// Each row is the chosen letter set rotated by an offset that starts at random
					// in 0..4 and grows by one per row.
					scratch[2] = (GameUtil.random.nextInt() & 0x7fffffff) % 5;
					for (scratch[0] = 0; scratch[0] < cellCount - 1; scratch[0] += 1) {
						sequence[scratch[0]] = scratch[0];
						for (scratch[1] = 0; scratch[1] < 5; scratch[1] += 1)
							letterRow[scratch[1]] = letterSets[baseValue - 100][(scratch[1]+ scratch[2]) % 5];
						scratch[2] += 1;
						// Rotations repeat every 5 offsets, so rows where the counter has passed 5
						// swap their first two letters, and rows where it has passed 10 swap their
						// last two instead.
						if (scratch[2] > 10) {
							swapChar = letterRow[4];
							letterRow[4] = letterRow[3];
							letterRow[3] = swapChar;
						} else if (scratch[2] > 5) {
							swapChar = letterRow[0];
							letterRow[0] = letterRow[1];
							letterRow[1] = swapChar;
						}
						rowLabels[scratch[0]] = new String(letterRow);
					}
					// In letter mode the target is a label index, and its label appears in two
					// cells.
					sequence[cellCount - 1] = target = (short) ((GameUtil.random.nextInt() & 0x7fffffff)
							% (cellCount - 1));
				}
				// 打乱顺序
				for (scratch[0] = 0; scratch[0] < cellCount; scratch[0] += 1) {
					// Swaps each position with a random position in 0..cellCount-1, which moves
					// the duplicate away from the last cell.
					scratch[2] = (GameUtil.random.nextInt() & 0x7fffffff) % cellCount;
					scratch[1] = sequence[scratch[0]];
					sequence[scratch[0]] = sequence[scratch[2]];
					sequence[scratch[2]] = scratch[1];
				}
				startLoopSound();
				break;
			case FEEDBACK:
				needsStatusBar = true;
				// Restarting elapsedMs times the 2100 ms feedback and sets the phase of the blink
				// in drawCell.
				elapsedMs = 0;
				break;
			case PROMPT:
				needsStatusBar = true;
				GameUtil.playSound(32771, 1);
				break;
			case SUMMARY:
				cancelEffects();
				GameCanvas.playMenuMusic();// 游戏完成，停止所有效果
				// A round scores at most 15 + 5, so ten rounds give at most 200. Halved, that is
				// 100, which fits the byte passed to record.
				score /= 2;
				//保存得分
				canvas.record(14, (byte) score, startLevel);
				break;
			}
		}
		// Resuming restarts the loop sound only if the state is ANSWERING, and the flag stays set
		// until the condition holds.
		if (pauseRequested && GameUtil.currentScreen != 28)// 输入类型28时暂不处理暂停
		{
			this.startLoopSound();
			pauseRequested = false;
		}
		switch (state) {
			case ANSWERING:
				// Evaluation sets pendingState, so the timeout check below is skipped and the
				// wrong sound cannot play a second time.
				if (selected[0] != -1 && selected[1] != -1)
					evaluateAnswer();// 两个都选了，则评估答案
				elapsedMs += t;
				// With integer seconds, an 11 s limit times out once elapsedMs reaches 11000.
				if (pendingState == -1 && timeLimitSec - (elapsedMs / 1000) <= 0) {
					cancelEffects();
					GameUtil.play(32770);
					answeredCorrectly = false;
					pendingState = FEEDBACK;
				}
				break;
			case FEEDBACK:
				elapsedMs += t;
				// Levels 9 and 19 are the last of their block, so the summary follows them instead
				// of another prompt.
				if (elapsedMs >= 2100) {
					if (level + 1 == TOTAL_LEVEL || level + 1 == TOTAL_LEVEL * 2)// 做完10关后进入统计
						pendingState = SUMMARY;
					else
						pendingState = PROMPT;
				}
				break;
			case PROMPT:
				if (canvas.advanceBanner(t)) {
					// The parameter row advances only after a correct round, but the level always
					// advances.
					if (answeredCorrectly)
						paramIndex+=1;
					setLevel(level += 1);
					pendingState = ANSWERING;
				}
				break;
			case SUMMARY:
				canvas.advanceCoach(t);
				break;
		}
	}

	/**
	 * 按键事件
	 * @param keyCode 键值
	 */
	public final void onKey(int keyCode) {
		// The code 8192 opens the pause menu, then still falls through to the state switch below.
		if (keyCode == 8192 && state != SUMMARY) {
            cancelEffects();
			GameUtil.showPauseMenu();
			canvas.dirty = true;
			pauseRequested = true;
        }
		switch (state) {
			case ANSWERING:
				switch (keyCode) {
					case 4:
					case 131072:
						// Rows wrap around, so with 6 cells "up" from 1 gives (1+4)%6 = 5 and
						// "down" from 4 gives 0.
						cursor = (short) ((cursor + cellCount - 2) % cellCount);//上一行
						break;
					case 256:
					case 262144:
						cursor = (short) ((cursor + 2) % cellCount);//下一行，每行两个方格
						break;
					case 16:
					case 64:
					case 32768:
					case 65536:
						// Parity picks the column, so this moves within the same row.
						if (cursor % 2 == 0)//在左右两列间切换
							cursor+=1;
						else
							cursor-=1;
						break;
					case 32:
					case 16384:
						// Pressing a selected cell clears it. Otherwise the first empty slot takes
						// the cursor, and if both slots are full nothing changes. The two slots
						// can therefore never hold the same cell.
						if (selected[0] == cursor)// 选中了第一个
							selected[0] = -1;
						else if (selected[1] == cursor)// 选中了第二个
							selected[1] = -1;
						else if (selected[0] == -1)// 尚未选，则选为第一个
							selected[0] = cursor;
						else if (selected[1] == -1)// 只选了1个，则选为第二个
							selected[1] = cursor;
						break;
				}
				break;
			case SUMMARY:
				// Key handling on the summary screen goes to the canvas with the halved score.
				canvas.onKeyPress(keyCode, score,0,startLevel);
				break;
		}
	}

	/** 判断两个选中的方格是否都是目标，并计分 */
	private void evaluateAnswer() {
		cancelEffects();
		// Only the two cells holding target satisfy both tests, and the selections are distinct,
		// so a correct answer means both duplicates were picked.
		if (target == sequence[selected[0]] && target == sequence[selected[1]]) {
			answeredCorrectly = true;
			GameUtil.playSound(32769, 1);
			score += 15;
			showMarker = true;
			// The bonus comes from the first threshold above the whole seconds taken. 4.2 s gives
			// 4 < 6 at index 1, so +4. Under 3 s gives +5, and 10 s or more gives nothing.
			for (scratch[0] = 0; scratch[0] < bonusSeconds.length; scratch[0] += 1)
				if (elapsedMs / 1000 < bonusSeconds[scratch[0]]) {
					score += bonusSeconds.length - scratch[0];
					break;
				}
		} else {
			GameUtil.play(32770);
			answeredCorrectly = false;
		}
		pendingState = FEEDBACK;
	}

	/**
	 * 设置关卡数
	 * 
	 * @param level
	 *            关卡数
	 */
	private void setLevel(int level) {
		this.level = level;
		// paramIndex is set once from the first level; later calls keep the advanced index, which
		// must stay below 20.
		if (paramIndex==-1)
			paramIndex=this.level;
		// Rows 0–9 serve the block starting at level 0 and rows 10–19 the one starting at level
		// 10. At most nine prompts advance the index, so it stays at or below 9 or 19.
		cellCount = levelParams[paramIndex][0];
		baseValue = levelParams[paramIndex][1];
		timeLimitSec = levelParams[paramIndex][2];
		// Bases of 100 and above select a letter set, base - 100 in 0..4.
		numericMode = (baseValue < 100);
	}

	/**
	 * 释放资源
	 */
	public final void release() {
		// After this the screen cannot be painted or updated, since scratch and sequence are null.
		// The images unloaded here are the ones loaded in LOAD.
		scratch = null;// 临时变量
		letterRow = null;// 字符行
		sequence = null;// 方格内容
		rowLabels = null;// 显示文本
		selected = null;// 选中游标
		canvas.unloadImage(GameCanvas.IMG_FOND);
		canvas.unloadImage(GameCanvas.IMG_CASE);
		canvas.unloadImage(GameCanvas.IMG_CASE2);
		canvas.unloadImage(GameCanvas.IMG_CURSEUR);
		canvas.unloadImage(GameCanvas.IMG_CASEROUGE);
		canvas.unloadImage(GameCanvas.IMG_CHRONO);
		GameUtil.unloadPack(0);
	}

	/**
	 * 回答状态下重新设置周期效果32773
	 */
	private void startLoopSound() {
		// This is called on entering ANSWERING and on resuming from pause. In any other state it
		// does nothing, so a resume during feedback or a prompt stays silent.
		switch (state) {
			case ANSWERING:
				GameUtil.playSound(32773, -1);
				break;
		}
	}

	/**
	 * 取消所有特效
	 */
	private static void cancelEffects() {
		// Stops every sound this screen starts, before the pause menu, an answer, a timeout and
		// the summary.
		GameUtil.stopIfCurrent(32773);
		GameUtil.stopIfCurrent(32769);
		GameUtil.stopIfCurrent(32770);
		GameUtil.stopIfCurrent(32771);
	}
}
