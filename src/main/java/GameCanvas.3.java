import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Main game canvas: menus, dialogs, score screens and in-game drawing state.
public final class GameCanvas extends Canvas implements Runnable, GameData, PlayerListener {
    public boolean running;
    public static GameCanvas instance = null;
    public Controller controller;
    private static Image currentImage;
    public Random random;
    public volatile Thread thread = null;

    static int command = -1;

    public static short screenWidth = 176;
    public static short screenHeight = 208;

    private boolean needsRedraw = false;

    private boolean active = true;

    public static int textHeight = 0;

    public static int cellSpan = 0;

    private int messageId;

    static SpriteSheet bgLayer = null;
    static SpriteSheet bonusSprites = null;

    public static String fontName = GameData.fontNames[0];

    public static String levelImageName = GameData.levelImages[0];

    Stage stage;

    boolean drawEffects = true;

    private String aboutText;

    private String caption;
    private String[] captionLines;
    // characters offered on the name entry grid
    private char[] charBuffer;
    private int charCount;
    private int[][] charPositions;
    private String currentLine;
    private int[] cursorRect;
    private int columns;
    private int colCount;
    private int[] highlightRect;
    private char currentChar;
    private boolean moved;
    private int animIndex;
    private int margin;
    private int lowIndex;
    private int highIndex;
    private boolean clipValid = true;
    private int coinCount = 0;
    private String[] labels2 = { "", "" };
    // entries of the menu currently shown
    private String[] menuItems;
    private String[] labelTexts;
    private int cursorColumn = 0;
    private int[] cellValues;
    private int[] levelData;
    private boolean blocksPresent = false;
    int fixedShift = 10;
    private int buttonWidth;
    private int itemSpacing;

    public int[] ballBox = { 0, 0, 0, 0, 0, 0 };
    private int[][] objects;
    int[][] ballData;
    private int[][][] animationFrames;
    // queued draw items: id, left, top, right, bottom, base y
    private int[][] drawItems;
    private int[] bonusIds;
    private int[] bonusTimers;
    private int bonusIndex;
    public int[][] blockInfo;
    private int[][] backgroundMap;
    private int[] layoutCache;
    int frameOffset;
    public int[] levelScores;
    private int bonusScore;
    private int bonusCount2;
    boolean bossToggle;

    public int lives2;
    public int lastPosX;
    public int bestTime;
    public int bestStreak;
    private int[][] animFrames2;

    private boolean endMode;
    private boolean finishedLevel;
    private int[][] bollData;
    private int[][] itemPos;

    public String[] labels;
    public int[] highScores;
    private int[] highScoreX;
    public boolean showHud = true;
    public boolean flagU=false;

    private static String timeText;

    private static long elapsedMillis;

    private static long debugStartTime;

    private static long lastSeconds;
    private static boolean inGame = false;
    short[] codes;
    private int footerHeight;
    public short imageIndex;
    public static Vector effectQueue;

    static Image backBuffer;
    static Graphics backGraphics;
    private boolean bufferDirty;

    public int selectedItem = 0;
    public int itemCount = initialItemCount;
    public int pointCount = 1;
    public int currentPoint;
    public int[][] levels;

