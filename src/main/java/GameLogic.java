import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the match state as static fields. state 0 is the board, 1 the unit view, 4 the opening
 * scroll, 5 the end of match and 6 a message balloon over whatever state was saved in
 * previousState.
 */
public class GameLogic {
  // init's first two arguments, which GameModel.setup loads
  public static int level;
  public static byte campaign;

  // texto associado ao roteiro de cada recurso das três tabelas
  public static String[][] scripts = new String[3][];
  
  // o estado atual da lógica
  public static int state;
  // o comando indicado na interface
  public static int pendingAction;
    
  // gerador de números aleatórios
  public static Random random = new Random();
  
  // usados na montagem das mensagens que aparecem na tela
  private static int previousState, fontIndex, textWidth, padding, textAreaWidth;
  public static ChoiceList currentList;
  private static int scrollOffset, visibleLines;
  
  public static boolean cancelled; // se verdadeiro, ao fechar a mensagem a lógica volta ao estado 0
  
  public static Unit currentItem, secondaryItem;
  public static boolean selectable, locked;
  public static int levelA, levelB;
  public static boolean hasWarning, hasNote;
  public static String nameA, nameB;
  public static int positionA, positionB;
  public static int nameWidthA, nameWidthB;
  public static String rangeA, rangeB;
  public static String valueA, valueB;
  public static String extraA, extraB;
    
  private static String[] menuLines;
  private static int menuY, menuEndY, menuPhase;
  
  public static boolean ready = false;
  
  // ticks of play in the level, set to 0 whenever it starts, is left or restarted; GameModel.finish
  // records it with a won level
  public static int stepCount;
  
  // the battle scene's scores and outcome (GameScene)
  public static int leftScore, rightScore, leftRound, rightRound;
  public static boolean isSingle, hasMoreRounds, isFinalRound, leftWon, isLocked;
  
  // IDs dos recursos de roteiro da primeira tabela
  public static final int[] keysA = {
    65695, 65706, 65713, 65714, 65715, 65716, 65717, 65718, 65719, 65696, 65697,
    65698, 65699, 65700, 65701, 65702, 65703
  };
  // IDs dos recursos de roteiro da segunda tabela
  public static final int[] keysB = {
    65704, 65705, 65707, 65708, 65709, 65710, 65711, 65712
  };
  // IDs dos recursos de roteiro da terceira tabela
  public static final int[] keysC = {
    65690, 65691, 65692, 65693, 65694
  };
    
  // começa a exibir a mensagem passada no parâmetro como um balão de texto
  public static void showMessage(String text) {
    // The caller's state is saved before switching to 6. startTransition sets state 5 first, so
    // previousState becomes 5, and handleKey uses that to send the player to the result menu.
    previousState = state;
    scrollOffset = 0;
    fontIndex = 1;
    state = 6; // exibindo mensagem
    cancelled = false; 
    padding = 7;
    // Multiplication binds tighter than the shift, so this is three quarters of the screen width.
    // For example, a width of 240 gives 180, and textAreaWidth below becomes 180 - 14 = 166.
    textWidth = FontRegistry.screenWidth * 3 >> 2;
    textAreaWidth = textWidth - (padding << 1);
    int lineWidth = BitmapFontCache.stringWidth2(fontIndex, text);
    // reduz o tamanho do balão se o texto for curto
    if (textWidth - lineWidth > 60) textWidth = lineWidth + 60;
    String[] lines = GameScreen.wrapText(text, textAreaWidth, fontIndex);
    currentList = new ChoiceList(null, lines, 0);
    visibleLines = currentList.size();    
    // No more than 8 lines show at once. handleKey scrolls through the rest with scrollOffset.
    if (visibleLines > 8) visibleLines = 8;    
    GameScreen.clearKeys();
    GameScreen.snapshotTouchAreas();
    GameScreen.clearTouchAreas();
    GameScreen.addSoftKeyAreas();
  }
  
  // encerra a exibição da mensagem e retorna à tela anterior
  private static void returnToPrevious() {
    state = previousState;
    GameScreen.clearKeys();
    GameScreen.restoreTouchAreas();
  }
  
