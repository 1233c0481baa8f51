/*
 * Resolves turns and analyses the 8x8 board of a tile-matching duel, using static state shared by
 * every method. The board holds 64 bytes indexed row*8+col, and the low five bits of each byte
 * hold the piece type. executeOp interprets three-byte ops from frameTable against the active
 * player's unit and its opponent, and chains amounts through accumulatedCost. scanGroups marks
 * runs through tile flags and raises activeDepth, and moveToState later clears up to five of those
 * pieces and lowers activeDepth again. buildScanOrder, scanLines and addCandidate fill aiTables
 * with scored moves, which sortCandidates then orders highest first.
 */
import javax.microedition.lcdui.Image;

public class AppTHQpuqu extends GameMidlet
{
	// Executes the three-byte op (opcode, value, parameter) stored at frameTable[ start ].
	private static final void executeOp( int start, boolean animate )
	{
		// value is widened to int so that later cases can overwrite it with computed amounts, and
		// start must leave room for three bytes.
		byte opcode = frameTable[ start ];
		int value = frameTable[ start + 1 ];
		byte param = frameTable[ start + 2 ];
		GameUnit[] units = players;
		GameUnit performer = units[ activePlayer ];
		GameUnit target = getOtherUnit();
		int result = 0;
		// accumulatedCost carries amounts from one op to the next: cases 1/25, 2/3, 4/24, 11 and 8
		// add to it, while 7 and 10 add their own share and then send the whole total to
		// takeDamage, so earlier ops strengthen a later hit.
		switch( opcode )
		{
		case 0:
			return;

		case 3:
			// Fall through to 2.
		case 2:
			// Opcode 3 only adds the raw value; opcode 2 adds the amount returned by takeDamage
			// and shows it.
			if( opcode == 2 )
			{
				value = target.takeDamage( value, performer );
				Effects.trigger( 3, start );
				showGain( value );
			}
			accumulatedCost += value;
			break;

		case 15:
			// All pieces of type value become type param, and param 0 also sets the column flags;
			// a flag is set only if at least one piece changed.
			if( markPieces( value, param, param == 0, animate ) <= 0 )
				break;
			if( param != 0 )
			{
				blackWon = true;
				break;
			}
			isDemo = true;
			break;

		case 17:
			// The count comes from a stat here: stats[param-1] = 25 with value 5 makes five random
			// attempts.
			value = performer.stats[ param - 1 ] / value;
			// Fall through to 16.
		case 16:
		{
			// Each attempt picks a random cell that may repeat, and cells of type 16 or already of
			// type param are skipped, so fewer than value cells may change. The flag below is set
			// even when nothing changed.
			for( int i = 0; i < value; i++ )
			{
				int cell = GameMidlet.randomInt( 64 );
				if( (byte)( board[ cell ] & 31 ) != 16 && (byte)( board[ cell ] & 31 ) != param )
				{
					drawCell( cell, false, false );
					setCell( cell, (byte)param );
					markDirty( (byte)2 );
				}
			}
			if( param != 0 )
			{
				blackWon = true;
				break;
			}
			isDemo = true;
			break;
		}

		case 5:
			hasPendingMessage = true;
			break;

		case 1:
			// Fall through to 25.
		case 25:
		{
			result = performer.heal( value );
			accumulatedCost += result;
			if( result > 0 )
				Effects.flash( 10 );

			// Opcode 25 heals without the popup.
			if( opcode == 1 )
				showHeal( result );
			break;
		}

		case 4:
			// Fall through to 24.
		case 24:
			result = performer.addStat( param - 1, value );
			Effects.highlightStat( param - 1 );
			showDamage( result );
			accumulatedCost += result;
			break;

		case 11:
			// A stat of 20 with value 4 heals 5, and the popup shows the running accumulatedCost
			// rather than result.
			result = performer.heal( performer.stats[ param - 1 ] / value );
			accumulatedCost += result;
			showHeal( accumulatedCost );
			if( result > 0 )
				Effects.flash( 10 );
			break;

		case 8:
			// The heal equals the number of cells of type param divided by value, e.g. 9 cells / 3
			// = 3.
			result = performer.heal( countCells( param ) / value );
			accumulatedCost += result;
			showHeal( accumulatedCost );
			if( result > 0 )
				Effects.flash( 10 );
			break;

		case 7:
			accumulatedCost += countCells( param ) / value;
			// The total is replaced by what takeDamage returns, so later ops build on the amount
			// actually dealt.
			accumulatedCost = target.takeDamage( accumulatedCost, performer );
			if( accumulatedCost > 0 )
				Effects.trigger( 3, start );
			showGain( accumulatedCost );
			break;

		case 10:
			accumulatedCost += performer.stats[ param - 1 ] / value;
			accumulatedCost = target.takeDamage( accumulatedCost, performer );
			showGain( accumulatedCost );
			break;

		case 9:
			setChannelEnabled( true, performer.applyBonus( performer.stats[ param - 1 ] / value, false ) );
			break;

		case 6:
			setChannelEnabled( true, performer.applyBonus( countCells( param ) / value, false ) );
			break;

		case 22:
			// Damage scales with the cell count: value 3 with 4 matching cells gives 12. The
			// effect fires only when at least one cell matched.
			target.takeDamage( value * countCells( param ), performer );
			if( countCells( param ) > 0 )
				Effects.trigger( 3, start );
			break;

		case 14:
			// value is taken from each of the target's four stats, and only stats that were
			// positive beforehand get dimmed.
			for( int stat = 0; stat < 4; stat++ )
			{
				if( target.stats[ stat ] > 0 )
					Effects.dimStat( stat );
				target.addStat( stat, -value );
			}
			break;

		case 21:
			result = countCells( param );
			// Here value is the 1-based stat index and param the piece type, the reverse of case
			// 19.
			performer.addStat( value - 1, result );
			Effects.highlightStat( value - 1 );
			showDamage( result + accumulatedCost );
			break;

		case 18:
			if( target.stats[ value - 1 ] > 0 )
				Effects.dimStat( value - 1 );
			target.addStat( value - 1, -countCells( param ) );
			break;

		case 19:
			if( target.stats[ param - 1 ] > 0 )
				Effects.dimStat( param - 1 );
			target.addStat( param - 1, -value );
			break;

		case 20:
			break;

		case 12:
			// Adding value+1 means value 0 still adds 1, though the pulse needs value > 0.
			counters[ getOtherSide() ] += value + 1;
			if( value > 0 )
				Effects.pulse();
			showPenalty( value );
			break;

		case 23:
			counters[ getOtherSide() ] += value + 1;
			if( value > 0 )
				Effects.pulse();
			// dropY is kept for case 13, which reads it.
			dropY = value;
			break;

		case 13:
		{
			// 7 cells with value 3 give share 2. With dropY 0 the counter gains 3 and the popup
			// shows 2; with dropY 2 it gains 2 and the popup shows 4.
			int share = countCells( param ) / value;
			value = share;
			if( value > 0 && dropY == 0 )
				value++;
			counters[ getOtherSide() ] += value;
			if( value > 0 )
				Effects.pulse();
			showPenalty( dropY + share );
		}
		} // End switch.
	}


