import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener
{
	public int selectedIndex = -1;
	
	static byte[] tileData;
	public static byte[] flags;
	static byte[][] tileData2;
	
	static short[] dialogFrames;
	
	// images
	public Image[] images;
	public boolean[] imageLoaded;
	public boolean imagesReady;
	
	// sprites
	private boolean[] enabled;
	byte[] spriteIds;
	short[] spriteX;
	short[] spriteY;
	public static final int[][] terrainRules;
	public static Object[] cachedObjects;
	public static int[][] cachedIntGrid;
	public static byte[] cachedBytes;
	public static int[] cachedInts;
	public static long[] cachedLongs;
	public static short defaultWidth;
	public static short defaultHeight;
	
	public static final String[] fileSuffixes;
	public static final String[] mediaMimeTypes;
	public static int soundVolume;
	public static FontRenderer fontRenderer;
	static boolean musicEnabled,rewindOnStart,queued;
	static int retryCount;
	public static int errorCode;
	static boolean connected;
	static int currentTrack;
	static int screenWidth2,screenHeight2;
	
	public static Townsmen4 instance;
	
	public void loadImages()
	{
		if(imagesReady)return;
		InputStream is=null;
		int lx=-1,i,j;
		for(i=0;i<65;++i)
		{
			if(!imageLoaded[i])
			{
				images[i]=null;
				System.gc();
			}
			else if(images[i]==null)
			{
				lx=i;
			}
		}
		System.gc();
		try
		{
			if(lx>=0&&(is=getClass().getResourceAsStream("i"))!=null)
			{
				short[] tw=readShortArray(is);
				byte[] tb;
				for(i=0;i<=lx&&i<tw.length;++i)
				{
					if(!imageLoaded[i]||images[i]!=null)
					{
						is.skip(tw[i]);
						System.gc();
						continue;
					}
					if((j=tw[i])>0)
					{
						tb=new byte[j];
						is.read(tb,0,j);
						images[i]=Image.createImage(tb,0,j);
					}
					System.gc();
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(is!=null)
			{
				try
				{
					is.close();
				}
				catch(Exception e)
				{
				}
			}
		}
		imagesReady=true;
	}
	
	public void update()
	{
	}
	
	int getFrameCount(int i)
	{
		int b=i*5;
		int n=0;
		Image img=images[dialogFrames[b+0]];
		if(img!=null)
		{			
			int w=dialogFrames[b+1];
			int h=dialogFrames[b+2];
			n=img.getWidth()/w;
			if(n<1)n=1;
			int rows=img.getHeight()/h;
			if(rows<1)rows=1;
			n*=rows;
		}
		return n;
	}
	
	void drawSprite(Graphics g,int i)
	{
		int b=i*5;
		Image img=images[dialogFrames[b+0]];
		if(img!=null)
		{			
			int sw=dialogFrames[b+1];
			int sh=dialogFrames[b+2];
			int cc=img.getWidth()/sw;
			if(cc<1)cc=1;
			int rows=img.getHeight()/sh;
			if(rows<1)rows=1;
			int x=(int)(spriteX[i]+dialogFrames[b+3]);
			int y=(int)(spriteY[i]+dialogFrames[b+4]);
			int col=spriteIds[i] % cc;
			int row = (spriteIds[i]/cc) % rows;
			g.setClip(x,y,sw,sh);
			g.drawImage(img,x-col*sw,y-row*sh,Graphics.TOP|Graphics.LEFT);
			g.setClip(0,0,screenWidth2,screenHeight2);
		}
	}
	
	public void enableAll()
	{
		for(int i=0;i<60;++i)
		{
			enabled[i]=true;
		}
	}
	
	public void enableSprite(int id)
	{
		if(id>=0&&id<60)
		{
			int i=id;
			id=dialogFrames[i*5+0];
			imageLoaded[id]=true;
			enabled[i]=true;
		}
	}
	
	public static void loadTrack(int sound)
	{
		try
		{
			if(sound>=0)
			{
				int soundId=terrainRules[sound][0];
				int fileId=terrainRules[sound][1];
				int fileType=terrainRules[sound][2];
				boolean load=true;
				
				if(cachedIntGrid[sound][1]!=-1)
				{
					load=false;//memory cache
				}
				
				if(load)
				{
					for(int i=0;i<soundVolume;i++)
					{
						if(cachedIntGrid[i][1]==fileId)
						{
							load=false;//track already loaded
							cachedIntGrid[sound][0]=soundId;//requested sound
							cachedIntGrid[sound][1]=cachedIntGrid[i][1];//fileId
							cachedIntGrid[sound][2]=i;//sound index
							break;//stop
						}
					}
				}
				
				if(load)
				{
					String dir="s";
					
					if(fileId<10)
					{
						dir+="0";
					}
										
					String url="/"+dir+fileId+fileSuffixes[fileType];
					String contentType=mediaMimeTypes[fileType];
					InputStream inputStream=null;
					
					try
					{
						inputStream="".getClass().getResourceAsStream(url);
					}
					catch(Exception e)
					{
					}
					
					try
					{
						inputStream.available();
						cachedObjects[sound]=Manager.createPlayer(inputStream,contentType);
					}
					catch(Exception e)
					{
					}
					
					Player mpl=(Player)(cachedObjects[sound]);
					
					try
					{
						mpl.realize();
					}
					catch(Exception e)
					{
					}
					
					try
					{
						mpl.prefetch();
					}
					catch(Exception e)
					{
					}
					
					try
					{
						mpl.addPlayerListener(instance);
					}
					catch(Exception e)
					{
					}
					
					cachedObjects[sound]=mpl;
					cachedIntGrid[sound][0]=soundId;//requested sound
					cachedIntGrid[sound][2]=sound;//sound index
					cachedIntGrid[sound][1]=fileId;//fileId
					
					try
					{
						inputStream.close();
					}
					catch(Exception e)
					{
					}
				}
								
				if(cachedObjects[cachedIntGrid[sound][2]]==null)
				{
					//clear
					for(int i=0;i<soundVolume;i++)
					{
						if(cachedIntGrid[i][1]==cachedIntGrid[sound][1])//fileId
						{
							cachedIntGrid[i][2]=-1;
							cachedIntGrid[i][1]=-1;
							cachedIntGrid[i][0]=-1;
						}
					}
					retryCount++;
					if(retryCount<=2)
					{
						loadTrack(sound);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void playTrack(int soundId)
	{
		Player mpl=null;
		try
		{
			int currentSound=findTrackIndex(soundId);
			int highestGroup=Integer.MIN_VALUE;
			if(currentSound>=0)
			{
				for(int i=0;i<soundVolume;i++)
				{
					if(cachedBytes[i]==0)//playing
					{
						int gid=terrainRules[i][3];//group id
						if(highestGroup<gid)
						{
							highestGroup=gid;
						}
					}
				}
				
				boolean canPlay=false;
								
				if(currentSound>=0)
				{
					int gid=terrainRules[(currentSound)][3];//group id
					if(musicEnabled)
					{
						if(gid>=highestGroup)
						{
							canPlay=true;
						}
					}
					else if(gid>highestGroup)
					{
						canPlay=true;
					}					
				}
				
				if(canPlay)
				{
					stopLowerPriority(soundId);
					
					int si=cachedIntGrid[currentSound][2];//sound index
					
					boolean pl=false;
					
					while(pl==false&&(errorCode)<3)
					{
						
						if(si<0)
						{
							loadTrack(currentSound);
							si=cachedIntGrid[currentSound][2];//sound index
						}
				
						if(si>=0)//sound index
						{
							if(cachedObjects[si]!=null)
							{
								mpl=(Player)cachedObjects[si];
								
								pl=mpl.getState()==Player.PREFETCHED;
								
								if(pl==false)
								{
									releaseAll();
								}	
							}
						}						
						errorCode++;
					}
																	
					errorCode=0;
					
					if(pl)
					{
						try
						{
							int state=mpl.getState();
							if(state!=Player.PREFETCHED&&state!=Player.CLOSED)
							{
								mpl.prefetch();
							}
						}
						catch(Exception ex)
						{
							
							return;
						}
						
						try
						{
							if(rewindOnStart)
							{
								mpl.setMediaTime(0L);
							}
						}
						catch(Exception e)
						{
							
						}

						try
						{
							mpl.setLoopCount(1);
							mpl.start();
							cachedBytes[currentSound]=0;
							
						}
						catch(Exception ex)
						{
						
						}
						try
						{
							VolumeControl vc=(VolumeControl)((Controllable)mpl).getControl("VolumeControl");
							boolean ctrl=((terrainRules[(currentSound)][4]>>5)&1)==1;
							int gv=0;
							
							if(ctrl)
							{
								gv=255*defaultHeight/125;
								vc.setLevel(gv);
							}
							else
							{
								gv=255*defaultWidth/125;
								vc.setLevel(gv);
							}
						}
						catch(Exception e)
						{
							
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void stopTrack(int sound)
	{
		try
		{
			if(sound>=0)
			{
				int currentSound=findTrackIndex(sound);
				int si;
				si=cachedIntGrid[currentSound][2];//sound index
												
				if(si>=0)
				{
					Player player=(Player)cachedObjects[si];
					try
					{
						if(player.getState()!=Player.CLOSED)
						{
							player.stop();
						}
					}
					catch(Exception ex)
					{
						
					}
					cachedBytes[currentSound]=1;//stopped
					
					boolean remove=((terrainRules[(currentSound)][4]>>1)&1)!=1;
					
					if(remove)
					{
						try
						{
							if(player.getState()==Player.PREFETCHED)
							{
								player.deallocate();
							}
							if(player.getState()==Player.REALIZED||player.getState()==Player.UNREALIZED)
							{
								player.close();
							}
						}
						catch(Exception ex)
						{
						}
						cachedObjects[currentSound]=null;
						cachedIntGrid[currentSound][0]=-1;//requested sound
						cachedIntGrid[currentSound][1]=-1;//fileId
						cachedIntGrid[currentSound][2]=-1;//sound index
						cachedBytes[currentSound]=-1;//new
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
	}
	
	public void playerUpdate(Player player,String state,Object obj)
	{
		try
		{
			int playerIndex=-1;
			int j,k;
			boolean endOfMedia=state=="endOfMedia";
			boolean stopped=state=="stopped";
			for(k=0;k<soundVolume;++k)
			{
				if(player==(Player)cachedObjects[k])
				{
					playerIndex=k;
					break;
				}
			}
			int soundId=-1;
			int currentSound=-1;
			for(j=0;j<soundVolume;++j)
			{
				if(playerIndex==cachedIntGrid[j][2])//sound index
				{
					if(cachedBytes[j]==0)
					{
						soundId=cachedIntGrid[j][0];
						currentSound=findTrackIndex(soundId);
						break;
					}
				}
			}
			if(currentSound>=0)
			{
				if(stopped)
				{
					disposeTrack(soundId);
				}
				else if(endOfMedia)
				{
					disposeTrack(soundId);
					cachedBytes[currentSound]=2;
					switchGroupTrack(currentSound);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
	}
	
	public static void initPlayers()
	{
		try
		{
			soundVolume=terrainRules.length;
			if(cachedObjects==null)
			{
				cachedObjects=new Object[soundVolume];
				cachedIntGrid=new int[soundVolume][4];
				cachedBytes=new byte[soundVolume];
				cachedInts=new int[soundVolume];
				cachedLongs=new long[soundVolume];
			}
			for(int i=0;i<soundVolume;i++)
			{
				cachedIntGrid[i][0]=-1;//requested sound
				cachedIntGrid[i][1]=-1;//fileId
				cachedIntGrid[i][2]=-1;//sound index
				cachedBytes[i]=-1;//new
				cachedInts[i]=-1;
				cachedLongs[i]=-1L;
				cachedObjects[i]=null;
			}
			System.gc();
			boolean useFontSystem=false;
			boolean startRenderer=false;
			int currentSound=0;
			int flags=0;
			boolean stayInMemory=false;
			boolean preload=false;
			while(currentSound<soundVolume)
			{
				flags=terrainRules[currentSound][4];
				useFontSystem=((flags>>2)&1)==1;
				stayInMemory=((flags>>0)&1)==1;
				preload=(!stayInMemory) ? false : (cachedObjects[currentSound]==null);
				if(preload)
				{
					loadTrack(currentSound);
				}
				if(useFontSystem)
				{
					startRenderer=true;
				}
				currentSound++;
			}
			if(startRenderer)
			{
				if(fontRenderer==null)
				{
					fontRenderer=new FontRenderer();
				}
				fontRenderer.start();
			}
			connected=true;
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
	}
	
	public static void requestPlay(int sound)
	{
		try
		{
			if(sound<0)
			{
				return;
			}
			int currentSound=findTrackIndex(sound);
			if(currentSound<0)
			{
				return;
			}
			int flags=terrainRules[(currentSound)][4];
			boolean useFontSystem=((flags>>2)&1)==1;
			boolean single=((flags>>3)&1)==1;
			if(Townsmen4.flags[0]==1)
			{
				if(currentSound>0)
				{
					if(!(single||Townsmen4.flags[0]!=1))
					{
						return;
					}
				}
			}
			else
			{
				return;
			}
			int randomSound=sound;
			int p=terrainRules[(currentSound)][5];
			if(p>=0)//contains sound groups
			{
				Vector v=new Vector(1,1);
				int sgid=terrainRules[(currentSound)][5],i,gid,sgid2;
				for(i=0;i<soundVolume;i++)
				{
					sgid2=terrainRules[(currentSound)][5];
					gid=terrainRules[(i)][5];
					if(sgid2>=0&&gid==sgid)
					{
						v.addElement(new Integer(terrainRules[(i)][0]));
					}
				}
				int len=v.size();
				if(len>1&&!single)
				{
					i=randomInRange(0,len-1);
					randomSound=((Integer)v.elementAt(i)).intValue();
				}
			}
			int soundId2=randomSound;
						
			if(useFontSystem)
			{
				if(!FontRenderer.running)
				{
					fontRenderer=new FontRenderer();
					fontRenderer.start();
				}
				FontRenderer.playSound(soundId2);
			}
			else
			{
				queueTrack(soundId2);
			}
			if(cachedBytes[(currentSound)]!=0)
			{
				cachedBytes[(currentSound)]=4;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void stopLowerPriority(int soundId)
	{
		try
		{
			int i=0;
			int currentSound=findTrackIndex(soundId);
			if(currentSound>=0)
			{
				int gid=terrainRules[(currentSound)][3];//group id
				int sbid=terrainRules[(currentSound)][4];//flags
				boolean abm=(((sbid)>>3)&1)==1;//absolute block mode
				boolean canPlay=false;
				for(i=0;i<soundVolume;i++)
				{
					if(musicEnabled)
					{
						canPlay=terrainRules[(i)][3]<=gid;
					}
					else
					{
						canPlay=terrainRules[(i)][3]<gid;
					}
					
					if(cachedBytes[(i)]==0||cachedBytes[(i)]==4)
					{	
					}
					else
					{
						canPlay=false;
					}
						
					if(cachedBytes[(i)]==2)
					{
						canPlay=true;
					}
					
					if(canPlay)
					{
						int csi=cachedIntGrid[i][0];//requested sound
						int flags=terrainRules[(i)][4];//flags
						boolean IsGroupABM=(((flags)>>3)&1)==1;//absolute block mode
						boolean exclusiveMode=(((flags)>>4)&1)==1;//exclusive mode
						boolean release=false;
						if(exclusiveMode)
						{
							if(IsGroupABM&&abm||!IsGroupABM&&!abm)
							{
								release=true;
							}
						}
						else
						{
							release=true;
						}
						if(release)
						{
							releaseTrack(csi,soundId);	
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void releaseTrack(int release,int cs)
	{
		try
		{
			int currentSound=findTrackIndex(release);
			if(currentSound>0)
			{
				if(queued)
				{			
					releaseAll();
				}
				else
				{
					cachedBytes[(currentSound)]=1;
					disposeTrack(release);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void disposeTrack(int soundId)
	{
		try
		{
			if(soundId>=0)
			{
				int currentSound=findTrackIndex(soundId);
				int flags=terrainRules[(currentSound)][4];
				boolean useFontSystem=((flags>>2)&1)==1;
				if(!useFontSystem)
				{
					stopTrack(soundId);
				}
				else
				{
					FontRenderer.stopSound(soundId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static boolean switchGroupTrack(int current)
	{
		boolean r=false;
		try
		{
			int currentSoundId=cachedIntGrid[current][0];
			if(current>=0)
			{
				int flags=terrainRules[(current)][4];
				boolean IsGroupABM=(((flags)>>3)&1)==1;//absolute block mode
				boolean eom=cachedBytes[current]==2;//endofmedia
				if(IsGroupABM&&eom)
				{
					int np=currentSoundId,i;
					int p=terrainRules[(current)][5];
					if(p>=0)//contains sound groups
					{
						int sgid=terrainRules[(current)][5],gid;
						Vector v=new Vector(1,1);
						for(i=0;i<soundVolume;i++)
						{
							int sgid2=terrainRules[(current)][5];
							gid=terrainRules[(i)][5];
							int si=terrainRules[i][0];//sound id
							boolean change=si!=currentSoundId;
							if(sgid2>=0&&gid==sgid&&change)
							{
								v.addElement(new Integer(terrainRules[(i)][0]));
							}
						}
						int len=v.size();
						if(len>1)
						{
							while(np==currentSoundId)
							{
								i=randomInRange(0,len-1);
								np=((Integer)v.elementAt(i)).intValue();
							}
						}
					}
					if(np<0)
					{
						np=terrainRules[(current)][0];
					}
					cachedBytes[current]=2;
					requestPlay(np);
					r=true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
		}
		return r;
	}
	
	public static void releaseAll()
	{
		try
		{
			for(int i=0;i<soundVolume;i++)
			{
				disposeTrack(cachedIntGrid[i][0]);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void queueTrack(int cs)
	{
		try
		{
			if(queued)
			{
				boolean playNext=true;
				if(currentTrack>=0)
				{
					int a=findTrackIndex(currentTrack);
					int b=findTrackIndex(cs);
					int ga=terrainRules[(a)][3];//group id
					int gb=terrainRules[(b)][3];//group id
					boolean canPlay=false;
					if(musicEnabled)
					{
						canPlay=gb<ga;
					}
					else
					{
						canPlay=gb<=ga;
					}
					if(canPlay)
					{
						playNext=false;
					}
				}
				
				if(playNext)
				{
					currentTrack=cs;
				}
			}
			else
			{
				playTrack(cs);
			}
			findTrackIndex(currentTrack);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void playPending()
	{
		try
		{
			if(currentTrack>=0)
			{
				findTrackIndex(currentTrack);
				playTrack(currentTrack);
				currentTrack=-1;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static int findTrackIndex(int soundId)
	{
		int currentSound=-1;		
		try
		{
			for(int i=0;i<soundVolume;i++)
			{
				if(cachedIntGrid[i][0]==soundId)
				{
					currentSound=i;
					break;
				}
			}
			if(currentSound==-1)
			{
				for(int i=0;i<soundVolume;i++)
				{
					if(terrainRules[i][0]==soundId)
					{
						currentSound=i;
						break;
					}
				}
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return currentSound;
	}
	
	
}