  // desenha as mensagens exibidas na tela
  private static void drawMessage(Graphics graphics) {
    int lineCount = visibleLines;
    int lineHeight = BitmapFontCache.heights[fontIndex];
    // Height is the lines plus padding above and below, plus half a padding. With padding 7 and 3
    // lines of 12 pixels, that is 36 + 14 + 3 = 53.
    int boxHeight = lineCount * lineHeight + padding * 2 + (padding >> 1);
    int boxX = (FontRegistry.screenWidth >> 1) - (textWidth >> 1);
    int boxY = (FontRegistry.screenHeight >> 1) - (boxHeight >> 1);    
    GameScreen.drawPanel(graphics, boxX, boxY, textWidth, boxHeight, null, 0);
    // desenha cada linha de texto exibida
    int textY = boxY + padding;
    for (int i = 0; i + scrollOffset < currentList.size() && i < lineCount; i++) {      
      // Lines are centred on the screen, not on boxX. This matches the box only because the box is
      // itself centred.
      BitmapFontCache.drawString(fontIndex, graphics, currentList.labels[i + scrollOffset], FontRegistry.screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
      textY += lineHeight;
    }
  }
  
  // carrega os comandos do roteiro indicado pela tabela e pelo índice
  public static short[][] loadScript(int type, int index) {
    ByteArrayInputStream byteStream = null;
    DataInputStream data = null;
    short[][] commands = null;
    try {
      int resourceId;
      // escolhe a tabela de recursos de acordo com o tipo
      if (type == 0) resourceId = getKeyA(index);
      else if (type == 1) resourceId = getKeyB(index);
      else resourceId = getKeyC(index);      
      // Any failure in lookup or reading is swallowed. If it fails before the array exists, the
      // result is null. If it fails later, the array comes back with null entries for commands not
      // yet read.
      byte[] rawData = PakResources.loadResourceById(resourceId);
      byteStream = new ByteArrayInputStream(rawData);
      data = new DataInputStream(byteStream);
      // ignora a quantidade de roteiros do arquivo
      data.readByte();
      // lê a quantidade de comandos
      byte commandCount = data.readByte();
      commands = new short[commandCount][];
      for (int i = 0; i < commandCount; i++) commands[i] = readCommand(data);
    } catch (Exception exception) {
    }
    return commands;
  }
  
  // inicializa a partida
  public static void init(int newLevel, int newCampaign, boolean keepA, boolean keepB, boolean showMenuFirst) {
    level = newLevel;
    campaign = (byte) newCampaign;
    stepCount = 0;
    GameModel.setup(keepA, keepB);
    GameModel.start(); 
    LevelScene3D.load();
    if (showMenuFirst) showMenu();
    else state = 0;    
    // ready is set only after the board and the first state are in place.
    ready = true;
  }
  
  // exibe a tela com o texto rolante inicial
  private static void showMenu() {
    state = 4;
    menuPhase = 0; 
    menuY = FontRegistry.screenHeight;
    menuLines = GameScreen.wrapText(GameScreen.strings[269], FontRegistry.screenWidth - 40, 1);
    menuEndY = -menuLines.length * BitmapFontCache.heights[1];
    GameScreen.clearKeys();
    GameScreen.clearTouchAreas();
    GameScreen.addSoftKeyAreas();
    if (GameScreen.musicEnabled) FontRegistry.handleCommand(5, 3);
  }
  
  // atualiza a tela do texto rolante inicial
  private static void updateMenu() {
    boolean goMenu = false, goBack = false;
    // Key 64 skips straight to the board from either phase.
    if (GameScreen.testKeyFlag(64)) goBack = true;
    else {
      // updateMenu runs only from handleKey, so the scroll moves one pixel per handleKey call
      // while in state 4.
      menuY--;
      // Phase 0 ends once the last line has gone above the top, since menuEndY is minus the total
      // height of the text.
      if (menuY < menuEndY) {
        if (menuPhase == 0) goMenu = true;
        else goBack = true;
      }
    }      
    if (goMenu) {
      menuPhase = 1;
      menuY = FontRegistry.screenHeight;
      menuLines = GameScreen.wrapText(GameScreen.strings[270], FontRegistry.screenWidth - 40, 1);
      // In phase 1 menuY is only a timer, because drawMenu draws the second text fixed at the
      // centre. With a height of 320 it ends after 161 calls, when menuY drops below 160.
      menuEndY = FontRegistry.screenHeight >> 1;
      return;
    } else if (goBack) {
      FontRegistry.handleCommand(1);
      GameScreen.refreshScreen();
      GameScreen.clearKeys();
      GameScreen.clearTouchAreas();
      GameModel.addBoardArea();
      state = 0;
    }
  }
  
  // desenha o texto rolante inicial
  private static void drawMenu(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, FontRegistry.screenWidth, FontRegistry.screenHeight);
    if (menuPhase == 0) {
      int y = menuY;
      int centerX = FontRegistry.screenWidth >> 1;
      for (int i = 0; i < menuLines.length; i++) {
        BitmapFontCache.drawString(1, graphics, menuLines[i], centerX, y, Graphics.HCENTER | Graphics.TOP);
        y+= BitmapFontCache.heights[1];
        // Lines below the bottom edge are not drawn. Lines that have scrolled above the top are
        // still drawn.
        if (y > FontRegistry.screenHeight) break;        
      }
    } else BitmapFontCache.drawString(1, graphics, GameScreen.strings[270], FontRegistry.screenWidth >> 1, FontRegistry.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);    
  }
      
