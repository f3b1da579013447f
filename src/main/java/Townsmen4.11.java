import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener
{
	public GameScreen screen;
	private int[] keyCodes = {9, 10, 11, 12, 13, 14, 31};
	static byte[] tileData;
	static byte[][] tileData2;
	static byte[] byteBlobH;
	static int screenHeight2;

	//single shared Random instance
	public static Random random;

	public int dayCount;
	public boolean aiTownOn;
	public boolean aiRaidOn;

	//set when an AI event has just acted on a cell
	public boolean actionDone;

	//shape lists and step lists read per phase by loadLayers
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

	public Building[][] cellGrid;
	public int[] itemIds;
	public Vector actions;
	public Order currentPlayer;

	public int cooldownA;
	public int cooldownB;
	public boolean resizeFlag;

	Vector actors;

	public short saveTick;
	public byte phase;
	public int[][] gridValues;
	public Building[] actionTargets;

	public void loadActions(DataInputStream stream) throws Exception
	{
		actions = new Vector();
		byte count = stream.readByte();

		for (int c=0; c<count; c++)
		{
			Order cmd = readCommand(stream, 0, 0, -1);

			actions.addElement(cmd);
		}
	}

	public void saveEntries(DataOutputStream stream) throws Exception
	{
		int count = actors.size();
		stream.writeByte((byte)count);

		for (int c=0;c<count;c++)
		{
			writeCommand((Order)actors.elementAt(c), stream);
		}
	}

	public void loadEntries(DataInputStream stream) throws Exception
	{
		actors = new Vector();
		byte count = stream.readByte();

		for (int c=0;c<count;c++)
		{
			Order cmd = readCommand(stream, 0, 0, -1);

			actors.addElement(cmd);
		}
	}

	//resource slot 9 is only stored for buildings of kind 9
	public void writeResources(Building building, Order order, DataOutputStream stream) throws Exception
	{
		int[] res;

		if (order!=null)
			res = order.resources;
		else
			res = building.resources;

		byte a = 0;
		for (int c=0;c<8;c++)
		{
			if (res[c]>0)
				a |= (1 << c);
		}

		stream.writeByte(a);

		byte b = 0;
		for (int c=8;c<14;c++)
		{
			if (res[c]>0 && (c!=9 || building==null || building.kind==9))
				b |= (1 << (c-8));
		}

		stream.writeByte(b);

		String dispR = "resources: [ ";
		for (int c=0;c<14;c++)
		{
			if (res[c]>0 && (c!=9 || building==null || building.kind==9))
			{
				stream.writeByte((byte)res[c]);
				dispR += res[c] + " ";
			}
		}
		dispR += "] ";
	}

	public void readResources(Building building, Order order, DataInputStream stream) throws Exception
	{
		int[] res = new int[14];
		boolean[] have = new boolean[14];

		byte a = stream.readByte();

		for (int c=0;c<8;c++)
		{
			if (((a >> c) & 1) == 1) have[c] = true;
			else    have[c] = false;
		}

		a = stream.readByte();
		for (int c=8;c<14;c++)
		{
			if (((a >> (c-8)) & 1) == 1) have[c] = true;
			else    have[c] = false;
		}

		if (building!=null && building.kind!=9)
			have[9] = false;

		for (int c=0;c<14;c++)
		{
			if (have[c])    res[c] = (int)((byte)stream.readByte());
			else            res[c] = 0;
		}

		String dispH = "have_resource: [ ";
		String dispR = "resources: [ ";
		for (int c=0;c<14;c++)
		{
			if (have[c]) dispH += "t ";
			else dispH += "f ";

			dispR += res[c] + " ";
		}
		dispH += "] ";
		dispR += "] ";

		if (order!=null)
			order.resources = res;
		else
			building.resources = res;
	}

	//orders still in a building's default state are stored as a single marker byte;
	//readCommand takes them back from the building's own order slots
	public void writeCommand(Order cmd, DataOutputStream stream) throws Exception
	{
		if ((cmd.type==0 && cmd.subtype==1) || (cmd.type==1 && cmd.subtype==3))
		{
			stream.writeByte((byte)1);
		}
		else
		{
			stream.writeByte((byte)0);

			stream.writeByte((byte)((cmd.toBuilding==null) ? 0:1));

			stream.writeByte(cmd.type);
			stream.writeByte(cmd.subtype);

			stream.writeByte(cmd.fromBuilding.col);
			stream.writeByte(cmd.fromBuilding.row);

			if (cmd.toBuilding!=null)
			{
				stream.writeByte(cmd.toBuilding.col);
				stream.writeByte(cmd.toBuilding.row);
			}

			stream.writeByte(cmd.stage);
			stream.writeByte(cmd.progress);
			stream.writeByte(cmd.timer);
			stream.writeByte(cmd.speed);
			stream.writeByte(cmd.delay);
			stream.writeByte(cmd.count);
			stream.writeByte((byte)(cmd.priority | ((cmd.level+1)<<4)));
			stream.writeByte(cmd.extra);
			stream.writeShort(cmd.value);
			stream.writeByte(cmd.tick);
			stream.writeByte((byte)(cmd.slot | (((cmd.active) ? 1:0)<<4)));

			if (cmd.type==17 || cmd.type==18 || cmd.type==19)
			{
				if (cmd.flagA) stream.writeByte(1);
				else stream.writeByte(0);

				stream.writeShort(cmd.amount);

				if (cmd.flagB) stream.writeByte(1);
				else stream.writeByte(0);
			}
			else
			{
				stream.writeByte((byte)cmd.param);
				writeResources(null, cmd, stream);
			}
		}
	}

	public Order readCommand(DataInputStream stream, int ox, int oy, int slot) throws Exception
	{
		Order cmd = null;

		//whether a target building follows
		boolean reset;

		if (stream.readByte()==0)
		{
			if (stream.readByte()==1) reset = true;
			else reset = false;

			byte type = stream.readByte();

			if (type==0) cmd = cellGrid[oy][ox].primaryOrder;
			else if (type==1) cmd = cellGrid[oy][ox].altOrder;
			else cmd = new Order(this, type);

			cmd.subtype = stream.readByte();

			byte tx = stream.readByte();
			byte ty = stream.readByte();
			cmd.fromBuilding = cellGrid[ty][tx];

			if (reset)
			{
				tx = stream.readByte();
				ty = stream.readByte();
				cmd.toBuilding = cellGrid[ty][tx];
			}

			cmd.setOffset(stream.readByte(), stream.readByte());

			cmd.timer = stream.readByte();
			cmd.speed = stream.readByte();
			cmd.delay = stream.readByte();
			cmd.count = stream.readByte();

			byte data = stream.readByte();
			cmd.priority = (byte)(data & 0xF);
			cmd.level = (byte)(((data >> 4) & 0xF)-1);

			cmd.extra = stream.readByte();
			cmd.value = stream.readShort();
			cmd.tick = stream.readByte();

			data = stream.readByte();
			cmd.slot = (byte)(data & 0xF);
			cmd.active = (((data >> 4) & 0xF)==1);

			if (cmd.type!=17 && cmd.type!=18 && cmd.type!=19)
			{
				cmd.param = (short)stream.readByte();
				readResources(null, cmd, stream);
			}
			else
			{
				if (stream.readByte()==1) cmd.flagA = true;
				else cmd.flagA = false;

				cmd.amount = stream.readShort();

				if (stream.readByte()==1) cmd.flagB = true;
				else cmd.flagB = false;
			}
		}
		else
		{
			if (slot==0) cmd = cellGrid[oy][ox].primaryOrder;
			else if (slot==1) cmd = cellGrid[oy][ox].altOrder;
		}

		if (cmd.type==17) cmd.sprite = 32;
		else if (cmd.type==18) cmd.sprite = 35;
		else if (cmd.type!=0 && cmd.type!=1)
			cmd.sprite = 26;
		else if (cmd.type==0 && cmd.subtype==3)
			cmd.sprite = 27;

		return cmd;
	}

	public void saveSlots(DataOutputStream stream) throws Exception
	{
		stream.writeShort(saveTick);
		stream.writeByte(phase);
		stream.writeByte(3);

		for (int c=0;c<3;c++)
		{
			stream.writeShort((short)gridValues[c][1]);

			if (gridValues[c][1]>0)
			{
				stream.writeByte((byte)gridValues[c][0]);
				stream.writeShort((short)gridValues[c][2]);
				stream.writeByte((byte)gridValues[c][3]);
				stream.writeInt(gridValues[c][4]);
				stream.writeByte((byte)gridValues[c][5]);
				stream.writeByte((byte)gridValues[c][6]);
				stream.writeShort((short)gridValues[c][7]);

				if (actionTargets[c]!=null)
				{
					stream.writeByte(actionTargets[c].col);
					stream.writeByte(actionTargets[c].row);
				}
				else
				{
					//127,127 marks an empty target
					stream.writeByte(127);
					stream.writeByte(127);
				}
			}
		}
	}

	public void loadSlots(DataInputStream stream) throws Exception
	{
		saveTick = stream.readShort();
		phase = stream.readByte();

		byte num = stream.readByte();

		for (int c=0;c<num;c++)
		{
			gridValues[c][1] = stream.readShort();

			if (gridValues[c][1]>0)
			{
				gridValues[c][0] = stream.readByte();
				gridValues[c][2] = stream.readShort();
				gridValues[c][3] = stream.readByte();
				gridValues[c][4] = stream.readInt();
				gridValues[c][5] = stream.readByte();
				gridValues[c][6] = stream.readByte();
				gridValues[c][7] = stream.readShort();
				byte bx = stream.readByte();
				byte by = stream.readByte();

				if (bx==127 && by==127)
					actionTargets[c] = null;
				else
					actionTargets[c] = cellGrid[by][bx];
			}
		}
	}

	public void loadLayers(DataInputStream stream) throws Exception
	{
		primaryShapes = new Vector();
		queueB = new Vector();
		primaryExtras = new Vector();
		altStartActions = new Vector();
		endConds = new Vector();
		endAltConds = new Vector();
		endActions = new Vector();
		altEndActions = new Vector();
		evenShapes = new Vector(); oddShapes = new Vector();
		evenExtras = new Vector(); oddExtras = new Vector();

		byte phases = stream.readByte();

		for (int phase=0;phase<phases;phase++)
		{
			Vector actions = new Vector();
			Vector extras = new Vector();

			int size = stream.readByte();

			//a count of -1 marks an empty phase
			if (size!=-1)
			{
				while (size>0)
				{
					short shape[] = new short[4];
					shape[0] = 0;
					byte a = (byte)stream.read();
					shape[1] = (short)(a & 0xF);
					shape[3] = (short)(((a >> 4) & 0xF));

					if (shape[1] != 9)
						shape[2] = (short)stream.readByte();
					else
						shape[2] = stream.readShort();

					actions.addElement(shape);
					size--;
				}

				size = stream.readByte();

				while (size>0)
				{
					short line[] = new short[5];
					line[0] = 1;
					byte a = (byte)stream.read();
					line[1] = (short)(a & 0xF);
					line[3] = (short)(((a >> 4) & 0xF));

					a = (byte)stream.read();
					line[2] = (short)(a & 0x3F);
					line[4] = (short)((a >> 6) & 0x3);

					actions.addElement(line);
					size--;
				}

				size = stream.readByte();

				while (size>0)
				{
					short triangle[] = new short[4];
					triangle[0] = 2;
					byte a = (byte)stream.read();
					triangle[1] = (short)(a & 0xF);
					triangle[3] = (short)(((a >> 4) & 0xF));

					if (triangle[1] != 0)
						triangle[2] = (short)stream.readByte();
					else
						triangle[2] = stream.readShort();

					actions.addElement(triangle);
					size--;
				}

				extras = readStepList(stream);
			}

			if (phase==0)
			{
				primaryShapes = actions;
				primaryExtras = extras;
			}
			else if (phase==1)
			{
				queueB = actions;
				altStartActions = extras;
			}
			else if (phase==2)
			{
				endConds = actions;
				endActions = extras;
			}
			else if (phase==3)
			{
				endAltConds = actions;
				altEndActions = extras;
			}
			else
			{
				if (phase%2 == 0)
				{
					evenShapes.addElement(actions);
					evenExtras.addElement(extras);
				}
				else
				{
					oddShapes.addElement(actions);
					oddExtras.addElement(extras);
				}
			}
		}
	}

	//each step starts with a byte whose low 3 bits give the step type
	public Vector readStepList(DataInputStream stream) throws Exception
	{
		Vector list = new Vector();
		byte size = stream.readByte();
		short a[] = null;

		while (size>0)
		{
			byte b = (byte)stream.read();

			short type = (short)(b & 0x7);

			if (type == 0)
			{
				a = new short[2];
				a[0] = type;
				a[1] = (short)((b >> 3) & 0xF);
			}
			else if (type == 1)
			{
				a = new short[3];
				a[0] = type;
				a[1] = (short)((b >> 3) & 0xF);
				a[2] = stream.readShort();
			}
			else if (type == 2)
			{
				a = new short[4];
				a[0] = type;
				a[1] = 0;
				a[3] = (short)((b >> 3) & 0x3);
				a[2] = (short)stream.readByte();
			}
			else if (type == 3)
			{
				a = new short[18];
				a[0] = type;
				a[1] = 0;
				a[2] = 0;
				a[3] = (short)((b >> 3) & 0x3);
				a[13] = stream.readShort();
				a[4] = stream.readByte();
				a[5] = stream.readByte();
				a[6] = stream.readByte();
				a[7] = stream.readByte();
				a[8] = stream.readByte();
				a[9] = stream.readByte();
				a[10] = stream.readByte();
				a[11] = stream.readByte();
				a[12] = stream.readByte();
				a[14] = stream.readByte();
				a[15] = stream.readByte();
				a[16] = stream.readByte();
				a[17] = stream.readByte();
			}
			else if (type == 4)
			{
				//22 two-bit values, each stored plus one
				a = new short[25];
				a[0] = type;
				a[1] = 0;
				a[2] = 0;

				b = (byte)stream.read();
				a[3] = (short)((b & 0x03) - 1);
				a[4] = (short)(((b >> 2) & 0x03) - 1);
				a[5] = (short)(((b >> 4) & 0x03) - 1);
				a[6] = (short)(((b >> 6) & 0x03) - 1);
				b = (byte)stream.read();
				a[7] = (short)((b & 0x03) - 1);
				a[8] = (short)(((b >> 2) & 0x03) - 1);
				a[9] = (short)(((b >> 4) & 0x03) - 1);
				a[10] = (short)(((b >> 6) & 0x03) - 1);
				b = (byte)stream.read();
				a[11] = (short)((b & 0x03) - 1);
				a[12] = (short)(((b >> 2) & 0x03) - 1);
				a[13] = (short)(((b >> 4) & 0x03) - 1);
				a[14] = (short)(((b >> 6) & 0x03) - 1);
				b = (byte)stream.read();
				a[15] = (short)((b & 0x03) - 1);
				a[16] = (short)(((b >> 2) & 0x03) - 1);
				a[17] = (short)(((b >> 4) & 0x03) - 1);
				a[18] = (short)(((b >> 6) & 0x03) - 1);
				b = (byte)stream.read();
				a[19] = (short)((b & 0x03) - 1);
				a[20] = (short)(((b >> 2) & 0x03) - 1);
				a[21] = (short)(((b >> 4) & 0x03) - 1);
				a[22] = (short)(((b >> 6) & 0x03) - 1);
				b = (byte)stream.read();
				a[23] = (short)((b & 0x03) - 1);
				a[24] = (short)(((b >> 2) & 0x03) - 1);
			}
			else if (type == 5)
			{
				a = new short[3];
				a[0] = type;
				a[1] = (short)((b >> 3) & 0xF);
				a[2] = (short)((b >> 7) & 0x1);
			}
			else if (type == 6)
			{
				a = new short[2];
				a[0] = type;
				a[1] = (short)((b >> 3) & 0xF);
				a[1] *= 5;
			}
			else if (type == 7)
			{
				a = new short[3];
				a[0] = type;
				a[1] = (short)((b >> 3) & 0xF);
				a[2] = (short)stream.readByte();
			}

			list.addElement(a);
			size--;
		}

		return list;
	}

	public static int randomInRange(int min, int max)
	{
		if (max < min) { int i = min; min = max; max = i; }
		int dif = Math.abs(max-min+1);
		if (dif==0) return 0;
		return min + Math.abs(random.nextInt()) % dif;
	}

	//counts the steps from (x1,y1) to (x2,y2) on a grid whose odd rows are shifted
	public int stepsBetween(int x1, int y1, int x2, int y2)
	{
		int dx = x2-x1;
		int dy = y2-y1;
		int count = 0;

		while (dx!=0 || dy!=0)
		{
			//1: step right, 0: step left
			int xd = (dx>=0) ? 1:0;
			if (dx==0 && ((y1&1)>0)) xd = 0;
			//2: step up, 3: step down
			int yd = (dy<0) ? 2:((dy==0) ? ((y1==0) ? 3:2):3);

			if (yd==2)
			{
				if (xd==0)
				{
					if ((y1&1)==0) x1--;
					y1--;
				}
				else
				{
					if ((y1&1)>0) x1++;
					y1--;
				}
			}
			else if (yd==3)
			{
				if (xd==0)
				{
					if ((y1&1)==0) x1--;
					y1++;
				}
				else
				{
					if ((y1&1)>0) x1++;
					y1++;
				}
			}

			count++;

			dx = x2-x1;
			dy = y2-y1;
		}

		return count;
	}

	public int iconIndex(Building building)
	{
		if (building.state==-1)
		{
			return 16;
		}

		switch (building.kind)
		{
			case 5:
				if (building.state==2)
					return 18;
				break;
			case 9:
				if (building.state==1)
					return 8;
				break;
			case 10:
				return 19;
			case 11:
				return 17;
			case 12:
				return 9;
			case 13:
				return 6;
			default:
				break;
		}
		byte b = byteBlobH[(building.kind*3) + building.state];
		if (b!=-1) return itemIds[b];

		return -1;
	}

	public void runAiTurn()
	{
		if (!aiTownOn&&!aiRaidOn) return;

		if (currentPlayer!=null && currentPlayer.subtype==3)
			currentPlayer = null;

		Vector cand = collectCells(10, false, -1);

		if (aiTownOn)
		{
			//once every seven days each candidate sends out five orders
			if ((dayCount+1)%7==0 && !resizeFlag)
			{
				if (cand.size()>0)
				{
					for (int c=0; c<cand.size(); c++)
					{
						Building owner = (Building)cand.elementAt(c);

						for (int d=0; d<5; d++)
						{
							Building target = null; int kind;

							if ((d*20)<=owner.resources[9])
								kind = 9;
							else if (randomInRange(0, 1)==0)
								kind = 19;
							else
								kind = 4;

							target = pickCell(owner.col, owner.row, kind, -1, false);
							if (target!=null)
							{
								Order cmd = new Order(this, 17, owner, target);
								cmd.level = 8;
								cmd.value = d*5;
								actions.addElement(cmd);
							}
						}
					}

					resizeFlag = true;
				}
			}
			else if ((dayCount+1)%7!=0) resizeFlag = false;
		}

		if (cooldownA>0)
		{
			cooldownA--;
		}
		else
		{
			int chance = 0;
			if (randomInRange(0, 0)==0 && aiTownOn)
				chance = 75;

			spawn:
			{
				if (chance>0 && chance>=randomInRange(1, 100))
				{
					int choice = randomInRange(5, 12);
					if (choice>=8) choice=12;

					if (cand.size()>0)
					{
						Building from = (Building)cand.elementAt(randomInRange(0, cand.size()-1));
						Building to = null;

						int kindA=0, kindB=0;

						switch (choice)
						{
							case 5:
								if (randomInRange(1, 100)<=80)
									kindA=11;
								else
									kindA=20;
								kindB=17;
								//falls through
							case 6:
								if (kindA==0)
								{
									kindA=5;
									kindB=18;
								}
								break;
							case 12:
								break;
							default:
								break spawn;
						}

						if (kindA==0)
						{
							kindA=13; kindB=6;
						}

						to = pickCell(from.col, from.row, kindA, -1, false);

						if (to!=null)
						{
							Order cmd = new Order(this, 17, from, to);
							cmd.level = (byte)kindB;

							cmd.initRoute();

							actions.addElement(cmd);
						}
					}
				}
			}

			cooldownA = 450;
		}

		if (cooldownB>0)
		{
			cooldownB--;
		}
		else
		{
			int chance = 0;
			if (randomInRange(1, 1)==1 && aiRaidOn)
				chance = 75;

			if (chance>0 && chance>=randomInRange(1, 100))
			{
				int choice = randomInRange(0, 4);
				Vector units = collectCells(20, false, -1);

				switch (choice)
				{
					case 0:
						if (units.size()>0)
						{
							Vector dirts = collectCells(19, false, -1);

							if (dirts.size()<cand.size() && randomInRange(0, 1)==0)
							{
								Building building = (Building)cand.elementAt(randomInRange(0, cand.size()-1));
								Building to = pickCell(building.col, building.row, 0, -1, false);

								if (to!=null)
								{
									to.active = true;
									to.marked = true;
									setUnitType(to, 9);
									to.state = 1;
									focusCell(to.col, to.row);
									addEvent(0,35);
								}
							}
							else
							{
								Building building = (Building)dirts.elementAt(randomInRange(0, dirts.size()-1));
								if (building.level<2 && building.occupants==0)
								{
									triggerAction(building);
									focusCell(building.col, building.row);
									addEvent(0,36);
									actionDone = true;
								}
							}
						}
						break;

					case 1:
						if (units.size()>0)
						{
							Building building = (Building)units.elementAt(randomInRange(0, units.size()-1));
							if (building.level<2 && building.occupants==0)
							{
								triggerAction(building);
								focusCell(building.col, building.row);
								addEvent(0,37);
								actionDone = true;
							}
						}
						break;

					case 2: case 3: case 4:
					{
						Building building = null;

						if (units!=null && units.size()>0)
						{
							for (int c=0; c<units.size(); c++)
							{
								if (((Building)units.elementAt(c)).marked)
								{
									building = (Building)units.elementAt(c);
									break;
								}
							}

							if (building!=null)
							{
								Building to = pickCell(building.col, building.row, 17, -1, false);
								if (to!=null && currentPlayer==null)
								{
									currentPlayer = new Order(this, 18, building, to);
									currentPlayer.initRoute();

									actions.addElement(currentPlayer);
								}
							}
						}
						break;
					}

					default: break;
				}
			}

			cooldownB = randomInRange(1050, 1500);
		}
	}
}