    /**
     * Switches to the screen or dialog identified by the given command id.
     */
    final void handleCommand(int nextCommand) {
      needsRedraw = false;
      command = nextCommand;
      if (command == 1001) {
          labels2[0] = GameDataManager.getString(34);
          labels2[1] = "";
          initLabels();
          menuItems = labelTexts;
      } else if (command == 20240) {
          short[] actions;
        actions = new short[2];
        actions[0] = 40;
        actions[1] = 37;
          showMessageOptions("",buildMenuText(actions),true,GameDataManager.getString(34),"",0,false,false,true, 0, 0);
      } else if (command == 16) {
          short[] actions;
        actions = new short[2];
        actions[0] = 7;
        actions[1] = 8;
          String opt = buildMenuText(actions);
          showMessageOptions(GameDataManager.getString(40)+"?",opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);
      } else if (command == 2025) {
            controller.clearInput();
            // Once instructions have been shown, showHud is false and this goes straight on to
            // 2026.
            if( !showHud )
            handleCommand(2026);
            else{
            String instr = "\n"+GameDataManager.getString(80)+"\n\n";
            showMessageOptions("",instr,true,GameDataManager.getString(29),"",0,false,false,false,0,0);
        }
      } else if (command == 2028) {
          showMessageOptions("",GameDataManager.getString(224),true,GameDataManager.getString(29),"",0,false,false,false,0,0);
          runPendingAction();
      } else if (command == 1032) {
        if( !showHud ){
            short[] actions;
        actions = new short[2];
        actions[0] = 19;
        actions[1] = 25;
            String opt = buildMenuText(actions);
            showMessageOptions("{"+GameDataManager.getString(69)+"}",opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);
                return;
            }
            // Shows the instructions first and only then clears showHud, so the next 1032 opens
            // the menu instead.
            handleCommand(2025);
            showHud = false;
      } else if (command == 2024) {
          controller.clearInput();
          short[] actions;
        actions = new short[2];
        actions[0] = 7;
        actions[1] = 8;
          String opt = buildMenuText(actions);
          showMessageOptions(GameDataManager.getString(35),opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);
      } else if (command == 1034) {
          short[] actions;
        actions = new short[3];
        actions[0] = 22;
        actions[1] = 32;
        actions[2] = 5;
          String opt = buildMenuText(actions);
          showMessageOptions("{"+GameDataManager.getString(31)+"}",opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);
      } else if (command == 14) {
          short[] actions;
        actions = new short[4];
        actions[0] = 19;
        actions[1] = 22;
        actions[2] = 40;
        actions[3] = 37;
          String opt = buildMenuText(actions);
          showMessageOptions("{"+GameDataManager.getString(36)+"}",opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,true,false,true, 0, 0);
      } else if (command == 1) {
          active = true;
          needsRedraw = true;
      } else if (command == 1035) {
          inGame = true;
          repaint();
          String opt = GameDataManager.getString(49);
          showMessageOptions("{"+GameDataManager.getString(1)+"}",opt,false,"",GameDataManager.getString(5),0,false,true,true, 0, 0);
      } else if (command == 1036) {
          showMessageOptions("{"+GameDataManager.getString(2)+"}",aboutText,false,"",GameDataManager.getString(5),0,false,false,true, 0, 0);
      } else if (command == 2088 || command == 200 || command == 15) {
          short[] actions;
        actions = new short[2];
        actions[0] = 23;
        actions[1] = 24;
          String opt = buildMenuText(actions);
          String instr = "";
          if( command!=200 )
          instr = GameDataManager.getString(5);
          showMessageOptions("{"+GameDataManager.getString(22)+"}",opt,true,GameDataManager.getString(34),instr,0,false,false,true, 0, 0);
          // The initial highlighted option depends on whether the controller is ready.
          if(!controller.ready){
          coinCount = 1;
            scrollMenu(true);
          } else {
            coinCount = 0;
            scrollMenu(false);
          }
      } else if (command == 2089) {
          short[] actions;
        actions = new short[2];
        actions[0] = 7;
        actions[1] = 8;
          String opt = buildMenuText(actions);

          showMessageOptions(GameDataManager.getString(33),opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);

      } else if (command == 1033) {
          showMessageOptions("{"+GameDataManager.getString(10)+"}",caption,false,"",GameDataManager.getString(5),0,false,true,false,0, 0);
          layoutHighScores();
          // After a finished level the run state is reset to 7 lives with zeroed bonus and time
          // records.
          if( finishedLevel ){
            bonusScore=0;
            lastPosX=lives2 = 7;
            bestTime=bestStreak = 0;
            bonusCount2=0;
            stage.bonus=0;
          }
      } else if (command == 5) {
          // Frees level and buffer memory before the name entry screen is built.
          releaseResources();
          showMessageOptions(""," ",true,GameDataManager.getString(29),GameDataManager.getString(12),layoutTextLines(),false,false,true, 0, 0);
      } else if (command == 6) {
        String optText = buildScoreText();
        showMessageOptions("{"+GameDataManager.getString(16)+"}",optText,true,GameDataManager.getString(29),"",0,true,false,true, 0, 0);
      } else if (command == 7) {
          inGame = true;
          repaint();
          bonusCount2=0;
          // Restores lives and time from the values saved at the level start, and rebuilds the
          // running score from the earlier levels.
          lives2=lastPosX;
          bestTime=bestStreak;
          bonusScore=0;
          for(int i=0;i<currentPoint;i++)
              bonusScore+=levelScores[i];
          stage.bossFlag=false;
          // levelData holds three values per level, and the third marks a level that can host a
          // boss. Level 0 never does.
          if( levelData[currentPoint*3+2]==1 && currentPoint!=0 ){
              // The toggle flips on each start of such a level, so only every second start of a
              // boss level plays the boss.
              if( bossToggle ){
                stage.bossFlag=true;
                bossToggle=false;
              }
              else
                bossToggle=true;
          }
          stage.bonus=0;
          blocksPresent=false;
          // bossFlag and bonus must be set before resetRound, since the round reads the stage
          // state.
          resetRound(true);
          if( stage.bossFlag )
              showMessageOptions("",GameDataManager.getString(4)+" BOSS",true,GameDataManager.getString(19),"",0,true,false,true, 3, 0);
          else
          showMessageOptions("",GameDataManager.getString(4)+" "+(currentPoint+1),true,GameDataManager.getString(19),"",0,true,false,true, 3, 0);
          bufferDirty=true;
      } else if (command == 9) {
          showMessage(GameDataManager.getString(20),GameDataManager.getString(21),true,false,true,3);
      } else if (command == 10) {
          showMessageOptions("",GameDataManager.getString(messageId),true,GameDataManager.getString(19),"",0,true,false,true, 0, 0);
          setFocused(true);
      } else if (command == 2) {
          short[] actions;
        actions = new short[2];
        actions[0] = 7;
        actions[1] = 8;
          String opt = buildMenuText(actions);
              showMessageOptions(GameDataManager.getString(13),opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);
      } else if (command == 1037) {
          short[] actions;
        actions = new short[2];
        actions[0] = 7;
        actions[1] = 8;
          String opt = buildMenuText(actions);
              showMessageOptions(GameDataManager.getString(33),opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);
      } else if (command == 3) {
          setFocused(true);
          endMode = true;
        controller.setOutcome(3);
          String text = GameDataManager.getString(14);
        if(currentPoint==pointCount-1 && stage.bossFlag)
            text+=("\n"+GameDataManager.getString(68));
          showMessageOptions("",text,true,GameDataManager.getString(29),"",0,true,false,true, 3, 0);
      } else if (command == 4) {
          flagU=true;
          setFocused(true);
          finishedLevel=true;
          controller.setOutcome(4);
          showMessageOptions("",GameDataManager.getString(15),true,GameDataManager.getString(29),"",0,true,false,true, 3, 0);
      } else if (command == 11) {
        if(imageIndex==0){
            GameDataManager.clearAtlasImage("gfx.obj","logo.png");
            GameDataManager.clearAtlasImage("gfx.obj","ingame.png");
            GameDataManager.clearAtlasImage("gfx.obj",levelImageName);
            GameDataManager.clearScene();
            GameDataManager.clearTables();
        }
        try{
            currentImage = Image.createImage(GameData.imagePaths[imageIndex]);
        } catch (IOException e) {e.printStackTrace();}
        lastSeconds = 0L;
        updateTimerText();
        needsRedraw = true;
      } else if (command == 19) {
        try{
            currentImage = Image.createImage("/cover.png");
        } catch (IOException e) {e.printStackTrace();}
        needsRedraw = true;
      }
    }