	/**
	 * The popup helpers differ only in the id given to tryPlayOp, the duration, and showDamage's
	 * extra insertText at index 1.
	 */
	private static final void showDamage( int value )
	{
		tryPlayOp( 321 );
		showMessage( textBuffer, 0, value );
		GameMidlet.insertText( textBuffer, 1, "" );
		showTextPopup( textBuffer.toString(), 2000, 8, 96, 96, false );
	}


	private static final void showHeal( int value )
	{
		tryPlayOp( 320 );
		showMessage( textBuffer, 0, value );
		showTextPopup( textBuffer.toString(), 2000, 8, 96, 96, false );
	}


	private static final void showGain( int value )
	{
		tryPlayOp( 319 );
		showMessage( textBuffer, 0, value );
		showTextPopup( textBuffer.toString(), 2000, 8, 96, 96, false );
	}


	private static final void showPenalty( int penalty )
	{
		// Penalty popups stay up 3000 ms, and the id depends on alternateMode.
		tryPlayOp( alternateMode ? 41 : 40 );
		showMessage( textBuffer, 0, penalty );
		showTextPopup( textBuffer.toString(), 3000, 8, 96, 96, false );
	}


	// With requireAll every relevant stat must reach 30; otherwise one such stat is enough.
	private static final boolean isThreatened( int playerIndex, boolean requireAll )
	{
		GameUnit unit = players[ playerIndex ];
		for( int stat = 0; stat < 4; stat++ )
		{
			// The relevant stats come from a four-entry block of attackMap, chosen by
			// players[1].level whatever playerIndex is.
			if( attackMap[ ( GameMidlet.getFrameValue( 13, players[ 1 ].level, 29 ) << 2 ) + stat ] > 0 )
			{
				if( unit.stats[ stat ] >= 30 )
				{
					if( !requireAll )
						return true;
				}
				else if( requireAll )
					return false;
			}
		}
		// If no stat is relevant, the result is simply requireAll.
		return requireAll;
	}


