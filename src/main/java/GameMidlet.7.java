import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game state is kept in static fields shared by the whole MIDlet. checkCondition() maps condition
 * ids to tests, and paint() maps state ids to screens.
 */
public abstract class GameMidlet extends MIDlet implements Runnable
{

    public static AppTHQpuqu  app;
    /**
     * The flag table has a fixed size of 72 entries.
     */
    private static int         stateFlags[]         = new int[72];

    private static boolean    paused;

    /**
     * The table has a fixed size of 615 entries, which bounds every string index passed to
     * getString().
     */
    public static final String stringTable[] = new String[ 615 ];

    public static int        indexBuffer[];

    public static DataInputStream dataStream;

    private static boolean    initialized;

    private static boolean    needsRepaint;

    private static byte       frames[][];

    private static byte       fontData[][];

    private static boolean    started;

    private static boolean    finished;

    public static int        coins;

    public static int        delay;

    private static int        currentState;

    private static int        frameTime;

    private static boolean    redrawRequested;

    private static boolean    inputPending;

    private static boolean    inputActive;

    private static boolean    painted;

    // Condition ids above 127 test the negation of condition (id & 127).
    private static final boolean checkCondition( int aCondition )
    {
        // Ids with no case below, 0 and 75 to 127, leave this default in place and read as true.
        // Their negated forms (id + 128) therefore read as false.
        boolean result = true;
        int condition = aCondition & 127;

        switch ( condition )
        {
            // Ids 36 and 38 are always true, so their negated forms (164 and 166) are always
            // false.
            case 36:
                result = true;
                break;

            case 1:
                result =  ( AppTHQpuqu.pendingTasks == 0 );
                break;

            case 2:  result =  ( AppTHQpuqu.primaryFlag || AppTHQpuqu.secondaryFlag ); break;
            case 3:   result =  ( AppTHQpuqu.selectedSlot != -1 ); break;
            case 4:   result =  ( AppTHQpuqu.savedCount > 0 ); break;
            case 5:  result =  ( AppTHQpuqu.newGame ); break;
            case 6:  result =  ( AppTHQpuqu.isCondition6() ); break;
            case 7:  result =  ( AppTHQpuqu.playState == 2  && AppTHQpuqu.progress > AppTHQpuqu.progressTarget ); break;
            case 8:   result =  ( AppTHQpuqu.isCondition8() ); break;
            case 9:   result =  ( AppTHQpuqu.isCondition9() ); break;
            case 10: result =   ( AppTHQpuqu.playState != 1 ); break;

            case 11:
            {
                // Only a leader at index 0 can pass. Any other leader index makes condition 11
                // false without looking up the unit.
                if ( AppTHQpuqu.leaderIndex == 0 )
                {
                    GameUnit leader = AppTHQpuqu.units[ AppTHQpuqu.leaderIndex ];
                    result =  ( AppTHQpuqu.unitAccepts( leader, AppTHQpuqu.lookupEntry( leader.currentValue, coins, 45, 45, true ) ) && !AppTHQpuqu.locked && !AppTHQpuqu.isCondition25() );
                }
                else
                {
                    result = false;
                }
                break;
            }

            case 12:  result =  ( AppTHQpuqu.condition12Set ); break;
            case 13:  result =  ( AppTHQpuqu.condition13Set ); break;
            case 14:  result =  ( AppTHQpuqu.isCondition14() ); break;
            case 15:  result =  ( AppTHQpuqu.isCondition15() ); break;
            case 16:  result =  ( AppTHQpuqu.isCondition16() ); break;
            case 17:  result =  ( AppTHQpuqu.isCondition17() ); break;
            case 18:  result =  ( AppTHQpuqu.condition18Set ); break;
            case 19:  result =  ( getLanguageCount() > 1 ); break;
            case 20:  result =  ( AppTHQpuqu.isCondition20() ); break;
            case 21:  result =  ( AppTHQpuqu.isCondition21() ); break;
            case 22:  result =  ( AppTHQpuqu.isCondition22() ); break;
            case 23:  result =  ( AppTHQpuqu.isCondition23() ); break;
            case 24:  result =  ( AppTHQpuqu.isCondition24() ); break;
            case 25:  result =  ( AppTHQpuqu.isCondition25() ); break;
            // Conditions 26, 32 and 43 call through the instance in app rather than statically, so
            // app must be set before they are tested.
            case 26:  result =  ( app.isCondition26() ); break;
            case 27:  result =  ( AppTHQpuqu.isCondition27() ); break;
            case 28:  result =  ( AppTHQpuqu.isCondition28() ); break;
            case 29:  result =  ( AppTHQpuqu.isCondition29() ); break;
            case 30:  result =  ( AppTHQpuqu.isCondition30() ); break;
            case 31:  result =  ( AppTHQpuqu.currentUnit.accepts( AppTHQpuqu.lookupEntry( AppTHQpuqu.currentUnit.reserveValue, delay, 26, 26, true ) ) ); break;
            case 32:  result =  ( app.isCondition32() ); break;
            // The decoded current value is compared against the decoded maximum capped at 6. A
            // maximum above 6 therefore counts as reached at 6.
            case 33:  result =  ( AppTHQpuqu.decodeValue( AppTHQpuqu.currentUnit.currentValue ) != min( AppTHQpuqu.decodeValue( AppTHQpuqu.currentUnit.maxValue ), 6 )  && !AppTHQpuqu.isRemoveMode() ); break;
            case 34:  result = (AppTHQpuqu.decodeValue( AppTHQpuqu.currentUnit.currentValue ) > 0 && AppTHQpuqu.isRemoveMode() ); break;
            case 35:  result =  ( AppTHQpuqu.decodeValue( AppTHQpuqu.currentUnit.currentValue ) != min( AppTHQpuqu.decodeValue( AppTHQpuqu.currentUnit.maxValue ), 6 )  ); break;
            case 37:  result =  ( AppTHQpuqu.isCondition37() ); break;
            case 38:  result =  ( true ); break;
            case 39:  result =  ( AppTHQpuqu.isCondition39() ); break;
            case 40:  result =  ( AppTHQpuqu.isCondition40() ); break;
            case 41:  result =  ( AppTHQpuqu.decodeValue( AppTHQpuqu.currentUnit.reserveValue ) <= 0 ); break;
            case 42:  result =  ( AppTHQpuqu.isCondition42() ); break;
            case 43:  result =  ( app.isCondition43() ); break;
            case 44:  result =  ( AppTHQpuqu.isCondition44() ); break;
            case 45:  result =  ( AppTHQpuqu.playState == 2 ); break;
            case 46:  result =  ( AppTHQpuqu.isCondition46() ); break;
            case 47:  result =  ( AppTHQpuqu.isCondition47() ); break;
            // This check runs initLanguage() and yields its return value, so evaluating condition
            // 48 does the language setup each time it is tested.
            case 48:  result =  ( initLanguage() ); break;
            case 49:  result =  ( AppTHQpuqu.isCondition49() ); break;
            case 50:  result =  ( AppTHQpuqu.isCondition50() ); break;
            case 51:  result =  ( AppTHQpuqu.isCondition51() ); break;
            case 52:  result =  ( AppTHQpuqu.isCondition52() ); break;
            case 53:  result =  ( AppTHQpuqu.isCondition53() ); break;
            case 54:  result =  ( AppTHQpuqu.isCondition54() ); break;
            case 55:  result =  ( AppTHQpuqu.isCondition55() ); break;
            case 56:  result =  ( AppTHQpuqu.isCondition56() ); break;
            case 57:  result =  ( AppTHQpuqu.isCondition57() ); break;
            case 58:  result =  ( AppTHQpuqu.isCondition58() ); break;
            case 59:  result =  ( AppTHQpuqu.isCondition59() ); break;
            case 60:  result =  ( AppTHQpuqu.isCondition60() ); break;
            case 61:  result =  ( AppTHQpuqu.isCondition61() ); break;
            case 62:  result =  ( AppTHQpuqu.isCondition62() ); break;
            case 63:  result =  ( AppTHQpuqu.isCondition63() ); break;
            case 64:  result =  ( AppTHQpuqu.isCondition64() ); break;
            case 65:  result =  ( AppTHQpuqu.isCondition65() ); break;
            case 66:  result =  ( AppTHQpuqu.isCondition66() ); break;
            case 67:  result =  ( AppTHQpuqu.isCondition67() ); break;
            case 68:  result =  ( AppTHQpuqu.isCondition68() ); break;
            case 69:  result =  ( AppTHQpuqu.isCondition69() ); break;
            case 70:  result =  ( AppTHQpuqu.isCondition70() ); break;
            case 71:  result =  ( AppTHQpuqu.isCondition71() ); break;
            case 72: result = AppTHQpuqu.isCondition72(); break;
            case 73: result = AppTHQpuqu.isCondition73(); break;
            case 74: result = AppTHQpuqu.isCondition74(); break;

        }

        // The negation comes after the switch, so a negated id still evaluates its condition,
        // including any side effect of the call. Only values 128 to 255 map back onto the ids
        // above.
        if ( aCondition > 127 )
        {
            return !result;
        }
        else
            return result;
    }