  public static byte getKeyCountA() {
    return (byte) keysA.length;
  }
  
  public static byte getKeyCountB() {
    return (byte) keysB.length;
  }
  
  public static byte getKeyCountC() {
    return (byte) keysC.length;
  }
  
  public static byte getWaterMaskCount(){
    return (byte)DataLoader.waterMasks.length;
  }
  
  public static byte[] getWaterMask(int index) {
    return DataLoader.waterMasks[index];
  }
  
  private static int getKeyA(int index) {
    return keysA[index];
  }
  
  private static int getKeyB(int index) {
    return keysB[index];
  }
    
  private static int getKeyC(int index) {
    return keysC[index];
  }

  public static byte getWaterTileCount(int theme){
    // A list holding only -1 counts as empty, so the result is 0.
    if ((byte) DataLoader.waterTiles[theme].length == 1 && DataLoader.waterTiles[theme][0] == -1) 
      return 0;
    else return (byte) DataLoader.waterTiles[theme].length;
  }

  public static byte getWaterTile(int theme, int index) {
    return  DataLoader.waterTiles[theme][index];
  }

  public static void loadScripts() {    
    int resourceId;
    ByteArrayInputStream byteStream;
    DataInputStream data;
    for (int category = 0; category < 3; category++) {
      byte count = category == 0 ? getKeyCountA() : category == 1 ? getKeyCountB()  : getKeyCountC();
      scripts[category] =  new String [count];
      try {
        for(int index = 0; index < count; index++) {
          if (category == 0) resourceId = getKeyA(index);
          else if (category == 1) resourceId = getKeyB(index);
          else resourceId = getKeyC(index);      
          // One try covers a whole table. A failure stops the remaining resources of that table
          // only, and their entries stay null.
          byteStream = new ByteArrayInputStream(PakResources.loadResourceById(resourceId));
          data = new DataInputStream(byteStream);
          byte scriptCount = data.readByte();
          // Each resource must hold exactly one script. Any other count throws, and the error is
          // handled by the catch below.
          if (scriptCount != 1) {
            throw new Exception("You can only have one script in each script file!");
          }
          byte commandCount = data.readByte();
          // guarda o texto do primeiro comando de texto (opcode 16)
          for (int j = 0; j < commandCount; j++) {
            short[]  command = readCommand(data);
            short commandId = command[0];
            // Only the first command with opcode 16 counts. If there is none, the entry stays
            // null.
            if (commandId == 16)  {
              short stringIndex = command[1];
              scripts[category][index] = GameScreen.strings[stringIndex];
              break;
            }
          }
        }    
      } catch (Exception e) {
        System.out.println("Error loading scripts");
      }
    }    
    System.gc();
  }
  