	// Counts board cells holding the given piece type; type 7 also counts type 16.
	private static final int countCells( int counter )
	{
		int count = 0;
		for( int cell = 64; --cell >= 0; )
		{
			byte piece = (byte)( board[ cell ] & 31 );
			if( piece == counter || counter == 7 && piece == 16 )
				count++;
		}
		return count;
	}


	/**
	 * Returns how many cells changed; trackKills drives both the label and drawCell's cleanup and
	 * halo flags.
	 */
	private static final int markPieces( int counter, int flagColor, boolean shouldClear, boolean trackKills )
	{
		int count = 0;
		for( int cell = 64; --cell >= 0; )
		{
			byte piece = (byte)( board[ cell ] & 31 );
			if( piece == counter )
			{
				if( trackKills )
					drawBonusLabel( cell );
				drawCell( cell, trackKills, trackKills );
				setCell( cell, (byte)flagColor );
				if( shouldClear )
					flags[ cell & 7 ] = true;
				count++;
			}
		}
		return count;
	}


	private static final void checkTimeout2()
	{
		// Clears drawEnabled and flagU once more than getAnimLength() has passed since
		// lastMoveTime.
		if( drawEnabled && GameMidlet.getFrameTime() - lastMoveTime > getAnimLength() )
		{
			drawEnabled = false;
			flagU = false;
		}
	}


	private static final void updateCooldowns()
	{
		if( activeTileCount > 0 )
		{
			FontCache clock = player;
			int elapsed = clock.ticks / 1;
			for( int cell = 0; cell < 64; cell++ )
			{
				// A negative cellValues entry marks a tile still counting up. Once elapsed passes
				// its limit, each call adds about delta squared over 8, e.g. delta 4 adds 2 and
				// delta 8 adds 8.
				if( cellValues[ cell ] < 0 )
				{
					int limit = cooldownLimits[ cell ];
					if( elapsed >= limit )
					{
						int delta = elapsed - limit / 1;
						cellValues[ cell ] += ( delta << 1 ) * delta >> 4;
						if( cellValues[ cell ] >= 0 )
							clearTile( cell );
						// The method stops at the first point where no active tiles remain, after
						// queuing command 63.
						if( activeTileCount <= 0 )
						{
							markDirty( (byte)2 );
							GameMidlet.setPendingCommand( 63 );
							return;
						}
					}
				}
			}
		}
		else if( debugMode && !( gameMode == 1 ) )
		{
			GameMidlet.setPendingCommand( 63 );
			debugMode = false;
			markDirty( (byte)2 );
		}
	}


	public static final String getStatusText()
	{
		// flagU selects players[1]'s score, otherwise players[0]'s.
		return describe( textBuffer, computeStatus( players[ flagU ? 1 : 0 ].score, GameMidlet.coins, 45, 45, true ) );
	}


	// Fills scanOrder with the cells of each row (or column) and scans it for runs of 5, 4 and 3.
	private static final void buildScanOrder( boolean horizontal )
	{
		for( int line = 0; line <= 7; line++ )
		{
			for( int k = 0; k <= 7; k++ )
				scanOrder[ k ] = (byte)( horizontal ? ( line << 3 ) + k : ( k << 3 ) + line );
			scanLines( horizontal, (byte)5 );
			scanLines( horizontal, (byte)4 );
			scanLines( horizontal, (byte)3 );
		}
	}