    /**
     * Draws one frame, but only when needsRedraw() allows it: the common frame first, then the
     * view for currentState.
     */
    public static final void paint( Graphics g )
    {
        // The frame time is sampled before the redraw check, so it stays current even on frames
        // that draw nothing.
        frameTime = getFrameTime();

        if ( !needsRedraw() ) return;

        // The request is cleared before drawing, so a redraw asked for while this frame is being
        // drawn survives to the next frame.
        redrawRequested = false;
        // The pending input is moved into inputActive for this one paint and cleared at its
        // source. Input arriving during the paint waits for the next frame.
        inputActive = inputPending;
        inputPending = false;

        // The common frame is drawn first. The per-state switch below then draws over it.
        render( g );

	// States with no case here (0, 59, 61, 62, 93 and any above 145) show only what render() drew.
	switch ( currentState )
	{
		case 1:	AppTHQpuqu.drawPanel( null, false, false, true, false ); break;
		case 2:	AppTHQpuqu.drawIntro( true ); break;
		case 3:	AppTHQpuqu.drawIntro( true ); break;
		case 4:	AppTHQpuqu.drawIntro( true ); break;
		case 5:	AppTHQpuqu.drawIntro( true ); break;
		case 6:	AppTHQpuqu.drawIntro( true ); break;
		case 7:	AppTHQpuqu.drawIntro( true ); break;
		case 8:	AppTHQpuqu.drawIntro( true ); break;
		case 9:	AppTHQpuqu.drawIntro( true ); break;
		case 10:	AppTHQpuqu.drawIntro( true ); break;
		case 11:	AppTHQpuqu.drawIntro( true ); break;
		case 12:	AppTHQpuqu.drawIntro( true ); break;
		case 13:	AppTHQpuqu.drawIntro( false ); break;
		case 14:	AppTHQpuqu.drawPanel( null, true, false, false, false ); break;
		case 15:	AppTHQpuqu.drawPanel( null, true, false, false, false ); break;
		case 16:	AppTHQpuqu.drawPanel( null, true, false, false, false ); break;
		case 17:	AppTHQpuqu.drawListPanel( null, true, ( byte ) 1, false, 0, false ); break;
		case 18:	AppTHQpuqu.drawTextPanel( null, getString( 65 ), true, true, ( byte ) 0, false ); break;
		case 19:	AppTHQpuqu.drawTextPanel( null, getString( 67 ), true, true, ( byte ) 0, false ); break;
		case 20:	AppTHQpuqu.drawMenu( getString( 5 ), false, true, false ); break;
		case 21:	AppTHQpuqu.drawIntro( true ); break;
		case 22:	AppTHQpuqu.drawMenu( getString( 5 ), true, true, false ); break;
		case 23:	AppTHQpuqu.drawTextPanel( null, null, true, true, ( byte ) 1, false ); break;
		case 24:	AppTHQpuqu.drawSimplePanel( null, true, false ); break;
		case 25:	AppTHQpuqu.drawTextPanel( null, null, true, true, ( byte ) 1, false ); break;
		case 26:
		// savingMessage is true only while the message may be drawn and is reset right after,
		// whatever the branch. The message is skipped in quick mode unless forceMessage is set.
		AppTHQpuqu.savingMessage = true;

		if ( !AppTHQpuqu.isQuickMode() || AppTHQpuqu.forceMessage )
		{
			AppTHQpuqu.drawMessage( getString( 51 ), getString( 17 ), true, false );
		}

		AppTHQpuqu.savingMessage = false;
		 break;

		case 27:
		AppTHQpuqu.savingMessage = true;

		if ( !AppTHQpuqu.isQuickMode() || AppTHQpuqu.forceMessage )
		{
			AppTHQpuqu.drawMessage( getString( 51 ), getString( 17 ), true, false );
		}

		AppTHQpuqu.savingMessage = false;
		 break;

		case 28:	AppTHQpuqu.drawTextPanel( null, null, true, true, ( byte ) 0, false ); break;
		case 29:	AppTHQpuqu.drawMenu( getString( 5 ), true, true, false ); break;
		// Text 70 is used when playState is 2, and text 69 otherwise.
		case 30:	AppTHQpuqu.drawTextPanel( null, getString( AppTHQpuqu.playState == 2 ? 70 : 69 ), true, true, ( byte ) 1, false ); break;
		case 31:	AppTHQpuqu.drawMenu( getString( 4 ), false, true, false ); break;
		case 32:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 1, false ); break;
		case 33:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 1, false ); break;
		case 34:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 1, false ); break;
		case 35:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 1, false ); break;
		case 36:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 1, false ); break;
		case 37:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 1, false ); break;
		case 38:	AppTHQpuqu.drawPanel( null, false, false, true, false ); AppTHQpuqu.drawExtras(); break;
		case 39:	AppTHQpuqu.drawMenu( getString( 4 ), true, false, false ); break;
		// The unit panel is drawn only when the panel is enabled, the view is not locked and no
		// forced message is showing.
		case 40:	AppTHQpuqu.drawPanel( null, false, false, true, false ); if ( AppTHQpuqu.panelEnabled && !AppTHQpuqu.isViewLocked() && !AppTHQpuqu.forceMessage )
		AppTHQpuqu.drawUnitPanel( AppTHQpuqu.currentUnit ); break;
		case 41:	AppTHQpuqu.drawMenu( getString( 4 ), true, false, false ); break;
		case 42:	AppTHQpuqu.drawTextPanel( null, getString( 68 ), false, true, ( byte ) 0, false ); break;
		case 43:	AppTHQpuqu.drawMenu( getString( 5 ), true, false, false ); break;
		case 44:	AppTHQpuqu.drawResultScreen(); break;
		case 45:	AppTHQpuqu.drawMenu( getString( 4 ), false, false, false ); break;
		case 46:	AppTHQpuqu.drawPanel( null, false, false, true, false ); AppTHQpuqu.drawCaption( getString( 7 ), -1 ); break;
		case 47:	AppTHQpuqu.drawMenu( getString( 5 ), true, false, false ); break;
		case 48:	AppTHQpuqu.drawTextPanel( null, getString( 66 ), false, true, ( byte ) 0, false ); break;
		case 49:	AppTHQpuqu.drawMenu( getString( 6 ), true, false, false ); break;
		case 50:	AppTHQpuqu.drawPanel( getString( 106 ), false, false, true, false ); break;
		case 51:
		// Until loading is ready, this state draws only the common frame.
		if ( isLoadReady() )
		{
			AppTHQpuqu.drawListPanel( null, false, ( byte ) 1, false, 0, false );
		}
		 break;

		case 52:	AppTHQpuqu.drawPanel( getString( 117 ), false, false, true, false ); break;
		case 53:	AppTHQpuqu.drawMenu( getString( 4 ), false, false, false ); break;
		case 54:	AppTHQpuqu.drawMenu( getString( 4 ), false, false, false ); break;
		case 55:	if ( AppTHQpuqu.isMenuReady() )
		{
			AppTHQpuqu.drawPlayerList( null, false );
		}

		// The menu is refreshed on every paint of this state, whether or not the player list was
		// drawn.
		AppTHQpuqu.refreshMenu();
		 break;
		case 56:	AppTHQpuqu.drawListPanel( null, false, ( byte ) 1, false, 0, false ); break;
		case 57:	AppTHQpuqu.drawMenu( getString( 4 ), false, false, false ); break;
		case 58:	if ( AppTHQpuqu.isMenuReady() )
		{
			// Menu mode is switched off and the selection reset on every paint before the item
			// list is drawn, so the list always starts from a reset selection.
			AppTHQpuqu.setMenuMode( false );
			AppTHQpuqu.resetSelection();
			AppTHQpuqu.drawItemList( AppTHQpuqu.getItems(), ( byte ) 1, true, 0 );
		}
		 break;
		case 60:	AppTHQpuqu.drawPanel( null, false, false, false, true ); break;
		case 63:	AppTHQpuqu.drawPanel( null, false, false, false, true ); break;
		case 64:	AppTHQpuqu.drawPanel( null, false, false, true, true ); break;
		case 65:	AppTHQpuqu.drawPanel( null, false, false, true, true ); AppTHQpuqu.drawUnitPanel( AppTHQpuqu.currentUnit ); break;
		case 66:	AppTHQpuqu.drawMessage( null, getString( 14 ), false, true ); break;
		case 67:	AppTHQpuqu.drawMessage( null, getString( 15 ), false, true ); break;
		case 68:
		// In quick mode this state sets action 1 and draws the status bar in place of message 16.
		if ( AppTHQpuqu.isQuickMode() )
		{
			AppTHQpuqu.setAction( 1 );

			AppTHQpuqu.drawStatus( true, false, false, false );
		}
		else

		AppTHQpuqu.drawMessage( null, getString( 16 ), false, true );

		 break;

		// The other unit's panel is left out when the view is locked or in quick mode.
		case 69:	AppTHQpuqu.drawPanel( null, false, false, true, true ); if ( !AppTHQpuqu.isViewLocked() && !AppTHQpuqu.isQuickMode() )
		AppTHQpuqu.drawUnitPanel( AppTHQpuqu.otherUnit ); break;
		case 70:	AppTHQpuqu.drawPanel( null, false, !AppTHQpuqu.isViewLocked(), true, true ); break;
		case 71:	AppTHQpuqu.savingMessage = true;

		if ( !AppTHQpuqu.isQuickMode() || AppTHQpuqu.forceMessage )
		{
			AppTHQpuqu.drawMessage( getString( 51 ), getString( 17 ), false, true );
		}

		AppTHQpuqu.savingMessage = false;
		 break;

		case 72:	AppTHQpuqu.drawMessage( null, getString( 17 ), false, true ); break;
		case 73:	AppTHQpuqu.drawAlternateScreen(); break;
		case 74:	AppTHQpuqu.drawMenu( getString( 4 ), false, false, false ); break;
		case 75:	fillWithColor( 0 ); break;
		case 76:	AppTHQpuqu.drawMenu( getString( 4 ), false, false, false ); break;
		case 77:	AppTHQpuqu.drawPlayerList( null, false ); break;
		case 78:
		AppTHQpuqu.drawTextPanel( null, getString( 64 ), false, true, ( byte ) 0, false );
		 break;

		case 79:	AppTHQpuqu.drawMenu( null, false, false, false ); break;
		case 80:	updateSplash(); break;
		case 81:	AppTHQpuqu.drawCutscene(); break;
		case 82:	AppTHQpuqu.drawCutscene(); break;
		case 83:	AppTHQpuqu.drawCutscene(); break;
		case 84:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 0, true ); break;
		case 85:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 0, true ); break;
		case 86:	AppTHQpuqu.drawTextPanel( null, getString( 71 ), false, true, ( byte ) 1, true ); break;
		case 87:	AppTHQpuqu.drawMenu( getString( 5 ), true, false, true ); break;
		case 88:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 0, true ); break;
		case 89:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 0, true ); break;
		case 90:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 0, true ); break;
		case 91:	AppTHQpuqu.drawMenu( getString( 4 ), false, false, false ); break;
		case 92:	AppTHQpuqu.drawPanel( null, false, false, true, false ); AppTHQpuqu.drawCaption( getString( 9 ), -1 ); break;
		case 94:	AppTHQpuqu.drawMenu( getString( 5 ), true, false, false ); break;
		case 95:	AppTHQpuqu.drawMenu( getString( 4 ), true, false, false ); break;
		case 96:	AppTHQpuqu.drawListPanel( null, false, ( byte ) 0, true, 0, false ); break;
		case 97:	AppTHQpuqu.drawTextPanel( null, null, true, true, ( byte ) 1, false ); break;
		case 98:	AppTHQpuqu.drawMenu( getString( 5 ), false, true, false ); break;
		case 99:	AppTHQpuqu.drawMenu( getString( 4 ), false, true, false ); break;
		case 100:	AppTHQpuqu.drawMenu( getString( 4 ), false, false, false ); break;
		case 101:	paintLanguageMenu(); break;
		case 102:	AppTHQpuqu.drawMenu( getString( 4 ), true, false, false ); break;
		case 103:	AppTHQpuqu.drawWaitScreen( true, true ); break;
		case 104:	AppTHQpuqu.drawWaitScreen( false, true ); break;
		// Menu mode is switched on, and the menu refreshed and its selection reset, on every paint
		// of this state. Only quick mode draws anything here.
		case 105:	AppTHQpuqu.setMenuMode( true ); AppTHQpuqu.refreshMenu(); AppTHQpuqu.resetSelection();

		if ( AppTHQpuqu.isQuickMode() )
		{
			AppTHQpuqu.setAction( 1 );

			AppTHQpuqu.drawStatus( true, false, false, false );
		}
		else

		if ( AppTHQpuqu.hasPendingAction() )
		{
			AppTHQpuqu.setAction( 1 );
		}

		break;

		case 106:	AppTHQpuqu.drawPlayerList( null, true ); break;
		case 107:	AppTHQpuqu.drawPlayerList( null, true ); break;
		case 108:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 1, true ); break;
		case 109:	AppTHQpuqu.drawPlayerList( null, true ); break;
		case 110:	AppTHQpuqu.drawPlayerList( null, true ); break;
		case 111:	AppTHQpuqu.drawSimplePanel( null, false, true ); break;
		case 112:	AppTHQpuqu.drawListPanel( null, false, ( byte ) 1, false, 0, true ); break;
		case 113:	AppTHQpuqu.drawTextPanel( null, getString( 65 ), false, true, ( byte ) 0, true ); break;
		case 114:	AppTHQpuqu.drawMenu( getString( 5 ), true, false, false ); break;
		case 115:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 0, true ); break;
		case 116:	AppTHQpuqu.drawWaitScreen( true, true ); break;
		case 117:	AppTHQpuqu.drawWaitScreen( false, true ); break;
		case 118:	AppTHQpuqu.drawPlayerList( null, true ); AppTHQpuqu.drawFooter(); break;
		case 119:	AppTHQpuqu.drawMenu( getString( 4 ), true, false, true ); break;
		case 120:	AppTHQpuqu.drawMenu( getString( 4 ), false, false, false ); break;
		case 121:	AppTHQpuqu.drawSimplePanel( null, false, true ); break;
		case 122:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 0, true ); break;
		case 123:	AppTHQpuqu.drawSimplePanel( null, false, true ); break;
		case 124:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 0, true ); break;
		case 125:	AppTHQpuqu.drawSimplePanel( null, false, true ); break;
		case 126:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 0, true ); break;
		case 127:	AppTHQpuqu.drawWaitScreen( true, true ); break;
		case 128:	AppTHQpuqu.drawWaitScreen( false, true ); break;
		case 129:	AppTHQpuqu.drawListPanel( null, false, ( byte ) 1, true, AppTHQpuqu.getSelectedIndex(), true ); break;
		case 130:	AppTHQpuqu.drawMenu( getString( 5 ), true, false, true ); break;
		case 131:	AppTHQpuqu.drawMenu( getString( 5 ), true, false, true ); break;
		case 132:	AppTHQpuqu.drawWaitScreen( true, true ); break;
		case 133:	AppTHQpuqu.drawWaitScreen( false, true ); break;
		case 134:	AppTHQpuqu.drawListPanel( null, false, ( byte ) 1, true, 0, true ); break;
		case 135:	AppTHQpuqu.drawListPanel( null, false, ( byte ) 1, true, 0, true ); break;
		case 136:	AppTHQpuqu.savingMessage = true;

		if ( !AppTHQpuqu.isQuickMode() || AppTHQpuqu.forceMessage )
		{
			AppTHQpuqu.drawMessage( getString( 51 ), getString( 17 ), false, true );
		}

		AppTHQpuqu.savingMessage = false;
		 break;

		case 137:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 0, true ); break;
		case 138:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 1, true ); break;
		case 139:	AppTHQpuqu.drawMenu( getString( 5 ), true, false, true ); break;
		case 140:	AppTHQpuqu.drawMenu( getString( 4 ), false, false, false ); break;
		case 141:	AppTHQpuqu.drawSimplePanel( null, false, false ); break;
		case 142:	AppTHQpuqu.drawListPanel( null, false, ( byte ) 1, false, 0, false ); break;
		case 143:	AppTHQpuqu.drawTextPanel( null, null, false, true, ( byte ) 1, false ); break;
		// Fills a two-entry progress pair for the menu: entry 0 is the full scale of 128 and entry
		// 1 is the elapsed part on that scale, capped at 128 by min(). For example, elapsed 30 of
		// a span of 120 gives (30 << 7) / 120 = 3840 / 120 = 32. getRangeSpan() must not be zero
		// here, or the division throws ArithmeticException. indexBuffer must already hold at least
		// two entries.
		case 144:	indexBuffer[ 0 ] = 128; indexBuffer[ 1 ] = ( ( min( getElapsedPercent(), getRangeSpan() )  << 7 ) / getRangeSpan()  ); AppTHQpuqu.drawMenu( getString( 4 ), false, false, false ); break;
		case 145:	AppTHQpuqu.drawListPanel( null, false, ( byte ) 1, true, 0, false ); AppTHQpuqu.drawCaption( AppTHQpuqu.exitText, -1 ); break;
	}

		// Graphics are released after every state branch, including states that drew nothing of
		// their own.
		releaseGraphics();

		// inputActive holds for the duration of one paint only. painted marks that a full paint
		// has completed.
		inputActive = false;
		painted = true;
	}

    
}