  // lê um comando de um arquivo binário
  private static short[] readCommand(DataInputStream data) throws Exception {
    Vector args = new Vector();
    short opcode = data.readShort();
    args.addElement(new Short(opcode));
    switch(opcode) {
      case 3:
        short argA = data.readShort();
        short argB = data.readShort();
        args.addElement(new Short(argA));
        args.addElement(new Short(argB));
        break;
      case 4:
        short argC = data.readShort();
        short argD = data.readShort();
        short argE = data.readShort();
        args.addElement(new Short(argC));
        args.addElement(new Short(argD));
        args.addElement(new Short(argE));
        break;
      case 5:
        short commandCount = data.readShort();
        args.addElement(new Short(commandCount));
        break;
      case 6:
        short kind = data.readShort();
        short group = data.readShort();
        short argF = data.readShort();
        short argG = data.readShort();
        // Only the count is read here. No condition data follows it in this command.
        short condCount = data.readShort();
        args.addElement(new Short(kind));
        args.addElement(new Short(group));
        args.addElement(new Short(argF));
        args.addElement(new Short(argG));
        args.addElement(new Short(condCount));
        break;
      case 7:
        // The layout is groupCount, then for each group: group, conditionCount, a block count, and
        // per block a unit count followed by that many pairs. For one group with blocks of 1 and 2
        // units, the array length is 1 + 1 + 3 + 3 + 5 = 13.
        short groupCount = data.readShort();
        args.addElement(new Short(groupCount));
        for (int m=0; m<groupCount; m++) {
          short groupId = data.readShort();
          short conditionCount = data.readShort();
          short blockCount = data.readShort();
          args.addElement(new Short(groupId));
          args.addElement(new Short(conditionCount));
          args.addElement(new Short(blockCount));
          for (int k=0; k<blockCount; k++) {
            short unitCount = data.readShort();
            args.addElement(new Short(unitCount));
            for (int l=0; l<unitCount; l++){
              short uUnit = data.readShort();
              short uIndex = data.readShort();
              args.addElement(new Short(uUnit));
              args.addElement(new Short(uIndex));          
            }
          }
        }
        break;
      case 8:
        short endValue = data.readShort();
        args.addElement(new Short(endValue));
        break;
      case 9:
        short pressCount = data.readShort();
        short command = data.readShort();
        args.addElement(new Short(pressCount));
        args.addElement(new Short(command));
        break;
      case 10:
        short target = data.readShort();
        args.addElement(new Short(target));
        break;
      case 12:
        short action = data.readShort();
        short command2 = data.readShort();
        args.addElement(new Short(action));
        args.addElement(new Short(command2));
        // a quantidade de argumentos extras depende da ação
        switch (action) {
          case 0:
            short infoA = data.readShort();
            short infoB = data.readShort();
            args.addElement(new Short(infoA));
            args.addElement(new Short(infoB));
            break;
          case 1:
            short infoC = data.readShort();
            short infoD = data.readShort();
            short infoE = data.readShort();
            short infoF = data.readShort();
            args.addElement(new Short(infoC));
            args.addElement(new Short(infoD));
            args.addElement(new Short(infoE));
            args.addElement(new Short(infoF));
            break;
          case 2:
            short infoG = data.readShort();
            args.addElement(new Short(infoG));
            break;
          case 3:
            short infoH = data.readShort();
            short infoI = data.readShort();
            short infoJ = data.readShort();
            args.addElement(new Short(infoH));
            args.addElement(new Short(infoI));
            args.addElement(new Short(infoJ));
            break;
          default:
            break;
        }
        break;
      case 15:
        short listCount = data.readShort();
        args.addElement(new Short(listCount));
        for (int c = 0; c < listCount; c++) {
          args.addElement(new Short(data.readShort()));
        }
        break;
      case 16:
        short stringIndex = data.readShort();
        args.addElement(new Short(stringIndex));
        break;
      case 17:
        short entryCount = data.readShort();
        args.addElement(new Short(entryCount));
        for (int c = 0; c < entryCount; c++) {
          short entryA = data.readShort();
          short entryB = data.readShort();
          short entryC = data.readShort();
          args.addElement(new Short(entryA));
          args.addElement(new Short(entryB));
          args.addElement(new Short(entryC));
        }
        break;
      case 18:
        short argH = data.readShort();
        short argI = data.readShort();
        args.addElement(new Short(argH));
        args.addElement(new Short(argI));
        break;
      case 19:
        short argJ = data.readShort();
        short argK = data.readShort();
        args.addElement(new Short(argJ));
        args.addElement(new Short(argK));
        break;
      case 20:
        short argL = data.readShort();
        short argM = data.readShort();
        args.addElement(new Short(argL));
        args.addElement(new Short(argM));
        break;
      case 21:
        short recordCount = data.readShort();
        args.addElement(new Short(recordCount));
        for (int c = 0; c < recordCount; c++) {
          short recordA = data.readShort();
          short recordB = data.readShort();
          short recordC = data.readShort();
          short recordD = data.readShort();
          args.addElement(new Short(recordA));
          args.addElement(new Short(recordB));
          args.addElement(new Short(recordC));
          args.addElement(new Short(recordD));
        }
        break;
      default:
        break;
    }
    short[] values = new short[args.size()];
    for (int i = 0; i < values.length; i++){
      values[i] = ((Short)args.elementAt(i)).shortValue();      
    }
    return values;
  }

  // trava as unidades do jogador ativo e exibe a mensagem correspondente
  public static void confirmBack() {
	  // This acts only on the board state. busy is set before the message replaces the state with
	  // 6.
	  if(state == 0) {
		busy = true; 
		// The active side is 0 when controller 0 is 0, and 1 otherwise.
		int activePlayer = GameModel.playerTypes[0] == 0 ? 0 : 1;
		for (int slot = 0; slot < GameModel.unitGrid[activePlayer].length; slot++) {
			Unit unit = GameModel.unitGrid[activePlayer][slot];
			if (unit != null) {
			  unit.locked = true;
			}
		}
		showMessage(GameScreen.strings[168]);
	  }
  }

  public static void setMaxCounter() {
	if(state == 0) {
	  int activePlayer = GameModel.playerTypes[0] == 0 ? 0 : 1;
	  // Sets the counter of the same side chosen by the rule above.
	  GameModel.counters[activePlayer] = 50;		
	  showMessage(GameScreen.strings[167]);
	}
  }