	// Looks for windows of candidateLength cells where one gap cell could be filled from a neighbour.
	private static final void scanLines( boolean horizontal, byte candidateLength )
	{
		// The gap positions are 2 for length 5, 1–2 for length 4 and 0–2 for length 3.
		int offset = candidateLength - 3;
		int gapCount = 6 - candidateLength;
		for( int start = 0; start <= 8 - candidateLength; start++ )
		{
			for( int k = 0; k < candidateLength; k++ )
				lineBuffer2[ k ] = board[ scanOrder[ start + k ] ];
			for( int gap = 0; gap < gapCount; gap++ )
			{
				int gapPos = offset + gap;
				byte cell = scanOrder[ start + gapPos ];
				int row = cell >> 3;
				int col = cell & 7;
				int before = -1;
				int after = -1;
				// The neighbours lie across the line from the gap: below (+8) and above (-8) for
				// rows, left (-1) and right (+1) for columns. A neighbour off the board is -1 and
				// reads as piece 0.
				if( horizontal && row < 7 || !horizontal && col > 0 )
					before = cell + ( horizontal ? 8 : -1 );
				if( horizontal && row > 0 || !horizontal && col < 7 )
					after = cell + ( horizontal ? -8 : 1 );
				byte beforePiece = ( before >= 0 && before < 64 ) ? board[ before ] : (byte)0;
				byte afterPiece = ( after >= 0 && after < 64 ) ? board[ after ] : (byte)0;
				byte counter = 0;
				// counter becomes the first piece outside 9–15 among the non-gap cells. If all of
				// them lie in 9–15 it stays 0, and the next line takes beforePiece unless that is
				// also 9–15, else afterPiece.
				for( int k = 0; k < candidateLength; k++ )
				{
					if( k != gapPos )
					{
						counter = lineBuffer2[ k ];
						if( !( 9 <= counter && counter <= 15 ) )
							break;
						counter = (byte)0;
					}
				}
				if( counter == 0 )
					counter = ( !( 9 <= beforePiece && beforePiece <= 15 ) ) ? beforePiece : afterPiece;
				boolean matches = true;
				int multiplier = 1;
				// Pieces 9–15 multiply by piece−7 and piece 16 by 5, so pieces 9 and 10 give 2×3 =
				// 6.
				for( int k = 0; k < candidateLength; k++ )
				{
					if( k != gapPos )
					{
						byte piece = lineBuffer2[ k ];
						if( !canCombine( counter, piece ) )
						{
							matches = false;
							break;
						}
						if( 9 <= piece && piece <= 15 )
							multiplier *= 2 + piece - 9;
						else if( piece == 16 )
							multiplier *= 5;
					}
				}
				if( matches )
				{
					// A 9–15 neighbour becomes counter once its factor is applied. The raised
					// multiplier also carries over into the after candidate.
					if( canCombine( counter, beforePiece ) )
					{
						if( 9 <= beforePiece && beforePiece <= 15 )
						{
							multiplier *= 2 + beforePiece - 9;
							beforePiece = counter;
						}
						// The direction codes are 1 and 4 for row neighbours and 2 and 8 for
						// column neighbours.
						addCandidate( beforePiece, before, horizontal ? 1 : 2, candidateLength, multiplier );
					}
					if( canCombine( counter, afterPiece ) )
					{
						if( 9 <= afterPiece && afterPiece <= 15 )
						{
							multiplier *= 2 + afterPiece - 9;
							afterPiece = counter;
						}
						addCandidate( afterPiece, after, horizontal ? 4 : 8, candidateLength, multiplier );
					}
					// For lengths 4 and 5, certain gaps also add a length-3 candidate at the cell
					// just past or before the gap along the line.
					if( candidateLength > 3 )
					{
						if( gapPos == candidateLength >> 1 )
							addCandidate( counter, scanOrder[ start + gapPos + 1 ], horizontal ? 8 : 1, (byte)3, multiplier );
						if( gapPos == candidateLength - 3 )
							addCandidate( counter, scanOrder[ start + gapPos - 1 ], horizontal ? 2 : 4, (byte)3, multiplier );
					}
				}
			}
		}
	}