    /** Wraps the menu selection around and centers its entry on screen. */
    private void updateMenuCursor() {
      // Wraps both ways, so moving past either end of the menu continues from the other end.
      if (cursorColumn < 0) {
          cursorColumn = menuItems.length - 1;
        } else if (cursorColumn > menuItems.length - 1) {
            cursorColumn = 0;
        }
        // Centers the selected entry horizontally.
        cellValues[0] = (screenWidth>>1) - (GameDataManager.measureText(menuItems[cursorColumn], (byte) 0) >> 1);
    }

    /** Splits a packed command (offset by 1000, option index in the low 5 bits)
     *  into the selected option and the command, then dispatches it. */
    private void decodeCommand() {
      // Packed commands carry the option index in the low 5 bits, so at most 32 options fit. For
      // example 2090 becomes 1090 here, giving option 2 and command 34, which dispatches 1034.
      command -= 1000;
        cursorColumn = command - ((command >> 5) << 5);
        command >>= 5;
        command += 1000;
        handleCommand(command);
    }

    /** Builds the about text, the caption lines and the main menu entries. */
    private void initTexts() {
        aboutText = ((MIDlet)DragonBricksMidlet.midlet).getAppProperty("MIDlet-Name")+'\n'+((MIDlet)DragonBricksMidlet.midlet).getAppProperty("MIDlet-Version")+'\n'+GameDataManager.getString(11)+' '+"Sample Studio"+'\n';
        // The 17 caption lines are strings 51 to 67.
        captionLines = new String[17];
        for(int i=0;i<17;i++)
          captionLines[i]=GameDataManager.getString(51+i);
        labelTexts = new String[]{ GameDataManager.getString(0), GameDataManager.getString(10), GameDataManager.getString(31), GameDataManager.getString(1), GameDataManager.getString(2), GameDataManager.getString(3) };
        menuItems = labelTexts;
    }