  public static void closeDialog() {
	  // The handler and view are reset before the message, so closing the balloon returns to a
	  // cleared view.
	  GameScreen.clearKeys();
	  GameScreen.resetAnimation();
	  showMessage(GameScreen.strings[169]);
  }

  public static void requestExit() {
	// The flag is set before the message so it is already visible while the balloon is open.
	exitRequested = true;
	showMessage(GameScreen.strings[170]);
  }
  
  public static boolean busy = false;
  public static boolean exitRequested = false;
  public static boolean restartNeeded = false;
  
  // define o comando indicado na interface de acordo com o estado atual
  private static void computeCommand() {
    // 0 means no hint. drawCommand skips drawing in that case.
    pendingAction = 0;
    switch (state) {
      case 0:
        if (GameModel.playerTypes[GameModel.currentPlayer] == 0) {
          // An active unit takes precedence over every cursor mode below.
          if (GameModel.findActiveUnit() != -1) {
            if (GameModel.cursorMode != 2) {
              pendingAction = 3;
            }
          } else if (GameModel.cursorMode == 1) {
            pendingAction = 2;
          } else if (GameModel.cursorMode == 6) {
            if (GameModel.phase == 3) {
              pendingAction = 18;
            }
          } else if (GameModel.cursorMode == 4) {
            pendingAction = 3;
          } else if (GameModel.cursorMode == 7) {
            pendingAction = 2;
          } else if (GameModel.cursorMode != 5) {
            // The remaining modes show hint 6 only when nothing is hovered, and mode 5 never shows
            // one.
            if (GameModel.hoverIndex == -1) {
              pendingAction = 6;
            }
          }
        } else {
          if (GameModel.phase == 3) {
            pendingAction = 18;
          }
        }
        GameScreen.updateTouchAreaPositions();
        break;
      case 1:
        if (GameScene.state == 8) {
          pendingAction = 1;
        } else {
          pendingAction = 8;
        }
        GameScreen.updateTouchAreaPositions();
        break;
      case 6:
        pendingAction = 2;
        break;
      default:
        pendingAction = 8;
    }
  }
  
  // desenha a tela de acordo com o estado atual
  public static void render(Graphics graphics) {
    // desenhe plano de fundo
    if (state == 6) {
      // The board is always drawn under the balloon. States 5 and others draw no background here.
      GameModel.draw(graphics);
      drawMessage(graphics);
    } else if (state == 0) {
      if (GameModel.visible) GameModel.draw(graphics);
      else GameScreen.refreshScreen();
    } else if (state == 1) {
      if (GameScene.state == 0) GameModel.draw(graphics);
      GameScene.render(graphics);
    } else if (state == 4) {
      drawMenu(graphics);
    }
    // desenhe a interface de usuario
    if (GameScreen.screenState == 100) {
      drawCommand(graphics);
    }    
  }
  
  // desenha a indicação do comando atual
  private static void drawCommand(Graphics graphics) {
    if (pendingAction != 0) {
      GameScreen.drawSoftKeys(graphics, pendingAction);
    }
  }
  
