/*
 * Runs a two-row hop-counting round as a state machine. update first enters any queued state and
 * then advances the current one, and paint draws only when no change is queued. In each round two
 * sprites cross the play area in opposite directions, each landing a number of times drawn from
 * levelParams. The player then enters a count for each row and confirms, and is scored on how far
 * off both answers are. After five rounds the doubled total goes to the score screen. update,
 * paint and onKey share all the state fields, and release must be the last call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ResultScreen
{
	static
	{
		arrowSize = new int [] { 6, 11 };
		// Each row is one difficulty level. Column 0 turns on random pauses after landings, column
		// 1 picks the start-delay style, and columns 2 and 3 bound the drawn total. Eight-column
		// rows fix loops and rates (4 and 5 for row A, 6 and 7 for row B), while four-column rows
		// let setRound draw them at random.
		levelParams = new byte [][] {
			{
				0, 0, 4, 7, 1, 5, 1, 5
			},
			{
				0, 0, 4, 7, 1, 5, 1, 5
			},
			{
				0, 0, 5, 10, 2, 3, 2, 5
			},
			{
				0, 0, 10, 15, 3, 3, 3, 3
			},
			{
				0, 1, 10, 15, 1, 5, 1, 3
			},
			{
				0, 0, 5, 10, 2, 5, 2, 3
			},
			{
				0, 0, 5, 10, 3, 5, 3, 3
			},
			{
				0, 1, 5, 10
			},
			{
				1, 1, 10, 20
			},
			{
				1, 1, 10, 20
			}
		};
	}
	
	/**
	 * Only queues STATE_LOAD_ROUND, so images load on the first update, and paint draws nothing
	 * until then.
	 */
	public ResultScreen(GameCanvas view, int series)
	{
		this.view = view;
		newState = STATE_LOAD_ROUND;
		this.series = series;
		GameUtil.stopSound();
		return;
	}
	
	public final void paint(Graphics g)
	{
		// A queued state has not had its setup run by update yet, so this frame is skipped.
		if (newState != -1)
		{
			return;
		}
		// view.dirty is raised when the pause menu opens, so the whole clip is reset and the
		// status bar and counter are drawn again.
		if (view.dirty)
		{
			GameCanvas.clipFull(g);
			drawOverlay(g);
			view.dirty = false;
		}
		if (redrawOverlay)
		{
			drawOverlay(g);
			redrawOverlay = false;
		}
		if (redrawStatusBar)
		{
			drawStatusBar(g);
			redrawStatusBar = false;
		}
		switch (state)
		{
		case STATE_PLAY_ANIM:
			view.drawFloor(g);
			
			paintPlayAnim(g);
			
			break;
		case STATE_ANSWER:
		case STATE_FEEDBACK:
			view.drawFloor(g);
			
			paintResultFeedback(g);
			
			break;
		case STATE_NEXT_ROUND:
			view.drawFloor(g);
			
			// The round number is taken relative to its series, which series * 5 shifts to
			// rounds 5 to 9.
			view.drawBanner(g, currentRound - (series * ROUNDS_IN_SERIES_COUNT) + 2);
			
			drawCounter(g);
			
			break;
		// The score screen then falls through to the empty default.
		case STATE_SCORE_SCREEN:
			view.drawResult(g, score);
		default:
		}
	}
	
	private void drawStatusBar(Graphics g)
	{
		// Only STATE_ANSWER, the one state whose keys onKey handles besides pause, passes true and
		// 1 for the first soft key; the others pass false and -1.
		switch (state)
		{
		case STATE_ANSWER:
			view.drawSoftKeys(g, true, true, 1, 4, true);
			
			break;
		default:
			view.drawSoftKeys(g, false, true, -1, 4, true);
		}
		return;
	}
	
	private void drawOverlay(Graphics g)
	{
		drawStatusBar(g);
		drawCounter(g);
		return;
	}
	
	private void drawCounter(Graphics g)
	{
		// For example, series 1 with currentRound 7 shows 3/5.
		view.drawHeader(g, (currentRound - (series * ROUNDS_IN_SERIES_COUNT)) + 1 + "/" + ROUNDS_IN_SERIES_COUNT, 173, false);
		return;
	}
	
	private void paintPlayAnim(Graphics g)
	{
		final int anchorPoint = Graphics.BOTTOM | Graphics.HCENTER;
		
		int x;
		int y;
		
		// bounds[INDEX_A] is reused as scratch here: a vertical lift of 320 model units for each
		// whole second in hopA[0], at least one step.
		bounds[INDEX_A] = Math.max(hopA[0] / TAKEOFF_SPEED, 1) * 320;
		
		// Positions are in hundredths of a pixel, and each sprite's bottom centre is raised by its
		// hop lift. For example, hopA[0] 5500 gives 5 * 320 = 1600, which is 16 pixels up. A
		// landed flag of 1 picks the row's second sprite frame for one painted frame.
		x = posA[0] / MODEL_SIZE_MULTIPLIER;
		y = (posA[1] - bounds[INDEX_A]) / MODEL_SIZE_MULTIPLIER;
		
		GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_SAUTEURS), spriteRects[landedA][0], spriteRects[landedA][1], spriteRects[landedA][2], spriteRects[landedA][3], Sprite.TRANS_NONE, x, y, anchorPoint);
		bounds[INDEX_A] = Math.max(hopB[0] / TAKEOFF_SPEED, 1) * 320;
		x = posB[0] / MODEL_SIZE_MULTIPLIER;
		y = (posB[1] - bounds[INDEX_A]) / MODEL_SIZE_MULTIPLIER;
		
		GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_SAUTEURS), spriteRects[2 + landedB][0], spriteRects[2 + landedB][1], spriteRects[2 + landedB][2], spriteRects[2 + landedB][3], Sprite.TRANS_NONE, x, y, anchorPoint);
		if (landedA == 1)
		{
			landedA = 0;
		}
		if (landedB == 1)
		{
			landedB = 0;
		}
		return;
	}
	
	private void paintResultFeedback(Graphics g)
	{
		// The box height is the sum of three frame piece heights, and the label block is centred
		// on x 120 and between view bounds 0 and 1.
		bounds[LABEL_H] = view.framePieces[0][3] + view.framePieces[3][3] + view.framePieces[5][3];
		bounds[LABEL_X] = 120 - ((spriteRects[0][2] / 2 + 2 * view.framePieces[2][2] + 15) / 2);
		bounds[LABEL_Y] = (view.getBound(0) + view.getBound(1)) / 2 - ((15 + bounds[LABEL_H]) / 2);
		
		GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_SAUTEURS), spriteRects[0][0], spriteRects[0][1], spriteRects[0][2], spriteRects[0][3], Sprite.TRANS_NONE, bounds[LABEL_X], bounds[LABEL_Y], Graphics.HCENTER | Graphics.VCENTER);
		GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_SAUTEURS), spriteRects[2][0], spriteRects[2][1], spriteRects[2][2], spriteRects[2][3], Sprite.TRANS_NONE, bounds[LABEL_X], bounds[LABEL_Y] + bounds[LABEL_H] + 15, Graphics.HCENTER | Graphics.VCENTER);
		
		// Moves right past half the icon width plus a 15-pixel gap and up half a box, so cellRects
		// hold each box's top-left corner.
		bounds[LABEL_X] += spriteRects[0][2] / 2 + 15;
		bounds[LABEL_Y] -= bounds[LABEL_H] / 2;
		
		cellRects[0][0] = bounds[LABEL_X];
		cellRects[0][1] = bounds[LABEL_Y];
		cellRects[0][2] = 2 * view.framePieces[2][2] + (view.framePieces[3][2] << 1);
		cellRects[0][3] = bounds[LABEL_H];
		
		bounds[LABEL_Y] += bounds[LABEL_H] + 15;
		
		cellRects[1][0] = bounds[LABEL_X];
		cellRects[1][1] = bounds[LABEL_Y];
		cellRects[1][2] = cellRects[0][2];
		cellRects[1][3] = cellRects[0][3];
		
		GameUtil.selectFont(5);
		
		view.drawBox( g, cellRects[0][0], cellRects[0][1], 2, 1);
		view.drawBox( g, cellRects[1][0], cellRects[1][1], 2, 1);
		
		// targetA and targetB include the silent starting landing, so the right answers are one
		// less. With elapsedMs counting up from 0 in STATE_FEEDBACK, the answers show from 0 to
		// 500 ms, hide until 1000 ms, show again from 1000 ms and so on.
		if (state != STATE_ANSWER && !correct)
		{
			// blink the right answer after a wrong guess
			if (!correct && (elapsedMs % (TICK_PERIOD_MS * 2)) <= TICK_PERIOD_MS)
			{
				GameUtil.drawString(g, "" + (targetA - 1), cellRects[0][0] + cellRects[0][2] / 2, cellRects[0][1] + (cellRects[0][3] / 2), Graphics.HCENTER | Graphics.VCENTER);
				GameUtil.drawString(g, "" + (targetB - 1), cellRects[1][0] + cellRects[1][2] / 2, cellRects[1][1] + (cellRects[1][3] / 2), Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		else
		{
			GameUtil.drawString(g, "" + guesses[0], cellRects[0][0] + cellRects[0][2] / 2, cellRects[0][1] + (cellRects[0][3] / 2), Graphics.HCENTER | Graphics.VCENTER);
			GameUtil.drawString(g, "" + guesses[1], cellRects[1][0] + cellRects[1][2] / 2, cellRects[1][1] + (cellRects[1][3] / 2), Graphics.HCENTER | Graphics.VCENTER);
		}
		
		GameCanvas.clipFull(g);
		
		// elapsedMs wraps every 500 ms in STATE_ANSWER, so the underline and arrows appear for the
		// first 250 ms of each cycle.
		if (state == STATE_ANSWER && elapsedMs <= (TICK_PERIOD_MS / 2))
		{
			g.setColor(0, 0, 0);
			
			g.fillRect(cellRects[selected][0] + (cellRects[selected][2] - (UNDERLINE_HALF_WIDTH << 1)) / 2, cellRects[selected][1] + cellRects[selected][3] - cellRects[selected][3] / 4, UNDERLINE_HALF_WIDTH << 1, 2);
			
			// Arrows appear only in directions that onKey still allows, since guesses are clamped
			// to the range 0 to 99.
			if (guesses[selected] > 0)
			{
				GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_FLECHE), 0, 0, arrowSize[0], arrowSize[1], Sprite.TRANS_NONE, cellRects[selected][0] + cellRects[selected][2] / 4, cellRects[selected][1] + cellRects[selected][3] / 2, Graphics.RIGHT | Graphics.VCENTER);
			}
			
			if (guesses[selected] < 99)
			{
				GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_FLECHE), 0, 0, arrowSize[0], arrowSize[1], Sprite.TRANS_MIRROR, cellRects[selected][0] + cellRects[selected][2] - cellRects[selected][2] / 4, cellRects[selected][1] + cellRects[selected][3] / 2, Graphics.LEFT | Graphics.VCENTER);
			}
		}
		return;
	}
	
	public final void update(long delta)
	{
		// A state queued by the previous tick or by onKey is entered here once, running its setup
		// before the per-state tick below.
		if (newState != -1)
		{
			state = newState;
			newState = -1;
			
			switch (state)
			{
			case STATE_LOAD_ROUND:
				// A series of 1 starts at round 5, the second series; any other value starts
				// at round 0.
				if (series == 1)
				{
					setRound(ROUNDS_IN_SERIES_COUNT);
				}
				else
				{
					setRound(0);
				}
				redrawOverlay = true;
				score = 0;
				view.loadImage(GameCanvas.IMG_CADRE);
				view.loadImage(GameCanvas.IMG_SAUTEURS);
				view.loadImage(GameCanvas.IMG_FLECHE);
				view.initBounds();
				// Row A runs at half the area height and row B at three quarters of it, both
				// scaled to model units.
				groundYA = (view.getBound(0) + ((view.getAreaHeight() / 4) << 1)) * MODEL_SIZE_MULTIPLIER;
				groundYB = (view.getBound(0) + (view.getAreaHeight() / 4) * 3) * MODEL_SIZE_MULTIPLIER;
				// These are 216 and 24 pixels, so row A moves left and row B moves right.
				startXA = 21600;
				startXB = 2400;
				newState = STATE_PLAY_ANIM;
				break;
			case STATE_PLAY_ANIM:
				redrawOverlay = true;
				movingA = true;
				movingB = true;
				landedA = 0;
				landedB = 0;
				hopA[0] = 0;
				hopA[1] = 0;
				hopB[0] = 0;
				hopB[1] = 0;
				countA = 0;
				countB = 0;
				posA[0] = startXA;
				posB[0] = startXB;
				posA[1] = groundYA;
				posB[1] = groundYB;
				// stepA is negative. For example, targetA 5 gives (2400 - 21600) / 105 = -182 per
				// inner step.
				stepA = (posB[0] - posA[0]) / (targetA * STEPS_PER_HOP);
				// stepB runs the opposite way to stepA; both use row 0 positions, startXA 21600 and
				// startXB 2400, which are already scaled by MODEL_SIZE_MULTIPLIER.
				stepB = (posA[0] - posB[0]) / (targetB * STEPS_PER_HOP);
				// Variant 0 starts one row after 21 frames and the other after 10, chosen by a
				// coin flip; otherwise each row waits 10 to 42 frames.
				if (variant == 0)
				{
					if ((GameUtil.random.nextInt() & 0x7FFFFFFF) % 2 == 0)
					{
						delayA = STEPS_PER_HOP;
						delayB = STEPS_PER_HOP >> 1;
					}
					else
					{
						delayB = STEPS_PER_HOP;
						delayA = STEPS_PER_HOP >> 1;
					}
				}
				else
				{
					delayA = (STEPS_PER_HOP >> 1) + ((GameUtil.random.nextInt() & 0x7FFFFFFF) % 33);
					delayB = (STEPS_PER_HOP >> 1) + ((GameUtil.random.nextInt() & 0x7FFFFFFF) % 33);
				}
				break;
			case STATE_ANSWER:
				redrawOverlay = true;
				selected = 0;
				guesses[0] = 0;
				guesses[1] = 0;
				startLoopSound();
				break;
			case STATE_FEEDBACK:
				redrawOverlay = true;
				elapsedMs = 0;
				break;
			case STATE_NEXT_ROUND:
				redrawStatusBar = true;
				GameUtil.playSound(32771, PLAY_ONCE);
				break;
			case STATE_SCORE_SCREEN:
				// Doubling keeps a series' most points, 5 * 10 = 50, within 100, so the byte cast
				// passed to view.record does not wrap.
				score += score;
				view.record(12, (byte) score, series);
				stopAllSounds();
				GameCanvas.playMenuMusic();
			}
		}
		
		// Checked on every update, so the answer loop sound restarts on the first tick after the
		// pause screen closes.
		if (pauseRequested)
		{
			if (GameUtil.currentScreen != 28)
			{
				startLoopSound();
				pauseRequested = false;
			}
		}
		
		switch (state)
		{
		case STATE_PLAY_ANIM:
			// effectTimer is shared by both rows, so a landing sound starts only if neither row
			// started one in the last 300 ms.
			if (effectTimer > 0)
			{
				effectTimer = Math.max(effectTimer - delta, 0);
			}
			// delayA counts frames, not milliseconds.
			if (delayA > 0)
			{
				--delayA;
			}
			else if (movingA)
			{
				bounds[INDEX_A] = 0;
				
				// loopsA inner steps per frame set row A's speed, and bounds[INDEX_A] serves only
				// as the loop counter.
				while (bounds[INDEX_A] < loopsA)
				{
					posA[0] += stepA;
					
					// Stopping also needs hopA[0] back at 0, so the last item finishes moving
					// before the row stops.
					if (countA == targetA && hopA[0] == 0)
					{
						movingA = false;
						delayA = STEPS_PER_HOP;
						
						break;
					}
					
					// hopA[1] drops by 100 each step, so hopA[0] first grows and then falls to 0;
					// reaching 0 counts one more item.
					hopA[0] = Math.max(0, hopA[0] + (hopA[1] * rateA));
					
					// landedA stays 1 until paintPlayAnim clears it, so one item is counted only
					// once per painted frame even if hopA[0] stays at 0.
					if (hopA[0] <= 0 && landedA == 0)
					{
						// The first landing comes on the very first step while countA is still 0,
						// so it stays silent.
						if (countA > 0 && effectTimer == 0)
						{
							effectTimer = ANIM_EFFECT_DURATION_MS;
							GameUtil.playSound(32775, PLAY_ONCE);
						}
						
						landedA = 1;
						hopA[0] = 0;
						hopA[1] = TAKEOFF_SPEED;
						++countA;
						
						// Mode 1 pauses the row for 0 to 10 frames after each landing.
						if (mode == 1)
						{
							delayA = ((GameUtil.random.nextInt() & 0x7FFFFFFF) % 11);
						}
						break;
					}
					
					// From 1000 after a landing, velocities 1000 down to -1000 sum to zero, so
					// each hop lasts 21 steps whatever rateA is. rateA only scales the peak, which
					// is 5500 at rate 1 and 27500 at rate 5.
					hopA[1] -= 100;
					++bounds[INDEX_A];
				}
			}
			// Row B repeats row A's steps with its own fields and landing sound.
			if (delayB > 0)
			{
				--delayB;
			}
			else if (movingB)
			{
				bounds[INDEX_A] = 0;
				
				while (bounds[INDEX_A] < loopsB)
				{
					posB[0] += stepB;
					
					if (countB == targetB && hopB[0] == 0)
					{
						movingB = false;
						delayB = STEPS_PER_HOP;
						break;
					}
					
					hopB[0] = Math.max(0, hopB[0] + (hopB[1] * rateB));
					
					if (hopB[0] <= 0 && landedB == 0)
					{
						if (countB > 0 && effectTimer == 0)
						{
							effectTimer = ANIM_EFFECT_DURATION_MS;
							GameUtil.playSound(32776, PLAY_ONCE);
						}
						landedB = 1;
						hopB[0] = 0;
						hopB[1] = TAKEOFF_SPEED;
						++countB;
						if (mode == 1)
						{
							delayB = ((GameUtil.random.nextInt() & 0x7FFFFFFF) % 11);
						}
						break;
					}
					
					hopB[1] -= 100;
					++bounds[INDEX_A];
				}
			}
			// After stopping, each row waits its 21-frame delay, so answering opens only once both
			// rows are still and both pauses have run out.
			if (!movingA && !movingB && delayB == 0 && delayA == 0)
			{
				newState = STATE_ANSWER;
			}
			break;
		case STATE_ANSWER:
			elapsedMs += delta;
			if (elapsedMs >= TICK_PERIOD_MS)
			{
				elapsedMs -= TICK_PERIOD_MS;
			}
			break;
		case STATE_FEEDBACK:
			elapsedMs += delta;
			if (elapsedMs >= ANIM_WAIT_DURATION_MS)
			{
				// Series 0 ends after round index 4 and series 1 after index 9.
				if ((currentRound + 1) == ROUNDS_IN_SERIES_COUNT || (currentRound + 1) == ROUNDS_COUNT)
				{
					newState = STATE_SCORE_SCREEN;
				}
				else
				{
					newState = STATE_NEXT_ROUND;
				}
			}
			break;
		case STATE_NEXT_ROUND:
			// Waits for the banner to finish. levelParamIndex advances only on a correct answer,
			// so a wrong one replays the same difficulty row with fresh random counts.
			if (view.advanceBanner(delta))
			{
				if (correct)
				{
					++levelParamIndex;
				}
				setRound(++currentRound);
				newState = STATE_PLAY_ANIM;
			}
			break;
		case STATE_SCORE_SCREEN:
			view.advanceCoach(delta);
		default:
		}
	}
	
	public final void onKey(int keyCode)
	{
		// Key 8192 pauses every state except the score screen and asks for a full redraw;
		// pauseRequested holds until screen 28 (the pause menu) is left.
		if (keyCode == 8192 && state != STATE_SCORE_SCREEN)
		{
			stopAllSounds();
			GameUtil.showPauseMenu();
			view.dirty = true;
			pauseRequested = true;
		}
		else
		{
			switch (state)
			{
			case STATE_ANSWER:
				switch (keyCode)
				{
				case 4:
				case 32:
				case 256:
				case 16384:
				case 131072:
				case 262144:
					// Keys in this group move the cursor to the other box.
					selected = (selected + 1) % ROWS_COUNT;
					
					break;
				case 64:
				case 65536:
					guesses[selected] = Math.min(guesses[selected] + 1, 99);
					break;
				case 16:
				case 32768:
					guesses[selected] = Math.max(guesses[selected] - 1, 0);
					break;
				case 4096:
					// bounds[2] (LABEL_H) is borrowed as the loop index, which is harmless because
					// paintResultFeedback recomputes it each frame. The answer is checked only
					// when no guess is 0, and either way the cursor then moves to the other box.
					for (bounds[2] = 0; bounds[2] < ROWS_COUNT; bounds[2]++)
					{
						if (guesses[bounds[2]] == 0)
						{
							break;
						}
					}
					if (bounds[2] == ROWS_COUNT)
					{
						stopAllSounds();
						
						if (guesses[0] == targetA - 1 && guesses[1] == targetB - 1)
						{
							GameUtil.playSound(32769, PLAY_ONCE);
							correct = true;
							score += 10;
							view.spawnParticles(cellRects[0][0], cellRects[0][1], cellRects[0][2], cellRects[0][3], false);
							view.spawnParticles(cellRects[1][0], cellRects[1][1], cellRects[1][2], cellRects[1][3], false);
							newState = STATE_FEEDBACK;
						}
						else
						{
							// For example, answers 4 and 2 with guesses 6 and 1 give 10 - (2 + 1)
							// = 7, and a total error of 10 or more gives 0.
							score += Math.max(10 - (Math.abs(guesses[0] - (targetA - 1)) + Math.abs(guesses[1] - (targetB - 1))), 0);
							GameUtil.play(32770);
							correct = false;
							newState = STATE_FEEDBACK;
						}
					}
					selected = (selected + 1) % ROWS_COUNT;
					break;
				default:
				
				}
				break;
			case STATE_SCORE_SCREEN:
				view.onKeyPress(keyCode, score, 2, this.series);
				break;
			default:
			}
		}
		return;
	}
	
	private void setRound(int round)
	{
		currentRound = round;
		
		// levelParamIndex takes the round only on the first call; later calls use it as update
		// advanced it.
		if (levelParamIndex == -1)
		{
			levelParamIndex = currentRound;
		}
		
		mode = levelParams[levelParamIndex][0];
		variant = levelParams[levelParamIndex][1];
		// targetA lies between column 2 + 1 and column 3 + 1, for example 5 to 8 for row 0.
		// targetB then takes a third to two thirds of it, at least 2, and targetA keeps the rest,
		// at least 2. For example, 8 gives targetB 2 to 4, and with 3 targetA becomes 5. The
		// masked random values are never negative, and each modulus is at least 1.
		targetA = levelParams[levelParamIndex][2] + 1 + ((GameUtil.random.nextInt() & 0x7FFFFFFF) % ((levelParams[levelParamIndex][3] + 1) - (levelParams[levelParamIndex][2] + 1) + 1));
		targetB = Math.max((targetA / 3) + ((GameUtil.random.nextInt() & 0x7FFFFFFF) % (((targetA / 3) << 1) - (targetA / 3) + 1)), 2);
		targetA = Math.max(targetA - targetB, 2);
		
		// Four-column rows draw loops of 1 to 3 and rates of 1, 3 or 5 for each row; longer rows
		// read them from columns 4 to 7.
		if (levelParams[levelParamIndex].length == 4)
		{
			loopsA = 1 + ((GameUtil.random.nextInt() & 0x7FFFFFFF) % 3);
			loopsB = 1 + ((GameUtil.random.nextInt() & 0x7FFFFFFF) % 3);
			switch(1 + ((GameUtil.random.nextInt() & 0x7FFFFFFF) % 3)) {
				case 1:
					rateA = 1;
					break;
				case 2:
					rateA = 3;
					break;
				case 3:
					rateA = 5;
			}
			
			switch(1 + ((GameUtil.random.nextInt() & 0x7FFFFFFF) % 3)) {
				case 1:
					rateB = 1;
					break;
				case 2:
					rateB = 3;
					break;
				case 3:
					rateB = 5;
			}

		}
		else
		{
			loopsA = levelParams[levelParamIndex][4];
			loopsB = levelParams[levelParamIndex][6];
			rateA = levelParams[levelParamIndex][5];
			rateB = levelParams[levelParamIndex][7];
		}
		return;
	}
	
	/**
	 * Nulls the working arrays that paint, update and onKey index, and unloads the three images
	 * loaded on STATE_LOAD_ROUND, so no other call may follow.
	 */
	public final void release()
	{
		bounds = null;
		posA = null;
		posB = null;
		hopA = null;
		hopB = null;
		cellRects = null;
		guesses = null;
		view.unloadImage(GameCanvas.IMG_CADRE);
		view.unloadImage(GameCanvas.IMG_SAUTEURS);
		view.unloadImage(GameCanvas.IMG_FLECHE);
		return;
	}
	
	/**
	 * Only STATE_ANSWER has a looping sound (count -1), started when that state is entered and
	 * when the pause ends.
	 */
	private void startLoopSound()
	{
		switch (state)
		{
		case STATE_ANSWER:
			GameUtil.playSound(32774, -1);
			break;
		default:
		}
		return;
	}
	
	/**
	 * Stops each sound id this screen plays, if it is the one currently playing.
	 */
	private static void stopAllSounds()
	{
		GameUtil.stopIfCurrent(32775);
		GameUtil.stopIfCurrent(32776);
		GameUtil.stopIfCurrent(32774);
		GameUtil.stopIfCurrent(32769);
		GameUtil.stopIfCurrent(32770);
		GameUtil.stopIfCurrent(32771);
		return;
	}
	
	/**
	 * Play count passed to GameUtil.playSound; startLoopSound passes -1 instead.
	 */
	private static final int PLAY_ONCE = 1;
	
	/**
	 * STATE_LOAD_ROUND is queued only by the constructor.
	 */
	private static final int STATE_LOAD_ROUND = 0;
	private static final int STATE_PLAY_ANIM = 1;
	private static final int STATE_ANSWER = 2;
	private static final int STATE_FEEDBACK = 3;
	private static final int STATE_NEXT_ROUND = 4;
	private static final int STATE_SCORE_SCREEN = 5;
	
	private static final int ROWS_COUNT = 2;
	/**
	 * Used both as the longer start delay in frames and as the number of inner steps one hop
	 * lasts.
	 */
	private static final int STEPS_PER_HOP = 21;
	private static final int MODEL_SIZE_MULTIPLIER = 100;
	private static final int TAKEOFF_SPEED = 1000;
	private static final int ROUNDS_COUNT = 10;
	private static final int ROUNDS_IN_SERIES_COUNT = 5;
	private static final int TICK_PERIOD_MS = 500;
	private static final int ANIM_EFFECT_DURATION_MS = 300;
	private static final int ANIM_WAIT_DURATION_MS = 2100;
	private static final int UNDERLINE_HALF_WIDTH = 5;
	
	/**
	 * Indices into bounds used by paintResultFeedback.
	 */
	private static final int LABEL_X = 0;
	private static final int LABEL_Y = 1;
	private static final int LABEL_H = 2;
	
	private static final int INDEX_A = 0;
	
	/**
	 * Source rectangles (x, y, width, height) in IMG_SAUTEURS: entries 0 and 1 are row A's normal
	 * and landing frames, and 2 and 3 are row B's.
	 */
	private static final int[][] spriteRects = new int [][] {
		new int [] { 0, 0, 30, 30 },
		new int [] { 30, 0, 39, 20 },
		new int [] { 69, 2, 26, 26 },
		new int [] { 30, 20, 34, 15 }
	};
	
	private static final int [] arrowSize;
	private static final byte[][] levelParams;
	
	private GameCanvas view;
	
	private int state = -1;
	/**
	 * -1 means no state change is queued.
	 */
	private int newState = -1;
	
	private int[] bounds = new int [4];
	
	private int series = 0;
	private int currentRound = 0;
	/**
	 * -1 until the first setRound copies the round into it.
	 */
	private int levelParamIndex = -1;
	
	private long elapsedMs = 0;
	private long effectTimer = 0;
	
	private boolean pauseRequested = false;
	
	/**
	 * x and y of each row in model units; y stays on the ground line, and the hop lifts only the
	 * drawn sprite.
	 */
	private int[] posA = new int [2];
	private int[] posB = new int [2];
	
	private int stepA;
	private int stepB;
	/**
	 * Index 0 is the hop height and index 1 its velocity.
	 */
	private int[] hopA = new int [2];
	private int[] hopB = new int [2];
	private boolean movingA;
	private boolean movingB;
	private int countA;
	private int countB;
	private int groundYA;
	private int groundYB;
	private int startXA;
	private int startXB;
	private int delayA;
	private int delayB;
	/**
	 * 1 from a landing until the next paintPlayAnim, where it also selects the landing frame.
	 */
	private int landedA;
	private int landedB;
	
	private int [][] cellRects = new int [2][4];
	private int [] guesses = new int [2];
	private int selected;
	
	private boolean correct;
	
	private int mode;
	private int variant;
	private int loopsA;
	private int loopsB;
	private int rateA;
	private int rateB;
	
	/**
	 * Landing counts that include the starting landing, so each row's answer is one less.
	 */
	private int targetA;
	private int targetB;
	
	private boolean redrawOverlay = false;
	private boolean redrawStatusBar = false;
	
	private int score = 0;
}
