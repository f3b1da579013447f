import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener {
   public GameCanvas screen;
   public static int currentScreen;
   static byte[] tileData;
   static short[][][] baseCosts;
   static byte[][][] cropData;
   static int screenWidth2;
   static int screenHeight2;
   
   public long keyTime;
   public boolean longPress;
   public int tickCount;
   public int dayCount;
   public boolean hasMap;
   public boolean busy2;
   public int assignCounter;
   public boolean raining;
   public boolean busy;
   public int foodStock;
   public int energy;
   public int foodCount;
   public byte cityLevel;
   public byte goldStock;
   public boolean aiTownOn;
   public boolean aiRaidOn;
   public Building capital;
   
   byte[] byteBuffer;
   boolean flagB;
   byte flagByte2;
   public int pauseDelay;
   public ActionPanel hud;
   int delayTicks;
   int branch;
   byte[][] costs;
   byte costIndex;
   Vector primaryShapes;
   Vector queueB;
   Vector primaryExtras;
   Vector altStartActions;
   Vector endConds;
   Vector endAltConds;
   Vector endActions;
   Vector altEndActions;
   Vector evenShapes;
   Vector oddShapes;
   Vector evenExtras;
   Vector oddExtras;
   boolean endTurn;
   int timeLimit;

   public int colCount;
   public int rowCount;

   public int buildingWidth;
   public int buildingHeight;
   public int buildingCount;
   public int buildingLevel;
   public int buildingOwner;

   public int buildingCost;
   
   public Building[][] cellGrid;
   public int cursorX;
   public int cursorY;
   public int defaultCol;
   public int defaultRow;
   int autoSaveCounter;
   public Vector actions;
   public int cooldownA;
   public int cooldownB;
   public static byte[][] moveTable;
   public int[] flagTable;
   Vector activeList;

   public void syncViewport() {
      if(this.defaultCol != this.cursorX || this.defaultRow != this.cursorY) {
         this.keyTime = System.currentTimeMillis();
         this.longPress = false;
         this.centerView();
         this.defaultCol = this.cursorX;
         this.defaultRow = this.cursorY;
      }

   }

   public void handleStatus() {
      int bufferStatus = this.saveBytes(this.byteBuffer, 3);
      if(bufferStatus == 2) {
         this.enterState(currentScreen);
      } else if(bufferStatus == 1) {
         this.enterState(currentScreen);
      }

   }

   public void restoreBuffer() {
      byte[] data = this.loadBytes(3);
      if(data.length > 1) {
         System.arraycopy(data, 0, this.byteBuffer, 0, this.byteBuffer.length < data.length?this.byteBuffer.length:data.length);
      }

   }

   public void saveIntPair(int[] values) {
      ByteArrayOutputStream out = null;
      DataOutputStream dos = null;

      try {
         out = new ByteArrayOutputStream();
         dos = new DataOutputStream(out);
         dos.writeInt(values[0]);
         dos.writeInt(values[1]);
         int status = this.saveBytes(out.toByteArray(), 7);
         if(status == 2) {
            this.enterState(currentScreen);
         } else if(status == 1) {
            this.enterState(currentScreen);
         }
      } catch (Exception n4) {
         ;
      } finally {
         try {
            out.close();
            dos.close();
         } catch (Exception n11) {
            ;
         }

      }

   }

   public int[] loadIntPair() {
      int[] result = new int[2];
      byte[] data = this.loadBytes(7);
      if(data.length == 1) {
         result[0] = 0;
         result[1] = 0;
      } else {
         ByteArrayInputStream in = null;
         DataInputStream dis = null;

         try {
            in = new ByteArrayInputStream(data);
            dis = new DataInputStream(in);
            result[0] = dis.readInt();
            result[1] = dis.readInt();
         } catch (Exception n5) {
            ;
         } finally {
            try {
               in.close();
               dis.close();
            } catch (Exception n12) {
               ;
            }

         }
      }

      return result;
   }

   public int computeScore2() {
      int score = 0;

      for(int row = 0; row < this.rowCount; ++row) {
         for(int col = 0; col < this.colCount; ++col) {
            Building cell = this.cellGrid[row][col];
            if(cell.type >= 5 && (cell.type != 9 || !cell.disabled)) {
               for(int resource = 0; resource < 14; ++resource) {
                  if(resource != 9) {
                     score += cell.resources[resource] * cropData[1][this.capital.level][resource] + baseCosts[cell.type - 5][0][resource] * cropData[1][this.capital.level][resource];
                     if(cell.level > 0) {
                        score += baseCosts[cell.type - 5][1][resource] * cropData[1][this.capital.level][resource];
                     }

                     if(cell.level > 1) {
                        score += baseCosts[cell.type - 5][2][resource] * cropData[1][this.capital.level][resource];
                     }
                  } else {
                     score += cell.resources[9] + baseCosts[cell.type - 5][0][resource];
                     if(cell.level > 0) {
                        score += baseCosts[cell.type - 5][1][resource];
                     }

                     if(cell.level > 1) {
                        score += baseCosts[cell.type - 5][2][resource];
                     }
                  }
               }
            }
         }
      }

      return score;
   }

   public void autoSaveTick() {
      ++this.autoSaveCounter;
      if(this.autoSaveCounter >= 1500) {
         this.autoSaveCounter = 0;
         if(this.flagB) {
            this.saveGame(5);
         } else {
            this.saveGame(4);
         }
      }

   }

   public void saveGame(int slot) {
      ByteArrayOutputStream buffer = null;
      DataOutputStream out = null;

      try {
         buffer = new ByteArrayOutputStream();
         out = new DataOutputStream(buffer);
         this.writeHeader(out);
         if(this.flagB) {
            out.writeByte(this.flagByte2);
         }

         this.writeGrid(out);
         this.writeExtras(out);
         this.writeItems(out);
         this.saveEntries(out);
         this.saveSlots(out);
         this.writeSequences(out);
         int status = this.saveBytes(buffer.toByteArray(), slot);
         if(status == 2) {
            this.enterState(currentScreen);
         } else if(status == 1) {
            this.enterState(currentScreen);
         }
      } catch (Exception n5) {
         ;
      } finally {
         try {
            buffer.close();
            out.close();
         } catch (Exception n12) {
            ;
         }

      }

   }

   public void loadGame(int slot) {
      this.clearSquads();
      byte[] data = this.readRecord(slot, true);
      if(data.length == 1) {
         this.enterState(currentScreen);
      } else {
         ByteArrayInputStream buffer = null;
         DataInputStream in = null;

         try {
            buffer = new ByteArrayInputStream(data);
            in = new DataInputStream(buffer);
            this.readHeader(in);
            boolean[][] flagA = new boolean[this.rowCount][this.colCount];
            boolean[][] flagC = new boolean[this.rowCount][this.colCount];
            if(this.flagB) {
               this.flagByte2 = in.readByte();
               InputStream dis = this.getClass().getResourceAsStream("/m");
               DataInputStream data2 = new DataInputStream(dis);
               short[] map = this.readShortArray(data2);

               for(int row = 0; row < this.flagByte2; ++row) {
                  data2.skip((long)map[row]);
               }

               this.loadLayers(data2);
            } else {
               this.primaryShapes = new Vector();
               this.queueB = new Vector();
               this.primaryExtras = new Vector();
               this.altStartActions = new Vector();
               this.endConds = new Vector();
               this.endAltConds = new Vector();
               this.endActions = new Vector();
               this.altEndActions = new Vector();
               this.evenShapes = new Vector();
               this.oddShapes = new Vector();
               this.evenExtras = new Vector();
               this.oddExtras = new Vector();
            }

            try {
               this.readGrid(in, flagA, flagC, false);
            } catch (Exception n16) {
               ;
            }

            try {
               this.readExtras(in, flagA, flagC);
            } catch (Exception n15) {
               ;
            }

            try {
               this.loadActions(in);
            } catch (Exception n14) {
               ;
            }

            try {
               this.loadEntries(in);
            } catch (Exception n13) {
               ;
            }

            this.loadSlots(in);
            this.readSequences(in);
            this.cursorX = 0;
            this.cursorY = 0;
            this.defaultCol = 2;
            this.defaultRow = 2;
            this.buildingOwner = (screenWidth2 + 72) / 72 + 1;
            this.buildingCost = (screenHeight2 + 18) / 18 + 2;
            this.buildingWidth = 0;
            this.buildingHeight = 0;
            this.buildingCount = 0;
            this.buildingLevel = 0;
            this.focusCell(this.capital.col, this.capital.row);
            this.centerView();
         } catch (Exception n17) {
            ;
         } finally {
            try {
               buffer.close();
               in.close();
            } catch (Exception n11) {
               ;
            }

         }
      }

   }

   public void writeHeader(DataOutputStream out) throws Exception {
      out.writeInt(this.cooldownA);
      out.writeInt(this.cooldownB);
      out.writeInt(this.hud.spareCounter);
      out.writeInt(this.pauseDelay);
      out.writeInt(this.tickCount);
      out.writeByte((byte)this.colCount);
      out.writeByte((byte)this.rowCount);
      out.writeInt(this.flagTable[0]);
      out.writeInt(this.flagTable[1]);
      out.writeInt(this.flagTable[2]);
      out.writeByte((byte)this.delayTicks);
      out.writeByte((byte)this.branch);
      out.writeInt(this.foodStock);
      out.writeInt(this.energy);
      out.writeInt(this.foodCount);
      out.writeShort(this.hud.pendingPoints);
      byte flagsP = 0;
      if(this.cityLevel != 0) {
         flagsP = (byte)(flagsP | 1 << 0);
      }

      if(this.busy2) {
         flagsP = (byte)(flagsP | 1 << 1);
      }

      if(this.assignCounter != -1) {
         flagsP = (byte)(flagsP | this.assignCounter / 150 << 2);
      }

      out.writeByte(flagsP);
      out.writeByte(this.goldStock);
      byte flagsQ = 0;
      if(this.hasMap) {
         flagsQ = (byte)(flagsQ | 1 << 0);
      }

      if(this.endTurn) {
         flagsQ = (byte)(flagsQ | 1 << 1);
      }

      if(this.aiTownOn) {
         flagsQ = (byte)(flagsQ | 1 << 2);
      }

      if(this.aiRaidOn) {
         flagsQ = (byte)(flagsQ | 1 << 3);
      }

      if(this.busy) {
         flagsQ = (byte)(flagsQ | 1 << 4);
      }

      if(this.raining) {
         flagsQ = (byte)(flagsQ | 1 << 5);
      }

      out.writeByte(flagsQ);
      out.writeInt(this.timeLimit);
      // each entry is -1..1, stored +1 in two bits, four per byte
      out.writeByte((byte)((byte)(moveTable[5][0] + 1 | moveTable[5][1] + 1 << 2) | moveTable[6][0] + 1 << 4 | moveTable[6][1] + 1 << 6));
      out.writeByte((byte)((byte)(moveTable[7][0] + 1 | moveTable[7][1] + 1 << 2) | moveTable[8][0] + 1 << 4 | moveTable[8][1] + 1 << 6));
      out.writeByte((byte)((byte)(moveTable[9][0] + 1 | moveTable[9][1] + 1 << 2) | moveTable[10][0] + 1 << 4 | moveTable[10][1] + 1 << 6));
      out.writeByte((byte)((byte)(moveTable[11][0] + 1 | moveTable[11][1] + 1 << 2) | moveTable[12][0] + 1 << 4 | moveTable[12][1] + 1 << 6));
      out.writeByte((byte)((byte)(moveTable[13][0] + 1 | moveTable[13][1] + 1 << 2) | moveTable[14][0] + 1 << 4 | moveTable[14][1] + 1 << 6));
      out.writeByte((byte)(moveTable[15][0] + 1 | moveTable[15][1] + 1 << 2));
      out.writeByte(this.costIndex);

      for(int i = 0; i < this.costs.length; ++i) {
         out.writeByte(this.costs[i][0]);
         out.writeByte(this.costs[i][1]);
      }

   }

   public void readHeader(DataInputStream in) throws Exception {
      this.cooldownA = in.readInt();
      this.cooldownB = in.readInt();
      this.hud.spareCounter = in.readInt();
      this.pauseDelay = in.readInt();
      this.tickCount = in.readInt();
      this.dayCount = this.tickCount / 150;
      this.colCount = in.readByte();
      this.rowCount = in.readByte();
      this.cellGrid = (Building[][])null;
      this.cellGrid = new Building[this.rowCount][this.colCount];
      this.flagTable[0] = in.readInt();
      this.flagTable[1] = in.readInt();
      this.flagTable[2] = in.readInt();
      this.delayTicks = in.readByte();
      this.branch = in.readByte();
      this.foodStock = in.readInt();
      this.energy = in.readInt();
      this.foodCount = in.readInt();
      this.hud.pendingPoints = in.readShort();
      byte flagsP = in.readByte();
      this.cityLevel = (byte)(flagsP >> 0 & 1);
      this.busy2 = (flagsP >> 1 & 1) == 1;
      this.assignCounter = (flagsP >> 2 & 15) * 150;
      if(this.assignCounter == 0) {
         this.assignCounter = -1;
      }

      this.goldStock = in.readByte();
      byte flagsQ = in.readByte();
      this.hasMap = (flagsQ >> 0 & 1) == 1;
      this.endTurn = (flagsQ >> 1 & 1) == 1;
      this.aiTownOn = (flagsQ >> 2 & 1) == 1;
      this.aiRaidOn = (flagsQ >> 3 & 1) == 1;
      this.busy = (flagsQ >> 4 & 1) == 1;
      this.raining = (flagsQ >> 5 & 1) == 1;
      this.timeLimit = in.readInt();
      byte dirs = in.readByte();
      moveTable[5][0] = (byte)((dirs & 3) - 1);
      moveTable[5][1] = (byte)((dirs >> 2 & 3) - 1);
      moveTable[6][0] = (byte)((dirs >> 4 & 3) - 1);
      moveTable[6][1] = (byte)((dirs >> 6 & 3) - 1);
      dirs = in.readByte();
      moveTable[7][0] = (byte)((dirs & 3) - 1);
      moveTable[7][1] = (byte)((dirs >> 2 & 3) - 1);
      moveTable[8][0] = (byte)((dirs >> 4 & 3) - 1);
      moveTable[8][1] = (byte)((dirs >> 6 & 3) - 1);
      dirs = in.readByte();
      moveTable[9][0] = (byte)((dirs & 3) - 1);
      moveTable[9][1] = (byte)((dirs >> 2 & 3) - 1);
      moveTable[10][0] = (byte)((dirs >> 4 & 3) - 1);
      moveTable[10][1] = (byte)((dirs >> 6 & 3) - 1);
      dirs = in.readByte();
      moveTable[11][0] = (byte)((dirs & 3) - 1);
      moveTable[11][1] = (byte)((dirs >> 2 & 3) - 1);
      moveTable[12][0] = (byte)((dirs >> 4 & 3) - 1);
      moveTable[12][1] = (byte)((dirs >> 6 & 3) - 1);
      dirs = in.readByte();
      moveTable[13][0] = (byte)((dirs & 3) - 1);
      moveTable[13][1] = (byte)((dirs >> 2 & 3) - 1);
      moveTable[14][0] = (byte)((dirs >> 4 & 3) - 1);
      moveTable[14][1] = (byte)((dirs >> 6 & 3) - 1);
      dirs = in.readByte();
      moveTable[15][0] = (byte)((dirs & 3) - 1);
      moveTable[15][1] = (byte)((dirs >> 2 & 3) - 1);
      this.costIndex = in.readByte();

      for(int i = 0; i < this.costs.length; ++i) {
         this.costs[i][0] = in.readByte();
         this.costs[i][1] = in.readByte();
      }

   }

   public void writeSequences(DataOutputStream out) throws Exception {
      out.writeInt(this.activeList.size());
      if(this.activeList.size() > 0) {
         for(int i = 0; i < this.activeList.size(); ++i) {
            out.writeByte((byte)((Order[])((Order[])this.activeList.elementAt(i))).length);

            for(int j = 0; j < ((Order[])((Order[])this.activeList.elementAt(i))).length; ++j) {
               this.writeCommand(((Order[])((Order[])this.activeList.elementAt(i)))[j], out);
            }
         }
      }

   }

   public void readSequences(DataInputStream in) throws Exception {
      this.activeList = new Vector();
      int size = in.readInt();
      if(size > 0) {
         for(int i = 0; i < size; ++i) {
            byte sl = in.readByte();
            Order[] cmds = new Order[sl];

            for(int j = 0; j < sl; ++j) {
               cmds[j] = this.readCommand(in, 0, 0, -1);
            }

            this.activeList.addElement(cmds);
         }
      }

   }

   public void writeGrid(DataOutputStream out) throws Exception {
      for(int row = 0; row < this.rowCount; ++row) {
         for(int col = 0; col < this.colCount; ++col) {
            Building cell = this.cellGrid[row][col];
            byte flags = 0;
            if(cell.timer > 0) {
               flags = (byte)(flags | 1 << 0);
            }

            if((cell.primaryOrder != null?1:0) == 1) {
               flags = (byte)(flags | 1 << 1);
            }

            if((cell.secondaryOrder != null?1:0) == 1) {
               flags = (byte)(flags | 1 << 2);
            }

            if(cell.highlighted) {
               flags = (byte)(flags | 1 << 3);
            }

            if(cell.disabled) {
               flags = (byte)(flags | 1 << 4);
            }

            if(cell.unitKind > 0) {
               flags = (byte)(flags | cell.unitKind << 5);
            }

            out.writeByte(flags);
            out.writeByte((byte)(cell.type | cell.variant << 5));
            if(cell.timer > 0) {
               out.writeShort(cell.timer);
            }

            if(cell.type >= 5) {
               out.writeByte((byte)(cell.level | cell.workMode + 1 << 4));
               out.writeShort(cell.workTime);
               out.writeShort(cell.restTime);
               out.writeShort(cell.buildTime);
               switch(cell.type) {
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 13:
               case 14:
               case 15:
                  out.writeShort(cell.productionTime);
                  this.writeResources(cell, (Order)null, out);
                  break;
               case 10:
                  out.writeInt(cell.resources[9]);
                  out.writeByte(cell.variant);
                  break;
               case 11:
                  out.writeShort(cell.productionTime);
                  out.writeInt(cell.resources[9]);
                  break;
               case 12:
                  out.writeShort(cell.productionTime);
                  this.writeResources(cell, (Order)null, out);
                  out.writeInt(cell.resources[9]);
               }
            } else {
               switch(cell.type) {
               case 1:
               case 4:
                  out.writeByte(cell.variant);
               case 2:
               case 3:
               default:
                  switch(cell.type) {
                  case 2:
                  case 4:
                     out.writeShort(cell.stock[0]);
                     out.writeShort(cell.stockMax[0]);
                     break;
                  case 3:
                     for(int j = 0; j < 3; ++j) {
                        out.writeShort(cell.stock[j]);
                        out.writeShort(cell.stockMax[j]);
                     }
                  }
               }
            }
         }
      }

   }

   public void readGrid(DataInputStream in, boolean[][] flagA, boolean[][] flagC, boolean convertResources) throws Exception {
      for(int row = 0; row < this.rowCount; ++row) {
         for(int col = 0; col < this.colCount; ++col) {
            Building cell = new Building();
            cell.col = (byte)col;
            cell.row = (byte)row;
            this.cellGrid[row][col] = cell;
            byte flags = in.readByte();
            boolean flagB = (flags >> 0 & 1) == 1;
            if(flagA != null) {
               flagA[row][col] = (flags >> 1 & 1) == 1;
            }

            if(flagC != null) {
               flagC[row][col] = (flags >> 2 & 1) == 1;
            }

            cell.highlighted = (flags >> 3 & 1) == 1;
            cell.disabled = (flags >> 4 & 1) == 1;
            cell.unitKind = (byte)(flags >> 5 & 15);
            byte tiles = in.readByte();
            cell.type = (byte)(tiles & 31);
            if(convertResources) {
               cell.variant = 1;
            } else {
               cell.variant = (byte)(tiles >> 5 & 7);
            }

            if(flagB) {
               cell.timer = in.readShort();
               if(convertResources) {
                  cell.timer *= 150;
               }

               if(cell.type >= 5) {
                  if(cell.unitKind == 0) {
                     this.spawnSquad(cell.timer, 8, cell.col, cell.row, 0, -24, 47, 36, 0, 6, 0, 2);
                  } else if(cell.unitKind == 1) {
                     this.spawnSquad(cell.timer, 8, cell.col, cell.row, 0, -24, 47, 36, 0, 8, 0, 2);
                  } else {
                     this.spawnSquad(cell.timer, 8, cell.col, cell.row, 0, -24, 47, 36, 0, 6, 0, 2);
                  }
               } else {
                  this.spawnSquad(cell.timer, 4, cell.col, cell.row, 0, -24, 47, 36, 0, 10, 0, 2);
               }
            }

            if(cell.type >= 5) {
               byte total = in.readByte();
               cell.level = (byte)(total & 15);
               cell.workMode = (byte)((byte)(total >> 4 & 15) - 1);
               if(cell.workMode == -1) {
                  cell.capacity = 0;
               } else {
                  cell.capacity = 20;
               }

               if(convertResources) {
                  cell.workTime = 0;
                  cell.restTime = 0;
                  cell.buildTime = 0;
               } else {
                  cell.workTime = in.readShort();
                  cell.restTime = in.readShort();
                  cell.buildTime = in.readShort();
               }

               switch(cell.type) {
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 13:
               case 14:
               case 15:
                  if(convertResources) {
                     cell.productionTime = 0;
                  } else {
                     cell.productionTime = in.readShort();
                  }

                  if(cell.type != 14 || cell.type == 14 && !convertResources) {
                     this.readResources(cell, (Order)null, in);
                  }

                  if(convertResources) {
                     switch(cell.type) {
                     case 5:
                        if(cell.workMode == -1) {
                           cell.workMode = 2;
                        }
                        break;
                     case 6:
                        this.flagTable[0] = cell.resources[2];
                        this.flagTable[1] = cell.resources[10];
                        this.flagTable[2] = cell.resources[13];
                        break;
                     case 9:
                        if(cell.disabled) {
                           cell.workMode = 1;
                        }

                        if(cell.workMode == -1) {
                           cell.workMode = 1;
                        }
                     default:
                        break;
                     }
                  }
                  break;
               case 10:
                  cell.resources[9] = in.readInt();
                  if(convertResources) {
                     cell.variant = (byte)randomInRange(0, 3);
                  } else {
                     cell.variant = in.readByte();
                  }
                  break;
               case 11:
                  if(convertResources) {
                     cell.productionTime = 0;
                     break;
                  }

                  cell.productionTime = in.readShort();
                  cell.resources[9] = in.readInt();
                  break;
               case 12:
                  if(convertResources) {
                     cell.productionTime = 0;
                  } else {
                     cell.productionTime = in.readShort();
                  }

                  this.readResources(cell, (Order)null, in);
                  cell.resources[9] = in.readInt();
               }
            } else {
               switch(cell.type) {
               case 1:
               case 4:
                  cell.variant = in.readByte();
               case 2:
               case 3:
               default:
                  switch(cell.type) {
                  case 2:
                  case 4:
                     cell.stock[0] = in.readShort();
                     if(convertResources) {
                        cell.stockMax[0] = cell.stock[0];
                     } else {
                        cell.stockMax[0] = in.readShort();
                     }

                     for(int i = 1; i < 3; ++i) {
                        cell.stockMax[i] = 0;
                        cell.stock[i] = 0;
                     }
                     break;
                  case 3:
                     for(int i = 0; i < 3; ++i) {
                        cell.stock[i] = in.readShort();
                        if(convertResources) {
                           cell.stockMax[i] = cell.stock[i];
                        } else {
                           cell.stockMax[i] = in.readShort();
                        }
                     }
                  }
               }
            }

            if(this.cellGrid[row][col].type == 12) {
               this.capital = this.cellGrid[row][col];
               this.focusCell(this.capital.col, this.capital.row);
            }
         }
      }

   }

   public void writeExtras(DataOutputStream out) throws Exception {
      for(int row = 0; row < this.rowCount; ++row) {
         for(int col = 0; col < this.colCount; ++col) {
            if(this.cellGrid[row][col].primaryOrder != null) {
               this.writeCommand(this.cellGrid[row][col].primaryOrder, out);
            }

            if(this.cellGrid[row][col].secondaryOrder != null) {
               this.writeCommand(this.cellGrid[row][col].secondaryOrder, out);
            }
         }
      }

   }

   public void readExtras(DataInputStream in, boolean[][] flagA, boolean[][] flagC) throws Exception {
      for(int row = 0; row < this.rowCount; ++row) {
         for(int col = 0; col < this.colCount; ++col) {
            this.attachSounds(this.cellGrid[row][col]);
            if(flagA[row][col]) {
               this.cellGrid[row][col].primaryOrder = this.readCommand(in, col, row, 0);
            }

            if(flagC[row][col]) {
               this.cellGrid[row][col].secondaryOrder = this.readCommand(in, col, row, 1);
            }
         }
      }

   }

   public void writeItems(DataOutputStream out) throws Exception {
      int len = this.actions.size();
      out.writeByte((byte)len);

      for(int i = 0; i < len; ++i) {
         this.writeCommand((Order)this.actions.elementAt(i), out);
      }

   }
}