  // trata as entradas do usuário de acordo com o estado atual
  public static void handleKey(int key) {
    // States other than 0, 1 and 4 are handled in this block, which then returns early.
    boolean handled = state == 0 || state == 1 || state == 4;
    if (!handled) {
      if (state == 6) {
        if (previousState == 5 && GameScreen.consumeAnyKey()) {
          returnToPrevious();
          GameScreen.gameOverMenu.previous = GameScreen.mainMenu;
          GameScreen.setMenu(GameScreen.gameOverMenu);
          GameScreen.activateMenu();
          GameScreen.screenState = 40;
        } else if (previousState != 5) {
          GameScreen.touchedItem = null;
          int itemCount = currentList.size();
          int remainingItems = itemCount - scrollOffset;
          // Scrolling is possible only while more lines remain than fit. For example, with 20
          // lines and 8 visible, offset 0 leaves 20 remaining.
          boolean canScroll = remainingItems > 0 && remainingItems > visibleLines;
          boolean upPressed = GameScreen.testKeyFlag(2);
          boolean downPressed = GameScreen.testKeyFlag(1);
          boolean actionPressed = GameScreen.testKeyFlag(16) || GameScreen.testKeyFlag(64);
          if (upPressed || downPressed || actionPressed) {
            if (canScroll && upPressed) {
              // Key 2 moves the text forward one line, and key 1 moves it back.
              scrollOffset++;
            } else if (scrollOffset > 0 && downPressed) {
              scrollOffset--;
            } else if (canScroll && actionPressed) {
              // A page advances by the visible count, capped at what remains. With 20 lines, the
              // action key goes 0 to 8 to 16. At 16 only 4 remain, so the next press closes the
              // balloon.
              int scroll = visibleLines;
              if (scroll > remainingItems) scroll = remainingItems;
              scrollOffset += scroll;
            } else if (actionPressed) {
              returnToPrevious();
              if (cancelled) {
                // A cancelled message always lands on the board with the game menu, whatever state
                // opened it.
                state = 0;
                GameScreen.setMenu(GameScreen.optionsMenu);
              } else {
                state = previousState;
              }
            }
          }
        }
      } else if (state == 5 && GameScreen.screenState == 100) { 
        // Opens the result menu and leaves screen state 100, so this runs once; state 5 stays
        // while the menu shows (screen state 10, where handleKey still runs) until a restart or
        // a new level.
        returnToPrevious();
        GameScreen.setMenu(GameScreen.gameOverMenu);
        GameScreen.activateMenu();
        GameScreen.screenState = 40;
      }
      computeCommand();
      return;
    }
    // With touch active and the menu key enabled, the key opens the menu instead of reaching the
    // state handlers.
    if (Touch.isActive() && GameScreen.menuKeyEnabled) {
      GameScreen.screenState = 40;
      computeCommand();
      return;
    }
    if (state == 0)  {
      // stepCount counts the ticks of play since the level started or restarted
      if (GameScreen.screenState == 100) stepCount++;
      GameModel.handleInput(key);
    } else if (state == 1) { 
      boolean backPressed = GameScreen.testKeyFlag(64) || GameScreen.testKeyFlag(16);    
      boolean leaving = false;
      boolean select = backPressed || GameScreen.testKeyFlag(128);
      boolean left = GameScreen.testKeyFlag(128);
      boolean up = GameScreen.testKeyFlag(2);
      boolean down = GameScreen.testKeyFlag(1);
      boolean right = GameScreen.testKeyFlag(8192);
      // A select or back key closes the view even if GameScene has not finished.
      if (!GameScene.isFinished() && !select) {
        GameScene.update(key);
      } else {
        resetAll();
        GameScreen.clearKeys();
        if (restartNeeded) {
          GameScreen.screenState = 10;
          GameScreen.setMenu(GameScreen.mainMenu);
          restartNeeded = false;
        }
      }
    } else if (state == 4) {      
      updateMenu();
    }
    computeCommand();
  }
  
  public static void startTransition(int index) {
    state = 5;
    // Only message 96 also starts effect 6.
    if (index == 96) 
      FontRegistry.handleCommand(5, 6);
    // With -1 no balloon opens and state stays 5. The next key then goes to the result menu
    // through the state 5 branch.
    if (index != -1) 
      showMessage(GameScreen.strings[index]);    
    GameModel.finish();
  }
  
  // reinicia a partida
  public static void resetGame() {
    // The loading flag is raised only while the board is rebuilt. keepA follows option 0, and
    // keepB follows whether side 1 is controlled by 0.
    Sprite.levelLoading = true;
    GameModel.setup(GameModel.options[0] == 1, GameModel.playerTypes[1] == 0); 
    GameModel.start();
    LevelScene3D.load();
    state = 0;
    Sprite.levelLoading = false;
  }
  
  // verifica se a opção da lista está disponível
  public static boolean isEnabled(ChoiceList list, int index) {
    String item = list.labels[index];
    // Compares by identity, so an item matches only if it is the very String object from
    // GameScreen.strings. An item that is not matched is always enabled.
    if (item == GameScreen.strings[13])
      return GameModel.runAction(13);
    else if (item == GameScreen.strings[14]) 
      return GameModel.runAction(0);
    else if (item == GameScreen.strings[15]) 
      return GameModel.runAction(2);
    else if (item == GameScreen.strings[16]) 
      return GameModel.runAction(3);
    else if (item == GameScreen.strings[17]) 
      return GameModel.runAction(4);
    else if (item == GameScreen.strings[18]) 
      return GameModel.runAction(5);
    else if (item == GameScreen.strings[19])
      return GameModel.runAction(7);
    else if (item == GameScreen.strings[20])
      return GameModel.runAction(8);
    else if (item == GameScreen.strings[21])
      return GameModel.runAction(9);
    else if (item == GameScreen.strings[22])
      return GameModel.runAction(10);
    else if (item == GameScreen.strings[23])
      return GameModel.runAction(12);
    else if (item == GameScreen.strings[24])
      return GameModel.runAction(14);
    return true;
  }

  // executa a ação 11 do tabuleiro
  public static void triggerSpecial() {
    GameModel.runAction(11);
  }
  
