import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements  Runnable, PlayerListener
{
	static byte lastInputCode;
	static boolean pauseRequested = false;
	
	static boolean skipDetail = false;
	static boolean hasSaveData = false;
	static String titleText = "";
	static short lastDeathCount = 0;
	static int gameOverTimer = -1;
	static Random random = new Random();
	static Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	static Font boldFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	static Font largeFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );
	static Font plainFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	static int frameCount;
	static int stateTimer = 0;
	static int blinkCounter = 0;
	static int loadProgress = 0;

	static int screen = 8;
	static int savedScreen = 0;
	static int menuMode = 0;
	static boolean hidden = true;
	static boolean dialogShown = false;
	static boolean dialogActive = false;

	static int cameraX;
	static int cameraY;
	static int cameraBaseY;
	static Image portraitImage;
	static Image introImage;
	static Image arrowImage;
	static Image panelLeftImage;
	static Image panelTopImage;
	static Image panelRightImage;

	static Sprite cameraSprite;
	static Sprite focusSprite;
	static Sprite playerOne;
	static Sprite playerTwo;

	static boolean secondaryActive;
	static int chapter = 1;
	static int maxChapter = 1;

	static byte[][] frameTable = {
		{ 0, 1, 4, 9 }, { 2, 3, 4, 9 }, { 2, 3, 4, 9 }, { 0, 1, 8, 9 }, { 4, 5, 4, 9 }, { 4, 5, 8, 9 },
		{ 6, 7, 4, 9 } };
	static byte[][] frameSpans = {
		{ 0, 1, 2, 2, 3, 2, 2, 2, 2, 3 }, { 2, 2, 0, 1, 3, 2, 2, 2, 2, 3 },
		{ 2, 2, 0, 1, 3, 2, 2, 2, 2, 3 }, { 0, 1, 2, 2, 2, 2, 2, 2, 2, 3 }, { 2, 2, 2, 2, 0, 1, 2, 2, 2, 3 },
		{ 2, 2, 2, 2, 0, 1, 2, 2, 2, 3 }, { 2, 2, 2, 2, 2, 2, 0, 1, 2, 3 } };

	static int[] stats;
	static boolean onFinalChapter = false;

	static int menuIndex;
	static int returnMode;
	static int prevScreen;
	static int scrollIndex;
	static int spawnCount = 0;
	static int spawnTimer = 70;
	static int spawnRate = 2;
	static int spawnSide = 0;

	static int[] ammo;
	static boolean[] weaponUnlocked;
	static int weaponIndex;
	static boolean[] carnageFlags = new boolean[2];
	static int[] cameraTarget = { 0, 0 };
	static boolean followingCamera = false;
	static int cameraFlags = 0;
	static int dialogHeight = 19;
	static int fadeAmount = 0;
	static int fadeDirection = 0;

	static int lives = 5;

	static int animTick = 0;

	static String[] soundMenuItems;
	static String[] mainMenuItems;
	static String[] modeMenuItems;
	static String[] helpMenuItems;
	static String[] pauseMenuItems;
	static String soundUnavailableText;
	static String[] yesNoItems;
	public static GameCanvas instance;
	static String softKeyLeft = "";
	static String softKeyRight = "";
	static String softKeyCenter = "";
	static String backLabel = " ";
	static String previousLabel = "  ";
	static String nextLabel = "    ";
	static String selectLabel = "    ";
	static String menuLabel = "     ";
	static String archiveName;
	static int resourceCount;
	static int[] resourceOffsets;
	static int resourceHeaderSize;
	static int[] resourceSizes;
	static int[] imageOffsets = { 0, 388, 1253, 2656, 3102, 3753, 4434 };
	static int[] imageSizes = { 388, 865, 1403, 446, 651, 681, 551 };

	static int spawnTargetX = -1;
	static int spawnTargetY = -1;
	static boolean spawnFlip;
	static boolean targetLocked;
	static int sheetLoadIndex = 0;
	static int loadStep = 0;
	static boolean scriptFlag;
	static int dialogIndex = -1;
	static int textReveal;
	static int dialogPhase;
	static int dialogCounter;
	static int dialogOffset;
	static int dialogPages;
	static int[] dialogStates;
	static int pageOffset = 0;
	static int introPage = 0;
	static int spareValue = 0;
	static String secretInput = "____";
	static int secretCodeIndex;
	static String secretCode = "1984";
	static int menuLineSpacing = 16;
	static int borderTop = 30;

	static Sprite[] sprites = null;
	static int spriteCount = 0;
	static int freeSlots = 0;
	static int playerSlot = -1;
	static int lastSlot = -1;

	static int tileCount = 0;
	static int tileWidthPx = 0;
	static int tileHeightPx = 0;
	static byte[] tileIndexData = null;
	static byte[] mapTiles;

	static int overlayTileCount = 0;
	static int overlayWidthPx = 0;
	static int overlayHeightPx = 0;
	static byte[] overlayIndexData = null;
	static byte[] overlayTiles;

	static Image[] tileImages = new Image[5];
	static short[] tileAttr;
	static short[] overlayAttr;

	static int[] chapterTileMap = {
		0, 1, -1, -1,
		0, 1, 2, -1,
		2, -1, -1, -1,
		2, -1, 0, -1,
		3, 4, -1, -1,
		3, 4, -1, -1,
		3, 4, 1, -1 };
	static Image offscreenImage = null;
	static Graphics offscreenGraphics = null;
	static boolean mapDrawn = false;
	static int lastMapX = -128;
	static int lastMapY = -160;
	static int subTileX;
	static int subTileY;
	static int mapColumn;
	static int mapRow;
	static int[] frameWidths = { 48, 48, 80, 64, 48 };
	static int[] frameHeights = { 48, 48, 64, 64, 48 };
	static int paletteOffset = 41;
	static int[] paletteSource = { 101, 41, 149, 104, 41 };
	static int[] paletteSize = { 16, 14, 32, 17, 16 };
	static int mapWidth = 0;
	static int mapHeight = 0;
	static byte[] mapCells = null;
	static byte[] overlayCells = null;
	static String[] textPages = null;
	static int[] dialogFlags = null;
	static int stepType = 0;
	static int stepX = 0;
	static int stepY = 0;
	static int loopIndex;
	static int argCount;
	
	static int stepIndex = 0;
	static int[] stepArgs;
	static int[] stepParams;
	static byte[] stepScript;
	static int loadPercent = 0;
	static boolean loadDone = false;
	static int drawOffsetY = 0;
	static int spareCount = 0;
	
	static int hudTop = 129;
	static int bubblePadHalf = 16;
	static int bubblePadX = bubblePadHalf << 1;
	static int arrowTop = hudTop - 3;
	static int arrowBottom = hudTop + 20;
	static Image hudImage = null;
	static byte hudDrawn = 0;
	static SpriteSheet hudSprite;
	static int powerupIcon = 0;
	static int prevKeys = 0;
	static int pressedKeys = 0;
	static int releasedKeys = 0;
	static int heldKeys = 0;
	static int pendingRelease = 0;
	static int inputLock = 0;
	static long lastFrameTime;

	static boolean timeFrozen;
	static boolean loaded = false;
	static byte[] fontPalette = new byte[3 * 256];
	static byte[] fontWidths = new byte[96];
	static byte[] fontHeights = new byte[96];
	static Image[] fontImages = new Image[6];
	static short textColor = 0;
	static int lineHeight = 14;

	static String errorText = null;
	static Exception lastError = null;
	static boolean resetRequested = false;
	static int stepTimer = 0;
	static int idleTimer = 0;
	static long timerA = 0;
	static long timerB = 0;
	static boolean soundEnabled = true;
	static boolean soundSupported = true;
	static int currentTrack = -1;
	static int pendingTrack = -1;
	static Player[] players = new Player[13];
	long trackStartTime;
	boolean soundFailed = false;

	private boolean trackPlaying = false;

	static boolean renderEnabled = true;
	
	GameCanvas()
    {
        setFullScreenMode( true );
        instance = this;
        Display.getDisplay( cMIDlet.midlet ).setCurrent( this );
        new Thread( this ).start();
    }
	
	static void setSoftKeys( String left, String right )
    {
        softKeyLeft = left;
        softKeyRight = right;
    }
	
	static boolean loadResourceTable( String fileName )
    {
        archiveName = fileName;
        
        try
        {
            InputStream inputstream = random.getClass().getResourceAsStream( fileName );
            
            resourceCount = inputstream.read() & 0xff;
            resourceCount += ( inputstream.read() & 0xff ) << 8;
            resourceHeaderSize = 2 + 4 * resourceCount;
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            
            for( int i = 0; i < resourceCount; i++ )
            {
                resourceOffsets[i] = inputstream.read() & 0xff;
                resourceOffsets[i] += ( inputstream.read() & 0xff ) << 8;
                resourceOffsets[i] += ( inputstream.read() & 0xff ) << 16;
                resourceOffsets[i] += ( inputstream.read() & 0xff ) << 24;
                
                if( i != 0 )
                {
                    resourceSizes[i-1] = resourceOffsets[i] - resourceOffsets[i-1];
                }
            }
            
            inputstream.close();
            inputstream = null;
            return true;
        }
        catch( Exception ex )
        {
            return false;
        }
    }
	
	static byte[] readResource(int index)
    {
        if( index < 0 || index >= resourceCount )
        {
            return null;
        }
        else
        {
            InputStream inputstream = null;
            byte[] buffer = null;
            
            try
            {
                inputstream = random.getClass().getResourceAsStream( archiveName );
                inputstream.skip( resourceOffsets[index] + resourceHeaderSize );
                buffer = new byte[resourceSizes[index]];
                inputstream.read( buffer );
                inputstream.close();
                inputstream = null;
            }
            catch( Exception ex )
            {
            }
            
            return buffer;
        }
    }
	
	static Image loadImage(int index)
    {
        InputStream inputstream = null;
        byte[] buffer = null;
        
        try
        {
            inputstream = random.getClass().getResourceAsStream( "/i" );
            inputstream.skip( imageOffsets[index] );
            buffer = new byte[imageSizes[index]];
            inputstream.read( buffer );
            inputstream.close();
            inputstream = null;
        }
        catch( Exception ex )
        {
        }
        
        Image image = null;
        
        try
        {
            image = Image.createImage( buffer, 0, imageSizes[index] );
        }
        catch( Exception ex )
        {
        }
        
        buffer = null;
        return image;
    }
	
	private void initStrings()
    {
        titleText = "\u0002CARNAGE MODE";
        
        soundMenuItems = new String[2];
        soundMenuItems[0] = "Sound On";
        soundMenuItems[1] = "Sound Off";
        mainMenuItems = new String[6];
        mainMenuItems[0] = "Continue";
        mainMenuItems[1] = "Start";
        mainMenuItems[2] = "Secret Code";
        mainMenuItems[3] = "Options";
        mainMenuItems[4] = "About";
        mainMenuItems[5] = "Exit";
        modeMenuItems = new String[3];
        modeMenuItems[0] = "Normal mode";
        modeMenuItems[1] = "Carnage mode";
        modeMenuItems[2] = "Back";
        yesNoItems = new String[2];
        yesNoItems[0] = "No";
        yesNoItems[1] = "Yes";
        helpMenuItems = new String[3];
        helpMenuItems[0] = soundMenuItems[0];
        helpMenuItems[1] = "Help";
        helpMenuItems[2] = "Back";
        pauseMenuItems = new String[4];
        pauseMenuItems[0] = "Resume";
        pauseMenuItems[1] = soundMenuItems[0];
        pauseMenuItems[2] = "Menu";
        pauseMenuItems[3] = "Exit";
        soundUnavailableText = "Sound N/A";
        softKeyLeft = "";
        softKeyRight = "";
        softKeyCenter = "";
        backLabel = "Back";
        previousLabel = "Previous";
        nextLabel = "Next";
        selectLabel = "Select";
        menuLabel = "Menu";
    }
	
	private void initSprites()
    {
        SpriteSheet.instances = new SpriteSheet[22];
        
        for( int i = 0; i < 22; i++ )
            SpriteSheet.instances[i] = new SpriteSheet( i );
        
        loadResourceTable( "/s" );
        SpriteSheet.instances[17].load( 17, 19 );
        SpriteSheet.instances[18].load( 18, 19 );
        SpriteSheet.instances[10].load( 10, 19 );
    }
	
	private void runLoadStep()
	{
		switch (loadStep)
		{
		case 0:
			initStrings();
			persistProgress(false);
			if (soundEnabled)
			{
				pauseMenuItems[1] = soundMenuItems[0];
				helpMenuItems[0] = soundMenuItems[0];
			}
			else
			{
				pauseMenuItems[1] = soundMenuItems[1];
				helpMenuItems[0] = soundMenuItems[1];
			}

			if (soundFailed)
			{
				helpMenuItems[0] = soundUnavailableText;
				pauseMenuItems[1] = soundUnavailableText;
			}

			loadProgress = 5;
			break;

		case 7:
			loadResourceTable("/s");
			loadProgress = 5;
			break;

		case 8:
			try
			{
				int j = sheetLoadIndex;
				if (j < 19)
				{
					if (SpriteSheet.instances[j].images == null)
					{
						SpriteSheet.instances[j].load(j, 19);
					}
					loadProgress = 5 + 60 * (j + 1) / 19;
					loadStep--;
					sheetLoadIndex++;
				}
			}
			catch (Exception e)
			{
			}
			break;

		case 9:
			loadLevelSlot(20, "/jones");
			loadProgress = 75;
			break;

		case 10:
			loadLevelSlot(19, "/XIII");
			loadSounds();
			loadProgress = 85;
			break;

		case 11:
			loadResourceTable("/d");
			loadProgress = 90;
			break;

		case 12:
			offscreenImage = Image.createImage(144, 144);
			offscreenGraphics = offscreenImage.getGraphics();
			loadProgress = 93;
			break;

		case 13:
			sprites = new Sprite[512];
			cameraSprite = new Sprite();
			playerOne = new Sprite(1, 19, cameraSprite, 0, 0, 0, 2, null);
			playerTwo = new Sprite(1, 20, cameraSprite, 0, 0, 0, 1, null);
			focusSprite = playerOne;
			stats = new int[6];
			ammo = new int[4];
			weaponUnlocked = new boolean[4];
			resetWave();
			lastFrameTime = System.currentTimeMillis();
			loadProgress = 99;
			break;

		case 14:
			dialogStates = new int[24];
			for (int j = 0; j < 24; j++)
			{
				dialogStates[j] = 0;
			}
			menuIndex = 0;
			loadProgress = 108;
			loadStep = 99;
			break;

		case 108:
			pressedKeys = 0;
			inputLock = 6;
			stateTimer = 0;
			screen = 4;
			setSoftKeys(previousLabel, nextLabel);
			instance.queueTrack(3);
			break;
		}

		if (loadStep < 108)
		{
			loadStep++;
		}
	}
	
	static void startDialog(int slot)
	{
		if (dialogStates[slot] > 0)
		{
			return;
		}

		dialogStates[slot] = 1;
		dialogIndex = slot;
		textReveal = 0;
		dialogPhase = 1;
		if (dialogFlags[dialogIndex] < 7)
		{
			screen = 18;
			dialogShown = true;
		}
		else
		{
			screen = 20;
		}

		dialogActive = true;
		dialogCounter = 0;
		dialogOffset = 0;
		dialogPages = 1;

		int j = 3;
		for (int i = 0; i < textPages[dialogIndex].length(); i++)
		{
			if (textPages[dialogIndex].charAt(i) == '\n')
			{
				j++;
			}
		}

		if (dialogPages >= 2)
		{
			dialogHeight = 9;
		}
		else
		{
			dialogHeight = j * 7 + 4 >> 1;
		}
	}
	
	static void clampCamera(int x, int y)
	{
		int k = 32768;
		int i = 32768;
		while (x > -cameraX + k)
		{
			cameraX -= k;
		}
		while (x < -cameraX)
		{
			cameraX += k;
		}
		while (y > -cameraY + i)
		{
			cameraY -= i;
		}
		while (y < -cameraY)
		{
			cameraY += i;
		}
		cameraSprite.posX = cameraX;
		cameraSprite.posY = cameraY;
	}
	
	private void drawChapterIntro(Graphics g)
	{
		g.setClip(0, 0, 128, 160);
		g.setColor(0xFFAC121C);
		g.fillRect(0, 0, 128, 160);

		g.setColor(0xFF6A0007);
		g.fillRect(0, 16, 128, 31);

		SpriteSheet.getInstance(17).draw(g, 0, 53, 145, 0);

		int k = 67;
		int j = 139;
		String s = "x " + lives;
		drawColoredOutline(g, s, k, j, (short)4, (short)3, Graphics.TOP | Graphics.LEFT);
	}
	
	private void drawSecretCode(Graphics g)
	{
		char[] code = secretInput.toCharArray();
		if ((pressedKeys & 0x100) != 0)
		{
			keyReleased(-21);
			keyReleased(-22);
			menuIndex = 0;
			screen = 4;
			menuMode = 0;
			setSoftKeys(previousLabel, nextLabel);
			return;
		}
		else
		{
			if (carnageFlags[0])
			{
				if (secretInput.compareTo(secretCode) == 0 || maxChapter == 7)
				{
					maxChapter = 7;
				}
				else
				{
					carnageFlags[0] = false;
					carnageFlags[1] = false;
				}
				waitUntil(1000L);
				if (softKeyRight != "Back")
				{
					setSoftKeys(previousLabel, nextLabel);
				}

				menuIndex = 0;
				screen = 4;
				menuMode = 0;
			}
		}

		g.setColor(0xFFAC121C);
		g.fillRect(0, 0, 128, 160);
		g.setColor(0xFFFFDC00);
		g.fillTriangle(122, 156, 126, 156, 124, 158);
		stateTimer++;
		g.setColor(0xFF6A0007);
		g.fillRect(0, 30, 128, 56);
		g.setFont(smallFont);
		g.setColor(0xFFFFDC00);
		g.drawString("ENTER THE", 64, 34, Graphics.TOP | Graphics.HCENTER);
		g.drawString("SECRET CODE:", 64, 50, Graphics.TOP | Graphics.HCENTER);
		// a digit key was pressed: its bit position gives the digit
		if (pressedKeys >= 0x800 && pressedKeys <= 0x100000)
		{
			code[secretCodeIndex] = 48;
			for (pressedKeys >>= 12; pressedKeys > 0; pressedKeys >>= 1)
			{
				code[secretCodeIndex]++;
			}

			secretInput = new String(code);
			secretCodeIndex++;
		}
		if (secretCodeIndex >= code.length)
		{
			secretCodeIndex--;
			g.setColor(0xFF6A0007);
			g.fillRect(0, 30, 128, 56);
			String s = "WRONG CODE !";
			if (secretInput.compareTo(secretCode) == 0)
			{
				s = "CARNAGE MODE !";
			}

			g.setColor(0xFFFFDC00);
			g.drawString(s, 64, 53, Graphics.TOP | Graphics.HCENTER);
			carnageFlags[0] = true;
			carnageFlags[1] = true;
			SpriteSheet.instances[19] = null;
			SpriteSheet.instances[20] = null;
			return;
		}
		if ((stateTimer & 3) >= 2)
		{
			code[secretCodeIndex] = 32;
		}
		int i = 37;
		for (int j = 0; j < code.length; j++)
		{
			g.setColor(0xFFFFDC00);
			g.drawString("" + code[j], i, 66, Graphics.TOP | Graphics.LEFT);
			i += 16;
		}
	}
	
	private static void drawLoadingScreen(Graphics g, boolean showBar)
	{
		g.setClip(0, 0, 128, 160);
		g.setColor(0xFFAC121C);
		if (showBar)
		{
			g.fillRect(12, 38, 102, 5);
		}
		g.setColor(0xFFBD00);
		if (loadPercent >= 10000)
		{
			loadPercent = 10000;
		}
		if (showBar)
		{
			g.fillRect(13, 39, loadPercent / 100, 3);
		}
		else
		{
			drawText(g, "\u0002PLEASE WAIT...", 64, 38, Graphics.TOP | Graphics.HCENTER);
		}
		drawText(g, "\u0002CHAPTER " + chapter, 64, 20, Graphics.TOP | Graphics.HCENTER);
		drawText(g, "\u0002LOADING...", 64, 29, Graphics.TOP | Graphics.HCENTER);
		setSoftKeys(softKeyCenter, softKeyCenter);
	}
	
	private void drawScreen(Graphics g)
	{
		g.setClip(0, 0, 128, 160);
		switch (screen)
		{
		case 0:
			drawGameplay(g);
			break;

		case 5:
			if (pauseRequested)
			{
				drawGameplay(g);
				stateTimer = 0;
				pauseRequested = false;
			}
			stateTimer++;
			if (soundEnabled)
			{
				helpMenuItems[0] = soundMenuItems[0];
				pauseMenuItems[1] = soundMenuItems[0];
			}
			else
			{
				helpMenuItems[0] = soundMenuItems[1];
				pauseMenuItems[1] = soundMenuItems[1];
			}

			if (soundFailed)
			{
				helpMenuItems[0] = soundUnavailableText;
				pauseMenuItems[1] = soundUnavailableText;
			}

			int i = 21;
			int j = 81;
			if ((pressedKeys & 0x2002) != 0)
			{
				g.setClip(0, 0, 128, 160);
				g.setFont(smallFont);
				drawOutlinedText(g, pauseMenuItems[menuIndex], i + 20, j + (menuIndex - 3) * menuLineSpacing, 0xFFFFDC00, 0x6A0007, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xFFFFDC00);
				g.fillRect((i + 9), (j + 6) + (menuIndex - 3) * menuLineSpacing, 4, 4);
				menuIndex--;
				if (menuIndex < 0)
				{
					menuIndex = 3;
				}
			}
			else if ((pressedKeys & 0x80004) != 0)
			{
				g.setClip(0, 0, 128, 160);
				g.setFont(smallFont);
				drawOutlinedText(g, pauseMenuItems[menuIndex], i + 20, j + (menuIndex - 3) * menuLineSpacing, 0xFFFFDC00, 0x6A0007, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xFFFFDC00);
				g.fillRect((i + 9), (j + 6) + (menuIndex - 3) * menuLineSpacing, 4, 4);
				menuIndex++;
				if (menuIndex > 3)
				{
					menuIndex = 0;
				}
			}
			else if ((pressedKeys & 0x10101) != 0)
			{
				keyReleased(-21);
				keyReleased(-22);
				inputLock = 5;
				if (menuIndex == 0)
				{
					screen = 0;
					skipDetail = true;
					screen = savedScreen;
					setSoftKeys(softKeyCenter, menuLabel);
					persistProgress(true);
				}
				else if (menuIndex == 1)
				{
					soundEnabled = !soundEnabled;
				}
				else if (menuIndex == 2)
				{
					menuIndex = 0;
					screen = 4;
					menuMode = 0;
					setSoftKeys(previousLabel, nextLabel);
				}
				else if (menuIndex == 3)
				{
					prevScreen = screen;
					menuIndex = 0;
					screen = 23;
					setSoftKeys(previousLabel, nextLabel);
				}
				stateTimer = 0;
				break;
			}
			if (stateTimer == 1)
			{
				mapDrawn = false;
				g.setClip(0, 0, 128, 160);
				g.setColor(0xC0AC131C);
				g.fillRect(i + 1, borderTop, 128 - i * 2 - 1, 128 - borderTop * 2);
				g.setColor(0xC0F0C200);
				g.drawRect(i, borderTop, 128 - i * 2, 128 - borderTop * 2);
				g.setFont(smallFont);
				g.setClip(0, 0, 128, 160);
				for (int item = 0; item < 4; item++)
				{
					if (item != menuIndex)
					{
						drawOutlinedText(g, pauseMenuItems[item], i + 20, j + (item - 3) * menuLineSpacing, 0xFFFFDC00, 0x6A0007, Graphics.TOP | Graphics.LEFT);
						g.fillRect((i + 9), (j + 6) + (item - 3) * menuLineSpacing, 4, 4);
					}
					else
					{
						g.setColor(0xFFFFFFFF);
						g.fillRect((i + 9), (j + 6) + (menuIndex - 3) * menuLineSpacing, 4, 4);
						g.setFont(smallFont);
						g.setColor(0xFFFFFFFF);
						g.drawString(pauseMenuItems[menuIndex], i + 20, j + (menuIndex - 3) * menuLineSpacing, Graphics.TOP | Graphics.LEFT);
					}
				}
				setSoftKeys(softKeyCenter, selectLabel);
			}
			else
			{
				g.setColor(0xFFFFFFFF);
				g.fillRect((i + 9), (j + 6) + (menuIndex - 3) * menuLineSpacing, 4, 4);
				g.setFont(smallFont);
				g.setColor(0xFFFFFFFF);
				g.drawString(pauseMenuItems[menuIndex], i + 20, j + (menuIndex - 3) * menuLineSpacing, Graphics.TOP | Graphics.LEFT);
			}
			break;

		default:
			break;

		case 1:
			runLoadStep();
			drawIntroPanels(g, stateTimer);
			g.setColor(0xFFFFDC00);
			g.setFont(smallFont);
			g.drawString("\251 Pinewood Games 2004", 64, 144 + (16 - smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
			setSoftKeys(softKeyCenter, softKeyCenter);
			if (loadStep > 6)
			{
				g.setClip(0, 0, 128, 160);
				g.setColor(0xFFAC121C);
				g.fillRect(9, 137, 109, 5);
				g.setColor(0xFFBD00);
				g.fillRect(10, 138, loadProgress, 3);
				textColor = 4;
				drawText(g, "\u0002Loading...", 64, 129, Graphics.TOP | Graphics.HCENTER);
			}
			stateTimer++;
			break;

		case 16:
			if (stateTimer == 5)
			{
				resetLevel(true);
				portraitImage = null;
				introImage = null;
				stateTimer++;
				break;
			}
			if (stateTimer++ < 5)
			{
				break;
			}
			setSoftKeys(softKeyCenter, softKeyCenter);
			stateTimer = 0;
			inputLock = 3;
			if (maxChapter <= chapter && maxChapter < 7)
			{
				maxChapter++;
			}
			if (chapter == 8)
			{
				chapter = 1;
				screen = 4;
				menuIndex = 1;
				if (carnageFlags[1])
				{
					setCarnageMenu();
					pressedKeys = 0;
				}
				else
				{
					if (onFinalChapter)
					{
						menuMode = 2;
						setSoftKeys(previousLabel, nextLabel);
					}
					else
					{
						menuIndex = 0;
						menuMode = 0;
						setSoftKeys(previousLabel, nextLabel);
					}
				}
			}
			else
			{
				chapter++;
				screen = 10;
				keyReleased(-21);
				keyReleased(-22);
				onFinalChapter = false;
				setSoftKeys(softKeyCenter, nextLabel);
				if (chapter == 8)
				{
					onFinalChapter = true;
				}
			}
			resetWave();
			queueTrack(3);
			break;

		case 23:
			g.setColor(0xFFAC121C);
			g.fillRect(0, 0, 128, 160);
			g.setColor(0x6A0007);
			g.fillRect(0, 128, 128, 16);
			int k = 128 + (16 - arrowImage.getHeight() >> 1);
			g.setClip(1, k, 9, 11);
			g.drawImage(arrowImage, -68, k, Graphics.TOP | Graphics.LEFT);
			g.setClip(118, k, 9, 11);
			g.drawImage(arrowImage, 40, k, Graphics.TOP | Graphics.LEFT);
			stateTimer++;
			g.setClip(0, 0, 128, 160);
			drawOutlinedText(g, "Do you want to", 64, 25, 0xffffffff, 0xFF6A0007, Graphics.TOP | Graphics.HCENTER);
			drawOutlinedText(g, "quit game?", 64, 44, 0xffffffff, 0xFF6A0007, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xFFFFDC00);
			g.setFont(smallFont);
			g.drawString(yesNoItems[menuIndex], 64, 128, Graphics.TOP | Graphics.HCENTER);
			if ((pressedKeys & 0x8088) != 0)
			{
				menuIndex--;
				if (menuIndex < 0)
				{
					menuIndex = 1;
				}
			}
			else if ((pressedKeys & 0x20110) != 0)
			{
				menuIndex++;
				if (menuIndex > 1)
				{
					menuIndex = 0;
				}
			}
			else if ((pressedKeys & 0x10101) != 0)
			{
				switch (menuIndex)
				{
				case 0:
					switch (prevScreen)
					{
					case 4:
						screen = 4;
						menuMode = 0;
						stateTimer = 0;
						menuIndex = 5;
						break;

					case 5:
						screen = 5;
						pauseRequested = true;
						setSoftKeys(softKeyCenter, menuLabel);
						persistProgress(true);
						break;

					default:
						break;
					}
					break;

				case 1:
					screen = -1;
					setSoftKeys(softKeyCenter, softKeyCenter);
					break;
				}
			}
			else
			{
				if ((pressedKeys & 0x80) != 0)
				{
				}
			}
			if (stateTimer > 10 && (stateTimer & 2) == 0)
			{
				g.setColor(0xFFFFDC00);
				g.setFont(smallFont);
				drawText(g, "\u0002PRESS 5", 64, k - 12 + 2, Graphics.TOP | Graphics.HCENTER);
			}
			break;

		case 6:
			g.setColor(0xFFAC121C);
			g.fillRect(0, 0, 128, 160);
			g.setColor(0x6A0007);
			g.fillRect(0, 128, 128, 16);
			k = 158 + (16 - arrowImage.getHeight() >> 1);
			stateTimer++;
			if ((blinkCounter & 6) == 0)
			{
				drawText(g, "\u0002 PRESS 5 TO EXIT", 63, k - 12 + 2, Graphics.TOP | Graphics.HCENTER);
			}
			if (blinkCounter > 100)
			{
				blinkCounter = 0;
			}
			else
			{
				blinkCounter++;
			}
			if ((pressedKeys & 0x80) != 0)
			{
				scrollIndex--;
				if (scrollIndex < 0)
				{
					scrollIndex = 0;
				}
				stateTimer = 1;
				keyReleased(-21);
				keyReleased(-22);
			}
			else if ((pressedKeys & 0x100) != 0)
			{
				scrollIndex++;
				if (scrollIndex >= textPages.length)
				{
					scrollIndex = textPages.length - 1;
				}
				stateTimer = 1;
				keyReleased(-21);
				keyReleased(-22);
			}
			else if ((pressedKeys & 0x10185) != 0)
			{
				menuIndex = 4;
				screen = 4;
				menuMode = 0;
				stateTimer = 0;
			}
			else if ((pressedKeys & 0x8088) != 0)
			{
				scrollIndex--;
				if (scrollIndex < 0)
				{
					scrollIndex = 0;
				}
				stateTimer = 1;
			}
			else if ((pressedKeys & 0x20110) != 0)
			{
				scrollIndex++;
				if (scrollIndex >= textPages.length)
				{
					scrollIndex = textPages.length - 1;
				}
				stateTimer = 1;
			}
			k = 128 + (16 - arrowImage.getHeight() >> 1);
			if (scrollIndex != 0)
			{
				g.setClip(1, k, 9, 11);
				g.drawImage(arrowImage, -68, k, Graphics.TOP | Graphics.LEFT);
			}
			if (scrollIndex < textPages.length - 1)
			{
				g.setClip(118, k, 9, 11);
				g.drawImage(arrowImage, 40, k, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, 128, 160);
			g.setColor(0xFFFFDC00);
			g.setFont(smallFont);
			g.drawString("About", 64, 128, Graphics.TOP | Graphics.HCENTER);
			if (scrollIndex == 0)
			{
				textColor = 4;
			}
			drawWrappedText(g, textPages[scrollIndex], 64, 64, Graphics.TOP | Graphics.HCENTER);
			break;

		case 3:
			if (stateTimer == 0)
			{
				loadPercent = 0;
			}
			stateTimer++;
			drawChapterIntro(g);
			if (stateTimer == 1)
			{
				drawLoadingScreen(g, false);
				portraitImage = null;
				introImage = null;
				for (int slot = 0; slot < 24; slot++)
				{
					dialogStates[slot] = 0;
				}
				scriptFlag = false;
			}
			else
			{
				if (stateTimer == 2)
				{
					drawChapterIntro(g);
					drawLoadingScreen(g, false);
					lastFrameTime = System.currentTimeMillis();
					for (int stat = 0; stat < 6; stat++)
					{
						stats[stat] = 0;
					}
					mapCells = null;
					hudImage = null;
					hudDrawn = 0;
					textPages = null;
					dialogIndex = 0;
					offscreenImage = null;
					offscreenGraphics = null;
					resetWave();
					resetLevel(true);
					loadChapterMap();
					loadTextPages(21 + chapter - 1);
					screen = 21;
					loadDone = false;
					setSoftKeys(softKeyCenter, softKeyCenter);
					loadPercent = 400;
					System.gc();
					drawChapterIntro(g);
					drawLoadingScreen(g, true);
				}
			}
			break;

		case 4:
			drawMenus(g);
			break;

		case 10:
			textColor = 4;
			stateTimer++;
			g.setColor(0xFFAC121C);
			g.fillRect(0, 0, 128, 160);
			g.setFont(boldFont);
			drawOutlinedText(g, "WELL ", 36, 31, 0xffffffff, 0xFF6A0007, Graphics.TOP | Graphics.HCENTER);
			drawOutlinedText(g, "DONE ", 36, 45, 0xffffffff, 0xFF6A0007, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xFFFF7733);
			g.fillRect(80, 25, 44, 111);
			if (portraitImage == null)
			{
				portraitImage = loadImage(2);
			}
			if (portraitImage != null)
			{
				g.drawImage(portraitImage, 72, 25, Graphics.TOP | Graphics.LEFT);
			}
			g.setFont(smallFont);
			drawOutlinedText(g, "Debriefing:", 30, 73, 0xFFFFDC00, 0xFF6A0007, Graphics.TOP | Graphics.HCENTER);
			int totalSeconds = stats[5] / 1000;
			int minutes = totalSeconds / 60;
			int seconds = totalSeconds % 60;
			drawColoredOutline(g, "ENEMIES KILLED: " + stats[1], 5, 97, (short)4, (short)3, Graphics.TOP | Graphics.LEFT);
			drawColoredOutline(g, "BULLETS SHOT: " + stats[0], 5, 108, (short)4, (short)3, Graphics.TOP | Graphics.LEFT);
			drawColoredOutline(g, "TIME: " + (minutes / 10) % 10 + "" + minutes % 10 + ":" + (seconds / 10) % 10 + "" + seconds % 10, 5, 119, (short)4, (short)3, Graphics.TOP | Graphics.LEFT);
			if (chapter == 8 && onFinalChapter)
			{
				screen = 22;
				inputLock = 3;
				stateTimer = 0;
				break;
			}
			if ((pressedKeys & 0x100) != 0 || (pressedKeys & 0x80) != 0 || stateTimer > 30)
			{
				keyReleased(-21);
				keyReleased(-22);
				if (chapter == 8)
				{
					stateTimer = 0;
					if (onFinalChapter)
					{
						screen = 17;
						inputLock = 3;
						break;
					}
					screen = 16;
					break;
				}
				stateTimer = 0;
				screen = 3;
			}
			break;

		case 13:
			g.setColor(0xFFAC121C);
			g.fillRect(0, 0, 128, 160);
			g.setColor(0x6A0007);
			g.fillRect(0, 128, 128, 16);
			k = 158 + (16 - arrowImage.getHeight() >> 1);
			stateTimer++;
			if ((blinkCounter & 6) == 0)
			{
				g.setColor(0xFFFFDC00);
				g.setFont(smallFont);
				drawText(g, "\u0002 PRESS 5 TO EXIT", 63, k - 12 + 2, Graphics.TOP | Graphics.HCENTER);
			}
			if (blinkCounter > 100)
			{
				blinkCounter = 0;
			}
			else
			{
				blinkCounter++;
			}
			if ((pressedKeys & 0x80) != 0)
			{
				scrollIndex--;
				if (scrollIndex < 0)
				{
					scrollIndex = 0;
				}
				stateTimer = 1;
				keyReleased(-21);
				keyReleased(-22);
			}
			else if ((pressedKeys & 0x100) != 0)
			{
				scrollIndex++;
				if (scrollIndex >= textPages.length)
				{
					scrollIndex = textPages.length - 1;
				}
				stateTimer = 1;
				keyReleased(-21);
				keyReleased(-22);
			}
			else if ((pressedKeys & 0x10185) != 0)
			{
				screen = 4;
				menuMode = 1;
			}
			else if ((pressedKeys & 0x8088) != 0)
			{
				scrollIndex--;
				if (scrollIndex < 0)
				{
					scrollIndex = 0;
				}
				stateTimer = 1;
			}
			else if ((pressedKeys & 0x20110) != 0)
			{
				scrollIndex++;
				if (scrollIndex >= textPages.length)
				{
					scrollIndex = textPages.length - 1;
				}
				stateTimer = 1;
			}

			k = 128 + (16 - arrowImage.getHeight() >> 1);
			if (scrollIndex != 0)
			{
				g.setClip(1, k, 9, 11);
				g.drawImage(arrowImage, -68, k, Graphics.TOP | Graphics.LEFT);
			}

			if (scrollIndex < textPages.length - 1)
			{
				g.setClip(118, k, 9, 11);
				g.drawImage(arrowImage, 40, k, Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(0, 0, 128, 160);
			g.setColor(0xFFFFDC00);
			g.setFont(smallFont);
			g.drawString("Help", 64, 128, Graphics.TOP | Graphics.HCENTER);
			textColor = 4;
			drawWrappedText(g, textPages[scrollIndex], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
			break;

		case 17:
			if (stateTimer++ == 0)
			{
			}
			g.setColor(0xFFAC121C);
			g.fillRect(0, 0, 128, 160);
			g.setColor(0xFFFFDC00);
			g.fillTriangle(122, 156, 126, 156, 124, 158);
			playerOne.drawFrame(g);
			textColor = 4;
			drawText(g, textPages[0], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
			if ((pressedKeys & 0x100) != 0)
			{
				keyReleased(-21);
				keyReleased(-22);
				setSoftKeys(softKeyCenter, nextLabel);
				menuIndex = 0;
				menuMode = 0;
				screen = 6;
				scrollIndex = 0;
				lastInputCode = -1;
				loadResourceTable("/d");
				loadTextPages(10);
				chapter = 1;
				stateTimer = 0;
			}
			break;

		case 22:
			if (stateTimer++ == 0)
			{
				resetLevel(true);
				offscreenImage = null;
				offscreenGraphics = null;
				loadLevelSlot(19, "/XIII");
				loadLevelSlot(20, "/jones");
				playerOne.sheet = SpriteSheet.getInstance(19);
				playerOne.setAnim(1);
				playerOne.flags &= 0xfeffffff;
				playerOne.parent = null;
				playerOne.posX = 0x4000;
				playerOne.posY = 0x9800;
				loadResourceTable("/d");
				loadTextPages(11);
				inputLock = 3;
				setSoftKeys(softKeyCenter, nextLabel);
			}
			if ((pressedKeys & 0x80) != 0 || stateTimer > 15)
			{
				screen = 17;
				keyReleased(-21);
				keyReleased(-22);
			}
			break;

		case 8:
			if (stateTimer >= 0 && stateTimer < 7)
			{
				portraitImage = null;
				introImage = null;
				portraitImage = loadImage(1);
				g.setColor(0xFF000000);
				g.fillRect(0, 0, 128, 160);
				g.drawImage(portraitImage, 15, 66, Graphics.TOP | Graphics.LEFT);
			}
			else if (stateTimer >= 7 && stateTimer < 10)
			{
				loadFonts();
				cameraFlags = 0;
				g.setColor(0xFFAC121C);
				g.fillRect(0, 0, 128, 160);
				loadTextPages(7 + cameraFlags);
				drawText(g, textPages[0], 64, 81, Graphics.VCENTER | Graphics.HCENTER);
				cameraFlags++;
			}
			if (stateTimer == 10)
			{
				g.setColor(0xFFAC121C);
				g.fillRect(0, 0, 128, 160);
				loadTextPages(7 + cameraFlags);
				g.setFont(smallFont);
				for (int l = 0; l < 5; l++)
				{
					drawOutlinedText(g, textPages[l], 64, 40 + l * 14, 0xFFFFDC00, 0xFF8F0000, Graphics.TOP | Graphics.HCENTER);
				}
				drawOutlinedText(g, textPages[5].toLowerCase(), 64, 110, 0xFFFFDC00, 0xFF8F0000, Graphics.TOP | Graphics.HCENTER);
				cameraFlags++;
			}
			stateTimer++;
			if (stateTimer == 15)
			{
				portraitImage = null;
				introImage = null;
				screen = 1;
				setSoftKeys(softKeyCenter, softKeyCenter);
				stateTimer = 0;
				initSprites();
				loadResourceTable("/d");
			}
			break;

		case 9:
			if (pressedKeys == 0 && stateTimer++ <= 75)
			{
				drawChapterIntro(g);
				textColor = 4;
				drawText(g, textPages[introPage + pageOffset], 64, 20, Graphics.TOP | Graphics.HCENTER);
				setSoftKeys(softKeyCenter, softKeyCenter);
			}
			else
			{
				System.gc();
				inputLock = 6;
				screen = 0;
				setSoftKeys(softKeyCenter, menuLabel);
				if (-1 != currentTrack)
				{
					if (Player.STARTED == players[currentTrack].getState())
					{
						try
						{
							players[currentTrack].stop();
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
			break;

		case 20:
			drawGameplay(g);
		case 18:
			if (++dialogCounter > 12 && pressedKeys != 0 || dialogCounter > textPages[dialogIndex].length() << 1)
			{
				if (textReveal > 3 * dialogHeight / 5)
				{
					dialogPhase = 0;
				}
			}
			if (dialogPhase == 0)
			{
				if (textReveal >= 3)
				{
					textReveal -= 3;
				}
				else
				{
					dialogShown = false;
					dialogActive = false;
					inputLock = 6;
					screen = 0;
				}
			}
			else
			{
				if (textReveal <= dialogHeight - 3)
				{
					textReveal += 3;
				}
				else
				{
					textReveal = dialogHeight;
				}
			}
			if (dialogFlags[dialogIndex] != 7)
			{
				drawWorld(g);
				drawDialogText(g);
			}
			else
			{
				hudDrawn = 0;
			}
			break;

		case 19:
			drawSecretCode(g);
			break;

		case 21:
			if (!loadDone)
			{
				runScriptStep(false);
				drawChapterIntro(g);
				drawLoadingScreen(g, true);
				setSoftKeys(softKeyCenter, softKeyCenter);
				break;
			}
			hudImage = Image.createImage(128, 32);
			persistProgress(true);
			instance.queueTrack(4);
			inputLock = 6;
			pageOffset = 0;
			stateTimer = 0;
			screen = 9;
			break;
		}
		if (gameOverTimer >= 0)
		{
			gameOverTimer--;
			setSoftKeys(softKeyCenter, softKeyCenter);
			int alpha = 255 * (2 - gameOverTimer) / 2;
			if (alpha > 255)
			{
				alpha = 255;
			}
			g.setClip(0, 0, 128, 160);
			g.setColor(alpha << 24 | 0xac121c);
			g.fillRect(0, 0, 128, 160);
			if (lives >= 1)
			{
				drawOutlinedText(g, "DON'T GET", 64, 41, 0xFFFFFFFF, 0xFF000000, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText(g, "YOURSELF KILLED !!", 64, 60, 0xFFFFFFFF, 0xFF000000, Graphics.TOP | Graphics.HCENTER);
				textColor = 4;
				drawText(g, "Loading...", 64, 142, Graphics.TOP | Graphics.HCENTER);
				loadPercent = 400;
				loadDone = false;
			}
			else if (screen != 9)
			{
				drawOutlinedText(g, "GAME OVER", 64, 73, 0xFFFFFFFF, 0xFF000000, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
	
	private void drawGameplay(Graphics g)
	{
		if (screen != 20 && (pressedKeys & 0x100) != 0 && gameOverTimer <= 0)
		{
			menuIndex = 0;
			stateTimer = 0;
			screen = 5;
			keyReleased(-21);
			keyReleased(-22);
			return;
		}

		if (fadeDirection > 0)
		{
			pressedKeys = 0;
		}
		updateSprites();
		if (!followingCamera)
		{
			cameraTarget[0] = focusSprite.posX;
			cameraTarget[1] = focusSprite.posY - cameraBaseY;
			cameraFlags = focusSprite.flags;
		}
		else
		{
			if (!focusSprite.isInRange(0))
			{
				followingCamera = false;
			}
		}
		cameraX = -cameraTarget[0] + ((cameraFlags & 0x1000000) == 0 ? 8192 : 24576);
		cameraY = -cameraTarget[1] + 20480;
		if (followingCamera && (cameraFlags & 0x10000000) == 0)
		{
			cameraSprite.posX = cameraX;
			cameraSprite.posY = cameraY;
		}
		drawWorld(g);
		if (spawnSide != 0)
		{
			if (spawnSide == 1)
			{
				spawnEnemy(false);
			}
			else if (spawnSide == 2)
			{
				spawnEnemy(true);
			}
			else
			{
				spawnEnemy((random.nextInt() & 1) != 0);
			}
		}
		if (focusSprite.state == 17)
		{
			g.setFont(boldFont);
		}
	}
	
	static void handleGameOverTimer()
	{
		if (gameOverTimer <= 0)
		{
			stats[4]++;
			if (lastDeathCount != stats[4])
			{
				instance.queueTrack(5);
				lastDeathCount = (short)stats[4];
				gameOverTimer = 2;
			}
		}
		else if (gameOverTimer == 1)
		{
			animTick = 0;
			gameOverTimer = 0;
			textPages = null;
			offscreenImage = null;
			offscreenGraphics = null;
			System.gc();
			loadResourceTable("/l");
			while (!loadDone)
			{
				runScriptStep(true);
			}
			loadResourceTable("/l");
			loadTextPages(21 + chapter - 1);
			System.gc();
			inputLock = 6;
			pageOffset = 0;
			stateTimer = 0;
			if (--lives < 0)
			{
				screen = 4;
				menuMode = 0;
				menuIndex = 0;
				setSoftKeys(previousLabel, nextLabel);
			}
			else
			{
				screen = 9;
			}
		}
	}
	
	private void drawIntroPanels(Graphics g, int stage)
	{
		g.setColor(0xFFAC121C);
		g.fillRect(0, 0, 128, 160);
		g.setColor(0x6A0007);
		g.fillRect(0, 128, 128, 16);

		if (stage < 1)
		{
			return;
		}

		if (portraitImage == null)
		{
			portraitImage = loadImage(2);
		}

		if (introImage == null)
		{
			introImage = loadImage(3);
		}

		if (arrowImage == null)
		{
			arrowImage = loadImage(0);
		}

		if (panelLeftImage == null)
		{
			panelLeftImage = loadImage(4);
		}

		if (panelTopImage == null)
		{
			panelTopImage = loadImage(5);
		}

		if (panelRightImage == null)
		{
			panelRightImage = loadImage(6);
		}

		SpriteSheet.getInstance(10);

		g.setColor(0xFF7733);
		if (stage >= 1)
		{
			g.fillRect(88, 34, 33, 34);
			if (carnageFlags[0])
			{
				SpriteSheet.getInstance(17).paletteIndex = 1;
				SpriteSheet.getInstance(18).paletteIndex = 1;
			}
			else
			{
				SpriteSheet.getInstance(17).paletteIndex = 0;
				SpriteSheet.getInstance(18).paletteIndex = 0;
			}

			g.drawImage(panelTopImage, 88, 22, Graphics.TOP | Graphics.LEFT);
		}

		if (stage >= 2)
		{
			g.fillRect((88), 71, 33, 47);
			g.drawImage(panelRightImage, 88, 70, Graphics.TOP | Graphics.LEFT);
		}

		if (stage >= 3)
		{
			g.fillRect(4, 71, 30, 47);
			g.drawImage(panelLeftImage, 4, 71, Graphics.TOP | Graphics.LEFT);
		}

		if (stage >= 4 && portraitImage != null)
		{
			g.fillRect((39), 7, 45, 111);
			g.drawImage(portraitImage, 32, 7, Graphics.TOP | Graphics.LEFT);
		}

		if (stage >= 5 && introImage != null)
		{
			g.drawImage(introImage, 3, 9, Graphics.TOP | Graphics.LEFT);
			g.setClip(29, 122, 69, 11);
			g.drawImage(arrowImage, 29, 152, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 128, 160);
		}

		if (carnageFlags[0])
		{
			drawText(g, titleText, 72, 1, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void setCarnageMenu()
	{
		menuMode = 4;
		if (carnageFlags[0])
		{
			SpriteSheet.getInstance(17).paletteIndex = 1;
			SpriteSheet.getInstance(18).paletteIndex = 1;
		}
		else
		{
			SpriteSheet.getInstance(17).paletteIndex = 0;
			SpriteSheet.getInstance(18).paletteIndex = 0;
		}
	}
	
	private void drawMenus(Graphics g)
	{
		stateTimer++;
		if (stateTimer == 1)
		{
			portraitImage = null;
			introImage = null;
			mapCells = null;
			textPages = null;
		}
		drawIntroPanels(g, 6);

		int k = 128 + (16 - arrowImage.getHeight() >> 1);
		g.setClip(1, k, 9, 11);
		g.drawImage(arrowImage, -68, k, Graphics.TOP | Graphics.LEFT);
		g.setClip(118, k, 9, 11);
		g.drawImage(arrowImage, 40, k, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 128, 160);
		g.setColor(0xFFFFDC00);
		g.setFont(smallFont);
		g.drawString("\251 Pinewood Games 2004", 64, 144 + (16 - smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
		switch (menuMode)
		{
		case 4:
			g.setColor(0xFFFFDC00);
			g.setFont(smallFont);
			g.drawString(modeMenuItems[menuIndex], 64, 128, Graphics.TOP | Graphics.HCENTER);
			if (stateTimer > 10 && (stateTimer & 2) == 0)
			{
				drawText(g, "\u0002PRESS 5", 64, k - 12 + 2, Graphics.TOP | Graphics.HCENTER);
			}
			if ((pressedKeys & 0x8088) != 0)
			{
				menuIndex--;
				if (menuIndex < 0)
				{
					menuIndex = 2;
				}
			}
			else if ((pressedKeys & 0x20110) != 0)
			{
				menuIndex++;
				if (menuIndex > 2)
				{
					menuIndex = 0;
				}
			}
			else if ((pressedKeys & 0x10101) != 0)
			{
				switch (menuIndex)
				{
				case 0:
					if (carnageFlags[1])
					{
						SpriteSheet.instances[19] = null;
						SpriteSheet.instances[20] = null;
					}
					carnageFlags[0] = false;
					resetWave();
					resetLevel(true);
					SpriteSheet.getInstance(17).paletteIndex = 0;
					SpriteSheet.getInstance(18).paletteIndex = 0;
					menuMode = 2;
					setSoftKeys(previousLabel, nextLabel);
					menuIndex = 0;
					return;

				case 1:
					if (carnageFlags[1])
					{
						SpriteSheet.instances[19] = null;
						SpriteSheet.instances[20] = null;
					}
					carnageFlags[0] = true;
					resetWave();
					resetLevel(true);
					SpriteSheet.getInstance(17).paletteIndex = 1;
					SpriteSheet.getInstance(18).paletteIndex = 1;
					menuMode = 2;
					setSoftKeys(previousLabel, nextLabel);
					menuIndex = 0;
					return;

				case 2:
					menuIndex = 0;
					screen = 4;
					menuMode = 0;
					setSoftKeys(previousLabel, nextLabel);
					return;
				}
				return;
			}
			if ((pressedKeys & 0x80) != 0)
			{
				menuMode = 2;
				setSoftKeys(previousLabel, nextLabel);
			}
			break;

		case 2:
			if (maxChapter <= 1)
			{
				g.setColor(0xFFAC121C);
				g.fillRect(0, 0, 128, 160);
				stateTimer = 0;
				screen = 3;
				loadPercent = 0;
				break;
			}
			g.setColor(0xFFFFDC00);
			g.setFont(smallFont);
			if (chapter != 0)
			{
				g.drawString("Chapter " + chapter, 64, 128, Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				g.drawString("Back", 64, 128, Graphics.TOP | Graphics.HCENTER);
			}
			if (stateTimer > 10 && (stateTimer & 2) == 0)
			{
				drawText(g, "\u0002PRESS 5", 64, k - 12 + 2, Graphics.TOP | Graphics.HCENTER);
			}
			if ((pressedKeys & 0x80) != 0)
			{
				chapter--;
				if (chapter < 0)
				{
					chapter = 7;
				}
				if (chapter > maxChapter)
				{
					chapter = maxChapter;
				}
				keyReleased(-21);
				keyReleased(-22);
			}
			else if ((pressedKeys & 0x100) != 0)
			{
				chapter++;
				if (chapter > 7)
				{
					chapter = 0;
				}
				if (chapter > maxChapter)
				{
					chapter = 0;
				}
				keyReleased(-21);
				keyReleased(-22);
			}
			else if ((pressedKeys & 0x8088) != 0)
			{
				chapter--;
				if (chapter < 0)
				{
					chapter = 7;
				}
				if (chapter > maxChapter)
				{
					chapter = maxChapter;
				}
			}
			else if ((pressedKeys & 0x20110) != 0)
			{
				chapter++;
				if (chapter > 7)
				{
					chapter = 0;
				}
				if (chapter > maxChapter)
				{
					chapter = 0;
				}
			}
			else if ((pressedKeys & 0x10101) != 0)
			{
				if (chapter != 0)
				{
					stateTimer = 0;
					screen = 3;
					setSoftKeys(softKeyCenter, softKeyCenter);
					resetWave();
				}
				else
				{
					screen = 4;
					menuMode = 0;
					menuIndex = 0;
					setSoftKeys(previousLabel, nextLabel);
				}
			}
			else
			{
				if ((pressedKeys & 0x80) != 0)
				{
					menuIndex = 0;
					stateTimer = 0;
					if (carnageFlags[1])
					{
						setCarnageMenu();
						pressedKeys = 0;
					}
					else
					{
						menuMode = 2;
						setSoftKeys(previousLabel, nextLabel);
					}
				}
			}
			break;

		case 1:
			g.setFont(smallFont);
			g.setColor(0xFFFFDC00);
			g.drawString(helpMenuItems[menuIndex], 64, 128, Graphics.TOP | Graphics.HCENTER);
			if (stateTimer > 10 && (stateTimer & 2) == 0)
			{
				drawText(g, "\u0002PRESS 5", 64, k - 12 + 2, Graphics.TOP | Graphics.HCENTER);
			}
			if ((pressedKeys & 0x80) != 0)
			{
				menuIndex--;
				if (menuIndex < 0)
				{
					menuIndex = 2;
				}
				keyReleased(-21);
				keyReleased(-22);
			}
			else if ((pressedKeys & 0x100) != 0)
			{
				menuIndex++;
				if (menuIndex > 2)
				{
					menuIndex = 0;
				}
				keyReleased(-21);
				keyReleased(-22);
			}
			else if ((pressedKeys & 0x8088) != 0)
			{
				menuIndex--;
				if (menuIndex < 0)
				{
					menuIndex = 2;
				}
			}
			else if ((pressedKeys & 0x20110) != 0)
			{
				menuIndex++;
				if (menuIndex > 2)
				{
					menuIndex = 0;
				}
			}
			else if ((pressedKeys & 0x10101) != 0)
			{
				switch (menuIndex)
				{
				case 0:
					soundEnabled = !soundEnabled;
					if (soundEnabled)
					{
						helpMenuItems[0] = soundMenuItems[0];
						pauseMenuItems[1] = soundMenuItems[0];
					}
					else
					{
						helpMenuItems[0] = soundMenuItems[1];
						pauseMenuItems[1] = soundMenuItems[1];
					}
					if (soundFailed)
					{
						helpMenuItems[0] = soundUnavailableText;
						pauseMenuItems[1] = soundUnavailableText;
					}
					break;

				case 1:
					scrollIndex = 0;
					stateTimer = 0;

					screen = 13;
					loadResourceTable("/d");
					loadTextPages(9);
					setSoftKeys(previousLabel, nextLabel);
					break;

				default:
					if (returnMode == 0)
					{
						menuIndex = 3;
						menuMode = 0;
						setSoftKeys(backLabel, nextLabel);
					}
					else if (returnMode == 1)
					{
						menuIndex = 0;
						stateTimer = 0;
						screen = 5;
					}
					break;
				}

				persistProgress(true);
				if (menuMode != 1)
				{
					menuIndex = 3;
					scrollIndex = 0;
				}
			}
			else
			{
				if ((pressedKeys & 0x80) != 0)
				{
					if (returnMode == 1)
					{
						menuIndex = 0;
						screen = 5;
					}
					else
					{
						menuIndex = maxChapter <= 1 ? 1 : 0;
						menuMode = 0;
						setSoftKeys(previousLabel, nextLabel);
					}
				}
			}
			break;

		case 0:
			setSoftKeys(previousLabel, nextLabel);
			if (!hasSaveData && menuIndex == 0)
			{
				menuIndex = 1;
			}
			g.setFont(smallFont);
			g.setColor(0xFFFFDC00);
			g.drawString(mainMenuItems[menuIndex], 64, 128, Graphics.TOP | Graphics.HCENTER);
			if (stateTimer > 10 && (stateTimer & 2) == 0)
			{
				drawText(g, "\u0002PRESS 5", 64, k - 12 + 2, Graphics.TOP | Graphics.HCENTER);
			}
			if ((pressedKeys & 0x80) != 0)
			{
				menuIndex--;
				if (menuIndex < 0)
				{
					menuIndex = mainMenuItems.length - 1;
				}
				if (!hasSaveData && menuIndex == 0)
				{
					menuIndex = mainMenuItems.length - 1;
				}
				keyReleased(-21);
				keyReleased(-22);
			}
			else if ((pressedKeys & 0x100) != 0)
			{
				menuIndex++;
				if (menuIndex >= mainMenuItems.length)
				{
					menuIndex = 0;
				}
				keyReleased(-21);
				keyReleased(-22);
			}
			else if ((pressedKeys & 0x8088) != 0)
			{
				menuIndex--;
				if (menuIndex < 0)
				{
					menuIndex = mainMenuItems.length - 1;
				}
				if (!hasSaveData && menuIndex == 0)
				{
					menuIndex = mainMenuItems.length - 1;
				}
			}
			else if ((pressedKeys & 0x20110) != 0)
			{
				menuIndex++;
				if (menuIndex >= mainMenuItems.length)
				{
					menuIndex = 0;
				}
			}
			else if ((pressedKeys & 0x10101) != 0)
			{
				if (menuIndex == 0)
				{
					if (chapter < 1 || chapter > 7)
					{
						chapter = 1;
					}
					lives = 5;
					stateTimer = 0;
					screen = 3;
					setSoftKeys(softKeyCenter, softKeyCenter);
					resetWave();
					resetLevel(true);
				}
				else if (menuIndex == 1)
				{
					lives = 5;
					chapter = 1;
					if (carnageFlags[1])
					{
						setCarnageMenu();
						pressedKeys = 0;
					}
					else
					{
						menuMode = 2;
						setSoftKeys(previousLabel, nextLabel);
						resetWave();
						resetLevel(true);
					}
				}
				else if (menuIndex == 2)
				{
					stateTimer = 0;
					secretInput = "____";
					secretCodeIndex = 0;
					carnageFlags[0] = false;
					screen = 19;
					setSoftKeys(backLabel, softKeyCenter);
				}
				else if (menuIndex == 3)
				{
					menuMode = 1;
					setSoftKeys(backLabel, nextLabel);
					returnMode = 0;
				}
				else if (menuIndex == 4)
				{
					screen = 6;
					lastInputCode = -1;
					scrollIndex = 0;
					setSoftKeys(backLabel, softKeyCenter);

					loadResourceTable("/d");
					loadTextPages(10);
				}
				else
				{
					prevScreen = screen;
					screen = 23;
					setSoftKeys(previousLabel, nextLabel);
				}
				menuIndex = 0;
				stateTimer = 0;
			}
			break;
		}
	}
	
	private static void drawColoredOutline(Graphics g, String text, int x, int y, short fillColor, short outlineColor, int anchor)
	{
		textColor = outlineColor;
		drawText(g, text, x - 1, y - 1, anchor);
		drawText(g, text, x - 1, y, anchor);
		drawText(g, text, x - 1, y + 1, anchor);
		drawText(g, text, x + 1, y - 1, anchor);
		drawText(g, text, x + 1, y, anchor);
		drawText(g, text, x + 1, y + 1, anchor);
		drawText(g, text, x, y - 1, anchor);
		drawText(g, text, x, y + 1, anchor);
		textColor = fillColor;
		drawText(g, text, x, y, anchor);
	}
	
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor)
	{
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}
	
	private static void persistProgress(boolean save)
	{
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("XIII", true);

			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			if (save)
			{
				byte[] data = new byte[10];
				data[0] = (byte)chapter;
				data[1] = (byte)maxChapter;
				data[2] = (byte)(soundEnabled ? 1 : 0);
				data[3] = (byte)(carnageFlags[1] ? 1 : 0);
				data[4] = 1;

				if (recordEnumeration.hasNextElement())
				{
					recordStore.setRecord(recordEnumeration.nextRecordId(), data, 0, data.length);
				}
				else
				{
					recordStore.addRecord(data, 0, data.length);
				}
			}
			else if (recordEnumeration.hasNextElement())
			{
				byte[] data = recordStore.getRecord(recordEnumeration.nextRecordId());
				chapter = data[0];
				maxChapter = data[1];
				soundEnabled = data[2] != 0;
				carnageFlags[1] = data[3] != 0;
				hasSaveData = data[4] == 1;
			}

			recordEnumeration.destroy();
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (recordStore != null)
			{
				recordStore.closeRecordStore();
				recordStore = null;
			}
			return;
		}
		catch (Exception ex)
		{
		}
	}
	
	static boolean addSprite(Sprite sprite)
	{
		for (int i = 0; i < 512; i++)
		{
			if (sprites[i] == null)
			{
				sprites[i] = sprite;
				if (freeSlots == 0)
				{
					spriteCount++;
				}
				else
				{
					freeSlots--;
				}
				lastSlot = i;
				return true;
			}
		}

		return false;
	}
	
	static void removeSprite(Sprite sprite)
	{
		for (int i = 0; i < 512; i++)
		{
			if (sprites[i] != null)
			{
				if (sprites[i].parent == sprite)
				{
					removeSprite(sprites[i]);
				}
				if (sprites[i] == sprite)
				{
					sprites[i] = null;
					freeSlots++;
				}
			}
		}
	}
	
	private static void resetLevel(boolean clearMap)
	{
		spawnSide = 0;
		secondaryActive = false;
		hudDrawn = 0;
		followingCamera = false;
		fadeAmount = 0;
		fadeDirection = 0;
		if (chapter <= 3)
		{
			powerupIcon = 0;
		}
		else if (chapter >= 5)
		{
			powerupIcon = 12;
		}
		else
		{
			powerupIcon = -1;
		}

		if (clearMap)
		{
			mapTiles = null;
			overlayTiles = null;
			mapCells = null;
			overlayCells = null;
		}

		for (int i = 0; i < spriteCount; i++)
		{
			sprites[i] = null;
		}

		spriteCount = 0;
		freeSlots = 0;
		mapDrawn = false;
		timeFrozen = false;
		SpriteSheet.instances[21] = null;
	}
	
	private static void resetWave()
    {
        animTick = 0;
        spawnTargetY = -1;
        spawnTargetX = -1;
        spawnFlip = false;
        secondaryActive = false;
        followingCamera = false;
        fadeAmount = 0;
        fadeDirection = 0;
        hudImage = null;
        
        if( !carnageFlags[0] )
        {
            if( chapter == 2 || chapter == 6 )
            {
                ;
            }
            else
            {
                for( int i = 0; i < 4; i++ )
                {
                    weaponUnlocked[i] = false;
                    ammo[i] = 0;
                }
            }
        }
        else
        {
            for( int i = 0; i < 4; i++ )
            {
                weaponUnlocked[i] = true;
                ammo[i] = 5000;
            }
        }
        
        weaponUnlocked[0] = true;
        ammo[0] = -1;
        weaponIndex = 0;
    }
	
	private static void loadChapterAssets(int slot, int index, int flag)
    {
        int tiles = 0;
        byte[] header = null;
        byte[] imageData = null;
        byte[] indexData = null;
        int attrCount = 0;
        
        try
        {
            indexData = readResource( 10 + slot );
            InputStream inputStream = random.getClass().getResourceAsStream( archiveName );
            inputStream.skip( resourceOffsets[0 + slot] + resourceHeaderSize );
            header = new byte[8];
            inputStream.read( header );
            int pos = 0;
            int id = ( short )( header[pos++] & 0xff ) + ( short )( ( header[pos++] & 0xff ) << 8 );
            int width = ( short )( header[pos++] & 0xff ) + ( short )( ( header[pos++] & 0xff ) << 8 );
            int height = ( short )( header[pos++] & 0xff ) + ( short )( ( header[pos++] & 0xff ) << 8 );
            int cellCount = ( width / 16 ) * ( height / 16 );
            attrCount = ( header[pos++] & 0xff ) + ( ( header[pos++] & 0xff ) << 8 );
            byte[] attrBytes = new byte[attrCount * 2];
            inputStream.read( attrBytes );
            int attrPos = 0;
            short[] attrs = new short[attrCount];
            
            for( int n = 0; n < attrCount; n++ )
            {
                attrs[n] = ( short )( attrBytes[attrPos++] & 0xff );
                attrs[n] += ( short )( ( attrBytes[attrPos++] & 0xff ) << 8 );
                
                if( ( attrs[n] & 0xfff ) == 0xf0f )
                {
                    attrs[n] = 0xfff;
                }
            }
            
            imageData = null;
            
            try
            {
                imageData = readResource( 5 + slot );
            }
            catch( Exception exception )
            {
            }
            
            int frameW = frameWidths[slot];
            int frameH = frameHeights[slot];
            tiles = ( frameW / 16 ) * ( frameH / 16 );
            
            try
            {
                // swap in the chapter palette before decoding the image
                if( flag != -1 )
                {
                    System.arraycopy( imageData, paletteSource[slot], imageData, paletteOffset, paletteSize[slot] * 3 + 4 );
                }
                
                tileImages[slot] = Image.createImage( imageData, 0, resourceSizes[5 + slot] );
            }
            catch( Exception exception1 )
            {
            }
            
            inputStream.close();
            
            if( index == 0 )
            {
                tileIndexData = indexData;
                mapTiles = imageData;
                tileCount = tiles;
                tileAttr = attrs;
                tileWidthPx = frameW;
                tileHeightPx = frameH;
            }
            else
            {
                overlayIndexData = indexData;
                overlayTiles = imageData;
                overlayTileCount = tiles;
                overlayAttr = attrs;
                overlayWidthPx = frameW;
                overlayHeightPx = frameH;
            }
            
            attrBytes = null;
            attrs = null;
        }
        catch( Exception exception2 )
        {
        }
    }
	
	private static void loadChapterMap()
    {
        portraitImage = null;
        introImage = null;
        loadResourceTable( "/t" );
        int paletteSlot = chapterTileMap[2 + ( ( chapter - 1 ) << 2)];
        if( paletteSlot != -1 && ( readResource( 15 + chapterTileMap[2 + ( ( chapter - 1 ) << 2)] )[1] & 0xff ) - 1 <= 0 )
        {
            paletteSlot = -1;
        }
        loadChapterAssets( chapterTileMap[( chapter - 1 ) << 2], 0, paletteSlot );
        
        if( chapterTileMap[1 + ( ( chapter - 1 ) << 2)] != -1 )
        {
            loadChapterAssets( chapterTileMap[1 + ( ( chapter - 1 ) << 2)], 1, paletteSlot );
        }
        else
        {
            overlayTiles = null;
        }
        
        if( chapterTileMap[2 + ( ( chapter - 1 ) << 2)] != -1 )
        {
            byte[] palette = readResource( 15 + chapterTileMap[2 + ( ( chapter - 1 ) << 2)] );
            int count = ( palette[1] & 0xff ) - 1;
            
            for( int n = 0; n < count; n++ )
            {
                tileAttr[n] = (short)( palette[2 + ( n << 1)] & 0xff | ( palette[3 + ( n << 1)] & 0xff ) << 8 );
            }
        }
        
        if( overlayTiles != null && chapterTileMap[3 + ( ( chapter - 1 ) << 2)] != -1 )
        {
            byte[] attrData = readResource( 15 + chapterTileMap[3 + ( ( chapter - 1 ) << 2)] );
            int count = overlayAttr.length <= attrData.length / 2 ? overlayAttr.length : attrData.length / 2;
            
            for( int n = 0; n < count; n++ )
            {
                overlayAttr[n] = (short)( attrData[n << 1] & 0xff | ( attrData[1 + ( n << 1)] & 0xff ) << 8 );
            }
        }
        
        loadResourceTable( "/l" );
        
        byte[] level = readResource( 0 + chapter - 1 );
        mapWidth = level[0] & 0xff;
        mapHeight = level[1] & 0xff;
        int cellCount = mapWidth * mapHeight;
        mapCells = new byte[cellCount];
        System.arraycopy( level, 2, mapCells, 0, cellCount );
        
        if( overlayTiles != null )
        {
            byte[] overlayData = readResource( 7 + chapter - 1 );
            overlayCells = new byte[cellCount];
            System.arraycopy( overlayData, 2, overlayCells, 0, cellCount );
        }
        else
        {
            overlayCells = null;
        }
        
        level = null;
    }
	
	static int getTileAt( int x, int y )
    {
        if( x < 0 || x >= mapWidth * 2 || y < 0 || y >= mapHeight * 2 )
        {
            return -1;
        }
        else
        {
            byte cell;
            
            if( overlayCells != null )
            {
                cell = overlayCells[( x >> 1) + ( y >> 1) * mapWidth];
                
                if( cell > -1 )
                {
                    if( cell > overlayTileCount )
                    {
                        return 0xf8;
                    }
                    
                    int tx = ( cell % ( overlayWidthPx / 16 ) * 2 ) + ( x & 1 );
                    int ty = ( ( cell / ( overlayWidthPx / 16 ) ) * 2 ) + ( y & 1 );
                    byte overlayTile = overlayIndexData[tx + ( ty * ( ( overlayWidthPx / 16 ) * 2 ) )];
                    
                    if( overlayTile != 0 )
                    {
                        return 0xf0 | overlayTile;
                    }
                }
            }
            
            cell = mapCells[( x >> 1) + ( y >> 1) * mapWidth];
            
            if( cell <= 0 )
            {
                return 0;
            }
            else if( cell > tileCount )
            {
                return 8;
            }
            else
            {
                x = ( cell % ( tileWidthPx / 16 ) * 2 ) + ( x & 1 );
                y = ( ( cell / ( tileWidthPx / 16 ) ) * 2 ) + ( y & 1 );
                return tileIndexData[x + ( y * ( ( tileWidthPx / 16 ) * 2 ) )];
            }
        }
    }
	
	static int getTileAtPixel(int x, int y)
	{
		return getTileAt(x >> 3, y >> 3);
	}
	
	private static void loadTextPages(int index)
    {
        try
        {
            byte[] data = readResource( index );
            String line = "";
            String[] pages = new String[120];
            int[] flags = new int[120];
            int pageCount = 0;
            
            for( int i = 0; i < 32; i++ )
            {
                pages[i] = "";
            }
            
            for( int i = 0; i < data.length; i++ )
            {
                char ch = ( char )data[i];
                
                if( ch != '\n' )
                {
                    if( ch == '\r' )
                    {
                        // an empty line starts a new page
                        if( line.length() == 0 )
                        {
                            pageCount++;
                        }
                        else if( pages[pageCount].length() != 0 )
                        {
                            pages[pageCount] += "\n";
                        }
                        
                        pages[pageCount] += line;
                        line = "";
                    }
                    else if( ch == '#' )
                    {
                        i++;
                        flags[pageCount] = data[i] - 48;
                    }
                    else if( ch == '~' )
                    {
                        line += cMIDlet.midlet.getAppProperty( "MIDlet-Version" );
                    }
                    else
                    {
                        line += ch;
                    }
                }
            }
            
            textPages = new String[pageCount];
            dialogFlags = new int[pageCount];
            
            for( int i = 0; i < pageCount; i++ )
            {
                textPages[i] = pages[i];
                dialogFlags[i] = flags[i];
            }
            
            for( int i = 0; i < 32; i++ )
            {
                pages[i] = null;
            }
            
            pages = null;
            data = null;
        }
        catch( Exception exception )
        {
        }
    }
	
	static void runScriptStep(boolean wave)
    {
        if( loadPercent == 400 )
        {
            inputLock = 6;
            offscreenImage = null;
            offscreenGraphics = null;
            resetLevel( false );
            stepType = 0;
            stepX = 0;
            stepY = 0;
            stepIndex = 0;
            stepArgs = new int[16];
            stepParams = new int[13];
            stepScript = readResource( 14 + chapter - 1 );
            
            for( int i = 0; i < 24; i++ )
            {
                if( dialogStates[i] == 1 )
                    dialogStates[i] = 0;
            }
            
            loadDone = false;
            loadPercent = 401;
            targetLocked = false;
            return;
        }
        
        loadPercent = 500 + stepIndex * 10000 / stepScript.length;
        
        if( stepIndex >= stepScript.length )
        {
            loadDone = true;
            stepParams = null;
            stepScript = null;
            stepArgs = null;
            stepParams = null;
            stepScript = null;
            System.gc();
            offscreenImage = Image.createImage( 144, 144 );
            offscreenGraphics = offscreenImage.getGraphics();
        }
        else
        {
            for( loopIndex = 0; loopIndex < 16; loopIndex++ )
            {
                stepArgs[loopIndex] = 0;
            }
            
            argCount = stepScript[stepIndex++] & 0xff;
            
            for( loopIndex = 0; loopIndex < argCount; loopIndex++ )
            {
                stepArgs[loopIndex] = ( ( stepScript[stepIndex] & 0xff ) << 8 ) + ( stepScript[stepIndex + 1] & 0xff );
                stepIndex += 2;
            }
            
            stepType = stepArgs[0];
            stepX = stepArgs[1];
            stepY = stepArgs[2];
            
            for( loopIndex = 0; loopIndex < 13; loopIndex++ )
            {
                stepParams[loopIndex] = stepArgs[loopIndex + 3];
            }
            
            switch( stepType )
            {
                case 0:
                    if( SpriteSheet.instances[19] == null )
                        loadLevelSlot( 19, "/XIII" );
                    
                    playerOne.sheet = SpriteSheet.getInstance( 19 );
                    
                    if( stepX == 0 && stepY == 0 )
                        break;
                    
                    if( stepParams[1] == 0 )
                    {
                        focusSprite = playerOne;
                        
                        if( spawnTargetX == -1 && spawnTargetY == -1 )
                        {
                            spawnTargetX = stepX << 8;
                            spawnTargetY = stepY << 8;
                            spawnFlip = stepParams[0] != 0;
                        }
                        else
                        {
                            stats[2] = 0;
                            stats[1] = 0;
                        }
                    }
                    
                    addSprite( playerOne );
                    playerOne.parent = cameraSprite;
                    playerSlot = lastSlot;
                    
                    if( spawnTargetX == -1 && spawnTargetY == -1 )
                    {
                        playerOne.placeAt( stepX << 8, stepY << 8, spawnFlip );
                    }
                    else
                    {
                        playerOne.placeAt( spawnTargetX, spawnTargetY, spawnFlip );
                    }
                    
                    if( stepParams[1] == 2 )
                        playerOne.params[5] = 0x302;
                    else
                        playerOne.params[5] = stepParams[1];
                    
                    return;
                    
                case 1:
                    if( SpriteSheet.instances[21] == null )
                        loadLevelSlot( 21, "/SPAD" );
                    
                    new Sprite( 0x70002, 21, cameraSprite, stepX, stepY, 18, 1, stepParams );
                    return;
                    
                case 2:
                    secondaryActive = true;
                    
                    if( SpriteSheet.instances[20] == null )
                    {
                        loadLevelSlot( 20, "/jones" );
                    }
                    
                    playerTwo.sheet = SpriteSheet.getInstance( 20 );
                    
                    if( stepX == 0 && stepY == 0 )
                        break;
                    
                    if( stepParams[1] == 0 && !wave )
                    {
                        focusSprite = playerTwo;
                        
                        if( spawnTargetX == -1 && spawnTargetY == -1 )
                        {
                            spawnTargetX = stepX << 8;
                            spawnTargetY = stepY << 8;
                            spawnFlip = stepParams[0] != 0;
                        }
                    }
                    
                    addSprite( playerTwo );
                    playerTwo.parent = cameraSprite;
                    
                    if( spawnTargetX == -1 && spawnTargetY == -1 || !targetLocked || wave )
                    {
                        playerTwo.placeAt( stepX << 8, stepY << 8, spawnFlip );
                    }
                    else
                    {
                        playerTwo.placeAt( spawnTargetX, spawnTargetY, spawnFlip );
                    }
                    
                    if( stepParams[1] == 2 )
                        playerTwo.params[5] = 0x302;
                    else
                        playerTwo.params[5] = stepParams[1];
                    
                    return;
                    
                case 3:
                    new Sprite( 0x230019, 14, cameraSprite, stepX, stepY, stepParams[0], 1, stepParams );
                    return;
                    
                case 5:
                    new Sprite( 3, 12, cameraSprite, stepX, stepY, 0, 0, stepParams );
                    return;
                    
                case 6:
                    new Sprite( 6, 1, cameraSprite, stepX, stepY, 0, 3, stepParams );
                    return;
                    
                case 7:
                    if( SpriteSheet.instances[21] == null )
                        loadLevelSlot( 21, "/SPAD" );
                    
                    new Sprite( 0x270004, 21, cameraSprite, stepX, stepY, 30, 1, stepParams );
                    return;
                    
                case 10:
                    if( scriptFlag && ( ( chapter == 1 && stepParams[2] == 1050 ) || ( chapter == 2 && stepParams[2] == 1001 ) ) )
                        break;
                    
                    new Sprite( 0x10000e, -1, cameraSprite, stepX, stepY, 1, 0, stepParams );
                    return;
                    
                case 11:
                    if( wave && stepParams[2] != 0 )
                        break;
                    
                    new Sprite( 0x100014, -1, cameraSprite, stepX, stepY, 31, 0, stepParams );
                    return;
                    
                case 12:
                    new Sprite( 0x100015, -1, cameraSprite, stepX, stepY, 31, 0, stepParams );
                    return;
                    
                case 13:
                    new Sprite( 0x10000e, -1, cameraSprite, stepX, stepY, 2, 0, stepParams );
                    return;
                    
                case 20:
                    new Sprite( 0x120005, 3, cameraSprite, stepX, stepY, 31, 0, stepParams );
                    return;
                    
                case 21:
                    new Sprite( 0x100008, 5, cameraSprite, stepX, stepY, 31, 3, stepParams );
                    return;
                    
                case 22:
                    new Sprite( 12, 16, cameraSprite, stepX, stepY, 31, 0, stepParams );
                    return;
                    
                case 23:
                    new Sprite( 12, 5, cameraSprite, stepX, stepY, 31, 0, stepParams );
                    return;
                    
                case 40:
                    new Sprite( 18, 7, cameraSprite, stepX, stepY, 31, 3, stepParams );
                    return;
                    
                case 50:
                    new Sprite( 0x100017, 15, cameraSprite, stepX, stepY, 31, 0, stepParams );
                    return;
                    
                case 100:
                    introPage = stepArgs[1] - 1;
                    return;
                    
                case 1000:
                    new Sprite( 0x100013, 4, cameraSprite, stepX, stepY, 31, 0, stepParams );
                    return;
            }
        }
    }
	
	void spawnEnemy(boolean fromRight)
    {
        for( spawnTimer -= spawnRate; spawnTimer > 0; )
            return;
        
        if( spawnCount >= 3 )
        {
            if( spawnTimer > -70 )
            {
                return;
            }
            
            spawnCount = 0;
        }
        
        spawnTimer = 0;
        
        // count the enemies currently on screen
        for( int i = 0; i < spriteCount; i++ )
        {
            Sprite other = sprites[i];
            
            if( other != null && ( other.type & 0x10000 ) != 0 && other.isInRange( 0 ) && other.timer > 0 )
                spawnTimer++;
        }
        
        if( spawnTimer >= 3 )
            return;
        
        int variant = Math.abs( random.nextInt() % ( 2 + ( chapter >> 1)) );
        int params[] = {
            0, 9999, 15, 15, 1, ( fromRight ) ? 1 : 0, variant, 1, 
            -( random.nextInt() & 1 ) << 1
        };
        
        if( variant > 1 )
        {
            params[6]++;
        }
        
        if( chapter > 4 )
        {
            params[6] += 2;
        }
        
        spawnTimer = 70 - ( spawnRate == 2 ?  0 : ( random.nextInt() & 31 ) );
        spawnCount++;
        
        if( SpriteSheet.instances[21] == null )
        {
            loadLevelSlot( 21, "/SPAD" );
        }
        
        Sprite obj = new Sprite( 0x70002, 21, cameraSprite, ( -cameraX >> 8 ) + ( ( fromRight ) ? 128 : 0 ), ( -cameraY >> 8 ) + 64, 18, 1, params );
        obj.flags |= 0x20000000;
        obj.params[6] -= 3;
    }
	
	static void setSpawnTarget( int x, int y, boolean flip, boolean lock )
    {
        spawnTargetX = x << 8;
        spawnTargetY = y << 8;
        spawnFlip = flip;
        targetLocked = lock;
        
        for( int i = 0; i < 24; i++ )
            if( dialogStates[i] == 1 )
                dialogStates[i] = 2;
    }

	static void runEvent(int event)
    {
        if( event == 0 )
        {
            return;
        }
        else if( event == 500 )
        {
            screen = 16;
            stateTimer = 0;
            return;
        }
        else if( event >= 600 && event < 700 )
        {
            switch( event )
            {
            default:
                return;

            case 650:
                fadeDirection = 2;
                return;

            case 651:
                fadeDirection = -2;
                return;

            case 600:
            case 601:
            case 602:
            case 603:
                break;

            case 604:
            case 605:
            case 606:
                spawnRate = 2;
                break;

            case 620:
            {
                int args[] = {
                    7, 25, 0, 0
                };
                new Sprite( 22, 8, null, 112, 64, 32, 3, args );
                return;
            }
            }
            if( event <= 603 )
            {
                spawnRate = 1;
            }
            else
            {
                event -= 3;
            }

            spawnRate++;
            spawnSide = event - 600;
        }
        else if( event >= 1000 && event < 2000 )
        {
            int target = event - 1000;
            for( int i = 0; i < spriteCount; i++ )
            {
                if( sprites[i] != null && ( sprites[i].type & 0x100000 ) != 0 && sprites[i].pickupKind == target )
                {
                    sprites[i].active = true;
                    if( sprites[i].type == 0x100014 || sprites[i].type == 0x100015 )
                    {
                        sprites[i].flags |= 0x20000000;
                    }

                    if( sprites[i].type == 0x100005 )
                    {
                        sprites[i].animId = 1;
                        sprites[i].frameIndex = 1;
                        sprites[i].type = 0x120005;
                    }
                }
            }
        }
        else if( event >= 2000 && event < 3000 )
        {
            int target = event - 2000;
            for( int i = 0; i < spriteCount; i++ )
            {
                if( sprites[i] != null && ( sprites[i].type & 0x100000 ) != 0 && sprites[i].pickupKind == target )
                {
                    sprites[i].active = false;
                    if( sprites[i].type == 0x100017 )
                    {
                        instance.queueTrack( 6 );
                    }
                    else if( sprites[i].type == 0x120005 )
                    {
                        instance.queueTrack( 6 );
                        sprites[i].animId = 0;
                        sprites[i].frameIndex = 1;
                        sprites[i].type = 0x100005;
                    }
                    else if( sprites[i].type == 0x100015 )
                    {
                        followingCamera = false;
                    }
                }
            }
        }
        else if( event >= 3000 && event < 4000 )
        {
            event -= 3000;
            if( event >= 500 && event <= 600 )
            {
                Sprite sprite = null;
                for( int i = 0; i < spriteCount; i++ )
                {
                    sprite = sprites[i];
                    if( sprite != null && sprite.type == 0x230019 )
                    {
                        break;
                    }

                    sprite = null;
                }

                if( sprite == null )
                {
                    return;
                }
                sprite.params[0] = 0;
                sprite.state = 30;
                sprite.params[1] = 0;
                sprite.params[4] = 0;
                switch( event )
                {
                default:
                    return;

                case 500:
                    sprite.velX = -1536;
                    sprite.state = 31;
                    sprite.params[5] = 35;
                    return;

                case 501:
                    sprite.state = 32;
                    sprite.params[5] = 32;
                    return;

                case 502:
                    sprite.state = 33;
                    sprite.params[5] = 33;
                    return;

                case 503:
                    sprite.state = 35;
                    return;

                case 504:
                case 505:
                    sprite.velX = -1536;
                    sprite.state = 4;
                    sprite.params[5] = 35;
                    sprite.params[7] = event != 504 ? 2 : 1;
                    sprite.flags &= 0xfeffffff;
                    if( sprite.flags == 0x1000000 )
                    {
                        sprite.lastFlags = sprite.flags & 0xfeffffff;
                    }
                    else
                    {
                        sprite.lastFlags |= 0x1000000;
                    }
                    return;

                case 506:
                    sprite.params[1] = 0xffff8000;
                    sprite.params[4] = 0x4000;
                    sprite.state = 2;
                    sprite.params[5] = 32;
                    return;

                case 550:
                    sprite.flags &= 0xfeffffff;
                    sprite.params[2] = 0x47000;
                    sprite.params[3] = 0x7800;
                    sprite.params[1] = 0xffff8000;
                    sprite.params[4] = 0x4000;
                    sprite.timer = sprite.initialTimer;
                    return;

                case 551:
                    sprite.flags &= 0xfeffffff;
                    sprite.params[2] = 0x9100;
                    sprite.params[3] = 0x7d00;
                    sprite.params[1] = 0xffff8000;
                    sprite.params[4] = 0x4000;
                    sprite.timer = sprite.initialTimer;
                    return;

                case 552:
                    sprite.params[2] = 0x2ad00;
                    sprite.params[3] = 4096;
                    sprite.timer = sprite.initialTimer;
                    return;

                case 553:
                    sprite.flags &= 0xfeffffff;
                    sprite.params[2] = 0x30000;
                    sprite.params[3] = 0x2d00;
                    sprite.state = 33;
                    sprite.params[5] = 33;
                    sprite.timer = sprite.initialTimer;
                    return;

                case 554:
                    sprite.params[2] = 0x58c00;
                    sprite.params[3] = 0xa400;
                    sprite.timer = sprite.initialTimer;
                    return;
                }
            }
            int soldierArgs[] = {
                0, 9999, 10, 10, 1, 0, 1, 1, 
                -1
            };
            switch( event )
            {
            default:
                return;

            case 0:
                if( scriptFlag )
                {
                    return;
                }
                instance.queueTrack( 6 );
                overlayCells[60 + 6 * mapWidth] = -1;
                overlayCells[60 + 7 * mapWidth] = -1;
                overlayCells[60 + 8 * mapWidth] = -1;
                overlayCells[60 + 9 * mapWidth] = 1;
                overlayCells[61 + 9 * mapWidth] = 1;
                overlayCells[62 + 9 * mapWidth] = 1;
                mapDrawn = false;
                scriptFlag = true;
                return;

            case 1:
                if( scriptFlag )
                {
                    return;
                }
                instance.queueTrack( 6 );
                overlayCells[26 + 6 * mapWidth] = -1;
                overlayCells[26 + 7 * mapWidth] = -1;
                overlayCells[26 + 8 * mapWidth] = 1;
                overlayCells[27 + 8 * mapWidth] = 1;
                overlayCells[28 + 8 * mapWidth] = 1;
                mapDrawn = false;
                scriptFlag = true;
                return;

            case 2:
                if( scriptFlag )
                {
                    return;
                }
                instance.queueTrack( 6 );
                overlayCells[36 + 8 * mapWidth] = -1;
                overlayCells[36 + 9 * mapWidth] = -1;
                overlayCells[36 + 10 * mapWidth] = -1;
                overlayCells[36 + 11 * mapWidth] = 1;
                overlayCells[37 + 11 * mapWidth] = 1;
                overlayCells[38 + 11 * mapWidth] = 1;
                mapDrawn = false;
                scriptFlag = true;
                return;

            case 10:
                playerTwo.posX = 0x1f000;
                playerTwo.posY = 0x4700;
                playerTwo.state = 0;
                playerTwo.params[5] = 0x302;
                playerTwo.flags &= 0xfeffffff;
                return;

            case 11:
                playerOne.setAnim( 16 );
                playerOne.state = 30;
                return;

            case 12:
                for( int i = 0; i < 512; i++ )
                {
                    Sprite candidate = sprites[i];
                    if( candidate != null && candidate.type == 0x270004 )
                    {
                        candidate.state = 4;
                        return;
                    }
                }

                return;

            case 14:
            {
                int objParams[] = {
                    1, 0
                };
                Sprite obj = new Sprite( 0x120005, 3, cameraSprite, 0x1eb, 64, 31, 0, objParams );
                obj.flags |= 0x20000000;
                return;
            }

            case 15:
                playerTwo.params[4] = 1;
                playerTwo.state = 11;
                playerTwo.setAnim( 16 );
                return;

            case 16:
            {
                int objParams[] = {
                    1, 0
                };
                Sprite obj = new Sprite( 0x120005, 3, cameraSprite, 0x466, 0xa2, 31, 0, objParams );
                obj.flags |= 0x20000000;
                return;
            }

            case 17:
            {
                int objParams[] = {
                    1, 0
                };
                Sprite obj = new Sprite( 0x120005, 3, cameraSprite, 0x3ee, 142, 31, 0, objParams );
                obj.flags |= 0x20000000;
                return;
            }

            case 18:
                focusSprite.statusFlags |= 1;
                focusSprite.setAnim( 3 );
                return;

            case 19:
                focusSprite.statusFlags &= -2;
                focusSprite.setAnim( 0 );
                return;

            case 20:
            {
                soldierArgs[6] = 255;
                Sprite soldier = new Sprite( 0x70002, 21, cameraSprite, 120, 263, 18, 1, soldierArgs );
                soldier.flags |= 0x20000000;
                soldier.statusFlags &= -6;
                return;
            }

            case 21:
                soldierArgs[4] = 1;
                soldierArgs[5] = 1;
                soldierArgs[8] = 0;
                ( new Sprite( 0x70002, 21, cameraSprite, 265, 71, 18, 1, soldierArgs ) ).flags |= 0x20000000;
                soldierArgs[8] = -2;
                Sprite secondSoldier = new Sprite( 0x70002, 21, cameraSprite, 265, 71, 18, 1, soldierArgs );
                secondSoldier.flags |= 0x20000000;
                secondSoldier.velX -= 512;
                return;

            case 22:
                soldierArgs[4] = 1;
                soldierArgs[5] = 0;
                soldierArgs[8] = 0;
                ( new Sprite( 0x70002, 21, cameraSprite, 100, 71, 18, 1, soldierArgs ) ).flags |= 0x20000000;
                return;

            case 23:
                powerupIcon = 6;
                hudDrawn = 0;
                return;

            case 24:
            {
                int objParams[] = {
                    1, 0
                };
                Sprite obj = new Sprite( 0x120005, 3, cameraSprite, 0x487, 142, 31, 0, objParams );
                obj.flags |= 0x20000000;
                return;
            }

            case 25:
            {
                int objParams[] = {
                    1, 0
                };
                Sprite obj = new Sprite( 0x120005, 3, cameraSprite, 0x298, 64, 31, 0, objParams );
                obj.flags |= 0x20000000;
                return;
            }

            case 26:
            {
                int objParams[] = {
                    1, 0
                };
                Sprite obj = new Sprite( 0x120005, 3, cameraSprite, 0x1e1, 64, 31, 0, objParams );
                obj.flags |= 0x20000000;
                return;
            }

            case 900:
                screen = -1;
                return;
            }
        }

        else if( event >= 4000 && event < 5000 )
        {
            int target = event - 4000;
            for( int i = 0; i < spriteCount; i++ )
            {
                if( sprites[i] != null && sprites[i].pickupKind == target )
                {
                    sprites[i].animId = 1 - sprites[i].animId;
                }
            }
        }
        else if( event >= 700 && event <= 800 )
        {
            if( !secondaryActive && event >= 750 && event <= 800 )
            {
                return;
            }
            playerOne.state = 0;
            playerTwo.state = 0;
            if( ( focusSprite == playerOne && event >= 750 && event <= 800 ) || ( focusSprite == playerTwo && event >= 700 && event < 750 ) )
            {
                if( focusSprite == playerOne )
                    focusSprite = playerTwo;
                else
                    focusSprite = playerOne;
                
                clampCamera( focusSprite.posX, focusSprite.posY );
            }
            hudDrawn = 0;
            if( event >= 750 )
            {
                event -= 50;
            }
            Sprite other = ( focusSprite != playerOne ) ? playerOne : playerTwo;
            switch( event )
            {
            case 700:
                focusSprite.params[5] = 0;
                
                if( secondaryActive )
                    other.params[5] = 0x801;
                
                return;
                
            case 701:
                focusSprite.params[5] = 0;
                
                if( secondaryActive && other.params[5] == 2049 )
                    other.params[5] = 0x302;
                
                return;
                
            case 702:
                focusSprite.params[5] = 0x302;
                
                if( secondaryActive )
                    other.params[5] = 0x803;
                
                return;
                
            case 703:
                focusSprite.params[5] = 0x302;
                
                if( secondaryActive )
                    other.params[5] = 0x804;
                
                return;
                
            case 704:
                focusSprite.params[5] = 0x302;
                
                if( secondaryActive )
                    other.params[5] = 0x803;
                
                return;
                
            case 705:
                focusSprite.params[5] = 0x105;
                
                if( secondaryActive )
                    other.params[5] = 0x804;
                
                return;
                
            case 706:
            case 726:
                focusSprite.params[5] = 0x306 | ( ( event != 706 ) ? 0 : 1024 );
                
                if( secondaryActive )
                    other.params[5] = 0x801;
                
                return;
                
            case 707:
            case 727:
                focusSprite.params[5] = 0x105;
                
                if( secondaryActive )
                    other.params[5] = 0x306 | ( ( event != 707 ) ? 0 : 1024 );
                
                return;

            case 709:
                focusSprite.statusFlags &= -2;
                focusSprite.params[5] = 0x803;
                return;
                
            case 710:
                focusSprite.statusFlags &= -2;
                focusSprite.params[5] = 0x804;
                return;
                
            case 711:
                focusSprite.params[5] = 0x302;
                focusSprite.frameTick = focusSprite.velX = 0;
                
                if( secondaryActive )
                    other.params[5] = 0x302;
                
                return;
            }
        }
    }
	
	private static void updateSprites()
    {
        for( int i = 0; i < spriteCount; i++ )
        {
            if( sprites[i] != null )
            {
                sprites[i].updateRange();
                
                if( ( sprites[i].flags & 0x20000000 ) != 0 || sprites[i].isInRange( 1 ) )
                    sprites[i].update();
            }
        }
    }
	
	static void drawTile(int cell, int vx, int vy)
	{
		try
		{
			offscreenGraphics.setClip(vx, vy, 16, 16);
			if (mapCells[cell] > -1)
			{
				int cols = tileWidthPx / 16;
				int ox = -((mapCells[cell] % cols) * 16);
				int oy = -((mapCells[cell] / cols) * 16);
				offscreenGraphics.drawImage(tileImages[chapterTileMap[chapter - 1 << 2]], vx + ox, vy + oy, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				if (chapter == 1)
				{
					offscreenGraphics.setColor(3128831);
				}
				else if (chapter == 5)
				{
					offscreenGraphics.setColor(5410815);
				}
				else if (chapter == 7)
				{
					offscreenGraphics.setColor(16747880);
				}
				else
				{
					offscreenGraphics.setColor(
							((tileAttr[0] & 3840) << 12) |
							((tileAttr[0] & 240) << 8) |
							((tileAttr[0] & 15) << 4) |
							983055);
				}
				if (!skipDetail)
				{
					offscreenGraphics.fillRect(vx, vy, 16, 16);
					// later chapters sprinkle random stars over empty cells
					if (chapter >= 5)
					{
						if ((random.nextInt() & 7) == 0)
						{
							int sx = vx + 1 + Math.abs(random.nextInt() % 14);
							int sy = vy + 1 + Math.abs(random.nextInt() % 14);
							offscreenGraphics.setColor(16777215);
							offscreenGraphics.fillRect(sx, sy, 1, 1);
							offscreenGraphics.setColor(1073741823);
							offscreenGraphics.fillRect(sx - 1, sy - 1, 1, 1);
							offscreenGraphics.fillRect(sx + 1, sy - 1, 1, 1);
							offscreenGraphics.fillRect(sx - 1, sy + 1, 1, 1);
							offscreenGraphics.fillRect(sx + 1, sy + 1, 1, 1);
						}
						else
						{
							int n = (random.nextInt() & 3) - 1;
							for (int i = 0; i < n; i++)
							{
								int c = (random.nextInt() & 0xFC000000) | 67108863;
								offscreenGraphics.setColor(c);
								offscreenGraphics.fillRect(
										vx + (random.nextInt() & 15),
										vy + (random.nextInt() & 15),
										1, 1);
							}
						}
					}
				}
			}

			if (overlayCells != null && overlayCells[cell] > -1)
			{
				int cols = overlayWidthPx / 16;
				int ox = -((overlayCells[cell] % cols) * 16);
				int oy = -((overlayCells[cell] / cols) * 16);
				offscreenGraphics.drawImage(tileImages[chapterTileMap[1 + (chapter - 1 << 2)]], vx + ox, vy + oy, Graphics.TOP | Graphics.LEFT);
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	private static void redrawMap(Graphics g)
	{
		int wx = -(cameraSprite.posX >> 8);
		int wy = -(cameraSprite.posY >> 8);
		mapColumn = wx / 16;
		mapRow = wy / 16;
		int vy = 0;

		for (int ty = mapRow; ty < mapHeight && vy < 144; ty++)
		{
			int row = ty * mapWidth;
			int vx = 0;
			for (int tx = mapColumn; tx < mapWidth && vx < 144; tx++)
			{
				int cell = tx + row;
				drawTile(cell, vx, vy);
				vx += 16;
			}
			vy += 16;
		}

		subTileX = wx % 16;
		subTileY = wy % 16;
		cameraSprite.posX += subTileX << 8;
		cameraSprite.posY += subTileY << 8;
		offscreenGraphics.setClip(0, 0, 144, 144);
		cameraSprite.posX -= subTileX << 8;
		cameraSprite.posY -= subTileY << 8;
		g.setClip(0, 0, 128, 128);
		g.drawImage(
				offscreenImage,
				-subTileX,
				-subTileY,
				Graphics.TOP | Graphics.LEFT);
		lastMapX = wx;
		lastMapY = wy;
		mapDrawn = true;
	}
	
	private static void scrollMap(Graphics g)
	{
		int wx = -(cameraSprite.posX >> 8);
		int wy = -(cameraSprite.posY >> 8);
		int dx = wx - lastMapX;
		int dy = wy - lastMapY;
		// small moves shift the cached map image; anything else redraws it
		if (mapDrawn && dx < 16 && dx > -16 && dy < 16 && dy > -16)
		{
			int ofsX = 0;
			int recalcX = 0;
			int recalcY = 0;

			if (dx != 0)
			{
				if (dx < 0)
				{
					if ((subTileX + dx) < 0)
					{
						if (mapColumn > 0)
						{
							mapColumn--;
							subTileX = subTileX + 16 + dx;
							recalcX = 1;
							ofsX = 16;
						}
					}
					else
						subTileX += dx;
				}
				else if ((subTileX + dx) > 15)
				{
					if (mapColumn < (mapWidth - 1))
					{
						mapColumn++;
						subTileX = subTileX + dx - 16;
						recalcX = 1;
						ofsX = -16;
					}
				}
				else
					subTileX += dx;
			}

			if (dy != 0)
			{
				if (dy < 0)
				{
					if ((subTileY + dy) < 0)
					{
						if (mapRow > 0)
						{
							mapRow--;
							subTileY = subTileY + 16 + dy;
							recalcY = 1;
						}
					}
					else
						subTileY += dy;
				}
				else if ((subTileY + dy) > 15)
				{
					if (mapRow < (mapHeight - 1))
					{
						mapRow++;
						subTileY = subTileY + dy - 16;
						recalcY = 1;
					}
				}
				else
					subTileY += dy;
			}

			if (recalcX != 0 || recalcY != 0)
			{
				if (recalcY != 0)
				{
					if (dy > 0)
					{
						int by = 0;
						while (by < 128)
						{
							offscreenGraphics.setClip(0, by, 144, 16);
							offscreenGraphics.drawImage(offscreenImage, ofsX, -16, Graphics.TOP | Graphics.LEFT);
							by += 16;
						}
					}
					else
					{
						int by = 0;
						while (by < 128)
						{
							offscreenGraphics.setClip(0, 128 - by, 144, 16);
							offscreenGraphics.drawImage(offscreenImage, ofsX, 16, Graphics.TOP | Graphics.LEFT);
							by += 16;
						}
					}
				}
				else if (dx > 0)
				{
					int bx = 0;
					while (bx < 128)
					{
						offscreenGraphics.setClip(bx, 0, 16, 144);
						offscreenGraphics.drawImage(offscreenImage, -16, 0, Graphics.TOP | Graphics.LEFT);
						bx += 16;
					}
				}
				else
				{
					int bx = 0;
					while (bx < 128)
					{
						offscreenGraphics.setClip(128 - bx, 0, 16, 144);
						offscreenGraphics.drawImage(offscreenImage, 16, 0, Graphics.TOP | Graphics.LEFT);
						bx += 16;
					}
				}

				cameraSprite.posX += subTileX << 8;
				cameraSprite.posY += subTileY << 8;

				if (recalcX != 0)
				{
					if (dx < 0)
					{
						int ty = mapRow;
						int vy = 0;
						while (vy < 144 && ty < mapHeight)
						{
							drawTile(mapColumn + ty * mapWidth, 0, vy);
							ty++;
							vy += 16;
						}
					}
					else if ((mapColumn + 8) < mapWidth)
					{
						int ty = mapRow;
						int vy = 0;
						while (vy < 144 && ty < mapHeight)
						{
							drawTile(mapColumn + 8 + ty * mapWidth, 128, vy);
							ty++;
							vy += 16;
						}
					}
				}

				if (recalcY != 0)
				{
					if (dy < 0)
					{
						int tx = mapColumn;
						int vx = 0;
						while (vx < 144 && tx < mapWidth)
						{
							drawTile(tx + mapRow * mapWidth, vx, 0);
							tx++;
							vx += 16;
						}
					}
					else if ((mapRow + 8) < mapHeight)
					{
						int tx = mapColumn;
						int vx = 0;
						while (vx < 144 && tx < mapWidth)
						{
							drawTile(tx + (mapRow + 8) * mapWidth, vx, 128);
							tx++;
							vx += 16;
						}
					}
				}

				cameraSprite.posX -= subTileX << 8;
				cameraSprite.posY -= subTileY << 8;
			}

			g.setClip(0, 0, 128, 128);
			g.drawImage(
					offscreenImage,
					-subTileX,
					-subTileY,
					Graphics.TOP | Graphics.LEFT);
			lastMapX = wx;
			lastMapY = wy;
		}
		else
		{
			redrawMap(g);
		}
	}
	
	private void drawWorld(Graphics g)
	{
		if (screen == 9)
		{
			return;
		}

		int minCameraX = -((mapWidth * 16 - 128) << 8);
		int minCameraY = -((mapHeight * 16 - 128) << 8);
		if (cameraX > 0)
		{
			cameraX = 0;
		}
		if (cameraX < minCameraX)
		{
			cameraX = minCameraX;
		}
		if (cameraY > 0)
		{
			cameraY = 0;
		}
		if (cameraY < minCameraY)
		{
			cameraY = minCameraY;
		}
		if (!hidden)
		{
			cameraSprite.posX = (2 * cameraSprite.posX + cameraX) / 3;
			cameraSprite.posY = (2 * cameraSprite.posY + cameraY) / 3;
			if (cameraSprite.posX > 0)
			{
				cameraSprite.posX = 0;
			}
			if (cameraSprite.posX < minCameraX)
			{
				cameraSprite.posX = minCameraX;
			}
			if (cameraSprite.posY > 0)
			{
				cameraSprite.posY = 0;
			}
			if (cameraSprite.posY < minCameraY)
			{
				cameraSprite.posY = minCameraY;
			}
		}
		scrollMap(g);
		if (skipDetail)
		{
			skipDetail = false;
		}

		g.setClip(0, 0, 128, 159);
		drawOffsetY = 0;
		for (int pass = 0; pass < 4; pass++)
		{
			if (pass != 2)
			{
				for (int i = 0; i < spriteCount; i++)
				{
					if (sprites[i] != null && sprites[i].group == pass && sprites[i].isInRange(0))
					{
						sprites[i].paint(g);
					}
				}
			}
			else if (sprites[playerSlot] != null && sprites[playerSlot].isInRange(0))
			{
				sprites[playerSlot].paint(g);
			}
		}

		drawOffsetY = 0;
		if (focusSprite.animId == 16 && focusSprite.state == 11)
		{
			int alpha = 255 * focusSprite.params[4];
			alpha /= 2;
			if (alpha > 255)
			{
				alpha = 255;
			}
			g.setColor(alpha << 24);
			g.fillRect(0, 0, 128, 160);
		}

		if (fadeAmount + fadeDirection > 0)
		{
			if (fadeAmount + fadeDirection < 20)
			{
				fadeAmount += fadeDirection;
			}
			g.setClip(0, 0, 128, 160);
			g.setColor(0);
			g.fillRect(0, 0, 128, fadeAmount);
			g.fillRect(0, 128 - fadeAmount + 0, 128, fadeAmount);
		}

		drawHud(g);
	}
	
	static void drawStatusIcon(Graphics g)
	{
		int cursorIdx = 0;
		if (dialogIndex >= dialogFlags.length)
		{
			return;
		}

		cursorIdx = 0;
		if (dialogFlags[dialogIndex] <= 1 || dialogFlags[dialogIndex] == 7)
		{
			cursorIdx = 1;
		}

		if (dialogFlags[dialogIndex] == 2)
		{
			SpriteSheet anim = SpriteSheet.getInstance(10);
			anim.draw(g, 6, 144 - (textReveal * 32) / dialogHeight, 31, 0);
		}
		else if (dialogFlags[dialogIndex] > 2 && dialogFlags[dialogIndex] < 6)
		{
			SpriteSheet anim = SpriteSheet.getInstance(11);
			anim.draw(g, (dialogFlags[dialogIndex] - 3) * 6, 3 + 144 - (textReveal * 32) / dialogHeight, 31, 0);
		}
	}
	
	private void drawRoundBox(Graphics g, int x, int y, int width, int h, int height, int shadowOffset)
	{
		g.setClip(0, 0, 128, 160);
		g.setColor(-16777216);
		g.fillRoundRect(x - 1 - 1, y - 1, width + 2, height + 2, 8, 8);
		g.setColor(-1);
		g.fillRoundRect(x - 1, y, width, height, 8, 8);
	}
	
	void drawDialogText(Graphics g)
	{
		int textLength;
		String str = textPages[dialogIndex];
		int arrowOnLeft = 0;
		int lineWidth = 0;
		int lines = 1;
		int maxLineWidth = 0;
		int i = 1;

		arrowOnLeft = 0;
		if (dialogFlags[dialogIndex] <= 1 || dialogFlags[dialogIndex] == 7)
		{
			arrowOnLeft = 1;
		}

		lines = 1;
		if (arrowOnLeft == 0)
		{
			i = 1;
		}
		else
		{
			i = 0;
		}

		maxLineWidth = 0;
		lineWidth = 0;
		textLength = str.length();
		for (int k = 0; k < textLength; k++)
		{
			lineWidth += 3;
			if (str.charAt(k) == '\n')
			{
				lines++;
				if (lineWidth > maxLineWidth)
				{
					maxLineWidth = lineWidth;
				}
				lineWidth = 0;
			}
		}

		if (lineWidth > 0 && lineWidth > maxLineWidth)
		{
			maxLineWidth = lineWidth;
		}

		hudDrawn = 0;
		// the bubble grows over the first frames of the dialog
		if (textReveal == 3 && dialogFlags[dialogIndex] != 7)
		{
			drawRoundBox(g, ((64 - (maxLineWidth + bubblePadX) / 2) + (arrowOnLeft != 0 ? 0 : bubblePadX)), ((hudTop - 7) - 7 * lines), (maxLineWidth + bubblePadX) - bubblePadX, 83, (7 * lines) + 4, i);
			g.setColor(0xFFFFFFFF);
			g.fillTriangle((arrowOnLeft != 0 ? 30 : 98), arrowTop, (arrowOnLeft != 0 ? 37 : 91), arrowTop, (arrowOnLeft != 0 ? 23 : 105), arrowBottom);
			g.setColor(0xFF000000);
			g.drawLine((arrowOnLeft != 0 ? 30 : 98), arrowTop, (arrowOnLeft != 0 ? 23 : 105), arrowBottom);
			g.drawLine((arrowOnLeft != 0 ? 23 : 105), arrowBottom, (arrowOnLeft != 0 ? 37 : 91), arrowTop);
		}
		else if (textReveal == 6 && dialogFlags[dialogIndex] != 7)
		{
			drawRoundBox(g, ((64 - (maxLineWidth + bubblePadX) / 2) + (arrowOnLeft != 0 ? 0 : bubblePadHalf)), ((hudTop - 7) - 7 * lines), (maxLineWidth + bubblePadX) - bubblePadHalf, 83, (7 * lines) + 4, i);
			g.setColor(0xFFFFFFFF);
			g.fillTriangle((arrowOnLeft != 0 ? 30 : 98), arrowTop, (arrowOnLeft != 0 ? 37 : 91), arrowTop, (arrowOnLeft != 0 ? 23 : 105), arrowBottom);
			g.setColor(0xFF000000);
			g.drawLine((arrowOnLeft != 0 ? 30 : 98), arrowTop, (arrowOnLeft != 0 ? 23 : 105), arrowBottom);
			g.drawLine((arrowOnLeft != 0 ? 23 : 105), arrowBottom, (arrowOnLeft != 0 ? 37 : 91), arrowTop);
		}
		else if (textReveal > 6 && dialogFlags[dialogIndex] != 7)
		{
			drawRoundBox(g, (64 - (maxLineWidth + bubblePadX) / 2), ((hudTop - 7) - 10 - 7 * lines), (maxLineWidth + bubblePadX), 83, (7 * lines) + 14, i);
			g.setColor(0xFFFFFFFF);
			g.fillTriangle((arrowOnLeft != 0 ? 30 : 98), arrowTop, (arrowOnLeft != 0 ? 37 : 91), arrowTop, (arrowOnLeft != 0 ? 23 : 105), arrowBottom);
			g.setColor(0xFF000000);
			g.drawLine((arrowOnLeft != 0 ? 30 : 98), arrowTop, (arrowOnLeft != 0 ? 23 : 105), arrowBottom);
			g.drawLine((arrowOnLeft != 0 ? 23 : 105), arrowBottom, (arrowOnLeft != 0 ? 37 : 91), arrowTop);
		}
		if (textReveal > 7 && dialogFlags[dialogIndex] != 7)
		{
			int textY = (hudTop - 5) - (4 + 7 * lines);
			textColor = 1;
			drawText(g, str, 64, textY, Graphics.TOP | Graphics.HCENTER);
		}
		if (dialogFlags[dialogIndex] == 7)
		{
			textColor = 1;
			drawRoundBox(g, (64 - (maxLineWidth + bubblePadX) / 2), ((hudTop - 7) - 7 * lines), (maxLineWidth + bubblePadX), 83, (7 * lines) + 4, i);
			drawText(g, str, 64, hudTop - (4 + 7 * lines), Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawHud(Graphics g)
    {
        if( hudDrawn == 0 )
        {
            hudSprite = SpriteSheet.getInstance( 9 );
            hudDrawn = 1;
            Graphics graphics = hudImage.getGraphics();
            graphics.setClip( 0, 0, 128, 32 );
            graphics.setColor( 0xAC131C );
            graphics.fillRect( 0, 0, 128, 32 );
            hudSprite.paletteIndex = 0;
            hudSprite.draw( graphics, 30, 14, 30, 0 );
            hudSprite.draw( graphics, 30, 61, 30, 0 );
            hudSprite.draw( graphics, 36, 108, 30, 0 );
            hudSprite.draw( graphics, 66, 124, 30, 0 );
            
            for( int i = 0; i < 5; i++ )
            {
                if( i >= playerOne.timer )
                {
                    hudSprite.paletteIndex = 1;
                }
                
                hudSprite.draw( graphics, i * 6, 24, 30, 0 );
            }
            
            hudSprite.paletteIndex = 0;
            SpriteSheet.getInstance( 10 ).draw( graphics, 0, 12, 31, 0 );
            
            if( weaponIndex == 0 )
            {
                SpriteSheet.getInstance( 7 ).draw( graphics, 78, 54, 20, 0 );
            }
            else
            {
                SpriteSheet.getInstance( 7 ).draw( graphics, ( 1 + weaponIndex ) * 12, 54, weaponIndex != 3 ? 19 : 20, 0 );
            }
            
            hudSprite.draw( graphics, ( 7 + weaponIndex ) * 6, 64, 28, 0 );
            
            if( powerupIcon >= 0 )
            {
                SpriteSheet.getInstance( 13 ).draw( graphics, powerupIcon, 109, 17, 0 );
            }
            
            graphics.setColor( 0x5E1012 );
            graphics.fillRect( 78, 8, 16, 7 );
            graphics.fillRect( 106, 19, 12, 7 );
            SpriteSheet.getInstance( 10 ).draw( graphics, 12, 98, 19, 0 );
            textColor = 5;
            drawText( graphics, "X " + lives, 107, 20, Graphics.TOP | Graphics.LEFT );
            g.setClip( 0, 128, 128, 32 );
            
            if( dialogPhase == 1 )
            {
                drawStatusIcon( graphics );
                
                if( dialogFlags[dialogIndex] == 7 )
                {
                    drawDialogText( g );
                }
            }
        }
        
        g.setClip(0, 128, 128, 32);
        g.drawImage(hudImage, 0, 128, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xAC131C);
        g.drawLine(0, 128, 128, 128);
        textColor = 5;
        
        int shownAmmo = ammo[weaponIndex];
        if( shownAmmo > 99 )
            shownAmmo = 99;
        
        if( shownAmmo == -1 )
            drawText( g, "X {", 79, 137, Graphics.TOP | Graphics.LEFT );
        else if( shownAmmo >= 10 )
            drawText( g, "X " + shownAmmo, 79, 137, Graphics.TOP | Graphics.LEFT );
        else
            drawText( g, "X 0" + shownAmmo, 79, 137, Graphics.TOP | Graphics.LEFT );  
        
        textColor = 4;
    }
	
	protected void keyPressed( int keyCode ) 
    { 
        if( inputLock > 0 )
            return;
        
        heldKeys |= keyToMask( keyCode );
    }
	
	protected void keyRepeated( int keyCode ) 
    { 
        if( inputLock > 0 )
            return;
        
        heldKeys |= keyToMask( keyCode );
    }
	
	protected void keyReleased( int keyCode ) 
    {
        if( ( prevKeys & keyToMask( keyCode ) ) != 0) 
        {
            heldKeys &= ~keyToMask( keyCode );
        } 
        else 
        {
            pendingRelease |= keyToMask( keyCode );
        }                
    }
    
    private static int keyToMask( int keyCode )
	{
        switch( keyCode )
        {
            case -1:
            case 1:
                return 2;
            case -2:
            case 6:
                return 4;        
            case -3:
            case 2:
                return 8;        
            case -4:
            case 5:
                return 16;        
            case -5:
                return 1;        
            case -6:
                return 128;
            case -7:
                return 256;
                
            // number keys
            case KEY_NUM0:
                return 2048;
            case KEY_NUM1:
                return 4096;  
            case KEY_NUM2:
                return 8192;  
            case KEY_NUM3:
                return 16384;  
            case KEY_NUM4:
                return 32768;  
            case KEY_NUM5:
                return 65536;  
            case KEY_NUM6:
                return 131072;  
            case KEY_NUM7:
                return 262144;  
            case KEY_NUM8:
                return 524288;  
            case KEY_NUM9:
                return 1048576;
                
            case KEY_STAR:
                return 2097152;  
            case KEY_POUND:
                return 4194304;  
        }
	    
        return 0;
	}

	public void resumeFromPause()
	{
		if (hidden)
		{
			hidden = false;
			Display.getDisplay(cMIDlet.midlet).setCurrent(this);
		}
		repaint();
	}

	public void onStart()
	{
	}

	protected void hideNotify()
	{
		hidden = true;
		pauseRequested = true;
		if (-1 != currentTrack)
		{
			if (Player.STARTED == players[currentTrack].getState())
			{
				try
				{
					players[currentTrack].stop();
				}
				catch (Exception ex)
				{
				}
			}
		}

		if (screen == 0 || screen == 18 || screen == 20)
		{
			savedScreen = screen;
			screen = 5;
			menuIndex = 0;
			stateTimer = 0;
			screen = 5;
		}
		else
		{
			if (screen == 5)
			{
				stateTimer = 0;
			}
		}
	}

	protected void showNotify()
	{
		hidden = false;
		prevKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		heldKeys = 0;
		pendingRelease = 0;
		inputLock = 0;
	}
	
	static void waitUntil( long deadline )
    {
        while( System.currentTimeMillis() - lastFrameTime < deadline )
        {
            Thread.yield();
        }
    }
	
	public void run()
    {
        screen = 8;
        frameCount = 0;
        long currentTime;

        while( screen != -1 )
        {
            Thread.yield();

            if( inputLock > 0 )
            {
                inputLock--;
            }

            currentTime = System.currentTimeMillis();

            if( timeFrozen )
            {
                int frameDelta = ( int ) ( currentTime - lastFrameTime );
                stats[5] += frameDelta;
                timeFrozen = false;
            }
            
            lastFrameTime = currentTime;

            if( !hidden )
            {
                repaint();
                serviceRepaints();
            }

            if( screen == 8 )
            {
                waitUntil( 50 );
            }
            else
            {
                waitUntil( 76 );
                System.gc();
            }
            
            frameCount++;
        }
        
        persistProgress(true);
        closePlayers();
        cMIDlet.midlet.destroyApp(true);
    }
	
	protected void paint(Graphics g)
	{
		pressedKeys = ~prevKeys & heldKeys;
		releasedKeys = prevKeys & ~heldKeys;
		prevKeys = heldKeys;
		if (hidden)
		{
			return;
		}

		drawScreen(g);
		startQueuedTrack();
		if (pendingRelease != 0)
		{
			heldKeys = 0;
		}
		pendingRelease = 0;
	}

	private static void loadFonts()
    {
        try
        {
            loadResourceTable("/d");
            byte[] data = readResource(0);
            System.arraycopy(data, 0, fontPalette, 0, 3 * 256);
            System.arraycopy(data, 768, fontWidths, 0, 96);
            System.arraycopy(data,864, fontHeights, 0,96);
            for (int i = 0; i < 6; i++)
            {
                data = readResource(1 + i);
                fontImages[i] = Image.createImage(data, 0, resourceSizes[1 + i]);
            }
        }
        catch (Exception exception)
        {
            System.out.println(" err init font " + exception);
        }
    }
	
	private static void drawText(Graphics g, String text, int x, int y, int align)
	{
		int lineW = 0;
		short oldColor = 0;
		int line = 7;
		lineW = 0;
		int xOff = x;
		int yOff = y;
		oldColor = textColor;
		char c;
		// measure the first line and the total height
		for (int k = 0; k < text.length(); k++)
		{
			c = text.charAt(k);
			if (c == '\n')
			{
				line += 7;
				continue;
			}

			if (line == 7)
			{
				if (c == ' ')
				{
					lineW += 3;
					continue;
				}
				if (c >= ' ')
				{
					if (c - 32 > 96)
					{
						System.out.println("c:" + (int)c);
						continue;
					}
					lineW += fontWidths[c - 32] + 1;
				}
			}
		}

		if ((align & Graphics.RIGHT) != 0)
		{
			xOff -= lineW - 1;
		}
		else if ((align & Graphics.HCENTER) != 0)
		{
			xOff -= lineW / 2;
		}

		if ((align & Graphics.BOTTOM) != 0)
		{
			yOff -= line;
		}
		else if ((align & Graphics.VCENTER) != 0)
		{
			yOff -= line / 2;
		}

		for (int k = 0; k < text.length(); k++)
		{
			int ch = text.charAt(k);
			if (ch == ' ')
			{
				xOff += 3;
				continue;
			}
			if (ch == '\n')
			{
				xOff = x;
				int nextW = 0;
				for (int next = k + 1; next < text.length(); next++)
				{
					c = text.charAt(next);
					if (c == '\n')
					{
						break;
					}
					if (c == ' ')
					{
						nextW += 3;
					}
					else if (c >= ' ')
					{
						nextW += fontWidths[c - 32] + 1;
					}
				}

				if ((align & Graphics.RIGHT) != 0)
				{
					xOff -= nextW - 1;
				}
				else if ((align & Graphics.HCENTER) != 0)
				{
					xOff -= nextW / 2;
				}
				yOff += 7;
				continue;
			}
			if (ch < ' ')
			{
				switch (ch)
				{
				case 2:
					textColor = 4;
					break;

				case 3:
					textColor = 2;
					break;

				case 1:
					textColor = 5;
					break;
				}
			}
			else
			{
				ch -= 32;
				byte glyphW = fontWidths[ch];
				if (glyphW != 0)
				{
					byte glyphH = fontHeights[ch];
					if (glyphH != 0)
					{
						g.setClip(xOff, yOff, glyphW, glyphH);
						g.drawImage(fontImages[textColor], xOff - ch % 16 * 8, yOff - ch / 16 * 8, Graphics.TOP | Graphics.LEFT);
						xOff += glyphW + 1;
					}
				}
			}
		}

		textColor = oldColor;
	}
	
	private static void drawWrappedText(Graphics g, String text, int x, int y, int anchor)
	{
		int lineWidth = 0;
		int lineStart = 0;
		char ch = 0;
		int totalHeight = lineHeight;
		
		for (int i = 0; i < text.length(); i++)
		{
			ch = text.charAt(i);
			if (ch == '\n')
				totalHeight += lineHeight;
		}
		
		y -= totalHeight / 2;
		String currentLine = "";
		
		while (lineStart + lineWidth <= text.length())
		{
			if (lineStart + lineWidth < text.length())
				ch = text.charAt(lineStart + lineWidth);
			
			if (ch != '\n' && lineStart + lineWidth != text.length())
			{
				if (ch < ' ')
				{
					switch (ch)
					{
					case 2:
						g.setColor(0xFFFCBA04);
						break;
					case 3:
						g.setColor(0xFFFFDC00);
						break;
					}
				}
				else
				{
					currentLine += text.substring(lineStart + lineWidth, lineStart + lineWidth + 1);
				}
			}
			else
			{
				g.drawString(currentLine, x, y, Graphics.HCENTER | Graphics.TOP);
				y += lineHeight;
				lineStart += lineWidth;
				lineWidth = 0;
				currentLine = "";
			}
			lineWidth++;
		}
	}
	
	void loadSounds()
	{
		for (int i = 0; i < 13; i++)
		{

			InputStream is;
			String fileName = "/" + i + ".mid";
			if (i == 7 || i == 8)
				fileName = "/" + i + ".wav";
			is = fileName.getClass().getResourceAsStream(fileName);
			try
			{
				if (i == 7 || i == 8)
				{
					players[i] = Manager.createPlayer(is, "audio/x-wav");
				}
				else
				{
					players[i] = Manager.createPlayer(is, "audio/midi");
				}

				players[i].addPlayerListener(this);
			}
			catch (IOException e)
			{
				System.out.println("playSound(): I/O error");
			}
			catch (MediaException e)
			{
				System.out.println("playSound(): media error");
			}
		}
	}
	
	public void queueTrack(int idx)
	{
		if (!soundEnabled || !soundSupported)
			return;

		if (soundFailed)
			return;

		// music tracks are not interrupted unless the new one is music too
		if (idx != 3 && idx != 4 && idx != 5)
		{
			if (trackPlaying && (currentTrack == 1 || currentTrack == 10 || currentTrack == 11 || currentTrack == 12 || currentTrack == 3 || currentTrack == 4 || currentTrack == 5))
			{
				return;
			}
		}

		if (-1 != currentTrack)
		{
			if (Player.STARTED == players[currentTrack].getState())
			{
				try
				{
					players[currentTrack].stop();
				}
				catch (Exception ex)
				{
				}
			}
		}

		pendingTrack = idx;
		try
		{
			if (-1 != currentTrack)
			{
				if (Player.PREFETCHED == players[currentTrack].getState())
				{
					players[currentTrack].deallocate();
					this.trackStartTime = System.currentTimeMillis();
				}
			}
			return;
		}
		catch (Exception ex)
		{
		}
	}
	
	public synchronized void playerUpdate(Player player, String event, Object eventData)
	{
		if (event == PlayerListener.STARTED)
		{
			trackPlaying = true;
		}
		else if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA)
		{
			trackPlaying = false;
		}
	}
	
	public synchronized void startQueuedTrack()
	{
		if (trackPlaying)
		{
		}

		if (-1 != pendingTrack)
		{
			if (null == players[pendingTrack])
			{
				return;
			}

			if (-1 != currentTrack)
			{
				if (null != players[currentTrack])
				{
					if (Player.STARTED == players[currentTrack].getState())
					{
						return;
					}
				}
			}

			try
			{
				players[pendingTrack].realize();
				players[pendingTrack].start();
				currentTrack = pendingTrack;
				pendingTrack = -1;
			}
			catch (MediaException ex)
			{
			}
			catch (IllegalStateException ex)
			{
				soundFailed = true;
			}
		}
	}
	
	public synchronized void closePlayers()
	{
		int i = 0;
		while (i < players.length)
		{
			if (players[i] != null)
			{
				players[i].close();
				players[i] = null;
			}
			i++;
		}
	}
	
	private static void loadLevelSlot(int slot, String archive)
    {
        loadResourceTable(archive);
        
        try
        {
            SpriteSheet.instances[slot] = new SpriteSheet(slot);
            SpriteSheet.instances[slot].load(0, 1);
            SpriteSheet.instances[slot].type = slot;  
        }
        catch(Exception e)
        {
        }    
    }
}