	// Stores a candidate move unless the same cell already has a better score.
	private static final void addCandidate( byte piece, int cell, int direction, byte length, int multiplier )
	{
		if( cell == -1 )
			return;
		// best is the highest score already stored for this cell. Better scores are appended
		// rather than replacing the old entry, so a cell can appear more than once.
		int best = -1;
		for( int k = 0; k < candidateCount; k++ )
		{
			int[] entry;
			if( ( entry = aiTables[ k ] )[ 0 ] == cell && entry[ 1 ] > best )
				best = entry[ 1 ];
		}
		int score = (byte)( length * multiplier );
		// Longer windows get a large boost: length 4 with multiplier 2 gives 8 × 40 = 320.
		if( length > 3 )
			score *= length * 10;
		int total;
		// Type bonuses: 7 or 16 add 4, types 1–4 add 3 unless isColorMaxed, 5 adds 2 and 6 adds 1.
		// Length 3 with multiplier 1 on an unmaxed type 2 totals 6.
		if( piece == 7 || piece == 16 )
			total = score + 4;
		else
		{
			if( 1 <= piece && piece <= 4 )
				total = score + ( isColorMaxed( piece ) ? 0 : 3 );
			else if( piece == 5 )
				total = score + 2;
			else if( piece == 6 )
				total = score + 1;
			else
				total = score;
		}
		if( total > best )
		{
			aiTables[ candidateCount ][ 0 ] = cell;
			aiTables[ candidateCount ][ 1 ] = total;
			aiTables[ candidateCount ][ 2 ] = direction;
			aiTables[ candidateCount ][ 3 ] = piece;
			aiTables[ candidateCount ][ 4 ] = length;
			candidateCount++;
		}
	}


	// Quicksort of aiTables[ low..high ] by score, highest first.
	public static final void sortCandidates( int low, int high )
	{
		int left = low;
		int right = high;
		// low and high are inclusive, and the pivot is the score of the middle entry. Partitioning
		// swaps entries whose scores sit on the wrong side, so higher scores end up first.
		int pivot = aiTables[ low + high >> 1 ][ 1 ];
		for( ;; )
		{
			for( ; aiTables[ left ][ 1 ] > pivot; left++ )
			{
			}
			for( ; aiTables[ right ][ 1 ] < pivot; right-- )
			{
			}
			if( left <= right )
			{
				int[] swap = aiTables[ left ];
				aiTables[ left ] = aiTables[ right ];
				aiTables[ right ] = swap;
				left++;
				right--;
			}
			if( left > right )
				break;
		}
		if( low < right )
			sortCandidates( low, right );
		if( left < high )
			sortCandidates( left, high );
	}


	// Finds runs of three or more combinable pieces in every row (or column).
	public static final void scanGroups( boolean horizontal )
	{
		// piece resets to -1 on every line, so previousPiece is never a 9–15 piece at k = 0 and
		// previousCell is never taken from the line before.
		int cell = -1;
		for( int line = 0; line <= 7; line++ )
		{
			byte runPiece = -1;
			byte runLength = 0;
			int runStart = 0;
			byte piece = -1;
			for( int k = 0; k <= 7; k++ )
			{
				int previousCell = cell;
				if( horizontal )
					cell = ( line << 3 ) + k;
				else
					cell = ( k << 3 ) + line;
				byte previousPiece = piece;
				piece = (byte)( board[ cell ] & 31 );
				boolean isColor = 1 <= piece && piece <= 4;
				// A run that starts with a 9–15 piece takes on the first colour 1–4 that joins it.
				if( canCombine( piece, runPiece ) )
				{
					runLength++;
					if( 9 <= runPiece && runPiece <= 15 && isColor )
						runPiece = piece;
				}
				else
				{
					if( runLength >= 3 )
						recordRun( runStart, runLength, horizontal );
					if( isColor )
					{
						// When a colour ends a run just after a 9–15 piece, that piece is shared:
						// the new run starts at its cell with length 2.
						if( 9 <= previousPiece && previousPiece <= 15 )
						{
							runLength = (byte)2;
							runPiece = piece;
							runStart = previousCell;
						}
						else
						{
							runStart = cell;
							runLength = (byte)1;
							runPiece = piece;
						}
					}
					else
					{
						runStart = cell;
						runLength = (byte)1;
						runPiece = piece;
					}
				}
				// A run reaching the end of the line has no piece to break it, so it is recorded
				// here.
				if( k == 7 && runLength >= 3 )
					recordRun( runStart, runLength, horizontal );
			}
		}
	}


	private static final void recordRun( int start, int length, boolean horizontal )
	{
		for( int k = 0; k < length; k++ )
			setTileFlag( start + ( horizontal ? 1 : 8 ) * k, horizontal, true );
		activeDepth++;
	}


	private static final void appendRecord( int value )
	{
		candidateCells[ candidateTotal ] = (byte)value;
		candidateTotal++;
	}