  // seleciona o item identificado na lista
  public static void selectItem(ChoiceList list, int index) {
    int itemId = GameModel.findItem(list.labels[index]);
    if (itemId != -1) {      
      int previousIndex = list.previous.selected;
      // If the parent list's chosen entry is string 19, the item is passed to action 6 instead of
      // action 1. list.previous must not be null.
      if (list.previous.labels[previousIndex].equals(GameScreen.strings[19])) {
        GameModel.selectedItemType = (byte) itemId;
        GameModel.runAction(6);
      } else {
        GameModel.selectedItemType = (byte) itemId;
        GameModel.runAction(1);
      }              
    }
  }
  
  public static void openMain() {
    FontRegistry.handleCommand(1);
    GameScreen.snapshotTouchAreas();
    GameScreen.mainMenu.selected = 0;
    GameScreen.setMenu(GameScreen.mainMenu);
  }
  
  public static void refreshLabels() {
    if (GameState.launchPending) {
      GameModel.updateLabels();
    }
    GameScreen.restoreTouchAreas();
  }

  // ativa e desativa as opções de comando de acordo com os parâmetros
  public static void updateOptions(boolean canWait, boolean canTransform, boolean canMove, boolean canAttack, boolean canHeal, boolean canSpecial, boolean canViewInfo, boolean hasNextUnit, boolean showTeam, boolean canUndo) {
    GameScreen.itemsMenu.setEnabled(0, canMove);
    GameScreen.itemsMenu.setEnabled(1, canAttack);
    GameScreen.itemsMenu.setEnabled(2, canTransform);
    GameScreen.itemsMenu.setEnabled(3, canHeal);
    GameScreen.itemsMenu.setEnabled(4, canSpecial);
    GameScreen.itemsMenu.setEnabled(5, canViewInfo);
    GameScreen.itemsMenu.setEnabled(6, hasNextUnit);
    GameScreen.itemsMenu.setEnabled(7, showTeam);
    GameScreen.itemsMenu.setEnabled(8, canWait);
    GameScreen.itemsMenu.setEnabled(9, canUndo);
    GameScreen.itemsMenu.setEnabled(11, true);
    // a opção 10 exige uma unidade selecionada diferente da unidade atual
    // The selected unit must exist and differ from the current one.
    boolean otherSelected = GameModel.selectedUnit != null && GameModel.selectedUnit != GameModel.getCurrentUnit();
    // Option 10 is offered only when option 9 is off.
    GameScreen.itemsMenu.setEnabled(10, !canUndo && otherSelected);
    // seleciona a primeira opção que esteja habilitada
    for (int i = 0; i < GameScreen.itemsMenu.enabled.length; i++) {
      if (GameScreen.itemsMenu.enabled[i] == true) {
        GameScreen.itemsMenu.selected = i;
        break;
      }
    }
    refreshState();
  }
  
  // atualiza estado da interface de usuário
  public static void refreshState() {
    GameScreen.snapshotTouchAreas();
    // The header names the focus unit only if it is valid and belongs to the current player.
    // Otherwise it shows string 179.
    String header = (GameModel.isActive(GameModel.focusUnit) && GameModel.focusUnit.side == GameModel.currentPlayer) ? GameScreen.strings[GameModel.nameIds[GameModel.focusUnit.type]] : GameScreen.strings[179];
    GameScreen.itemsMenu.items = new String[]{header};
    GameScreen.setMenu(GameScreen.itemsMenu);
  }

  // habilita somente os slots correspondentes aos itens disponíveis
  public static void updateSlots(int side) {
    // All slots start disabled. With no items, none are enabled and the selection is left
    // unchanged.
    for (int i = 0; i < GameScreen.extraMenus[side].size(); i++) {
      GameScreen.extraMenus[side].setEnabled(i, false);
    }
    boolean foundFirst = false;
    for (int i = 0; i < GameModel.itemCount; i++) {
      byte type = GameModel.items[i].type;
      int slot = GameModel.findSlot(type);      
      // Items of the same type share a slot. The first item's slot becomes the selection.
      GameScreen.extraMenus[side].setEnabled(slot, true);
      if (!foundFirst) {
        GameScreen.extraMenus[side].selected = slot;
        foundFirst = true;
      }
    }
  }
  