    /** Frees references to level data, sprite tables, the current image and the offscreen buffer. */
    private void releaseResources() {
          levels = null;
          objects = null;
          codes = null;
          currentImage = null;
          layoutCache = null;
          animationFrames = null;
          drawItems = null;
          bonusIds = null;
          animFrames2 = null;
          bollData = null;
          backgroundMap = null;
          itemPos = null;
          ballData = null;
          backBuffer = null;
          backGraphics = null;
          GameDataManager.runGc();
    }

    /** Creates an empty table of 20 high scores and its numbered caption. */
    private void initHighScores() {
      labels = new String[20];
        for(int i=0;i<labels.length;i++) labels[i]=GameDataManager.getString(41);
        highScores = new int[20];
        // Slot 0 holds the name column's x, after the widest number "20. ". Slots 1..20 hold each
        // score's right-aligned x.
        highScoreX = new int[labels.length+1];
        highScoreX[0]=margin+GameDataManager.measureText("20. ", (byte) 0);
        caption = "";
        for(int i=0;i<labels.length;i++)
            caption+=(i+1)+".\n";
    }

    private void insertHighScore(String name, int score) {
        // Scores are ranked strictly by >, so a new score equal to an existing one goes below it.
        // The entries from i onward move down one place and the last entry is dropped.
        int len = labels.length;
        for(int i=0;i<len;i++)
            if( score>highScores[i] ){
                if( i!=len ){
                    int end = len - 1;
                    while( end>i )
                    {
                        labels[end]=labels[end-1];
                        highScores[end]=highScores[end-1];
                        end--;
                    }
                }
            labels[i] = name;
                highScores[i]=score;
                break;
            }
    }

    // Right-aligns the score column of the high score table.
    private void layoutHighScores() {
      // Saves before laying out, so the table shown matches what is stored.
      GameDataManager.saveData(true);
      int right=screenWidth-margin-3;
          if( clipValid )
              right-=GameDataManager.getFrameMetric(GameDataManager.atlas, 142, 0);
          for(int i=0;i<highScores.length;i++)
        highScoreX[i+1]=right-GameDataManager.measureText(highScores[i]+ "", (byte) 0);
    }