	public static final int colorOf( int counter )
	{
		// Types 1–7 map to fixed colours and typeOfColor reverses them; any other type gets the
		// default, which typeOfColor maps back to 7.
		int color = 13421772;
		switch( counter )
		{
		case 1:
			color = 2288671;
			break;

		case 2:
			color = 15204352;
			break;

		case 3:
			color = 16181760;
			break;

		case 4:
			color = 40928;
			break;

		case 5:
			color = 15663354;
			break;

		case 6:
			color = 16754495;
			break;

		case 7:
			color = 16777215;
		}
		return color;
	}


	public static final int typeOfColor( int color )
	{
		int type = 7;
		switch( color )
		{
		case 2288671:
			type = 1;
			break;

		case 15204352:
			type = 2;
			break;

		case 16181760:
			type = 3;
			break;

		case 40928:
			type = 4;
			break;

		case 15663354:
			type = 5;
			break;

		case 16754495:
			type = 6;
			break;

		case 16777215:
			type = 7;
		}
		return type;
	}


	public static final byte drawCell( int idx, boolean cleanup, boolean drawHalo )
	{
		byte piece = (byte)( board[ idx ] & 31 );

		int col = colorOf( piece );
		// Cells are 24 pixels, so idx 19 (column 3, row 2) sits 72 right of boardOriginX and 48
		// below gameState2.
		int cellX = ( idx & 7 ) * 24 + boardOriginX;
		int cellY = ( idx >> 3 ) * 24 + gameState2;
		Effects.burst( cellX, cellY, 5, col );
		// Only types 1–4 with cleanup fly toward a random spot in the panel.
		if( piece > 0 && piece < 5 && cleanup )
		{
			int x = Layout.panelX + GameMidlet.randomInt( Layout.panelWidth - Layout.panelInset ) - Layout.panelInset;
			int y = Layout.panelY + Layout.panelHeight - 22;

			if( gameMode != 2 && activePlayer == 1 )
			{
				x += cursorOffsetY;
				y += cursorShiftX;
			}

			Effects.fly( cellX, cellY, x, y, 8, piece );
		}

		if( piece == 7 && gameMode != 2 && drawHalo )
		{
			int x;
			int y;

			// The target rectangle's centre is used when it has size, otherwise the portrait's
			// centre.
			if( Layout.targetWidth != 0 && Layout.targetHeight != 0 )
			{
				x = Layout.targetX + ( Layout.targetWidth >> 1 );
				y = Layout.targetY + ( Layout.targetHeight >> 1 );
			}
			else
			{
				x = Layout.portraitX + ( Layout.portraitWidth >> 1 );
				y = Layout.portraitY + ( Layout.portraitHeight >> 1 );
			}

			if( activePlayer == 0 )
			{
				x += cursorOffsetY;
				y += cursorShiftX;
			}

			Effects.flyToPlayer( cellX + GameMidlet.randomInt( 22 ), cellY + GameMidlet.randomInt( 22 ), x, y, activePlayer );
		}

		// Always 0, so setCell(idx, drawCell(...)) empties the cell.
		return 0;
	}


	public static final void setCell( int idx, byte value )
	{
		board[ idx ] = value;
		AppTHQpuqu.markDirty( (byte)2 );
		// Also records idx in boardHash through setBit.
		boardHash = setBit( boardHash, idx, true );
	}


	public static final void drawBonusLabel( int idx )
	{
		byte piece;
		// Reads the raw byte, not the masked type.
		if( ( piece = board[ idx ] ) != 0 )
		{
			int bonus = 1;
			if( 9 <= piece && piece <= 15 )
			{
				// A 9–15 piece shows bonus piece−7, and a random type then stands in for it.
				bonus = 2 + board[ idx ] - 9;
				piece = (byte)( 1 + GameMidlet.randomInt( 3 ) + 1 );
			}
			finishSearch( piece, idx, false, 1, bonus, piece == 16 ? 1 : 0, false );
			showTextPopup( ( AppTHQpuqu.formatString( "+" ).append( bonus ) ).toString(), 1300, mapTileType( piece ), ( idx & 7 ) * 24 + 12, ( idx >> 3 ) * 24, true );
		}
	}