  /**
   * Both units must be non-null. isSelectable is stored as locked, isSelected as hasNote, and the
   * int extras as positionA and positionB.
   */
  public static void setComparison(Unit compareA, Unit compareB, boolean isEnabled, boolean isSelectable, int extraA, int extraB, int levelA, int levelB, boolean hasAttention, boolean isSelected) {
    // armazena as unidades
    currentItem = compareA;
    secondaryItem = compareB;
    // armazena o estado
    selectable = isEnabled;
    locked = isSelectable;
    // armazena o level
    GameLogic.levelA = levelA;
    GameLogic.levelB = levelB;
    // armazenar estados
    hasWarning = hasAttention;
    hasNote = isSelected;
    // obtem os ids dos tipos
    byte typeA = currentItem.type;
    byte typeB = secondaryItem.type;
    // armazena informações estáticas das unidades
    nameA = GameScreen.strings[GameModel.nameIds[typeA]];
    nameB = GameScreen.strings[GameModel.nameIds[typeB]];
    // armazena as posições e o tamanho do nome de cada unidade
    positionA = extraA;
    positionB = extraB;
    nameWidthA = BitmapFontCache.stringWidth2(4, nameA);
    nameWidthB = BitmapFontCache.stringWidth2(4, nameB);
    // verifica se não tem ataque
    boolean hasAttack = GameModel.hasStats[typeA];
    byte variation = currentItem.variant;
    // A variant 1 unit without stats shows dashes in all three fields.
    if (variation == 1 && !hasAttack) {
      rangeA = "-";
      valueA = "-";
      // The parameters shadow the string fields, so the class prefix is needed to reach them.
      GameLogic.extraA = "-";
    } else {
      // obtem os dados calculados da unidade
      short minPower = compareA.minPower;
      short maxPower = compareA.maxPower;
      short defense = compareA.defense;
      byte maxMoves = GameModel.unitStats[typeA][variation][0];
      // A minimum damage of 0 shows N/A. Otherwise the range reads, for example, 3-7.
      if (minPower == 0) rangeA = "N/A";
      else rangeA = minPower + "-" + maxPower;
      valueA = "" + defense;
      GameLogic.extraA = "" + maxMoves;
    }
    hasAttack = GameModel.hasStats[typeB];
    variation = secondaryItem.variant;
    if (variation == 1 && !hasAttack) {
      rangeB = "-";
      valueB = "-";
      GameLogic.extraB = "-";
    } else {
      // obtem os dados calculados da segunda unidade
      short minPower = compareB.minPower;
      short maxPower = compareB.maxPower;
      short defense = compareB.defense;
      byte maxMoves = GameModel.unitStats[typeB][variation][0];
      if (minPower == 0) rangeB = "N/A";
      else rangeB = minPower + "-" + maxPower;
      valueB = "" + defense;
      GameLogic.extraB = "" + maxMoves;
    }
  }
  
  private static void resetAll() {    
    boolean compared = secondaryItem != null;
    currentItem = null;
    secondaryItem = null;    
    GameScreen.refreshScreen();
    GameScene.release();
    GameScreen.clearKeys();
    Effects.clear();
    GameModel.path = null;
    GameModel.targets = null;    
    // The board state is restored before the view is updated and the board resumes.
    state = 0;    
    if (compared) {
      GameModel.centerOn(GameModel.cursorX, GameModel.cursorY);
    }
    GameModel.updateView();
    GameModel.resume();
  }
  
  // inicia a exibição da unidade passada no parâmetro
  public static void startItem(Unit unit) {
    // The loading flag covers only the unit view setup. Any earlier comparison unit is cleared.
    Sprite.levelLoading = true;
    currentItem = unit;
    secondaryItem = null;
    GameScene.reset();
    GameScene.startRace();
    state = 1;
    Sprite.levelLoading = false;
  }
  
  // back from the items menu to play: the board shows the range of the selection again
  public static void startItems() {
    GameModel.showAttackRange = false;
    GameModel.showSpecialRange = false;
    GameModel.showMoveRange = GameModel.cursorMode == 1;
    if (GameModel.showMoveRange) GameModel.applyCell(GameModel.selectedCell);
    LevelScene3D.updateRangeMesh();
    refreshLabels();
  }
  
  // play pauses in the options menu: after an idle spell, or with the menu key on the board
  // (GameModel); back returns to play through refreshLabels, which restores the touch areas
  // saved here
  public static void onIdle() {
    GameScreen.snapshotTouchAreas();
    GameScreen.optionsMenu.selected = 0;
    GameScreen.setMenu(GameScreen.optionsMenu);
    GameScreen.screenState = 40;
  }
  
  // the cheats act on the save slot in use and save it; cheatUnlockLevels and cheatUnlockStages
  // each do their part of GameProgress.unlockAll
  public static void cheatUnlockLevels() {
    GameProgress progress = GameScreen.currentSlot();
    progress.lastLevel = getKeyCountA() - 1;
    progress.unlockedLevels = false;
    GameScreen.saveCurrentSlot();
  }
  
  // the stages are in the second campaign, which visited opens
  public static void cheatUnlockStages() {
    GameProgress progress = GameScreen.currentSlot();
    progress.lastStage = getKeyCountB() - 1;
    progress.visited = true;
    progress.unlockedStages = false;
    GameScreen.saveCurrentSlot();
  }
  
  public static void cheatMaxProgress() {
    GameScreen.currentSlot().unlockAll();
    GameScreen.saveCurrentSlot();
  }
  
}
