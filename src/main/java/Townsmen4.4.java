import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener {
    static int screenWidth2;//屏幕宽
    static int screenHeight2;//屏幕高
    public static Font textFont;
    public static int fontHeight;
    static byte[] tileData;
    public int energy;
    public int foodCount;
    Vector commands;
    public Building[][] cellGrid;
    public int cursorX;
    public int cursorY;
    Vector actors;
    private String[] itemNames;
    private String[] itemNamesAll;
    private int charIndex;
    private int textX;
    private int textY;
    private int lineHeight;
    private boolean dirty;
    private boolean needsRedraw;
    private short hitX;
    private int lineCount;
    private int boxOffsetY;
    private int animStep;
    private int animTotal;
    private int animX;
    public short[] boxRect;//对话框rect
    public  int[] cellIndexes;
    public int cellIndexCount;
    public int[] frameIds;
    public int[][] choiceSequences;
    public int[] frameSequence;
    public int cityX;
    public int cityY;
    public int leftChoice;
    public int rightChoice;
    public int scrollLimitY;
    public int drawOffsetX;
    public boolean buildMode;
    public int[] leftReel;
    public int[] rightReel;
    public boolean dialogOpen;
    public boolean leftSideFlag;
    public boolean pendingSound;
    public Image[] images;
    public boolean[] imageLoaded;
    byte[] spriteIds;
    short[] spriteX;
    short[] spriteY;

    public String[] wrapText(String text, Font font, int width) {
        // step1. firstly,get the whole string's width
        int textWidth = textWidth(text, font);

        // special case for when the arg width is less than the max character width in text
        if (width < maxCharWidth(text, font) || textWidth == 0)
            return new String[]{" "};

        char[] splitters = new char[10];
        splitters[0] = '\n';
        splitters[1] = ' ';
        splitters[2] = ',';
        splitters[3] = '?';
        splitters[4] = '-';
        splitters[5] = ':';
        splitters[6] = ';';
        splitters[7] = '/';
        splitters[8] = '.';
        splitters[9] = '!';

        String tmpStr = "";
        int lineWidth = 0;
        int splitIdx = -1;
        int newLineIdx = 0;
        int lines = 0;
        int wordWidth = 0;
        int onceAppendIdx = -1;
        int tmpIdx = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // When the char is a newline and the current line still fits, the line's end was reached,
            // so we could get new line for next adding in.
            if (c == '\n' && i != text.length() - 1 && lineWidth <= width) {
                tmpStr = tmpStr + text.substring(newLineIdx, i) + "\n";
                lines = lines + 1;
                newLineIdx = i + 1;

                // When a space follows the newline, skip it for better user vision.
                if (text.charAt(i + 1) == ' ' && i + 1 != text.length() - 1) {
                    i = i + 2;
                    newLineIdx = i;
                }

                splitIdx = -1;
                lineWidth = font.charWidth(text.charAt(i));
                if (lineWidth <= width && onceAppendIdx == -1)
                    tmpIdx = i;
            } else {
                lineWidth += font.charWidth(c);
                if (onceAppendIdx == -1)
                    wordWidth += font.charWidth(c);

                if (lineWidth <= width && onceAppendIdx == -1)
                    tmpIdx = i;

                // if the last char is out of the range,
                // we need split the last remaining chars.
                if (lineWidth > width && i == text.length() - 1)
                    onceAppendIdx = i;

                // when the [lineWidth] is out of the max line width (double width)
                // we need split up to leave the word be complete for user reading pleasure
                if (lineWidth > width * 2 || (lineWidth > width && splitIdx == -1) || onceAppendIdx != -1) {
                    if (splitIdx == -1) {
                        tmpStr = tmpStr + text.substring(newLineIdx, i);
                        newLineIdx = i;
                    } else {
                        // means that current line we should append the next temporary char,this case disPlay when the word is extra long
                        if (newLineIdx == splitIdx) {
                            tmpIdx++;
                            tmpStr = tmpStr + text.substring(newLineIdx, tmpIdx);
                            newLineIdx = tmpIdx;
                            i = tmpIdx;
                        } else {
                            if (splitIdx >= newLineIdx) {
                                // to ascertain that current line have enough width to append the last word(remains),
                                // a trailing space is not counted in the word's width
                                if (onceAppendIdx != -1 && text.charAt(onceAppendIdx) == ' ' && wordWidth - font.charWidth(' ') <= width)
                                    wordWidth -= font.charWidth(' ');
                                if (wordWidth > width) {
                                    tmpIdx++;
                                    tmpStr = tmpStr + text.substring(newLineIdx, tmpIdx);
                                    newLineIdx = tmpIdx;
                                    i = tmpIdx;
                                } else {
                                    splitIdx++;// included append last char
                                    tmpStr = tmpStr + text.substring(newLineIdx, splitIdx);
                                    newLineIdx = splitIdx;
                                    i = splitIdx;
                                }
                            } else {
                                tmpStr = tmpStr + text.substring(splitIdx, newLineIdx);
                                splitIdx++;
                            }
                        }
                        splitIdx = -1;
                        onceAppendIdx = -1;
                        tmpIdx = 0;
                        wordWidth = 0;
                    }
                    if (text.charAt(i) == ' ' && i != text.length() - 1) {
                        i++;
                        newLineIdx = i;
                    }

                    lineWidth = font.charWidth(text.charAt(i));
                    if (lineWidth <= width && onceAppendIdx == -1)
                        tmpIdx = i;
                    tmpStr = tmpStr + "\n";
                    lines = lines + 1;
                }
            }

            //judge the splitIdx char step1.
            for (int i2 = 0; i != text.length() - 1 && i2 < splitters.length; i2++) {
                if (text.charAt(i) == splitters[i2]) {
                    if (lineWidth <= width) {
                        if (text.charAt(i) == '\n')
                            splitIdx = i + 1;
                        else
                            splitIdx = i;

                        wordWidth = 0;
                        onceAppendIdx = -1;
                    } else if (splitIdx != -1)
                        onceAppendIdx = i;
                }
            }

            if (i == text.length() - 1) {
                tmpStr = tmpStr + text.substring(newLineIdx, i + 1);
                lines++;
                tmpStr = tmpStr + "\n";
            }
        }

        String[] textArr = new String[lines];
        lineCount = lines;
        int textIdx = 0;
        int breakIdx = 0;
        for (int i = 0; i < tmpStr.length(); i++) {
            if (tmpStr.charAt(i) == '\n')
                if (textIdx < textArr.length) {
                    textArr[textIdx] = tmpStr.substring(breakIdx, i);
                    breakIdx = i + 1;
                    textIdx++;
                }
        }

        return textArr;
    }

    /**
     * paint the text to screen
     */
    public void paintText(Graphics g) {
        // firstly, paint the menu first  
        paintBox(g);

        // paint the text into the menu box painted already
        drawLines(g, itemNamesAll);
    }

    public short[] layoutBox(String str, Font font, short delYAt) {
        // get the baseY,which determine the output y of the text in the dialog box
        int delY = animX;
        // parse the text width
        int strW = textWidth(str, font);
        int strH = font.getHeight();
        short wTime = 1;
        short textWidth = (short) (screenWidth2 - 45 - 1 - 8);
        short textHeight = (short) (screenHeight2 - 8);
        if (screenWidth2 <= screenHeight2) {
            textHeight = (short) (textWidth / 4 * 3);
        }
        hitX = (short) (textHeight / (strH + 1));
        short lineNum;
        if (strW > textWidth / 2 && (countWords(str) != 1 || strW > textWidth))
        {
            lineNum = textWidth;
            wTime = 10;
        } else {
            lineNum = maxLineWidth(str, font);
        }

        // caculate the count line
        short lineCount = (short) (strW / lineNum);
        if (strW % lineNum > 0) {
            lineCount++;
        }
        if (lineCount > hitX) {
            lineCount = hitX;
        }
        lineCount = (short) (lineCount * wTime);

        if (lineCount == 1)
            boxRect[4] = (short) strW;
        else {
            if (lineCount < 10)
                boxRect[4] = lineNum;
            else {
                lineCount /= 10;
                boxRect[4] = textWidth;
            }
        }
        //对于img画在数列的单数位的处理
        boxRect[4] = (short) (boxRect[4] % 2 > 0 ? boxRect[4] + 1 : boxRect[4]);
        //further:we get the box's height
        boxRect[3] = (short) (lineCount * (strH + 1) - 1 + 8 - (2 * 7));
        //判断是否满足边框所需
        if (boxRect[3] < 7) {
            boxOffsetY = (7 - boxRect[3]) / 2;
            boxRect[3] = 7;
        }
        short addH = (short) (boxRect[3] - 7);
        boxRect[2] = (short) (boxRect[4] - 8);
        if (boxRect[2] < 0)
            boxRect[2] = 0;

        // determine the [dialog] show x y pos
        // when [delYAt]==-1,it display at the most center
        if (delYAt == -1) {
            boxRect[0] = (short) (0 + (screenWidth2 - boxRect[4]) / 2);
            boxRect[1] = (short) ((screenHeight2 - boxRect[3] - 14) / 2);
        } else {
            boxRect[0] = 44;
            boxRect[1] = (short) ((delY - addH));
        }
        if (boxRect[1] < 0) {
            boxRect[1] -= boxRect[1];
        }
        boxRect[5] = lineCount;
        return boxRect;
    }

    /**
     * paint the dialog box frame and its scroll arrows
     */
    public void paintBox(Graphics g) {
        //绘制左边缘区域
        spriteIds[30] = 0;
        spriteX[30] = boxRect[0];
        spriteY[30] = boxRect[1];
        drawSprite(g, 30);
        for (int i = 0; i < boxRect[2]; i++) {
            g.setClip(boxRect[0] + 7 + i, boxRect[1], 1, 7);
            g.drawImage(images[45], boxRect[0] + i + 1, boxRect[1], 20);
            g.setClip(boxRect[0] + 7 + i, boxRect[1] + boxRect[3] + 7, 1, 7);
            g.drawImage(images[45], boxRect[0] + 7 + i, boxRect[1] + boxRect[3] - 7, 20);
        }
        for (int i = 0; i < boxRect[3]; i++) {
            g.setClip(boxRect[0], boxRect[1] + 7 + i, 7, 1);
            g.drawImage(images[45], boxRect[0], boxRect[1] + i + 1, 20);
            g.setClip(boxRect[0] + 7 + boxRect[2], boxRect[1] + 7 + i, 7, 1);
            g.drawImage(images[45], boxRect[0] + 7 + boxRect[2], boxRect[1] + i - 7 + 1, 20);
        }
        spriteIds[30] = 3;
        spriteX[30] = boxRect[0];
        spriteY[30] = (short) (boxRect[1] + boxRect[3] + 7);
        drawSprite(g, 30);
        drawSprite(g, 30);
        spriteIds[30] = 1;
        spriteX[30] = (short) (boxRect[0] + 7 + boxRect[2]);
        spriteY[30] = boxRect[1];
        drawSprite(g, 30);
        spriteIds[30] = 2;
        spriteX[30] = (short) (boxRect[0] + 7 + boxRect[2]);
        spriteY[30] = (short) (boxRect[1] + boxRect[3] + 7);
        drawSprite(g, 30);
        g.setColor(0xffffff);
        g.fillRect(boxRect[0] + 7, boxRect[1] + 7, boxRect[2], boxRect[3]);
        if (dirty && lineCount > animTotal) {
            if (animStep >= lineCount - 1)
                drawArrow(g, 0);
            else if (animStep < animTotal)
                drawArrow(g, 1);
            else
                drawArrow(g, 2);
        }
    }

    /**
     * draw the arrow which indicate the dialog and list which a part
     */
    private void drawArrow(Graphics g, int isDown) {
        g.setColor(0);
        int xStart = boxRect[0] + 14 + boxRect[2] - 2;
        if (isDown == 0 || isDown == 2) {
            int yStart = boxRect[1] + 7 + 3;
            for (int i = 0; i < 3; i++) {
                g.drawLine((xStart - 5) + i + 0, yStart - i + 0, (xStart - 1) - i + 0, yStart - i + 0);
            }
        }
        if (isDown == 1 || isDown == 2) {
            int yStart = (boxRect[1] + boxRect[3] + 7) - 3;
            for (int i = 0; i < 3; i++) {
                g.drawLine((xStart - 5) + i + 0, yStart + i + 0, (xStart - 1) - i + 0, yStart + i + 0);
            }

        }
    }

    private boolean advanceText() {
        // judge whether the cache-text-list is valid
        if (itemNamesAll == null || itemNames == null)
            return false;

        // reach the end
        if (animStep >= lineCount) {
            dirty = true;
            return false;
        }

        // reach the end char of every line
        if (charIndex == itemNamesAll[animStep].length()) {
            // slide the screen to display
            animStep++;

            // when reach the end line,end the showing
            if (animStep >= lineCount) {
                dirty = true;
                needsRedraw = true;
                return false;
            }

            // newLine to store the displayed stuff
            itemNames[animStep] = new String();
            charIndex = 0;
        } else {
            char c = itemNamesAll[animStep].charAt(charIndex);
            if (itemNames[animStep] != null) {
                itemNames[animStep] = itemNames[animStep] + c;
                charIndex++;
            }
        }

        //we need redraw,adapt for frame update
        needsRedraw = true;
        return true;
    }

    /**
     * display the text after the parse
     */
    public void drawLines(Graphics g, String[] itemNames) {
        if (itemNames == null)
            return;

        // define the index of a line
        int i = 0;

        // set screen text's fontSize and textColor
        g.setFont(textFont);
        g.setColor(0);

        // just same with a trick for when all the lines are displayed
        if (animStep == itemNames.length)
            animStep = itemNames.length - 1;

        // draw up to [animTotal] lines, counting back from [animStep]
        for (; i < animTotal; i++) {
            if (i < itemNames.length) {
                if (animStep - i < 0)
                    continue;

                // center the line horizontally in the box
                int xOffset = (boxRect[4] - textWidth(itemNames[animStep - i], textFont)) / 2;

                g.drawString(this.itemNames[animStep - i], textX + xOffset + 0, boxOffsetY + textY - (i * lineHeight), 20);
            }
        }
    }

    public void initReels() {
        int i = 0;
        leftReel = new int[(screenHeight2 - 28 - 2 - 21 - 18) / 18 + 1];
        for (; i < leftReel.length; i++) {
            if (cityX < i + 1)
                leftReel[i] = -1;
        }
        rightReel = new int[(screenHeight2 - 28 - 2 - 21 - 18) / 18 + 1];
        for (i = 0; i < rightReel.length; i++) {
            if (cityY < i + 1)
                rightReel[i] = -1;
        }
    }

    //slot machine update
    public void updateReels() {
        handleKeys();

        if (buildMode) {
            //begin to scroll
            if (scrollLimitY > 0) {
                scrollLimitY--;
                rightChoice++;
                if (rightChoice > 2) {
                    rightChoice = 0;
                }
                cellIndexCount++;
                if (cellIndexCount >= frameIds.length)//后面所有的都显示过一次以后
                    cellIndexCount = 0;//从头开始
                leftReel[0] = frameIds[cellIndexCount];
                rightReel[0] = frameIds[cellIndexCount];
            }//scroll finished, decide the result
            else if (scrollLimitY == 0) {
                switch (rightChoice) {
                    case (0):
                        requestPlay(41);
                        break;
                    case (1):
                        requestPlay(42);
                        break;
                    case (2):
                        requestPlay(43);
                        break;
                }
                switch (leftChoice) {
                    case 0:
                        if (rightChoice == 1) {
                            cityX--;
                            leftSideFlag = true;
                        }
                        else if (rightChoice == 2) {
                            cityY--;
                            leftSideFlag = false;
                        }
                        break;
                    case 1:
                        if (rightChoice == 2) {
                            cityX--;
                            leftSideFlag = true;
                        }
                        else if (rightChoice == 0) {
                            cityY--;
                            leftSideFlag = false;
                        }
                        break;
                    case 2:
                        if (rightChoice == 0) {
                            cityX--;
                            leftSideFlag = true;
                        }
                        else if (rightChoice == 1) {
                            cityY--;
                            leftSideFlag = false;
                        }
                        break;
                }
                drawOffsetX = 30;
                scrollLimitY = -1;
            }

            if (drawOffsetX > 0) {
                drawOffsetX--;
                if (drawOffsetX > 15) {
                    cellIndexCount++;
                    if (cellIndexCount >= choiceSequences[0].length)
                        cellIndexCount = 0;
                    leftReel[0] = choiceSequences[leftChoice][cellIndexCount];
                    rightReel[0] = choiceSequences[rightChoice][cellIndexCount];
                    if (drawOffsetX - 1 == 15)
                        cellIndexCount = 0;
                    pendingSound = true;
                }
                else {
                    if (leftChoice != rightChoice) {
                        cellIndexCount++;
                        if (leftSideFlag) {
                            if (pendingSound) {
                                if (cityX > 0)
                                    requestPlay(45);
                                else
                                    requestPlay(17);
                                pendingSound = false;
                            }

                            if (cellIndexCount < frameSequence.length)
                                leftReel[0] = frameSequence[cellIndexCount];
                        } else {
                            if (pendingSound) {
                                if (cityY > 0)
                                    requestPlay(44);
                                else
                                    requestPlay(16);
                                pendingSound = false;
                            }
                            if (cellIndexCount < frameSequence.length)
                                rightReel[0] = frameSequence[cellIndexCount];
                        }
                    }
                }
            } else if (drawOffsetX == 0) {
                buildMode = false;
                if (leftReel[0] == -1) {
                    for (int i = leftReel.length - 1; i >= 0; i--) {
                        if (leftReel[i] != -1) {
                            if (leftReel.length > cityX || i != leftReel.length - 1)
                                leftReel[i] = -1;
                            leftReel[0] = 0;
                            break;
                        }
                    }
                }
                else
                    leftReel[0] = 0;
                if (rightReel[0] == -1) {
                    for (int i = rightReel.length - 1; i >= 0; i--) {
                        if (rightReel[i] != -1) {
                            if (rightReel.length > cityY || i != rightReel.length - 1)
                                rightReel[i] = -1;
                            rightReel[0] = 0;
                            break;
                        }
                    }
                }
                else
                    rightReel[0] = 0;
                if (cityX <= 0 || cityY <= 0) {
                    int i = 0;
                    Order order = null;
                    for (; i < actors.size(); i++) {
                        order = (Order) actors.elementAt(i);
                        if (order.building == cellGrid[cursorY][cursorX] && order.type == 3)
                            break;
                    }
                    if (order != null) {
                        short[] orderCode = new short[3];
                        orderCode[0] = 1;
                        if (cityX > 0) {
                            orderCode[1] = 0;
                            orderCode[2] = 162;
                            order.building.busy = false;
                            order.building.marked = false;
                            order.success = true;
                            order.finished = true;
                            order.complete();
                            energy++;
                        } else if (cityY > 0) {
                            orderCode[1] = 0;
                            orderCode[2] = 161;
                            order.success = false;
                            order.delay = (short) ((7 - 2 * order.owner.level) * 150);
                            order.delayed = true;
                            foodCount++;
                        }
                        commands.addElement(orderCode);
                        enterState(38);
                    }
                }
                drawOffsetX = -1;
            }
        }
    }

    /**
     * handle key input for the reel game
     */
    public void handleKeys() {
        // ignore input while the reels spin
        if (buildMode) {
            fontHeight = 0;
            return;
        }
        if (!dialogOpen) {
            switch (fontHeight) {
                case 52:
                case -3:
                    leftChoice--;
                    if (leftChoice < 0)
                        leftChoice = 2;
                    break;
                case 54:
                case -4:
                    leftChoice++;
                    if (leftChoice > 2)
                        leftChoice = 0;
                    break;
                case 53:
                case -5:
                case -6:
                    requestPlay(40);
                    scrollLimitY = randomInRange(10, 20);
                    buildMode = true;
                    break;
            }
        }
        fontHeight = 0;
    }

    /**
     * draw background and some decorate info
     */
    public void paintBackground(Graphics g) {
        //draw the main background
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth2, screenHeight2);
        int changedX = screenWidth2 / 2 - 72 - (72 * ((screenWidth2 / 2 - 36) / 72 + 1));
        for (int changedY = -18; changedY <= screenHeight2; changedY += 18) {
            for (int drawX = changedX; drawX <= screenWidth2; drawX += 72) {
                spriteIds[0] = 0;
                spriteX[0] = (short) drawX;
                spriteY[0] = (short) changedY;
                drawSprite(g, 0);
            }

            if (changedX == screenWidth2 / 2 - 72 - (72 * ((screenWidth2 / 2 - 36) / 72 + 1)))
                changedX = screenWidth2 / 2 - 36 - (72 * ((screenWidth2 / 2 - 36) / 72 + 1));
            else
                changedX = screenWidth2 / 2 - 72 - (72 * ((screenWidth2 / 2 - 36) / 72 + 1));
        }

        //draw the two reels
        int drawNumX = (screenHeight2 - 28 - 2 - 21 - 18) / 18;
        int baseX = screenWidth2 / 2 - 36 - 10;
        for (int changedDrawNumX = 0; changedDrawNumX <= screenHeight2 - 28 - 2 - 21 - 18; changedDrawNumX += 18) {
            if (leftReel[drawNumX] != -1) {
                spriteIds[45] = (byte) (leftReel[drawNumX]);
                spriteX[45] = (short) baseX;
                spriteY[45] = (short) changedDrawNumX;
                drawSprite(g, 45);
            }
            drawNumX -= 1;
            if (baseX == screenWidth2 / 2 - 36 - 10)
                baseX = screenWidth2 / 2 - 72;
            else
                baseX = screenWidth2 / 2 - 36 - 10;
        }

        drawNumX = (screenHeight2 - 28 - 2 - 21 - 18) / 18;
        baseX = screenWidth2 / 2 + 36 + 10;
        for (int changedDrawNumX = 0; changedDrawNumX <= screenHeight2 - 28 - 2 - 21 - 18; changedDrawNumX += 18) {
            if (rightReel[drawNumX] != -1) {
                spriteIds[46] = (byte) (rightReel[drawNumX]);
                spriteX[46] = (short) baseX;
                spriteY[46] = (short) changedDrawNumX;
                drawSprite(g, 46);
            }
            drawNumX -= 1;
            if (baseX == screenWidth2 / 2 + 36 + 10)
                baseX = screenWidth2 / 2 + 72;
            else
                baseX = screenWidth2 / 2 + 36 + 10;
        }

       //draw the window frames on top of the reels
       int wallY = -12;
       spriteIds[47] = 0;
       spriteX[47] = 0;
       spriteY[47] = -12;
       drawSprite(g, 47);
       int drawTargetX = screenWidth2 - 44;
       spriteIds[47] = 1;
       spriteX[47] = (short) drawTargetX;
       spriteY[47] = -12;
       drawSprite(g, 47);
       drawTargetX = screenWidth2 / 2;
       spriteIds[47] = 0;
       spriteX[47] = (short) drawTargetX;
       spriteY[47] = -12;
       drawSprite(g, 47);
       drawTargetX -= 44;
       spriteIds[47] = 1;
       spriteX[47] = (short) drawTargetX;
       spriteY[47] = -12;
       drawSprite(g, 47);

       //draw the walls
       drawNumX = screenWidth2 / 2 - 6;
       wallY += 81;
       for (; wallY < screenHeight2 - 28 - 60; wallY += 19) {
           spriteIds[48] = 1;
           spriteX[48] = 0;
           spriteY[48] = (short) wallY;
           drawSprite(g, 48);
           spriteIds[48] = 0;
           spriteX[48] = (short) drawNumX;
           spriteY[48] = (short) wallY;
           drawSprite(g, 48);
           spriteIds[48] = 1;
           spriteX[48] = (short) ((drawNumX) + 6);
           spriteY[48] = (short) wallY;
           drawSprite(g, 48);
           spriteIds[48] = 0;
           spriteX[48] = (short) (screenWidth2 - 6);
           spriteY[48] = (short) wallY;
           drawSprite(g, 48);
       }
       drawNumX = screenHeight2 - 28 - 21;
       for (drawTargetX = 12; drawTargetX < screenWidth2; drawTargetX += 63) {
           spriteIds[51] = 0;
           spriteX[51] = (short) drawTargetX;
           spriteY[51] = (short) drawNumX;
           drawSprite(g, 51);
       }

       //draw the corner walls
       drawNumX = screenHeight2 - 28 - 60;
       spriteIds[49] = 0;
       spriteX[49] = -12;
       spriteY[49] = (short) drawNumX;
       drawSprite(g, 49);
       spriteIds[49] = 0;
       spriteX[49] = (short) (screenWidth2 - 12);
       spriteY[49] = (short) drawNumX;
       drawSprite(g, 49);
       drawTargetX = screenWidth2 / 2 - 12;
       spriteIds[49] = 0;
       spriteX[49] = (short) drawTargetX;
       spriteY[49] = (short) drawNumX;
       drawSprite(g, 49);

       //draw the floor
       int changedY = screenHeight2 - 28 - 2;
       g.setColor(0x36271E);
       g.fillRect(0, changedY, screenWidth2, screenHeight2 - changedY);

       for (changedX = 0; changedX < screenWidth2; changedX += 20) {
           spriteIds[52] = 0;
           spriteX[52] = (short) changedX;
           spriteY[52] = (short) changedY;
           drawSprite(g, 52);
       }
       changedX = screenWidth2 / 2 - 3;
       changedY += 2;
       for (; changedY < screenHeight2; changedY += 13) {
           spriteIds[53] = 0;
           spriteX[53] = (short) changedX;
           spriteY[53] = (short) changedY;
           drawSprite(g, 53);
       }

       int initY = screenHeight2 - 28;
       for (changedX = 0; changedX < 3; changedX++) {
           if (changedX == leftChoice) {
               spriteIds[19] = 0;
               spriteX[19] = (short) (((screenWidth2 / 2 - 84) / 2) + 28 * changedX);
               spriteY[19] = (short) initY;
               drawSprite(g, 19);
           }
           spriteIds[17] = (byte) (cellIndexes[changedX]);
           spriteX[17] = (short) ((((screenWidth2 / 2 - 84) / 2) + 28 * changedX) + 2);
           spriteY[17] = (short) (initY + 2);
           drawSprite(g, 17);
       }
       drawNumber(g, cityX, 0, (initY - 2 - 10) - 0, 55);
       initY = screenHeight2 - 28;
       drawTargetX = screenWidth2 / 2 + ((screenWidth2 / 2 - 84) / 2);
       for (changedX = 0; changedX < 3; changedX++) {
           if ((changedX == rightChoice) && buildMode) {
               spriteIds[19] = 0;
               spriteX[19] = (short) (drawTargetX + 28 * changedX);
               spriteY[19] = (short) initY;
               drawSprite(g, 19);
           }
           spriteIds[17] = (byte) (cellIndexes[changedX]);
           spriteX[17] = (short) ((drawTargetX + 28 * changedX) + 2);
           spriteY[17] = (short) (initY + 2);
           drawSprite(g, 17);
       }
       drawNumber(g, cityY, ((screenWidth2 - 0) - 7), (initY - 2 - 10) - 0, 55);
    }

    public short[] readShortArray(InputStream is)
            throws Exception{
        byte[] arrayOfByte = new byte[2];
        is.read(arrayOfByte, 0, 2);
        short s1 = (short)((arrayOfByte[0] << 8 & 0xFF00) | arrayOfByte[1] & 0xFF);
        short[] arrayOfShort = new short[s1];
        for (int s2 = 0; s2 < s1; s2++){
            is.read(arrayOfByte, 0, 2);
            arrayOfShort[s2] = (short)((arrayOfByte[0] << 8 & 0xFF00) | arrayOfByte[1] & 0xFF);
        }
        return arrayOfShort;
    }


    /**
     * set all 65 entries of [imageLoaded] to true
     */
    public void resetKeyFlags() {
        for (int i = 0; i < 65; i++)
            imageLoaded[i] = true;
    }
}