    // Lays out the character grid of the name entry screen; returns its height in lines.
    private int layoutTextLines() {
      int gap = 0;
      moved = true;
      cursorColumn = 0;
      coinCount = 0;
      currentLine = "";
      cursorRect = new int[6];
      highlightRect = new int[5];
      charBuffer = GameDataManager.getString(48).toCharArray();
      charCount  = charBuffer.length;
      int cellWidth = 0;
        for(int i=0;i<charCount;i++){
            int w = GameDataManager.measureText(""+charBuffer[i], (byte) 0);
            if (w > cellWidth) cellWidth = w;
            }
      int availWidth = (screenWidth>>3)*7;
      int borderTotal = GameDataManager.getFrameMetric(GameDataManager.atlas, 149, 0)<<1;
      int charW = GameDataManager.getFrameMetric(GameDataManager.atlas, 152, 0);
      // Counts the whole characters that fit in 7/8 of the screen after both borders. For example,
      // a width of 176 gives 154 pixels; with borders of 10 and a cell width of 12 that is 12
      // cells.
      int fitColumns = (availWidth-borderTotal)/charW;
      int bW = fitColumns*charW+borderTotal-(margin<<1);
      int baseX = (screenWidth-bW>>1);
      columns=8;
      // Widens the gap until no more than 8 cells of width cellWidth+gap fit in bW, so the grid
      // stays at the 8 fixed columns.
      do{
          gap++;
      }while((bW-gap)/(cellWidth+gap)>8);
      // Centers the 8 cells: half of the leftover width once 8 cells are placed with no gap after
      // the last one.
      int offset = bW-8*(gap+cellWidth)+gap>>1;
      int startX = baseX+offset;
      animIndex = charCount/8;
      int cellStep = gap+cellWidth;
      int rowStep = offset+textHeight;
      int col = 0;
      int row = 0;

      charPositions = new int[charCount][2];
      for(int i=0;i<charCount;i++){
          charPositions[i][0]=startX+col*cellStep+(cellWidth-GameDataManager.measureText(""+charBuffer[i], (byte) 0)>>1);
          charPositions[i][1]=offset+row*rowStep;
          // Starts a new row after every 8th character (indices 7, 15, ...). With 20 characters
          // the loop ends on row 2, and the partial row below makes 3.
          if( i>=8*(row+1)-1 ){
              row++;
              col=0;
        }
          else{
              col++;
          }
      }
      // a partly filled last row still counts
      if(charCount-8*(charCount/8)!=0)
          row++;
        colCount=row;
      updateCursor(true, false);
      // Converts the grid height into message lines plus 2. cellSpan must be nonzero here.
      return row*rowStep/cellSpan+2;
  }

    private void updateCursor(boolean keyboardMode, boolean forceRedraw) {
      if (moved || forceRedraw) {
          if(cursorColumn<0) cursorColumn=0;
          else
          if(cursorColumn>columns-1) { cursorColumn=columns-1; moved=false; }
          if(coinCount<0) coinCount=0;
          else
          if(coinCount>colCount-1) { coinCount=colCount-1; moved=false; }
          int idx = cursorColumn+coinCount*columns;
          int maxIdx = charCount;
          // The index falls past the end of a short last row. The cursor is pulled back onto the
          // last existing character, and the row is stepped up when that column does not exist.
          if( idx>=maxIdx ){
              moved = false;
              cursorColumn=idx-columns*(idx/columns)-1;
              coinCount=colCount-1;
              if( cursorColumn>=charCount-columns*(charCount/columns)-1 ){
                  coinCount--;
                  cursorColumn++;
          }
              idx=cursorColumn+coinCount*columns;
        }
          if(idx<charCount) currentChar = charBuffer[idx];
            // Pads the highlight by half a text height on each side of the character.
            highlightRect[0]=charPositions[idx][0]-(textHeight>>1);
            highlightRect[1]=charPositions[idx][1];
            highlightRect[2]=GameDataManager.measureText(""+currentChar, (byte) 0)+textHeight;
            highlightRect[3]=textHeight+textHeight;
            int baseX = GameDataManager.getFrameMetric(GameDataManager.atlas, 149, 0)<<1;
            int cellW = GameDataManager.getFrameMetric(GameDataManager.atlas, 152, 0);
            int cW = (screenWidth>>3)*7;
            int cursorW = (cW-baseX)/cellW*cellW+baseX-(margin<<1);
            cursorRect[0]=(screenWidth-cursorW>>1)+(cursorW-GameDataManager.measureText(currentLine, (byte) 0)>>1);
            cursorRect[2]=cursorRect[0]-(textHeight+1>>1);
            cursorRect[4]=GameDataManager.measureText(currentLine, (byte) 0)+textHeight;
          if( keyboardMode ){
              cursorRect[1]=-(textHeight>>1);
              cursorRect[3]=-(textHeight+1>>1);
              cursorRect[5]=textHeight+textHeight;
          }
      }
      needsRedraw=true;
    }

