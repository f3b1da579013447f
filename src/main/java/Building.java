/*
 * Holds the state of one map cell, shared by the panel and the orders: type and level select rows
 * of the Townsmen4 tables, goods holds counts of fourteen goods, stock holds three terrain stocks,
 * and orders lists the units standing on the cell.
 */
import java.util.Vector;

/**
 * One cell of the town map: terrain (types 0-4) or a building (types 5-15).
 */
public class Building {
    public byte col;
    public byte row;
    public byte type;
    public byte level;
    public byte variant;
    public byte mode;
    public byte targetLevel;
    public short timer;
    public short cycleTimer;
    public short productionTimer;
    public short work;
    public short workMark;
    public byte rate;
    public int[] goods = new int[14];
    public short[] stock = new short[3];
    public short[] stockMax = new short[3];
    public byte[] squadSlots = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
    public byte squadCount;
    public Order primaryOrder;
    public Order secondaryOrder;
    public Vector orders = new Vector();
    public boolean disabled;
    public boolean enemyHeld;
    public boolean hasOrder;
    public byte marker = -1;
    public boolean reverse;
}
