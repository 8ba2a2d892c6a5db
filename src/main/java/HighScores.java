/*
 * Runs a high-score screen with a top-three table for each score slot. The tables are read from
 * the "HoF" save record, or defaults are written when none exists. Submitted scores are accepted,
 * and a nickname is asked for through the dialog screen when no name is given. submitScore,
 * onEnter and onCommand set a state code, and the next update passes it to refreshDisplay and then
 * resets it to 0. previousState remembers which dialog is open, so confirm keys and OK commands
 * reach restoreState on a later update. Every insertScore call rewrites the saved tables.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class HighScores implements Screen
{
	
	/**
	 * Static, so every instance shares the registry last passed to init.
	 */
	private static CommandRegistry registry;
	
	private GameMIDlet game;

	private DialogScreen dialogScreen;

	private String	
	/** Slots' names */
	names[][] = null;

	/** Slots' details and scorings */
	private int 
	scores[][][] = null, newScore[];

	/** Previous nickname typed */
	private String
	lastName;

	/** Commands currently shown */
	private Command 
	commands[];

	/** Whether the rank message is shown above the scores */
	private static boolean
	showRankMessage;

	/**
	 * refreshDisplay sets this to 2 for state -2 and to 1 for state -1, and applyPendingSwitch
	 * hands it to the dialog screen.
	 */
	private int	
	
	/** Pending request to the dialog screen */
	pendingSignal = 0,
	/** Current state to process */
	state,
	/** Previous state */
	previousState,
	/** Last level */
	level,
	/** Rank reached by the last submitted score */
	rank,
	/** Return state */
	returnState;

	private static Command	
	primaryCommand, secondaryCommand;
	
	/**
	 * In each row, element 0 is the text id of the slot title and any later elements are text ids
	 * of column headers.
	 */
	private static int 
	slots[][];

	/** Pending confirmation, processed at tick() */
	private boolean
	pendingAction;


	public final void init(GameMIDlet game, DialogScreen dialogsScreen, CommandRegistry registry)
	{
		HighScores.registry = registry;
		this.game = game;
		dialogScreen = dialogsScreen;
		
		Display.getDisplay(this.game);
		slots = this.game.getScoreTables();
		names = new String[slots.length][4];
		
		// The title entry is not a score column. A row of only a title still gets one column, so
		// newScore[0] always exists; a row {title, a, b} gives two columns.
		int columns = slots[0].length - 1;
		if (columns == 0)
		{
			columns = 1;
		}
		// Each slot has four rows but only three are saved or shown; the fourth catches the old
		// third place when insertScore shifts rows down.
		scores = new int[slots.length][4][columns];
		newScore = new int[columns];
		
		try
		{
			// This read only tests whether the record exists. The stream is closed and loadScores
			// opens it again.
			DataInputStream dis = SaveData.openReader("HoF");
			
			if (dis == null)
			{
				SaveData.closeStreams();
				lastName = "PLAYER";
				// Default slots
				for (int i = 0; i < scores.length; i++)
				{
					for (int j = 0; j < scores[i].length; j++)
					{
						names[i][j] = "PLAYER";
						for (int k = 0; k < scores[i][j].length; k++)
						{
							scores[i][j][k] = 0;
						}
					}
				}

				// Writing the defaults at once means the next init takes the loadScores path.
				saveScores();
				
			} else
			{
				dis.close();
				SaveData.closeStreams();
				loadScores();
			}
		} catch (Exception ex)
		{
		}

	}
	private void saveScores()
	{
		try
		{
			DataOutputStream dos = SaveData.openWriter("HoF");

			dos.writeUTF(lastName);

			for (int i = 0; i < slots.length; i++)
			{
				// Only rows 0 to 2 are written, so the overflow row is dropped.
				for (int j = 0; j < 3; j++)
				{
					dos.writeUTF(names[i][j]);
					for (int k = 0; k < scores[i][j].length; k++)
					{
						dos.writeInt(scores[i][j][k]);
					}
				}
			}

			dos.close();
			SaveData.closeStreams();
			
		} catch (Exception ex)
		{
		}
	}

	/**
	 * data must not be longer than newScore. If no name is given, the nickname dialog inserts the
	 * score later and this call returns 4. Otherwise it returns the rank that insertScore counted
	 * down.
	 */
	public final int submitScore(int level, int data[], String name)
	{
		showRankMessage = true;
		rank = 4;
		for (int i = 0; i < data.length; i++)
		{
			newScore[i] = data[i];
		}

		this.level = level;

		// Only check if bigger than the last one
		if (newScore[0] > scores[this.level][2][0])
		{
			if (name == null)
			{
				state = 6;
			} else
			{
				insertScore(newScore, name);
				state = 4;
			}
		} else
		{
			state = 4;
		}
		
		return rank;
	}

	/**
	 * Commands from the previous dialog are removed before new ones are registered. With only one
	 * slot, state 5 skips the menu and shows slot 0 directly through the recursive call.
	 */
	private void refreshDisplay()
	{
		
		if (commands != null)
		{
			for (int i = 0; i < commands.length; i++)
			{
				registry.removeCommand(commands[i]);
			}
			commands = null;
		}

		// Ask for new slot to show		
		if (state == 5)
		{
			if (slots.length != 1)
			{
				Dialogs.openMenu(slots.length, null, 122, 0, 27, 55, 124, -1, null);
				for (int i = 0; i < slots.length; i++)
				{
					Dialogs.setMenuItem(i, null, TextResources.getString(slots[i][0]), 0);
				}
				returnState = -2;
				primaryCommand = new Command(TextResources.getString(5), Command.OK, 1);
				secondaryCommand = new Command(TextResources.getString(8), Command.BACK, 1);
				commands = new Command[]
				{primaryCommand, secondaryCommand};

				dialogScreen.start(0, slots.length, commands);

			} else
			{
				level = 0;
				state = 2;
				refreshDisplay();
			}
		} else // Insert new nickname dialog
		if (state == 6)
		{
			Dialogs.openMessage(null, 124, 0, 27, 55, 124, -1, null);
			// Fills the input field with the last nickname typed.
			SaveData.setStringValue(0, lastName);
			primaryCommand = new Command(TextResources.getString(6), Command.OK, 1);

			commands = new Command[]
			{primaryCommand};
			dialogScreen.start(3, 0, commands);

			// Show slot scores	
		} else if (state == 2)
		{
			returnState = -2;
			Dialogs.openMessage(null, slots[level][0], 0, 27, 55, 124, -1, "");
			Dialogs.setText(buildScoreText());
			
			new Command(TextResources.getString(121), Command.OK, 1);
			secondaryCommand = new Command(TextResources.getString(8), Command.BACK, 1);
			commands = new Command[]
			{
				secondaryCommand
			};

			dialogScreen.start(1, 1, commands);

		} // Show one slot scores on new score submission
		else if (state == 4)
		{
		
			returnState = -2;
			Dialogs.openMessage(null, slots[level][0], 0, 27, 55, 124, -1, "");
			Dialogs.setText(buildScoreText());
			
			new Command(TextResources.getString(121), Command.BACK, 1);
			primaryCommand = new Command(TextResources.getString(8), Command.BACK, 1);

			commands = new Command[]
			{
				primaryCommand
			};

			dialogScreen.start(1, 1, commands);
		}

		// Going back from a slot returns to the slot list when there are several
		if (state == 2)
		{
			if (slots.length != 1)
			{
				returnState = 5;
			} else
			{
				returnState = -2;
			}
		}

		if (state == -2)
		{
			pendingSignal = 2;
		} 
		if (state == -1)
		{
			pendingSignal = 1;
		}

		// Needed because update sets state back to 0 straight after this call.
		previousState = state;
	}

	/**
	 * Works from previousState because state is already 0 by now. SaveData.selectedItem is only
	 * read for the slot menu.
	 */
	private void restoreState()
	{
		int 
		pos = SaveData.selectedItem;

		switch (previousState)
		{
			// Ask for new slot
			case 5:
				level = pos;	// Retrieve this previous value
				state = 2;
				break;

			// Ok from input dialog
			case 6:
				state = 4;
				lastName = SaveData.getStringValue(0);
				// Store the score under the typed name
				insertScore(newScore, lastName);
				break;
		}
	}
	/**
	 * The read order must match saveScores: lastName, then for each slot three rows of a name
	 * followed by one int per column.
	 */
	private void loadScores()
	{
		try
		{
			DataInputStream dis = SaveData.openReader("HoF");

			lastName = dis.readUTF();

			for (int i = 0; i < slots.length; i++)
			{
				for (int j = 0; j < 3; j++)
				{
					names[i][j] = dis.readUTF();
					for (int k = 0; k < scores[i][j].length; k++)
					{
						scores[i][j][k] = dis.readInt();
					}
				}
			}

			dis.close();
			SaveData.closeStreams();
						
		} catch (Exception ex)
		{
		}
	}

	/**
	 * The rank line appears only once, because showRankMessage is cleared at the end. Rank 2 fills
	 * text 117 with "2"; rank 4 uses text 118 with "3". The "\\n" pieces are a literal backslash
	 * and n, not newline characters.
	 */
	private String buildScoreText()
	{
		StringBuffer ret = new StringBuffer();
		
		if (rank <= 3 && showRankMessage)
		{
			ret.append(TextResources.getFormattedString(117, new String[]
			{
				"" + rank
			}));
			ret.append("\\n");
		} else if (showRankMessage)
		{
			ret.append(TextResources.getFormattedString(118, new String[]
			{
				"3"
			}));
			ret.append("\\n");
		}

		// Point names
		if (slots[level].length > 2)
		{
			ret.append("  ");
			for (int m = 1; m < slots[level].length; m++)
			{
				ret.append(TextResources.getString(slots[level][m]));
				ret.append("  ");
			}
			ret.append("\\n");
		}

		for (int i = 0; i < 3; i++)
		{
			ret.append((i + 1));
			ret.append(". ");
			ret.append(names[level][i]);
			ret.append(":\\n");
			for (int j = 0; j < scores[level][i].length; j++)
			{
				ret.append("  ");
				ret.append(game.getText(level, j, scores[level][i][j]));
			}

			if (i < 2)
			{
				ret.append("\\n");
			}
			
		}

		showRankMessage = false;
		
		return ret.toString();
	}

	/**
	 * Walks from third place upward, comparing the first column. Each row the new score beats
	 * moves down one place and rank drops by one. Example: firsts 50, 30, 10 and a new 40 move the
	 * 10 and the 30 down, put 40 in row 1 and give rank 2. tmp is a copy, so later writes to
	 * newScore leave the table unchanged.
	 */
	private void insertScore(int score[], String name)
	{
		int tmp[] = new int[score.length];
		for (int i = 0; i < score.length; i++)
		{
			tmp[i] = score[i];
		}
		boolean inserted = false;
		for (int i = 2; i >= 0; i--)
		{
			if (score[0] > scores[level][i][0] && !inserted)
			{
				scores[level][i + 1] = scores[level][i];
				names[level][i + 1] = names[level][i];
				rank--;

				if (i == 0)
				{
					scores[level][i] = tmp;
					names[level][i] = name;
					inserted = true;
				}

			}
			if (score[0] <= scores[level][i][0] && !inserted)
			{
				scores[level][i + 1] = tmp;
				names[level][i + 1] = name;
				inserted = true;
			}
		}
		saveScores();
	}

	/********************************************************************************************* 
	 ************************************** OVERRIDES ******************************************** 
	 *********************************************************************************************/

	public final void applyPendingSwitch()
	{
		// Each signal is delivered once, then cleared.
		if (pendingSignal != 0)
		{
			dialogScreen.onSelect(pendingSignal);
			pendingSignal = 0;
		}
	}
	public final void onEnter()
	{
		// A pending request opens the slot list
		if (SaveData.getIntValue(10) == 1)
		{
			// Hide the rank message
			showRankMessage = false;
			state = 5;
			SaveData.setIntValue(10, 0);
		}
	}

	public final void update(int elapsed, int total)
	{
		
		if (state != 0)
		{
			refreshDisplay();
			state = 0;
		}
		
		// Deferred confirmations run here instead of in the input handlers. The early return skips
		// the dialog update for this frame, and any state that restoreState sets is shown on the
		// next update.
		if (pendingAction)
		{
			restoreState();
			pendingAction = false;
			return;
		}

		dialogScreen.update(elapsed, total);
		
		
	}

	public final void paint(Graphics g, boolean fullRedraw)
	{
		Dialogs.paint(g);
	}

	public final void onKeyPressed(int key, int gameAction)
	{
		
		// && binds tighter than ||. Keys other than 5 or fire go to the dialog screen, and so does
		// every key while the nickname dialog is open. On the slot menu, fire or 5 confirms the
		// choice.
		if (key != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE || previousState == 6)
		{
			dialogScreen.onKeyPressed(key, gameAction);
		} // Confirm the slot selection
		else if (previousState == 5)
		{
			pendingAction = true;
			return;
		}
	}

	public final void onCommand(Command c)
	{
		
		switch (c.getCommandType())
		{
			case Command.BACK:
			case Command.CANCEL:
				// In the nickname dialog, BACK and CANCEL go to the dialog screen instead of
				// leaving the screen.
				if (previousState == 6)
				{
					dialogScreen.onCommand(c);
					return;
				}
				// Applied by the next update, so state -2 becomes a pending signal and state 5
				// reopens the slot menu.
				state = returnState;
				break;
				
			case Command.OK:
				// Only a slot menu or nickname dialog in previousState gives this deferred OK any
				// effect.
				pendingAction = true;
				return;
		}
	}
}