    // Builds the end-of-round summary and adds the time, item and bonus points to the score.
    private String buildScoreText() {
      long timeSpent = 0;
      String text = GameDataManager.getString(17)+":\n"+bonusScore+"\n";
      if( stage.bonus==0 ){
      updateTimerTextIndex();
          text+=GameDataManager.getString(27)+":\n"+timeText+"\n";
          if( endMode ){
              // Without debugStartTime the time counts down from 120 seconds. After 45 seconds, 75
              // seconds remain, and at 20 points each that scores 1500. A negative remainder
              // scores 0.
              if( debugStartTime > 0 )
                  timeSpent = elapsedMillis / 1000;
              else
                  timeSpent = 120 - elapsedMillis / 1000;
          }
          else
              if( finishedLevel )
                  timeSpent = 0;
          if( timeSpent < 0 )
              timeSpent = 0;
          else{
              if( debugStartTime > 0 )
                  timeSpent*=100;
              else
                  timeSpent*=20;
          }
          if( endMode )
          text+=GameDataManager.getString(30)+":\n"+timeSpent+"\n";
          if( bonusCount2>0 )
          text+=GameDataManager.getString(67)+":\n"+bonusCount2+"*25\n";
      }
      if( stage.bonus>0 )
          text+=GameDataManager.getString(26)+":\n"+stage.bonus+"*1000\n";
      // Adds to bonusScore on every call, so this must run once per round end.
      bonusScore+=(timeSpent+25*bonusCount2+1000*stage.bonus);
      int oldS = 0;
      for(int i=0;i<currentPoint;i++)
          oldS+=levelScores[i];
      // Stores only an improvement, so the per-level score is the best one reached. Earlier
      // levels' scores are subtracted first.
      if( levelScores[currentPoint]<bonusScore-oldS )
          levelScores[currentPoint]=bonusScore-oldS;
      text+="\n"+GameDataManager.getString(18)+":\n"+bonusScore;
      layoutLabel(1, bonusScore);
      return text;
    }

    // Joins the entries into lines and sizes the highlight bar to the widest one.
    private String buildMenuText(short[] actions) {
      selectedItem = 0;
      itemCount = actions.length;
        String text = GameDataManager.getString(actions[0]);
      for(int i=1;i<itemCount;i++)
          text+=("\n"+GameDataManager.getString(actions[i]));
      // Sorts actions in place so the widest label comes first. The caller's array is reordered,
      // but the text was joined before the sort and keeps the original order.
      for(int i=0;i<itemCount;i++)
        for(int j=i;j<itemCount;j++)
                if( GameDataManager.measureText(GameDataManager.getString(actions[i]), (byte) 0) < GameDataManager.measureText(GameDataManager.getString(actions[j]), (byte) 0) ){
                  short k=actions[i];
            actions[i] = actions[j];
                  actions[j]=k;
                }
        int arg = GameDataManager.measureText(GameDataManager.getString(actions[0]), (byte) 0);
      highlightRect=new int[4];
        // cellSpan>>1<<1 rounds cellSpan down to even, so the bar has equal padding on both sides.
        highlightRect[0]=(screenWidth-arg>>1)-(cellSpan>>1<<1);
      highlightRect[1]=0;
      highlightRect[2]=arg+(cellSpan>>1<<2);
      highlightRect[3]=textHeight+(cellSpan>>1);
        return text;
    }

    private void scrollMenu(boolean back){
        if (coinCount >= itemCount) coinCount = itemCount-1;
        else if( coinCount<0 ) coinCount=0;
        // back moves the selection down the list. The bar only moves once the selection passes the
        // visible window of highIndex-lowIndex entries.
        if( back ){
          selectedItem++;
                if(selectedItem<itemCount && selectedItem>highIndex-lowIndex) highlightRect[1]+=cellSpan;
          if(selectedItem>=itemCount) selectedItem = itemCount-1;
        }
        else{
          selectedItem--;
                if(selectedItem>=0 && selectedItem>=highIndex-lowIndex) highlightRect[1]-=cellSpan;
          if(selectedItem<0) selectedItem = 0;
        }
        needsRedraw=true;
    }

    private void layoutButtons(boolean instant) {
        // Sizes are kept in fixed point, shifted left by fixedShift (10 bits, so 1 pixel is 1024).
        buttonWidth = GameDataManager.getFrameMetric(bgLayer,139+frameOffset,0)<<fixedShift;
        int h = GameDataManager.getFrameMetric(bgLayer,139+frameOffset,1)<<fixedShift;
      if( instant ){
            ballBox[0] = ((screenWidth<<fixedShift)-buttonWidth)>>1;
            ballBox[2] = ((screenWidth<<fixedShift)+buttonWidth-1)>>1;
      }else{
            // Keeps the centre of the old box while the width changes. ballBox[4] still holds the
            // previous width here, so it must be updated only afterwards.
            ballBox[0] = ballBox[0]+(ballBox[4]>>1)-(buttonWidth>>1);
            ballBox[2] = ballBox[0]+buttonWidth;
      }
        itemSpacing = h / 3;
        ballBox[1] = ((screenHeight-2*footerHeight/3)<<fixedShift)-h;
        ballBox[3] = ballBox[1]+h;
        ballBox[4] = buttonWidth;
        ballBox[5] = h;
    }