	// Collects up to five combinable pieces from start along a row (or column) and clears them.
	public static final int moveToState( int start, boolean isRowMove )
	{
		int moveLength = 0;
		int step;
		byte lastPiece = -1;
		boolean hasWild = false;
		int bonusFactor = 1;
		int crystalCount = 0;
		int origStart = start;
		int startRow = start >> 3;
		// Collection stops after five cells, at the board's end, when a row move leaves its row,
		// at an empty cell, or at a piece that cannot combine with the first piece outside 9–15.
		for( step = 0; step < 5 && start < 64; step++ )
		{
			if( !isRowMove || startRow == start >> 3 )
			{
				byte currentPiece = (byte)( board[ start ] & 31 );
				if( lastPiece != -1 && !canCombine( currentPiece, lastPiece ) || currentPiece == 0 )
					break;
				boolean isWild = false;
				if( 9 <= currentPiece && currentPiece <= 15 )
				{
					hasWild = true;
					isWild = true;
				}
				if( lastPiece == -1 && !isWild )
					lastPiece = currentPiece;
				if( isWild )
				{
					GameUnit unit = players[ activePlayer ];
					int wildValue;
					// Piece 10 gives 3, and with bonusPercent returning 50 the factor grows by 3 +
					// 1 = 4.
					bonusFactor *= ( wildValue = 2 + currentPiece - 9 ) + wildValue * GameUnit.bonusPercent( unit.attributes[ 5 ] ) / 100;
				}
				else if( currentPiece == 16 )
				{
					crystalCount++;
					appendRecord( start );
				}
				if( isWild && !hasPendingMessage && applyRule( (byte)7, 0, 0, players[ activePlayer ] ) == 1 )
				{
					hasPendingMessage = true;
					showPrompt( (byte)19, 0 );
				}
				// A cell flagged for the crossing direction stays on the board and only this
				// direction's flag is cleared, so the crossing run can still use it. Otherwise the
				// cell is animated and emptied.
				if( !isTileFlagSet( start, !isRowMove ) )
					setCell( start, drawCell( start, true, true ) );
				else
					setTileFlag( start, isRowMove, false );
				start += isRowMove ? 1 : 8;
				moveLength++;
			}
			else
				break;
		}
		// lastPiece is still -1 when every collected piece was 9–15.
		triggerEvent( (byte)1, lastPiece, hasWild ? 1 : 0 );
		hintLevel++;
		finishSearch( lastPiece, origStart, isRowMove, moveLength, bonusFactor, crystalCount, true );
		// Balances the increment made by recordRun.
		activeDepth--;
		return moveLength;
	}



	public static int clipWidth;
	public static int clipHeight2;
	public static int boardOriginX;
	public static int gameState2;
	public static long lastTickTime2;
	public static int selectedIndex;
	public static long borderImage;
	public static int scrollOffset;
	public static long lastEventTime;
	public static int scrollX;
	public static int cursorOffsetY;
	public static int cursorShiftX;
	public static int rowTotal;
	public static StringBuffer textBuffer = new StringBuffer( 1000 );
	public static boolean hintShown;
	public static boolean debugMode;
	/**
	 * 64 cells indexed row*8+col, with the piece type in the low five bits.
	 */
	public static byte[] board;
	public static byte activePlayer;
	public static GameUnit[] players;
	public static byte gameMode;
	public static int activeDepth;
	public static int hintLevel;
	public static boolean hasPendingMessage;
	public static byte[] counters;
	public static boolean alternateMode;
	public static int accumulatedCost;
	public static int dropY;
	public static boolean isDemo;
	public static boolean blackWon;
	public static byte candidateCount;
	/**
	 * Each entry holds cell, score, direction, piece and length, with the first candidateCount
	 * entries in use.
	 */
	public static int[][] aiTables;
	/**
	 * The eight cell indices of the line being scanned.
	 */
	public static byte[] scanOrder;
	public static byte[] lineBuffer2;
	public static int[] cellValues;
	public static int[] cooldownLimits;
	public static int activeTileCount;
	public static boolean[] flags;
	public static byte[] candidateCells;
	public static byte candidateTotal;
	public static FontCache player;
	public static boolean flagU;
	public static boolean drawEnabled;
	public static int lastMoveTime;
	public static long boardHash;
	public static byte[] cardRankAlt;
	public static byte[][] cardLayers;
	/**
	 * Three-byte ops of opcode, value and parameter, read by executeOp.
	 */
	public static byte[] frameTable;
	public static byte[] attackMap;
	public static boolean flagG;
	public static byte difficulty;
	private static Image[] images2;
}
