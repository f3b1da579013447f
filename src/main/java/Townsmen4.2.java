import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener {
    static int[][] actionTable;

    public GameCanvas screen;

    public static int currentScreen;
    public int selectedIndex = -1;
    public boolean paused;

    // Screens that are entered through the loader thread
    private int[] keyCodes = { 0x9, 0xA, 0xB, 0xC, 0xD, 0xE, 0x1F };

    static byte[] tileData;
    static byte flagByte;
    static String defaultLang;
    static String[][] langTable;
    public static byte[] flags;
    private static char[] separators;
    InputStream resourceStream;
    public Thread loader;
    public int pendingState;
    public int lastState;
    public static int screenWidth;
    public static int screenHeight;


    public static int focusIndex;
    public int cursorX2;
    public int cursorY2;
    public int decodedHigh;
    int textScroll;
    int dragX;
    int dragY;
    int itemScrollPause;

    public String[] lines;
    public int lineOffset;


    public static Font menuFont;
    public static int pendingKey;
    byte[] byteBuffer;
    byte itemToShow;
    public Hud hud;


    public static String[] wrapText(String text, Font font, int maxWidth,
                                    int leftPadding)
    {
      int textLength = 0;
      int lineCount = 0;
      String line = "";
      String outputText = "";

      if (leftPadding > 0)
	{
	  maxWidth = maxWidth - leftPadding * font.charWidth(' ');
	}

      while (text.length () > 0)
	{

	  //Find separators
	  int sep = text.length();
	  for (int c = 0; c < separators.length; c++)
	    {
	      int index = text.indexOf(separators[c]);
	      if (index < sep && index != -1)
		{
		  sep = index;
		}
	    }

	  // break text in some parts
	  String part;
	  if (sep == text.length ())
	    {
	      part = text.substring(0, sep);
	      text = "";
	    }
	  else
	    {
	      part = text.substring(0, sep + 1);
	      text = text.substring (sep + 1, text.length());
	    }

	  // analyse text part
	  int partLength = 0;

	  if (part.length() <= 1)
	      {
		partLength =font.charsWidth (part.toCharArray(), 0, part.length()); 
	      }
	    else
	      {
		partLength =font.charsWidth (part.trim().toCharArray(), 0, part.trim().length()); 
	      }

	  int separatorLength = 0;
	  if (part.trim().length() != part.length())
	      separatorLength = font.charWidth(' ');

	  //If the whole word still fits means it's not a very long word
	  if ((textLength + partLength < maxWidth) &&
	      (line.indexOf('\n') == -1))
	    {
	      line = line + part;
	      textLength += partLength + separatorLength;
	    }
	  else
	    {

	  int c1 = 0;
	  //Find out how far the cut must be
	  if (partLength > maxWidth)
	    {
	      while (c1 < part.length())
		{

		  if (textLength + font.charWidth(part.charAt(c1)) < maxWidth)
		    {

		      textLength += font.charWidth(part.charAt(c1));
		      c1++;
		    }
		  else
		    {
		      if (c1 > 1)
			{

			  line = line + part.substring(0, c1 - 1);
			  part = part.substring(c1 - 1, part.length());

			  partLength =font.charsWidth (part.trim().toCharArray(), 0, part.trim().length()); 
			}

		      if (partLength < maxWidth)
			{
			  if (line.indexOf('\n') == 0)
			      lineCount++;
			  outputText = outputText + line;

			  if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0)
			    {

			    outputText = outputText + '\n';
			    }
			  line = part;
			  textLength = partLength + separatorLength;
			  lineCount++;
			  break;
			}
		      else
			{
			  // here we cut at a word

			  if (line.indexOf('\n') == 0)
			    {
			      lineCount++;
			    }
			  outputText = outputText + line;
			  if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0)
			    {
			      outputText = outputText + '\n';
			    }
			  line = "";
			  lineCount++;
			  textLength = 0;
			  c1 = 0;
			}

		    }
		}
	    }

	  else
	    {
	      if (line.length () > 0)
		{
		  outputText = outputText + line;
		  if (line.indexOf('\n') == -1 && part.indexOf('\n') != 0)
		    {
		      outputText = outputText + '\n';
		      line = line + "\n";
		    }

		  if (part.indexOf('\n') != 0 || text.indexOf('\n') == 0 && part.indexOf('\n') == 0 || line.indexOf('\n') != -1)
		    {
		      if (part.indexOf('\n') != -1 && line.indexOf('\n') == -1)
			{
			  lineCount--;
			}
		      lineCount++;
		    }

		}

	      line = part;
	      textLength = partLength + separatorLength;
	    }
	    }
	  if (text.length() == 0&&part.length()>0)
	    outputText += line;

	}

      String[] lines = new String[lineCount + 1];

      String xxx;
      {
	{
	  xxx = "";
	  int ok;
	  if (leftPadding > 0)
	    {

	      for (int j = 0; j < leftPadding; j++)
		{
		  xxx += ' ';
		}
	    }
	  ok = 0;
	  int found = 0;
	  for (; ok != -1 && (lineCount + 1) != found; found++)
	    {

	      ok = outputText.indexOf("\n");
	      String add;

	      if (ok == -1)
		{
		  add = outputText.substring(0, outputText.length());
		}
	      else
		{
		  add = outputText.substring(0, ok);
		}

	      lines[found] = add.trim();

	      if (leftPadding > 0)
		{


		  lines[found] = xxx + lines[found];
		}
	      if (ok < outputText.length() && ok != -1)
		{
		  outputText = outputText.substring(ok + 1,outputText.length());
		}
	      else
		{
		  outputText = "";
		  break;
		}
	    }
	  if (lineCount > 0 && outputText.length() > 0)
	    {
	      if (leftPadding > 0)
		{
		  lines[found] = xxx + outputText;

		}
	      else
		{
		  lines[found] = outputText;
		}
	    }

	}
      }
      return lines;
    }

    public static int textWidth(String text, Font myFont)
    {
      if (text == null)
	{
	  return 0;
	}
      int size = 0;

      for (int c = 0; c < text.length(); c++)
	{
	  size += myFont.charWidth(text.charAt(c));
	}
      return size;
    }

   public static int maxCharWidth (String text, Font myFont)
    {
      if (text == null)
	{
	  return 0;
	}
      int maxSize = 0;

      for (int c = 0; c < text.length (); c++)
	{
	  if (maxSize < myFont.charWidth (text.charAt (c)))
	    {
	      maxSize = myFont.charWidth (text.charAt (c));
	    }
	}

      return maxSize;
    }

	/**
	* Read the string database header.
	*/
    public int loadLanguageHeader()
	{
    	InputStream istream=null;
	    {
	        try
	        {
	            istream = getClass().getResourceAsStream("/ldf");
	        }
	        catch(Exception e)
	        {
	            return -1;
	        }

	        // If it failed just abort. Nothing we can do.
	        if (istream == null)
	        {
	            return -1;
	        }

	        try
	        {
	          istream.read(); // version
	          flagByte = (byte)istream.read(); // flags
	          byte[] tmp = new byte[(byte)istream.read()]; // default language length
	          istream.read(tmp); // default language
	          defaultLang = new String(tmp);

	          if(flagByte==3)     // Read language map
	          {
	              int langMapLength = (byte)istream.read(); // language map length
	              langTable = new String[langMapLength][2];

	              for(int i=0; i<langMapLength; i++)
	              {
	                  tmp = new byte[(byte)istream.read()]; // language length
	                  istream.read(tmp); // language
	                  langTable[i][0] = new String(tmp);

	                  tmp = new byte[(byte)istream.read()]; // filename length
	                  istream.read(tmp); // filename
	                  langTable[i][1] = new String(tmp);
	              }
	          }
	      }
	      catch(Exception e)
	      {
	          return -1;
	      }
	    }

    	try {
			istream.close();
		} catch (Exception e1) {
			return -1;
		}
    	

        // attempt cleanup to save memory
        istream = null;
        System.gc();

        return 0;
	}
    
    /**
	* Load the language with the given ID from resource file <pre>/[langID|fileName].lng</pre>
	* @param langID the language ID
	* @return 0 on success or -1 on error
	*/
    private int loadLanguage(String langID)
	{
        // Load the language table
        try
        {
        	int res=0;
        	InputStream istream;
        	
            String finalLangID = null;
            { // Load the language table
                switch(flagByte)
                {
                // Translation OFF -- don't even load!
                case 0:
                    res =  -1;
                    break;

                // Translation ON with only one static language. Always load that.
                case 1:
                    finalLangID = defaultLang;
                    break;

                // Translation ON with user languages but without language map.
                // Load the user language (suffixed).
                case 2:
                    finalLangID = langID;
                    break;

                // Translation ON with user languages and a language map.
                // Find language ID.
                case 3:
                {
                    boolean fail=true;
                    for(int i=0; i<langTable.length && fail; i++)
                    {
                        if(0 == langTable[i][0].compareTo(langID))
                        {
                            fail = false;
                            finalLangID = langTable[i][1];
                        }
                    }
                    break;
                }
                }
            }

            // If we were told not to load.. don't!
            if(res==-1)
            {
                return res;
            }

            // If we didn't find a language ID in the map
            // or no language specified.. use default.
            if (finalLangID == null)
            {
                finalLangID = defaultLang;
            }

            // Load the desired language
            istream = getClass().getResourceAsStream("/"+finalLangID+"."+"lng");

            // If the language file failed to load then try to load the default that we already know exists
            if(istream == null && 0 != finalLangID.compareTo(defaultLang))
            {
                istream=getClass().getResourceAsStream("/"+defaultLang+"."+"lng");
            }

            // If the default failed to load, we're dead
            if (istream == null)
            {
                return -1;
            }

            //read the size of the data
            byte[] b1= new byte[2];
            int t=istream.read(b1,0,2);
            int size = ((((int)b1[1])+256)%256<<8 | (((int)b1[0])+256)%256)-2;
            if(size<0)
            {
                return -1;
            }
            //Initialise the string array
            b1=null;
            byte[] b2= new byte[size];

            t=istream.read(b2);

            tileData = b2;

            // Close the string file
            try{
            	istream.close();
            }catch (Exception e) {
            	return -1;
            }

            return res;
        }
        catch (Exception e)
        {
            return 0;
        }
	}

    public void quitIfError(int rc)
	{
	    if(rc < 0)
	    {
	        destroyApp(true);
	    }
	}


    public static String getString(int stringId){
    	String s=null;
    	if(flagByte==0){
    		return "BAADFOOD";
    	}
    	stringId++;
        //Translatable and index is within bounds
        int stringTablePos = stringId * 2;

        if(stringTablePos < 0 || stringTablePos >= tileData.length)
        {
            return "";
        }

        int end = (((int)tileData[stringTablePos+4])+256)%256<<8 |
            (((int)tileData[stringTablePos+3])+256)%256;
        int start = (((int)tileData[stringTablePos+2])+256)%256<<8 |
            (((int)tileData[stringTablePos+1])+256)%256;

        byte[] tmp = new byte[end - start];

        {
            System.arraycopy(tileData, start, tmp, 0, tmp.length);
        }

        //translation encoding
        switch (tileData[0])
        {
        // Ascii
        case 0:
            s = (new String(tmp, 0, tmp.length)).replace('\r', '\n');
            break;
            // Unicode
        case 1:
            {
                StringBuffer sb = new StringBuffer(tmp.length / 2);
                for(int i=0; i<tmp.length-1; i+=2)
                {
                    sb.append((char)
                        (((( int)tmp[i + 1])+256)%256 << 8 |
                            (((( int)tmp[i])+256)%256)));
                }
                s = sb.toString().replace('\r', '\n');
            }
            break;
            // UTF-8
        case 2:
            {
                // create a bigger array that has the 2-byte length of the string prepended
                byte[] tmp2 = new byte[tmp.length + 2];
                // put length of the array in the first two bytes
                tmp2[0] = (byte)(tmp.length >>> 8);
                tmp2[1] = (byte)(tmp.length);

                System.arraycopy(tmp, 0, tmp2, 2, tmp.length);

                try
                {
                    s = (new DataInputStream(new ByteArrayInputStream(tmp2))).readUTF().replace('\r', '\n');
                }
                catch (Exception e)
                {
                }
            }
            break;
         default:
        }
        // Finally, return the result
        
       return s;
    }

    byte[] readBytes()
	{
	    byte[] data = null;

        try
        {
            byte[] temp = new byte[2];
            resourceStream.read(temp, 0, 2);
            int DATA_LEN=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;

            data = new byte[DATA_LEN];
		    for (int n = 0; n < data.length; n++)
            {
		        resourceStream.read(temp, 0, 1);
		        data[n] = (byte) temp[0];
		    }
        }
        catch(Exception e) {}
	    return data;
	}



    byte[][] readByteMatrix()
	{
	    byte[][] data = null;
        try
        {
            byte[] temp = new byte[2];
            resourceStream.read(temp, 0, 2);
            int DATA_LEN1=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;
            resourceStream.read(temp, 0, 2);
            int DATA_LEN2=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;

            data = new byte[DATA_LEN1][DATA_LEN2];
	        for (int i = 0; i < data.length; i++)
            {
                for (int j = 0; j < data[0].length; j++)
                {
                    resourceStream.read(temp, 0, 1);
                    data[i][j] = (byte) temp[0];
                }
	        }
        }
        catch(Exception e) {}
	    return data;
	}

    byte[][][] readByteCube()
	{
	    byte[][][] data = null;

        try
        {
            byte[] temp = new byte[2];
            resourceStream.read(temp, 0, 2);
            int DATA_LEN1=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;
            resourceStream.read(temp, 0, 2);
            int DATA_LEN2=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;
            resourceStream.read(temp, 0, 2);
            int DATA_LEN3=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;

            data = new byte[DATA_LEN1][DATA_LEN2][DATA_LEN3];
		    for (int i = 0; i < data.length; i++)
            {
		        for (int j = 0; j < data[0].length; j++)
                {
		            for (int k = 0; k < data[0][0].length; k++)
                    {
		                resourceStream.read(temp, 0, 1);
		                data[i][j][k] = (byte) temp[0];
		            }
		        }
		    }
        }
        catch(Exception e) {}
	    return data;
	}

    short[] readShorts()
	{
	    short[] data = null;
        try
        {
            byte[] temp = new byte[2];
            resourceStream.read(temp, 0, 2);
            int DATA_LEN=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;

            data = new short[DATA_LEN];
		    for (int n = 0; n < data.length; n++)
            {
		        resourceStream.read(temp, 0, 2);
		        data[n] = (short) ((temp[0] << 8& 0xFF00) | (temp[1] & 0xFF));
		    }
        }
        catch(Exception e) {}
	    return data;
	}

    short[][] readShortMatrix()
	{
	    short[][] data = null;

        try
        {
            byte[] temp = new byte[2];
            resourceStream.read(temp, 0, 2);
            int DATA_LEN1=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;
            resourceStream.read(temp, 0, 2);
            int DATA_LEN2=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;

            data = new short[DATA_LEN1][DATA_LEN2];
		    for (int i = 0; i < data.length; i++)
            {
		        for (int j = 0; j < data[0].length; j++)
                {
		            resourceStream.read(temp, 0, 2);
		            data[i][j] = (short) ((temp[0] << 8& 0xFF00) | (temp[1] & 0xFF));
		        }
		    }
        }
        catch(Exception e) {}
	    return data;
	}

    short[][][] readShortCube()
	{
	    short[][][] data = null;
        try
        {
            byte[] temp = new byte[2];
            resourceStream.read(temp, 0, 2);
            int DATA_LEN1=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;
            resourceStream.read(temp, 0, 2);
            int DATA_LEN2=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;
            resourceStream.read(temp, 0, 2);
            int DATA_LEN3=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;

            data = new short[DATA_LEN1][DATA_LEN2][DATA_LEN3];
		    for (int i = 0; i < data.length; i++)
            {
		        for (int j = 0; j < data[0].length; j++)
                {
		            for (int k = 0; k < data[0][0].length; k++)
                    {
		                resourceStream.read(temp, 0, 2);
		                data[i][j][k] = (short) ((temp[0] << 8& 0xFF00) | (temp[1] & 0xFF));
		            }
		        }
		    }
        }
        catch(Exception e) {}
	    return data;
	}


	protected void startApp() {
		//Start the first screen
		if(currentScreen==-1){
			enterState(2);	
		}
		
	}

	protected void pauseApp() {
		//Release everything until app "wakes up"
		if((currentScreen==33&&hud.command==145)||currentScreen<=4){
			return;	
		}

		releaseAll();
		paused=true;
	}

	protected void destroyApp(boolean unconditional) {
		// Release everything
		releaseAll();
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		
	}
    public void enterState(int toState)
	{

		selectedIndex = currentScreen;
		pendingState = toState;
		lastState = currentScreen;
		pendingKey=0;
		textScroll=0;
		dragX=15;
		dragY=0;
		itemScrollPause=15;
		
		boolean rett=false;
		for(byte i=(byte)keyCodes.length;--i>-1;){
			if(keyCodes[i]==toState){
				rett=true;
				break;
			};
		}

	    if(rett)
	    {

	    	loader=new LoaderThread(this);
			currentScreen=0;
	    	loader.start();
	    }
	    else
	    {

	    	handleScreenEnter(lastState);
			handleScreen(pendingState);
			pendingKey=0;

			if(cursorY2 != -1)
			{
				focusIndex = cursorY2;
				cursorY2 = -1;
			}

			if(decodedHigh!=-1)
			{
				cursorX2=decodedHigh;
				decodedHigh=-1;
			}

			currentScreen=pendingState;
	    }
	}

    // Handles the key stored in pendingKey for the current menu screen
    public void processKeys()
    {
        int		screenIndex;
        int		keyCode = pendingKey;
		pendingKey = 0;

         switch (keyCode)
        {
            // Back
           case -7:
               screenIndex = currentScreen;

               if(screenIndex != 0)
               {
                   int l = actionTable[screenIndex].length / 4;

                   for (int i = 0; i < l; i++)
                   {
                       switch (actionTable[screenIndex][i * 4 + 2])
                       {
                       case 6:
                           if(actionTable[screenIndex][i * 4 + 1] != -1)
                               handleCommand(-1, actionTable[screenIndex][i * 4 + 1], false);
                           handleCommand(-1, -1, true);
                           break;
                       }
                   }
               }
               break;
           // Enter
           case -6:
           case -5:
           case 53:
            screenIndex = currentScreen;

            if(screenIndex != 0 &&
               (actionTable[screenIndex][1] != 1 || keyCode != 53 && keyCode != -5))
            {
	            int l = actionTable[screenIndex].length / 4;

	            for (int i = 0; i < l; i++)
	            {
	                switch (actionTable[screenIndex][i * 4 + 2])
	                {
	                case 5:
	                    if(actionTable[screenIndex][i * 4 + 1] == 500)
	                    {
	                        int type = getSelectedType(screenIndex);
	                        int selected = findSelectedIndex(screenIndex);

	                        switch (type)
	                        {
	                        case 1:
	                            handleCommand(actionTable[screenIndex][selected * 4 + 1], -1, false);
	                            break;
	                        case 2:
	                            handleCommand(-1, actionTable[screenIndex][selected * 4 + 1], false);
	                            break;
	                        case 3:
	                            if(keyCode != -6 && keyCode != -5)
	                            {
	                                handleCommand(-1, 26, false);
	                                handleCommand(-1, -1, true);
	                                break;
	                            }
	                            handleCommand(-1, actionTable[screenIndex][selected * 4 + 1], false);
	                            break;
	                        }

	                        if(screenIndex == 22)
	                        {
	                            itemToShow = (byte) focusIndex;
	                            handleCommand(-1, 7, false);
	                            break;
	                        }
	                        if(screenIndex == 19)
	                        {
	                            itemToShow = (byte) focusIndex;
	                            handleCommand(-1, 29, false);
	                        }
	                        break;
	                    }
	                    handleCommand(-1, actionTable[screenIndex][i * 4 + 1], false);
	                    break;
	                }
	            }
            }
            break;

        case -2:
        case 56:	//down
            switch (actionTable[currentScreen][1])
                {
                case 0:

	            	dragY=0;
	            	itemScrollPause=15;
	            	focusIndex++;

	                if(focusIndex > countChoices(currentScreen) - 1)
	                {
	                    focusIndex = countChoices(currentScreen) - 1;
	                }

	            	if(actionTable[currentScreen][0]>-1)
	            	{
	            	    if(cursorX2 + ((screenHeight - 57 - menuFont.getHeight()
	            	            - (menuFont.getHeight() - menuFont.getBaselinePosition()) / 2 - 16) / 19 + 0) - 1 < focusIndex)
	            	    {
	            	        cursorX2 += 1;	//down-scroll
	            	    }
	            	    break;
	            	}

	            	if(cursorX2 + (screenHeight - 57 - 16) / 19 - 1 < focusIndex)
	            	{
	            	    cursorX2 += 1;	//down-scroll
	            	}
					break;
           	 case 1:
	                if(lines.length > (screenHeight - 57 - menuFont.getHeight() - 16 - 5) / (menuFont.getHeight() + 2))
	                {
	                    lineOffset++;

	                    //Don't scroll too far down
	                    if(lineOffset > lines.length - (screenHeight - 57 - menuFont.getHeight() - 16 - 5) / (menuFont.getHeight() + 2))
	                    {
	                        lineOffset = lines.length - (screenHeight - 57 - menuFont.getHeight() - 16 - 5) / (menuFont.getHeight() + 2);
	                    }
	                }
            		break;
				}
			break;

        case -1:
        case 50: //up
            switch (actionTable[currentScreen][1])
                {
                case 0:
	            	dragY=0;
	            	itemScrollPause=15;
	                focusIndex--;

	                if(focusIndex < 0)
	                {
	                    focusIndex = 0;
	                }

	                if(cursorX2 > focusIndex)
	                {
	                    cursorX2=focusIndex;				            //up-scroll
	                }

					break;
           	 case 1:
	                lineOffset--;

	                if(lineOffset < 0)
	                {
	                    lineOffset = 0;
	                }
	                break;
                }
			break;
        }

    }

    public int getFlag(int idx)
	{
	    return flags[idx];
	}

    public int countChoices(int screenIndex)
	{
	    int count = 0;
	    int l = actionTable[screenIndex].length / 4;

	    for (int i = 0; i < l; i++)
	    {
	        switch (actionTable[screenIndex][i * 4 + 2])
	        {
			case 1:
			case 2:
	        case 3:
                count++;
	            break;
	        }
	    }
            if(screenIndex == 22)
               {
                  count += byteBuffer[1];
               }
           else{
               if(screenIndex == 19)
               {
                  count +=5;
               }
            }
	    return count;
	}

    public int findSelectedIndex(int canvas)
	{

	    int l = actionTable[canvas].length / 4;
	    int k = 0;
	    for (int i = 0; i < l; i++)
	    {
	        switch (actionTable[canvas][i * 4 + 2])
	        {

			case 1:
			case 2:
	        case 3:
				if (k == focusIndex)
				{
	                    return i;
				}

				k++;
            break;
			}
	    }

	    return -1;
	}

    public int getSelectedType(int canvas)
	{
	    int l = actionTable[canvas].length / 4;
	    int k = 0;
	    for (int i = 0; i < l; i++)
	    {
			int type = actionTable[canvas][i * 4 + 2];
	        switch (type)
	        {
			case 1:
			case 2:
	        case 3:
				if (k == focusIndex)
				{
	                    return type;
				}

				k++;
            break;
	        }
	    }

	    return -1;
	}

    public String getDescription(int n)
	{
	    String result = "";
	    int l = actionTable[n].length / 4;

	    for (int i = 0; i < l; i++)
	    {
	        switch (actionTable[n][i * 4 + 2])
	        {
	        case 4:
	            {
	                if(actionTable[n][i * 4 + 0] > -1)
	                {
	                    if(!result.equals(""))
	                    {
	                        result = result + "\n\n";
	                    }
	                    result = result + getString(actionTable[n][i * 4 + 0]);
	                }
	            }
            break;
			}
	    }

	    return result.trim();
	}

    public void setWrappedText(String text)
	{
	    lines = wrapText(text, menuFont, screenWidth - 55 - 2, 0);
	}

    public void loadFont()
	{
	    InputStream istream=null;
	    try
	    {
	    	istream = getClass().getResourceAsStream("/f");

	        int face = (istream.read()+256)%256;
	        int style = (istream.read()+256)%256;
	        int size = (istream.read()+256)%256;

	        if(face == 255 && style == 255 && size == 255)
	        {
	            menuFont = Font.getDefaultFont();
	        }
	        else
	        {
	            menuFont = Font.getFont(face, style, size);
	        }
	    }
	    catch(Exception e) {
	        menuFont = Font.getDefaultFont();
	    }
	    finally{
	    	if (istream!=null){
	    		try{istream.close();}catch(Exception e){}
	    	}
	    }
	}
}