    // Appends a draw item for a bonus sprite: drawType 0 places it at an object,
    // 1 at the stage box, 17 at a random spot of a matching queued effect.
    private void addDrawItem(int objectIndex, int drawType) {
      int id = 0;
      int px = 0;
      int py = 0;
      if( drawType==0 ){
        id=objects[objectIndex][8];
        px=objects[objectIndex][1];
        py=objects[objectIndex][2];
      }else
      if( drawType==1 ){
        // The id indexes bonusIds as id-1, so it must be at least 1.
        id=objectIndex;
        px=stage.rect[1]+(stage.rect[3]>>1);
        py=stage.rect[2]+(stage.rect[4]>>1);
      }
      int bonusW;
      int bonusH;
      if(drawType==17){
        // Type 17 takes its frame from bgLayer instead of bonusSprites, and its id is always 17
        // regardless of objectIndex.
        id=drawType;
        bonusW = GameDataManager.getFrameMetric(bgLayer, bonusIds[id-1], 0)<<fixedShift;
        bonusH = GameDataManager.getFrameMetric(bgLayer, bonusIds[id-1], 1)<<fixedShift;
      }else{
        bonusW = GameDataManager.getFrameMetric(bonusSprites, bonusIds[id-1], 0)<<fixedShift;
        bonusH = GameDataManager.getFrameMetric(bonusSprites, bonusIds[id-1], 1)<<fixedShift;
      }
        drawItems[bonusIndex][0] = id;
      int oX=0;
      int oY=0;
      if(drawType==17){
          if( effectQueue.size() > 0 ){
        for(int i=0;i<effectQueue.size();i++){
              int[] bolls=((int[])(effectQueue.elementAt(i)));
                if( bolls[0]==objectIndex ){
                  // Only effects of kinds 35 to 37 that belong to this object give a random spot.
                  // Otherwise px and py stay 0.
                  if( bolls[1]==35 || bolls[1]==36 || bolls[1]==37 ){
                    int bW = bolls[4]-bolls[2]>>1;
                        px=GameDataManager.randomInRange(bolls[2]-bW, bolls[2]+3*bW);
                        py=GameDataManager.randomInRange(bolls[3]-(bolls[5]-bolls[3]), bolls[5]);
                  }
                }
          }
        }
      }else
      if( drawType==1 ){
            oX = bonusW>>1;
            oY = bonusH>>1;
      } else {
            // Centers the sprite on the block: (block size - sprite size) is shifted by
            // fixedShift-1, which is half the difference in fixed point.
            oX = (blockInfo[levels[objectIndex][2]][1]-(bonusW>>fixedShift)<<fixedShift-1);
            oY = (blockInfo[levels[objectIndex][2]][6]-(bonusH>>fixedShift)<<fixedShift-1);
      }
      // Items with id 19 keep whatever coordinates were already in that slot.
      if( drawItems[bonusIndex][0]!=19 ){
            drawItems[bonusIndex][1] = px+oX;
            drawItems[bonusIndex][2] = py+oY;
            drawItems[bonusIndex][3] = px+oX+bonusW;
            drawItems[bonusIndex][4] = py+oY+bonusH;
            drawItems[bonusIndex][5] = py+oY;
      }
        bonusIndex++;
    }

    private void removeDrawItem(int index) {
      // Shifts later items down one slot, so draw order is kept and the freed last slot's timer is
      // cleared.
      for(int i=index+1;i<bonusIndex;i++)
        for(int j=0;j<6;j++){
          drawItems[i-1][j]=drawItems[i][j];
          bonusTimers[i-1]=bonusTimers[i];
        }
      bonusIndex--;
      bonusTimers[bonusIndex]=0;
    }

}
