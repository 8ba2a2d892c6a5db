/*
 * Drives the game's data-driven dialog and menu screens from the bundled resource "m": the
 * constructor reads header values and the multi-tap letter tables, then load seeks to a numbered
 * screen record. load only decodes the record's type and follow-up screens and sets needsLayout;
 * the next update call finishes decoding through loadScreen. Key and command handlers only set
 * pending flags, and update consumes them one frame later. Selections run bit-coded actions from
 * itemTable through dispatchAction, and cursor positions, option values and typed text are all
 * kept in SaveData.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 处理对话窗口和对话选项窗口的类
 */
public final class DialogScreen implements Screen {

    /**
     * One letter string per digit key 0–9, read from the resource; repeated presses of a digit
     * step through its string.
     */
    private static String[] digitLabels = new String[10];
    private StringBuffer inputBuffer;
    /**
     * Digit of the last multi-tap press, or -1 when the next press must append a new character
     * instead of changing the last one.
     */
    private int lastKey = -1;
    private int charIndex;
    /**
     * Counts down by update's elapsed value; at zero the letter being typed is committed.
     */
    private int idleTimer;
    /**
     * False while the text input display is out of date, so update redraws it once the timer runs
     * out.
     */
    private boolean inputIdle = true;
    private int slotIndex;
    /**
     * 1 types digits directly; any other value uses multi-tap letters and shows a "_" cursor.
     */
    private int inputMode;
    private Command backCommand;
    /**
     * Nine header integers read once in the constructor and only exposed through getValues.
     */
    private static int[] values;
    /**
     * 每行: [0] 存档索引, [1] 目标屏幕, [2] 动作位掩码, [3] 子选项数,
     * [4] 标签起始, [5] 键值数, [6] 键值起始, [7] 状态
     */
    private static int[][] itemTable;
    /**
     * Flat array of key/value bytes for all items; a row's [6] is its start and [5] its byte
     * count.
     */
    private static int[] indices;
    /**
     * Number of visible menu rows; it also serves as the next row index while a menu is being
     * built.
     */
    private static int itemCount;
    private static int nextScreen;
    private static int cancelScreen;
    private static int mode;
    private static DataInputStream reader;
    /**
     * Set by load for layout screens; the stream is left open positioned at the record body until
     * update calls loadScreen.
     */
    private static boolean needsLayout;
    private static boolean commandPending;
    private static int turnDelta;
    private static CommandRegistry host;
    private static Command[] commands;
    private static boolean refreshPending;
    /**
     * Screen state handed to SaveData.setActiveScreen: 0 for this dialog, 1–3 for record types
     * 4–6, 4 for action bit 1.
     */
    private static int pendingState;
    private static String[] labels;
    private static int moveDelta;
    private static boolean selectPending;

    /**
     * 构造函数
     */
    public DialogScreen(CommandRegistry host) {
        // Static fields are shared by all instances, so building a second instance resets the
        // state of the first.
        dialogScreen(host);
    }

    private void dialogScreen(CommandRegistry host) {
        try {
            // host is static, so this assignment replaces the registry for every instance.
            this.host = host;
            reader = new DataInputStream(getClass().getResourceAsStream("m"));
            values = new int[9];
            // The first byte is the number of screen slots; each slot has a two-byte entry after
            // it, which is skipped here.
            int size = readValue(2);
            readValue(-size * 2);
            // If the stream is missing or runs short, readValue returns 0, so the values simply
            // stay zero.
            for (int i = 0; i < 9; i++) {
                values[i] = readValue(4);
            }
            int textSize = readValue(3);
            // Skips a block whose length is given by a signed short. The letter tables that follow
            // store each character as a single unsigned byte.
            readValue(-textSize);
            int digit = 0;
            do {
                StringBuffer textBuffer = new StringBuffer();
                int len = readValue(2);
                for (int k = 0; k < len; k++) {
                    char c = (char) readValue(2);
                    textBuffer.append(c);
                }
                digitLabels[digit] = textBuffer.toString();
            } while (++digit < 10);
            reader.close();
            reader = null;
            // One remembered cursor position per screen, indexed by screen number minus 1.
            SaveData.data = new int[size];
            // The first screen shown is record 5.
            load(5);
        } catch (Exception exception) {
        }
    }

