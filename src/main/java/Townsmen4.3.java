import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Townsmen4 extends MIDlet implements PlayerListener {

  static int[][] actionTable;

  public static int currentScreen;

  public int selectedIndex = -1;

  static byte[] tileData;

  private Vector historyStack;

  private Vector eventList;

  public static byte[] flags;

  int loadedValue;

  static byte[][] tileData2;

  public static int screenWidth;

  public static int screenHeight;

  public byte[] animFrames;

  public byte animIndex;

  public byte[] keyDeltaY;

  public byte keyDeltaYIndex;

  public static int focusIndex;

  public int cursorX2;

  public int cursorY2;

  public int decodedHigh;

  public int itemIndex;

  int textScroll;

  int textScrollDir;

  int dragX;

  int dragY;

  int itemScrollDir;

  int itemScrollPause;

  public String[] lines;

  public int lineOffset;

  private String[] itemNames;

  private String[] itemNamesAll;

  private int charIndex;

  private int textX;

  private int textY;

  private int lineHeight;

  private boolean dirty;

  private short hitX;

  private short animSprite;

  private int boxOffsetY;

  private int animStep;

  private int animTotal;

  private boolean needsRedraw;

  private int animX;

  public short[] boxRect;

  int animFrame;

  byte[] spriteIds;

  short[] spriteX;

  short[] spriteY;

  static int screenWidth2;

  static int screenHeight2;

  public static Font menuFont;

  public static Font textFont;

  public String errorText;

  public Building backTarget;

  byte[] byteBuffer;

  public int introStep;

  static int indexOfValue(int row, int value) {
    if (row >= 0 && row < actionTable.length) {
      int[] entries = actionTable[row];
      for (int offset = 0; offset < entries.length; offset += 4) {
        if (entries[offset + 0] == value) return offset / 4;
      }
      return -1;
    }
    return -1;
  }

  static void insertEntry(int index, int pos, int value0, int value1, int value2, int value3) {
  if (index >= 0 && index < actionTable.length) {
    int[] entries = actionTable[index];
    int offset = pos * 4;
    if (offset >= 0 && offset <= entries.length) {
      int[] newEntries = new int[entries.length + 4];
      if (offset == 0) {
        System.arraycopy(entries, 0, newEntries, 4, entries.length);
      } else if (offset == entries.length) {
        System.arraycopy(entries, 0, newEntries, 0, entries.length);
      } else {
        System.arraycopy(entries, 0, newEntries, 0, offset);
        System.arraycopy(entries, offset, newEntries, offset + 4, entries.length - offset);
      }
      newEntries[offset + 0] = value0;
      newEntries[offset + 1] = value1;
      newEntries[offset + 2] = value2;
      newEntries[offset + 3] = value3;
      actionTable[index] = newEntries;
    }
  } else {
    return;
  }
  }

  public static int scaleX(int i) {
    return i + 0;
  }

  public static int scaleY(int i) {
    return i + 0;
  }

  public void drawStyledText(Graphics graphics, String text, int x, int y, int fillColor, int topColor, int bottomColor, int outlineColor, int anchor) {
    if (fillColor == topColor && fillColor == bottomColor) drawOutlinedText(graphics, text, x, y, fillColor, outlineColor, anchor);
    else drawClippedText(graphics, text, x, y, fillColor, topColor, bottomColor, outlineColor, anchor);
  }

  // Draws the outlined text, then recolours its top third and its bottom third through clipping.
  public void drawClippedText(Graphics graphics, String string, int anchorx, int anchory,
      int fillColor, int topColor, int bottomColor, int outlineColor, int anchor) {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipW = graphics.getClipWidth() - 1;
    int clipH = graphics.getClipHeight();
    int bandX = anchorx;
    int bandY = anchory;
    int bandW = menuFont.stringWidth(string) > clipW ? clipW : menuFont.stringWidth(string);
    int bandH = menuFont.getHeight() / 3;
    if (bandX < clipX) {
      bandX = clipX;
      bandW = clipW;
    } else if (bandX > clipX + clipW) {
      bandX = clipX + clipW;
      bandW = clipW - (clipX - bandX);
    }
    if (bandY < clipY) {
      bandH -= clipY - bandY;
      bandY = clipY;
    } else if (bandY >= clipY + clipH - bandH && bandY <= clipY + clipH) bandH = clipY + clipH - bandY - 1;
    else if (bandY > clipY + clipH) {
      bandY = clipY + clipH;
      bandH = 0;
    }
    drawOutlinedText(graphics, string, anchorx, anchory, fillColor, outlineColor, anchor);
    graphics.setColor(topColor);
    graphics.setClip(bandX, bandY, bandW, bandH + 1);
    graphics.drawString(string, anchorx, anchory, anchor);
    bandH = menuFont.getHeight() / 3;
    bandY = anchory + bandH * 2;
    if (bandY < clipY) {
      bandH -= clipY - bandY;
      bandY = clipY;
    } else if (bandY >= clipY + clipH - bandH && bandY <= clipY + clipH) bandH = clipY + clipH - bandY;
    else if (bandY > clipY + clipH) {
      bandY = clipY + clipH;
      bandH = 0;
    }
    graphics.setColor(bottomColor);
    graphics.setClip(bandX, bandY, bandW, bandH);
    graphics.drawString(string, anchorx, anchory, anchor);
    graphics.setClip(clipX, clipY, clipW + 1, clipH);
  }

  public void drawOutlinedText(Graphics graphics, String text, int x, int y, int fillColor, int outlineColor,
                               int anchor) {
    graphics.setColor(outlineColor);
    graphics.drawString(text, x - 1, y - 1, anchor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x + 1, y - 1, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.drawString(text, x - 1, y + 1, anchor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.setColor(fillColor);
    graphics.drawString(text, x, y, anchor);
  }

  public void drawBackground(Graphics graphics) {
    graphics.setColor(7977208);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(11458559);
    graphics.fillRect(50, 0, screenWidth - 50, screenHeight);
    spriteIds[40] = 0;
    spriteX[40] = (short)0;
    spriteY[40] = (short)(screenHeight2 - 204);
    drawSprite(graphics, 40);
    if (animFrames[animIndex] != -1) {
      spriteIds[39] = animFrames[animIndex];
      spriteX[39] = (short)0;
      spriteY[39] = (short)(screenHeight2 - 204);
      drawSprite(graphics, 39);
    }
    animIndex++;
    animIndex = (byte)(animIndex % animFrames.length);
    if (keyDeltaY[keyDeltaYIndex] != -1) {
      spriteIds[43] = keyDeltaY[keyDeltaYIndex];
      spriteX[43] = (short)0;
      spriteY[43] = (short)(screenHeight2 - 204);
      drawSprite(graphics, 43);
    }
    keyDeltaYIndex++;
    keyDeltaYIndex = (byte)(keyDeltaYIndex % keyDeltaY.length);
    spriteIds[41] = 0;
    spriteX[41] = (short)50;
    spriteY[41] = (short)(screenHeight2 - 54);
    drawSprite(graphics, 41);
    spriteIds[38] = 0;
    spriteX[38] = (short)((screenWidth2 - (screenWidth2 - 142) / 2));
    spriteY[38] = (short)0;
    drawSprite(graphics, 38);
    drawList(graphics, currentScreen);
  }

  public void drawList(Graphics graphics, int row) {
    int count = actionTable[row].length / 4;
    itemIndex = 0;
    int textDrawn = 0;
    for (int item = 0; item < count; item++) {
      switch (actionTable[row][item * 4 + 2]) {
      case 1:
      case 2:
      case 3:
        drawListItem(graphics, row, item, 1);
        if (row == 22) {
          for (int k = 1; k < byteBuffer[1] + 1; k++) drawListItem(graphics, row, item, k + 1);
        } else if (row == 19) {
          for (int k = 1; k < 6; k++) drawListItem(graphics, row, item, k + 1);
        }
        break;
      case 4:
        if (textDrawn == 0) {
          drawTextBlock(graphics);
          textDrawn = 1;
        }
        break;
      case 5:
      case 6:
        drawIcon(graphics, row, item);
        break;
      case 0:
        drawTitle(graphics, row);
      }
    }
    drawScrollArrows(graphics, row);
  }

  public void drawTitle(Graphics graphics, int row) {
    if (actionTable[row][0] > -1) {
      int y = 57 + (menuFont.getHeight() - menuFont.getBaselinePosition()) / 2;
      String title = getString(actionTable[row][0]);
      int x = scaleX((screenWidth - 50) / 2 + 50 - textWidth(title, menuFont) / 2);
      graphics.setClip(-1, y - 1, screenWidth + 2, menuFont.getHeight() + 2);
      if (textWidth(title, menuFont) + 2 > graphics.getClipWidth()) {
        x = graphics.getClipX() + 1;
        if (dragX > 0) {
          dragX--;
          textScrollDir = 0;
        } else if (x + textScroll <= x - (textWidth(title, menuFont) + 2 - graphics.getClipWidth())) {
          if (textScrollDir < 0) {
            dragX = 15;
            textScrollDir = 0;
          } else textScrollDir = 1;
        } else if (x + textScroll >= x) {
          if (textScrollDir > 0) {
            dragX = 15;
            textScrollDir = 0;
          } else textScrollDir = -1;
        }
        textScroll += textScrollDir;
      } else if (textWidth(title, menuFont) + 2 + scaleX((screenWidth - 50) / 2 + 50 - textWidth(title, menuFont) / 2) > graphics.getClipWidth()) {
        if (dragX > 0) {
          dragX--;
          textScrollDir = 0;
        } else if (x + textScroll <= x - (textWidth(title, menuFont) + 2 + scaleX((screenWidth - 50) / 2 + 50 - textWidth(title, menuFont) / 2) - graphics.getClipWidth())) {
          if (textScrollDir < 0) {
            dragX = 15;
            textScrollDir = 0;
          } else textScrollDir = 1;
        } else if (x + textScroll >= x) {
          if (textScrollDir > 0) {
            dragX = 15;
            textScrollDir = 0;
          } else textScrollDir = -1;
        }
        textScroll += textScrollDir;
      }
      drawStyledText(graphics, title, x + textScroll, y, 20639, 20639, 20639, 16777215, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  public void drawListItem(Graphics graphics, int screen, int listItem, int choice) {
    int y = 57 + 19 * (itemIndex - cursorX2) + menuFont.getHeight() / 2 + (menuFont.getHeight() - menuFont.getBaselinePosition()) / 2 - 0;
    int iconInfo = -1;
    if (actionTable[screen][0] > -1) y += menuFont.getHeight() + 0;
    String label = getString(actionTable[screen][listItem * 4 + 0]);
    if (screen == 22) label = getString(123) + " " + choice;
    else if (screen == 19) label = getString(252) + " " + choice;
    int labelX = 55;
    if (y + 19 <= scaleY(screenHeight - 16) && itemIndex >= cursorX2) {
      if (actionTable[screen][listItem * 4 + 2] == 3) {
        int checkFrame = 1;
        if (getFlag(listItem - 1) == 1) checkFrame = 0;
        labelX = 55;
        spriteIds[42] = (byte)checkFrame;
        spriteX[42] = (short)labelX;
        spriteY[42] = (short)(y + (menuFont.getHeight() + 0 - 14) / 2);
        drawSprite(graphics, 42);
        labelX += 19;
      } else if (actionTable[screen][listItem * 4 + 2] == 2) {
        iconInfo = actionTable[screen][listItem * 4 + 4 - 1];
        // bits 8-15 set to 255 mark an icon; the low byte is the image index
        if (iconInfo > 0 && (iconInfo >> 8 & 0xff) == 255) {
          Image image = ImageCache.getImage(iconInfo & 0xff);
          graphics.drawImage(image, 55, y + (menuFont.getHeight() + 2) / 2 + 0, 6);
          labelX = 55 + (image.getWidth() + 5);
        }
      }
      if (actionTable[screen][listItem * 4 + 2] == 3) graphics.setClip(labelX - 1, y - 1, screenWidth - 1 - 19 - 55, menuFont.getHeight() + 2);
      else if (actionTable[screen][listItem * 4 + 2] == 2 && iconInfo > 0 && (iconInfo >> 8 & 0xff) == 255) graphics.setClip(labelX - 1, y - 1, screenWidth - 1 - 19 - 55, menuFont.getHeight() + 2);
      else graphics.setClip(-1, y - 1, screenWidth + 2, menuFont.getHeight() + 2);
      if (textWidth(label, menuFont) + 2 > graphics.getClipWidth()) labelX = graphics.getClipX() + 1;
      if (focusIndex == itemIndex) {
        if (textWidth(label, menuFont) + 2 + 55 > graphics.getClipWidth()) {
          if (itemScrollPause > 0) {
            itemScrollPause--;
            itemScrollDir = 0;
          } else if (labelX + dragY <= labelX - (textWidth(label, menuFont) + 2 + 55 - graphics.getClipWidth())) {
            if (itemScrollDir < 0) {
              itemScrollPause = 15;
              itemScrollDir = 0;
            } else itemScrollDir = 1;
          } else if (labelX + dragY >= labelX) {
            if (itemScrollDir > 0) {
              itemScrollPause = 15;
              itemScrollDir = 0;
            } else itemScrollDir = -1;
          }
          dragY += itemScrollDir;
        }
        if (listItem == indexOfValue(currentScreen, 271)) {
          drawStyledText(graphics, label, labelX + dragY, y, 16771584, 16771584, 16771584, 16711680, 20);
        } else {
          drawStyledText(graphics, label, labelX + dragY, y, 16711680, 16711680, 16711680, 16771584, 20);
        }
      } else if (listItem == indexOfValue(currentScreen, 271)) {
        drawStyledText(graphics, label, labelX, y, 16771584, 16771584, 16771584, 16711680, 20);
      } else {
        drawStyledText(graphics, label, labelX, y, 16777215, 16777215, 16777215, 20639, 20);
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    itemIndex++;
  }

  public void drawTextBlock(Graphics graphics) {
    drawLines(graphics, lines, (screenHeight - 57 - menuFont.getHeight() - 16 - 5) / (menuFont.getHeight() + 2), 55, 57 + menuFont.getHeight() + 5, menuFont.getHeight() + 2, 16777215, 16777215, 16777215, 20639, 20);
  }

  public void drawLines(Graphics g, String[] lines, int lineCount, int x, int y,
                               int lineHeight, int color0, int color1, int color2, int color3, int anchor) {
    lineCount = lines.length < lineCount ? lines.length : lineCount;
    for (int i = 0; i < lineCount; i++) {
      drawStyledText(g, lines[i + lineOffset], x, y + lineHeight * i, color0, color1, color2, color3, anchor);
    }
  }

  public void drawIcon(Graphics graphics, int row, int index) {
    int x = 0;
    switch (actionTable[row][index * 4 + 2]) {
    case 5:
      x = 1;
      break;
    case 6:
      x = scaleX(screenWidth) - 14 - 1;
      break;
    }
    spriteIds[42] = (byte)(actionTable[row][index * 4 + 3]);
    spriteX[42] = (short)x;
    spriteY[42] = (short)(scaleY(screenHeight) - 14 - 1);
    drawSprite(graphics, 42);
  }

  public void drawScrollArrows(Graphics graphics, int row) {
    int i = scaleY(screenHeight) - 14 - 1;
    if ((focusIndex != 0 && countChoices(row) > 0 && actionTable[row][1] == 0) || (lineOffset != 0 && actionTable[row][1] == 1)) {
      spriteIds[42] = (byte)4;
      spriteX[42] = (short)(scaleX(screenWidth / 2) - 14);
      spriteY[42] = (short)i;
      drawSprite(graphics, 42);
    }
    if ((focusIndex != countChoices(row) - 1 && countChoices(row) > 0 && actionTable[row][1] == 0) || (lineOffset != lines.length - (screenHeight - 57 - menuFont.getHeight() - 16 - 5) / (menuFont.getHeight() + 2) && lines.length > (screenHeight - 57 - menuFont.getHeight() - 16 - 5) / (menuFont.getHeight() + 2) && actionTable[row][1] == 1)) {
      spriteIds[42] = (byte)3;
      spriteX[42] = (short)(scaleX(screenWidth / 2));
      spriteY[42] = (short)i;
      drawSprite(graphics, 42);
    }
  }

  public boolean storeExists(int storeId) {
    RecordStore re = null;
    try {
      re = RecordStore.openRecordStore("ByteStorage" + storeId, false);
    } catch (Exception e) {
      return false;
    }
    if (re != null) {
      try {
        re.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return true;
  }

  private void deleteStore(int storeId) {
    if (!storeExists(storeId)) return;
    try {
      RecordStore re = RecordStore.openRecordStore("ByteStorage" + storeId, false);
      if (re.getNumRecords() == 1) re.deleteRecord(1);
      re.closeRecordStore();
      RecordStore.deleteRecordStore("ByteStorage" + storeId);
    } catch (Exception e) {
    }
  }

  private byte[] loadBytes(int storeId) {
    return readRecord(storeId, false);
  }

  private byte[] readRecord(int recordId, boolean existingOnly) {
    byte[] buffer = null;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("ByteStorage" + recordId, false);
      buffer = rs.getRecord(1);
    } catch (Exception e) {
      buffer = new byte[1];
      buffer[0] = 0;
    }
    if (rs != null) {
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return buffer;
  }

  private int saveBytes(byte[] data, int storeId) {
    return writeRecord(data, storeId, -1, false);
  }

  // Returns 0 on success, 1 on error, 2 when storage is short.
  private int writeRecord(byte[] data, int recordId, int override,
                          boolean existingOnly) {
    int result = 0;
    RecordStore rs = null;
    boolean bCreated = false;
    try {
      rs = RecordStore.openRecordStore("ByteStorage" + recordId, true);
      if (rs.getNumRecords() < 1) {
        rs.addRecord(data, 0, 1);
        bCreated = true;
      }
      if (rs.getSizeAvailable() < data.length * 2) {
        result = 2;
      } else {
        rs.setRecord(1, data, 0, data.length);
        bCreated = false;
      }
    } catch (Exception e) {
      String message = e.getMessage();
      if (message != null && message.compareTo(
          "javax/microeditions/rms/RecordStoreNotFoundException") == 0)
        result = 2;
      else result = 1;
    }
    if (rs != null) {
      try {
        rs.closeRecordStore();
        if (bCreated) {
          deleteStore(recordId);
        }
      } catch (Exception e) {
      }
    }
    return result;
  }

  public void pushState(int listId) {
    historyStack.addElement(new Integer(listId));
    // low 4 bits: focus index, next 4 bits: list scroll offset
    int value = focusIndex | (cursorX2 << 4);
    eventList.addElement(new Integer(value));
  }

  private int popState() {
    int listId = ((Integer) historyStack.lastElement()).intValue();
    historyStack.removeElementAt(historyStack.size() - 1);
    cursorY2 = ((Integer) eventList.lastElement()).intValue() & 0xf;
    decodedHigh = (((Integer) eventList.lastElement()).intValue() >> 4) & 0xf;
    eventList.removeElementAt(eventList.size() - 1);
    return listId;
  }

  public void onIdle() {
  }

  public int loadState() {
    flags = loadRecordData(1);
    return loadedValue;
  }

  public int saveState() {
    storeRecordData(1, flags);
    return loadedValue;
  }

  private void wrapText(String words, int extra) {
    int reducedW = (boxRect[5] > 1) ? (extra * 2) : 0;
    itemNamesAll = splitText(words, textFont, boxRect[4] - reducedW);
    itemNamesAll = trimTrailingSpaces(itemNamesAll);
  }

  public String getLabel(short msgId) {
    String captionLabel;
    if (msgId != -1)
      if (msgId == -2) captionLabel = errorText;
      else captionLabel = getString(msgId);
    else {
      captionLabel = errorText;
      if (backTarget != null) {
        focusCell(backTarget.cellX, backTarget.cellY);
      }
    }
    return captionLabel;
  }

  public short mapCommand(short msgId) {
     animFrame = 0;
    if (msgId == 0) return (short) 31;
    else if (msgId == 1) return (short) 36;
    else if (msgId == 2) return (short) 37;
    else return (short) -1;
  }

  private void setAnimX(int midY) {
     if (midY == (screenHeight2 - 45) / 2) {
          animX = (screenHeight2 - 45) / 2;
          return;
     }
     if (midY - 45 > 0) {
          animX = (midY - 45);
     } else if ((midY + 46 + 45) < screenHeight2) {
          animX =(midY+46);
        }else {
          animX = 7;
     }
  }

  private boolean setupMenu(short[] fetchMsg) {
     introStep = 0;
     needsRedraw = true;
     short[] fm = fetchMsg;
    if (fm == null) return false;

    String text = getLabel(fm[2]);
    if (text == null || text.length() == 0) return false;

    animSprite = mapCommand(fm[1]);
    setAnimX((screenHeight2-45)/2);
    boxOffsetY = 0;

    splitText(text, textFont, animSprite);
    wrapText(text, 5);
    lineHeight = (textFont.getHeight()) + 1;

    if (boxRect[5] < itemNamesAll.length && boxRect[5] < hitX && itemNamesAll.length * lineHeight < screenHeight2) {
      short newRows =(short)((itemNamesAll.length - boxRect[5])* lineHeight) ;
      boxRect[3] += newRows;
      boxRect[5] = (short)itemNamesAll.length;
      boxRect[1] -= newRows;
      if (boxRect[1] < 0) {
        boxRect[1] -= boxRect[1];
      }
    }

    animTotal = boxRect[5];

    itemNames = new String[itemNamesAll.length];
    itemNames[0] = new String();
    animStep = animTotal - 1;
      dirty = true;
      itemNames = itemNamesAll;

      textX =  (boxRect[0] + 3) + 0;
      textY = (boxRect[1] + 3 + (boxRect[5] - 1) * lineHeight + 2);
      charIndex = 0;
       needsRedraw = true;
    return true;
  }

  private String[] clearLines(String[] linesRef) {
    if (linesRef != null) for (int i = 0; i < linesRef.length; i++) linesRef[i] = null;
    return null;
  }

  private void resetText() {
    itemNames = clearLines(itemNames);
    itemNamesAll = clearLines(itemNamesAll);
    dirty = true;
  }

  public short maxLineWidth(String s, Font font) {
    short lineWidth = 0;
    short maxWidth = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) != ' ') lineWidth += font.charWidth(s.charAt(i));
      else {
        lineWidth += font.charWidth(s.charAt(i));
        if (maxWidth < lineWidth) maxWidth = lineWidth;
        lineWidth = 0;
      }
    }
    if (maxWidth < lineWidth) maxWidth = lineWidth;
    return maxWidth;
  }

  public int countWords(String s) {
    int wordCount = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == ' ' || i == s.length() - 1) wordCount++;
    }
    return wordCount;
  }

  public String[] trimTrailingSpaces(String[] words) {
    String[] result = new String[words.length];
    for (int i = 0; i < words.length; i++) {
      StringBuffer s = new StringBuffer();
      s.append(words[i]);
      if (s.charAt(s.length() - 1) == ' ') s.deleteCharAt(s.length() - 1);
      result[i] = s.toString();
    }
    return result;
  }

}