    public final int[] getValues() {
        return values;
    }

    /**
     * 启动屏幕
     *
     * @param type 屏幕类型
     * @param items 选项数量
     * @param cmds 命令
     */
    public final void start(int type, int items, Command cmds[]) {
        mode = type;
        itemCount = items;
        SaveData.selectedItem = 0;
        // Type 3 is text entry. Here items is reused as the input mode, and the text comes from
        // string slot 0.
        if (mode == 3) {
            backCommand = new Command(TextResources.getString(128), Command.CANCEL, 1);
            inputMode = itemCount;
            slotIndex = 0;
            String text = SaveData.getStringValue(0);
            inputBuffer = new StringBuffer();
            if (text != null) {
                inputBuffer.append(text);
            }
            // Shows the current text with a trailing cursor right away instead of waiting for
            // update.
            Dialogs.setText(new StringBuffer().append(inputBuffer.toString()).append("_").toString());
        }
        commands = cmds;
        if (commands != null) {
            updateCommands();
        }
    }

    /**
     * 加载屏幕
     *
     * @param offset 偏移量
     */
    public final void load(int offset) {
        // Screen number 6 is not a record: it runs action bit 1 (value 2), asks for state 4 and
        // returns without removing the current commands.
        if (offset == 6) {
            dispatchAction(2);
            return;
        }
        reader = new DataInputStream(getClass().getResourceAsStream("m"));
        // The two-byte offset entry for screen n sits at byte 2n-1, after the leading count byte;
        // the distance it holds is skipped to reach the record.
        readValue(-(2 * offset - 1));
        int length = readValue(3);
        readValue(-length);
        mode = readValue(2);
        // Type 7 is a branch: it reads a saved value v, skips v bytes and follows the target byte
        // found there. For example, v = 2 picks the third target.
        if (mode == 7) {
            readValue(2);
            int index = readValue(2);
            int flagValue = SaveData.getIntValue(index);
            readValue(-flagValue);
            offset = readValue(2);
            try {
                reader.close();
            } catch (Exception e) {
            }
            // This call recurses. Chained branch records each open and close their own stream.
            load(offset);
        } else {
            nextScreen = readValue(2);
            cancelScreen = readValue(2);
            switch (mode) {
                case 4:
                    pendingState = 1;
                    break;
                case 5:
                    pendingState = 2;
                    break;
                case 6:
                    pendingState = 3;
                    break;
                default:
                    pendingState = 0;
                    needsLayout = true;
                    break;
            }
            // Only layout types keep the stream open for loadScreen; the state screens 1–3 need
            // nothing further from it.
            if (pendingState != 0) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            // A switch is requested only when the active screen differs; applyPendingSwitch
            // performs it later.
            if (SaveData.getActiveScreen() != pendingState) {
                refreshPending = true;
            }
            SaveData.setCurrentPage(offset);
        }
        // Old commands are removed here, and loadScreen installs the new record's set on the next
        // update.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] != null) {
                    host.removeCommand(commands[i]);
                }
            }
        }
        commands = null;
        host.removeCommand(backCommand);
        backCommand = null;
    }

    /**
     * 加载对话
     */
    private void loadScreen() {
        // Record body: a draw mode byte, then a text index short, followed by fields that depend
        // on the record type.
        int drawMode = readValue(2);
        int textIndex = readValue(3);
        // The single-row table serves message and input screens, which use row 0 as their one
        // selectable item.
        itemTable = new int[1][8];
        if (mode == 2) {
            // Type 2 is a plain text box with a 20-pixel margin on each side. It has no commands
            // and no items, so it returns before the cursor and commands are restored.
            Dialogs.configure(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 255, drawMode, new int[]{
                        -1, -1, -1
                    });
            Dialogs.setText(TextResources.getString(textIndex));
            try {
                reader.close();
            } catch (Exception e) {
            }
            return;
        }

        int imgIndex = readValue(4);
        Image img = TextResources.getImage(imgIndex);
        int noBg = readValue(1);
        if (noBg != 0) {
            // A non-zero flag replaces the title text index with -2 before the dialog is opened.
            textIndex = -2;
        }
        int cmdCount = readValue(2);
        commands = new Command[cmdCount];
        for (int i = 0; i < cmdCount; i++) {
            // Each command is stored as a label string index followed by a command type byte.
            commands[i] = new Command(TextResources.getString(readValue(3)), readValue(2), 1);
        }
        if (mode == 0) {
            itemCount = 0;
            // Screen 21 is the language list. It is built from the locale names rather than from
            // record data, and starts on the stored language in int slot 2.
            if (SaveData.getCurrentPage() == 21) {
                String[] langNames = TextResources.getLocaleNames();
                Dialogs.openMenu(langNames.length, img, textIndex, drawMode, 27, 55, 124, -1, null);
                for (int i = 0; i < langNames.length; i++) {
                    Dialogs.setMenuItem(i, null, langNames[i], 0);
                    itemCount++;
                }
                SaveData.selectedItem = SaveData.getIntValue(2);
                Dialogs.scroll(0);
            } else {
                // This local shadows the static itemCount, which was reset above and now counts
                // only visible rows.
                int itemCount = readValue(2);
                Dialogs.openMenu(itemCount, img, textIndex, drawMode, 27, 55, 124, -1, null);
                DialogScreen.itemTable = new int[itemCount][8];
                labels = new String[readValue(2)];
                indices = new int[readValue(2)];
                int index = 0;
                int indexPos = 0;
                for (int i = 0; i < itemCount; i++) {
                    int itemOffset = readValue(2);
                    int flagType = readValue(2);
                    if (flagType != 0) {
                        // A non-zero flag byte means the item's state comes from a save counter.
                        // State 1 hides the item, and only state 0 lets it be acted on.
                        flagType = SaveData.getCounter(itemOffset);
                    }
                    // Hidden items do not advance itemCount, so their state here is overwritten by
                    // the next visible item.
                    DialogScreen.itemTable[DialogScreen.itemCount][7] = flagType;
                    if (flagType != 1) {
                        DialogScreen.itemTable[DialogScreen.itemCount][0] = itemOffset;
                        String text = TextResources.getString(readValue(3));
                        Image icon = TextResources.getImage(readValue(4));
                        DialogScreen.itemTable[DialogScreen.itemCount][1] = readValue(2);
                        DialogScreen.itemTable[DialogScreen.itemCount][2] = readValue(2);
                        int subCount = readValue(2);
                        DialogScreen.itemTable[DialogScreen.itemCount][3] = subCount;
                        DialogScreen.itemTable[DialogScreen.itemCount][4] = index;
                        if (subCount > 0) {
                            // Items with sub-options replace column 0 with the save slot that
                            // holds the chosen option's index.
                            DialogScreen.itemTable[DialogScreen.itemCount][0] = readValue(2);
                            // The chosen label's position is the item's label start plus its saved
                            // option index. For example, start 4 with saved value 1 gives
                            // labels[5].
                            int selectedLabel = index + SaveData.getIntValue(DialogScreen.itemTable[DialogScreen.itemCount][0]);
                            for (int j = 0; j < subCount; j++) {
                                labels[index] = new StringBuffer().append(text).append(" [")
                                        .append(TextResources.getString(readValue(3))).append("]").toString();
                                index++;
                            }
                            text = labels[selectedLabel];
                        }
                        // Key bytes come in slot/value pairs that action bit 5 writes into
                        // SaveData.
                        int keyCount = readValue(2);
                        DialogScreen.itemTable[DialogScreen.itemCount][5] = keyCount;
                        DialogScreen.itemTable[DialogScreen.itemCount][6] = indexPos;
                        if (keyCount > 0) {
                            for (int j = 0; j < keyCount; j++) {
                                indices[indexPos] = readValue(2);
                                indexPos++;
                            }
                        }
                        Dialogs.setMenuItem(DialogScreen.itemCount, icon, text, flagType);
                        DialogScreen.itemCount++;
                        continue;
                    }
                    // 跳过隐藏选项的数据
                    readValue(-8);
                    int skip = readValue(2);
                    // Skips the option slot byte, if present, plus two bytes per option label. For
                    // example, 3 options skip 3×2+1 = 7 bytes.
                    readValue(-(skip * 2 + Math.min(1, skip)));
                    skip = readValue(2);
                    readValue(-skip);
                }

            }
        } else {
            String text = null;
            if (mode == 3) {
                backCommand = new Command(TextResources.getString(128), Command.CANCEL, 1);
                slotIndex = readValue(2);
                inputMode = readValue(2);
                String inputStr = SaveData.getStringValue(slotIndex);
                inputBuffer = new StringBuffer();
                if (inputStr != null) {
                    inputBuffer.append(inputStr);
                }
                text = inputBuffer.toString();
                // Marks the display as stale so update shows the cursor once idleTimer reaches 0.
                inputIdle = false;
            } else if (mode == 1) {
                text = TextResources.getString(readValue(3));
            }
            int[] row = itemTable[0];
            row[7] = 0;
            row[1] = nextScreen;
            row[2] = readValue(2);
            int keyCount = readValue(2);
            row[5] = keyCount;
            // Only the first keyCount entries are filled; row[6] stays 0, so the pairs start at
            // index 0.
            indices = new int[keyCount * 2];
            for (int i = 0; i < keyCount; i++) {
                indices[i] = readValue(2);
            }
            Dialogs.openMessage(img, textIndex, drawMode, 27, 55, 124, -1, null);
            Dialogs.setText(text);
        }
        try {
            reader.close();
        } catch (Exception e) {
        }
        reader = null;
        // Restores the cursor this screen had when it was last shown; dispatchAction bit 0 resets
        // it to 0 before each load.
        SaveData.selectedItem = SaveData.data[SaveData.getCurrentPage() - 1];
        updateCommands();
        Dialogs.scroll(0);
    }

    /**
     * 更新命令
     */
    private void updateCommands() {
        // All commands are removed and added again, so the visible set always matches the current
        // input state.
        if (backCommand != null) {
            host.removeCommand(backCommand);
        }
        for (int i = 0; i < commands.length; i++) {
            host.removeCommand(commands[i]);
            // While typed text is present, BACK commands are hidden and backCommand (delete one
            // character) is shown instead.
            if (mode != 3 || inputBuffer.length() == 0 || commands[i].getCommandType() != Command.BACK) {
                host.addCommand(commands[i], null);
            }
        }
        if (mode == 3 && inputBuffer.length() != 0) {
            host.addCommand(backCommand, null);
        }
    }

    /**
     * 分发动作
     *
     * @param action 动作代码 (位掩码)
     */
    private void dispatchAction(int action) {
        // Splits action into bits from 128 down to 1. Each set bit is handled and then subtracted,
        // so bit 5 pairs are written before option cycling and before bit 0 loads a new screen.
        // For example, 33 first applies the pairs and then loads.
        for (int i = 7; i >= 0; i--) {
            int bit = 1;
            for (int n = 0; n < i; n++) {
                bit <<= 1;
            }
            if (action >= bit) {
                switch (i) {
                    case 0:
                        int targetScreen = itemTable[SaveData.selectedItem][1];
                        // Clears the target screen's remembered cursor so it opens on its first
                        // row.
                        SaveData.data[targetScreen - 1] = 0;
                        load(targetScreen);
                        break;
                    case 5:
                        int actionCount = itemTable[SaveData.selectedItem][5];
                        int indexStart = itemTable[SaveData.selectedItem][6];
                        // Walks the pairs two bytes at a time. For example, a count of 4 performs
                        // two setIntValue calls.
                        for (int j = 0; j < actionCount; j += 2) {
                            SaveData.setIntValue(indices[indexStart + j], indices[indexStart + j + 1]);
                        }
                        break;
                    case 1:
                        pendingState = 4;
                        refreshPending = true;
                        break;
                    case 2:
                        int newValue = SaveData.getIntValue(itemTable[SaveData.selectedItem][0]) + turnDelta;
                        // Wraps the option index within the option count. For example, with 3
                        // options, 0 + (-1) gives -1 % 3 = -1, so the last option (2) is chosen; 2
                        // + 1 gives 0.
                        newValue %= itemTable[SaveData.selectedItem][3];
                        if (newValue < 0) {
                            newValue = itemTable[SaveData.selectedItem][3] - 1;
                        }
                        SaveData.setIntValue(itemTable[SaveData.selectedItem][0], newValue);
                        // Only the changed row's label is replaced, and scroll(0) redraws it.
                        Dialogs.setMenuItem(SaveData.selectedItem, null, labels[newValue + itemTable[SaveData.selectedItem][4]], 0);
                        Dialogs.scroll(0);
                        break;
                    default:
                        break;
                }
                action -= bit;
            }
        }

    }

    /**
     * 选择事件
     *
     * @param id 标识符
     */
    public final void onSelect(int id) {
        // Resets the active screen state before loading; id 1 goes to the next screen and id 2 to
        // the cancel screen.
        SaveData.setActiveScreen(0);
        switch (id) {
            default:
                break;
            case 1:
                load(nextScreen);
                break;
            case 2:
                load(cancelScreen);
                break;
        }
    }

    /**
     * 切换到待切换的屏幕
     */
    public final void applyPendingSwitch() {
        if (refreshPending) {
            // The dialog is closed only when load or action bit 1 has asked for a different state.
            Dialogs.close();
            SaveData.setActiveScreen(pendingState);
            refreshPending = false;
        }
    }

    /**
     * 进入屏幕事件
     */
    public final void onEnter() {
    }

    /**
     * 绘制事件
     */
    public final void paint(Graphics graphics, boolean fullRedraw) {
        Dialogs.paint(graphics);
    }

    /**
     * 按时间推进状态并处理待处理的输入
     *
     * @param elapsed 经过的时间
     * @param total 未使用
     */
    public final void update(int elapsed, int total) {
        // The timer is clamped at 0, so a large elapsed value cannot push it negative.
        idleTimer -= elapsed;
        idleTimer = Math.max(0, idleTimer);
        // The letter is committed once the timer runs out: lastKey = -1 makes the next press of
        // the same digit append a new character. The cursor is drawn only in letter mode and when
        // fewer than 20 characters have been typed.
        if (idleTimer == 0 && !inputIdle && (mode == 3) && inputBuffer.length() < 20) {
            lastKey = -1;
            if (inputMode == 0) {
                Dialogs.setText(new StringBuffer().append(inputBuffer.toString()).append("_").toString());
            } else {
                Dialogs.setText(inputBuffer.toString());
            }
            Dialogs.scroll(0);
            inputIdle = true;
        }
        if (needsLayout) {
            // Keys buffered before the layout was built are dropped, so they cannot act on the new
            // screen.
            loadScreen();
            needsLayout = false;
            moveDelta = 0;
            turnDelta = 0;
            selectPending = false;
        }
        if (moveDelta != 0) {
            if (mode == 0) {
                // The menu cursor stops at the first and last visible rows instead of wrapping,
                // and each move is saved for the current page.
                int newCount = SaveData.selectedItem + moveDelta;
                if (newCount >= 0 && newCount < itemCount) {
                    SaveData.selectedItem += moveDelta;
                    Dialogs.scroll(moveDelta);
                    SaveData.data[SaveData.getCurrentPage() - 1] = SaveData.selectedItem;
                }
            } else if ((mode == 2) && moveDelta == 1 && Dialogs.isConfirmed()) {
                Dialogs.close();
                load(cancelScreen);
            } else {
                Dialogs.scroll(moveDelta);
            }
            moveDelta = 0;
        }
        if (turnDelta != 0) {
            // Left and right only cycle items whose action is exactly 4 and whose state is 0.
            if (mode == 0 && SaveData.selectedItem < itemTable.length && itemTable[SaveData.selectedItem][2] == 4
                    && itemTable[SaveData.selectedItem][7] == 0) {
                dispatchAction(4);
            }
            turnDelta = 0;
        }
        if (selectPending) {
            selectPending = false;
            if (mode == 2) {
                Dialogs.close();
                load(cancelScreen);
            } else {
                if (SaveData.getCurrentPage() == 21) {
                    // Saves the chosen language index in int slot 2, loads that locale, then moves
                    // on to the next screen.
                    SaveData.setIntValue(2, SaveData.selectedItem);
                    TextResources.loadLocale(SaveData.selectedItem);
                    Dialogs.close();
                    load(nextScreen);
                } else if (itemTable[SaveData.selectedItem][7] == 0) {
                    if (itemTable[SaveData.selectedItem][2] == 4) {
                        // An item whose action is exactly 4 steps its option forward once when
                        // selected, using a temporary turnDelta of 1.
                        turnDelta = 1;
                        dispatchAction(itemTable[SaveData.selectedItem][2]);
                        turnDelta = 0;
                    } else {
                        dispatchAction(itemTable[SaveData.selectedItem][2]);
                    }
                }
            }
        }
        // Set by the BACK command; the switch happens here in update rather than inside onCommand.
        if (commandPending) {
            load(cancelScreen);
            commandPending = false;
        }
    }

    /**
     * 处理按键事件
     *
     * @param keyCode 键码
     * @param gameAction 游戏动作
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        if (mode == 3) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                int digit = keyCode - Canvas.KEY_NUM0;
                if (inputMode == 1) {
                    // In numeric mode 48 is added, turning the digit into its ASCII character,
                    // '0'–'9'.
                    appendChar((char) (digit + 48));
                } else if (digit == lastKey) {
                    // Each repeat press of the same digit replaces the last character with the
                    // next letter of that digit's string, wrapping around at the end.
                    charIndex = (charIndex + 1) % digitLabels[digit].length();
                    inputBuffer.setCharAt(inputBuffer.length() - 1, digitLabels[digit].charAt(charIndex));
                    SaveData.setStringValue(slotIndex, inputBuffer.toString());
                } else {
                    charIndex = 0;
                    appendChar(digitLabels[digit].charAt(charIndex));
                }
                // Typing the first character swaps BACK for the delete command.
                if (inputBuffer.length() == 1) {
                    updateCommands();
                }
                lastKey = digit;
                // 1200 is the multi-tap window, counted down by update.
                idleTimer = 1200;
                Dialogs.setText(inputBuffer.toString());
                Dialogs.scroll(0);
            } else if (keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_NUM8
                    && gameAction != Canvas.DOWN) {
            } else {
                // # or down commits the pending letter at once.
                idleTimer = 0;
                lastKey = -1;
            }
            inputIdle = false;
            // Key code -8 deletes the last character, the same as the CANCEL command.
            if (keyCode == -8 && (mode == 3) && inputBuffer.length() != 0) {
                appendChar('\0');
            }
        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            moveDelta = -1;
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            moveDelta = 1;
        } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            selectPending = true;
        } else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            turnDelta = -1;
        } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            turnDelta = 1;
        }
    }

    /**
     * 命令
     *
     * @param command 命令
     */
    public final void onCommand(Command command) {
        switch (command.getCommandType()) {
            case Command.BACK:
                // BACK is ignored in type 2 text boxes and in any type other than 0, 1 and 3.
                if (mode != 0 && mode != 1 && mode != 3) {
                    break;
                }
                commandPending = true;
                break;
            case Command.OK:
                selectPending = true;
                break;
            case Command.EXIT:
                // EXIT runs action bit 1, which asks for state 4.
                dispatchAction(2);
                break;
            case Command.CANCEL:
                if ((mode == 3) && inputBuffer.length() != 0) {
                    appendChar('\0');
                }
                break;
        }
    }

    /**
     * 附加字符
     *
     * @param ch 字符, '\0' 表示删除最后一个字符
     */
    private void appendChar(char ch) {
        if (ch == '\0') {
            // Callers pass '\0' only when the buffer is non-empty, so deleteCharAt always has a
            // character to remove.
            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            inputIdle = false;
            lastKey = -1;
            if (inputBuffer.length() == 0) {
                // An empty buffer brings the BACK commands back.
                updateCommands();
            }
        } else if (inputBuffer.length() < 20) {
            inputBuffer.append(ch);
        } else {
            // At 20 characters, new input overwrites the last character instead of growing the
            // text.
            inputBuffer.setCharAt(inputBuffer.length() - 1, ch);
        }
        // Every edit is written straight to the save slot.
        SaveData.setStringValue(slotIndex, inputBuffer.toString());
    }

    /**
     * 读取数据; 负数表示跳过相应字节数
     */
    private static int readValue(int size) {
        // Size 1 reads a signed byte, 2 an unsigned byte, 3 a signed short and 4 an int; a
        // negative size skips that many bytes. Any exception, including a null reader, yields 0.
        int value = 0;
        try {
            switch (size) {
                case 1:
                    value = reader.readByte();
                    break;
                case 2:
                    value = reader.readUnsignedByte();
                    break;
                case 3:
                    value = reader.readShort();
                    break;
                case 4:
                    value = reader.readInt();
                    break;
                default:
                    reader.skipBytes(-size);
                    break;
            }
        } catch (Exception exception) {
        }
        return value;
    }
}
