/*
 * Loads, caches and hands out the game's images, menu texts, help texts, story texts and level
 * data, all through one lazily created instance whose image caches are static fields. Images come
 * either one per file via loadImages or several from one packed file via loadImageSet; in both
 * cases they are read from the folder given by getImagePath. The loadAllImages and loadMenuImages
 * methods fill the caches, and later loads skip any cache that is not null. The releaseImages and
 * releaseMenuImages methods empty the caches so the next load reads them again. Only the font is
 * loaded by the constructor, so the other getters return null, or fail on a null array, until the
 * matching load method has run.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameAssets {

	/**
	 * Defaults only: every successful readLevelData call overwrites both cell sizes with the bytes
	 * stored in the level file.
	 */
	public static int cellWidth = 8;
	public static int cellHeight = 8;
	
	private static String[] fontFiles = { "cw_font.png" };
	/**
	 * Eleven entries, so getFieldImage accepts indexes 0 to 10 in this order.
	 */
	private static String[] fieldFiles = { "cw_fieldwhite.png", 
		"cw_fieldblack.png",  "cw_otval_n.png", "cw_fieldredwhite.png",
		"cw_fieldredblack.png", "cw_fieldbluewhite.png", "cw_fieldblueblack.png", 
		"cw_fieldgreenwhite.png", "cw_fieldgreenblack.png", "cw_fieldyellowwhite.png",
	   "cw_fieldyellowblack.png" };

	/**
	 * One int per team, indexed the same way as the four colour pairs in fieldFiles.
	 */
	public static final int[] teamColors = { 16711680, 7196662, 22566, 16776960 };
	private static String[] turnFiles = { "new_turn01.png", "new_turn02.png",  "new_turn03.png"  };
    private static String[] attackFiles = { "attack01.png", "attack02.png",  "attack03.png"  };
	private static String[] topFiles = { "cw_top.png" };
	private static String[] bottomFiles = { "cw_bottom.png" };
	
	/**
	 * Used as the whole resource name of a packed image set, with no extension added.
	 */
	private static String warriorPrefix = "cw_warrior";
	private static String eyePrefix = "cw_eye";
	
	private static String[] wallFiles = { "cw_wall.png", "cw_killzone.png", "cw_markwalk.png" };
	
	private static GameAssets instance = null;
	private static Image[] fieldImages = null;
	private static Image[] turnImages = null;
	private static Image[] attackImages = null;
	/**
	 * Seven four-frame groups cut out of the packed warrior set; getWarriorFrames picks a group by
	 * index.
	 */
	private static Image[] warriorFrames0 = null;
	private static Image[] warriorFrames1 = null;
	private static Image[] warriorFrames2 = null;
	private static Image[] warriorFrames3 = null;
	private static Image[] warriorFrames4 = null;
	private static Image[] warriorFrames5 = null;
	private static Image[] warriorFrames6 = null;
	private static Image[] wallImages = null;
	private static Image[] topImages = null;
	private static Image[] bottomImages = null;
	private static Image[] eyeImages = null;
	private static Image[] fontImages = null;
	
	/**
	 * Five rows of eight characters each, with spaces filling the unused positions.
	 */
	public static final String[] charRows = {"ABCDEFGH",  "IJKLMNOP", "QRSTUVWX", "YZ      ", "!@#$% {}"};
	public static final String[] menuLabels = { "MENU" };
	public static final String[] nextLabels = { "[NEXT]" };
	
	public static final String[] helpGameLines = { "POINT OF THE GAME", 
		                                           "PLACE THE WARRIOR SO",
	                                               "THAT HE ATTACKS THE", 
	                                               "ENEMY WARRIORS. EACH",
	                                               "WARRIOR HAS ITS", 
	                                               "OWN TRAJECTORY AND",
	                                               "ATTACK. IN END OF", 
	                                               "MOVE SLODIER GIVES A",
	                                               "PULSE TO ANOTHER", 
	                                               "SLODIER. MAKE CHAINS",
	                                               "FROM THE WARRIORS TO", 
	                                               "CAUSE MAXIMUM DAMAGE" };
	
	public static final String[] helpControlLines = { "CONTROL", " ",
		                                               "CONTROL CURSOR BAR:",
	                                                   "CHOOSE PLACE FOR THE",
	                                                   "WARRIOR, CHOOSE", 
	                                                   "DESTINATION",
	                                                   " ",
	                                                   "5, FIRE:",
	                                                   "WARRIOR SETTING",
	                                                   "END OF MOVE",
	                                                   " ",
	                                                   "0,#: CANCEL SETTING",
	                                                   "*: BACK TO MENU",
	                                                   " " };
	
	public static final String[] aboutLines = { "ABOUT", " ",
		                                        "DEVELOPMENT:",
	                                            "PIXEL FORGE",
	                                            "WAP.PIXELFORGE.EXAMPLE",
	                                            " ", " ",
	                                            "(C) 2006" };
	
	public static final String[] heapHelpLines = { "HEAP", "",
		                                           "FORCEFUL CLOCKWAR", 
		                                           "MOTION 2 STEPS AHEAD ",
	                                               "ATTACK: ALL NEIGH-", 
	                                               "BORING CELLS ROUND   ",
	                                               "MOVE TRANSFERENCE:   ",
	                                               "          FRONT CELL.",
	                                               "FEATURES: DOUBLE     ",
	                                               "           DURABILITY" };
	
	public static final String[] borerHelpLines = { "BORER", "",
		                                           "PENETRATION WARRIOR", 
		                                           "MOVE: AHEAD THROUGN  ",
	                                               "           OBSTACLES.", 
	                                               "ATTACK: THE LAST    ",
	                                               "        PASSED CELL.",
	                                               "MOVE TRANSFERENCE:   ",
	                                               "THE LAST PASSED CELL ",
	                                               " " };
	    
	public static final String[] cardanHelpLines = { "CARDAN", "",
		                                           "TRANSFORMING WARRIOR", 
		                                           "MOVE:              NO",
	                                               "ATTACK:            NO", 
	                                               "MOVE TRANSFERENCE:   ",
	                                               "  TRANSFORMED SOLDIER",
	                                               "",
	                                               "FEATURES:     CHANGES",
	                                               "    SOLDIER`S TYPE ON",
	                                               "        STRAIGHT LINE",
	                                               " " };
	
	public static final String[] bucketHelpLines = { "BUCKET", "",
		                                           "RAMMING WARRIOR", 
		                                           "MOVE: FORWARD UP TO  ",
	                                               "          AN OBSTACLE", 
	                                               "ATTACK: PUSHES AN    ",
	                                               "    OBSTACLE AND THEN",
	                                               "           ATTACKS IT",
	                                               "MOVE TRANSFERENCE:   ",
	                                               "       PUSHED SOLDIER",
	                                               "FEATURES: PUSHES     ",
	                                               "       OTHER SOLDIERS" };
	
	public static final String[] leverHelpLines = { "LEVER", "",
		                                           "LOADER WARRIOR", 
		                                           "MOVE: FORWARD UP TO  ",
	                                               "          AN OBSTACLE", 
	                                               "ATTACK: TAKES AN     ",
	                                               "  OBSTACLE AND BRINGS",
	                                               "              IT BACK",
	                                               "MOVE TRANSFERENCE: TO",
	                                               "        A BROUGHT ONE",
	                                               "FEATURES: TRANSPORT  ", " " };
	
	public static final String[] springHelpLines = { "SPRING", "",
		                                           "QUICK-MOVING WARRIOR", 
		                                           "MOVE: FORWARD TO    ",
	                                               "         1,2,3 CELLS", 
	                                               "ATTACK: 3 CELLS      ",
	                                               "       BEFORE HIMSELF",
	                                               "MOVE TRANSFERENCE:   ",
	                                               "           FRONT CELL",
	                                               "FEATURES: GOES UNDER ",
	                                               "       IF MOVE IS NOT",
	                                               "           TRANSFERED" };
	
	public static final String[] coulterHelpLines = { "COULTER", "",
		                                           "DESTROYER", 
		                                           "MOVE: FORWARD UP TO  ",
	                                               "          AN OBSTACLE", 
	                                               "ATTACK: TRANSFORMS AN",
	                                               "OBSTACLE INTO A WALL ",
	                                               "MOVE TRANSFERENCE:   ",
	                                               "FRONT CELL",
	                                               "",
	                                               "FEATURES: DESTROYS A ",
	                                               "                 WALL" };


	public static final String[] optionsLabels = { "SOUND ON", "RESET RECORDS", "BACK"};
	public static final String[] difficultyLabels = { "EASY GAME", "MEDIUM GAME", "HARD GAME", "BACK"};
	public static final String[] mainMenuLabels = { "PASS A LEVEL ", "SURVIVAL FIGHT", "LEAD A TOURNAMENT", "HELP", "RECORDS", "SETTINGS", "EXIT"};
	public static final String[] playerCountLabels = { "TWO PLAYER GAME", "THREE PLAYER GAME", "FOUR TOURNAMENT GAME", "BACK"};
	public static final String[] continueMenuLabels = { "CONTINUE", "PASS A LEVEL ", "SURVIVAL FIGHT", "LEAD A TOURNAMENT", "HELP", "RECORDS", "SETTINGS", "EXIT"};
	private static String[] logoFiles = { "mlogo.png", "cw_start.png" };
	private static Image[] menuImages = null;
	
	/**
	 * Creates the instance on the first call, which also loads the font; each later call returns
	 * that same object.
	 */
	public static final GameAssets getInstance() {
		if ( instance == null ) instance = new GameAssets();
		return instance;
	}
	
	public final Image getFieldImage( int index ) {
		// Null until loadAllImages or loadWarriorImages has run; a name that failed to load leaves
		// a null entry at its index.
		return fieldImages[index];
	}
	
	public final Image getTopImage() { return topImages[0]; }
	public final Image getBottomImage() { return bottomImages[0]; }
	public final Image[] getTurnImages() { return turnImages; }
	public final Image[] getAttackImages() { return attackImages; }
	public final Image[] getWallImages() { return wallImages; }
	/**
	 * Indexes 0 to 6 give the warrior groups and 7 gives the wall set; any other index returns
	 * null.
	 */
	public final Image[] getWarriorFrames( int index ) {
		switch( index ) {
		case 0: return warriorFrames0;
		case 1: return warriorFrames1;
		case 2: return warriorFrames2;
		case 3: return warriorFrames3;
		case 4: return warriorFrames4;
		case 5: return warriorFrames5;
		case 6: return warriorFrames6;
		case 7: return wallImages;
		}
		return null;
	}
	
	public final Image[] getEyeImages() { return eyeImages; }
	/**
	 * Returns a new two-element array on each call, so a caller may change it without affecting
	 * later calls; indexes outside 0 to 6 give null.
	 */
	public final int[] getSpriteOffsets( int index ) {
		switch (index) {
		case 0: { int[] r = { 0, 2 }; return r; }
		case 1: { int[] r = { -3, 2 }; return r; }
		case 2: { int[] r = { -4, 2 }; return r; }
		case 3: { int[] r = { -2, 2 }; return r; }
		case 4: { int[] r = { -4, 2 }; return r; }
		case 5: { int[] r = { -4, 2 }; return r; }
		case 6: { int[] r = { -4, 2 }; return r; }
		}
		return null;
	}
	
	public static final String getImagePath() {	return "/img128x128/"; }
	/**
	 * Reads exactly length bytes and decodes them. A read error is only printed, and decoding
	 * still runs on whatever part of the buffer was filled.
	 */
	private Image readImage( DataInputStream stream, int length ) {
		byte[] data = new byte[length];
		try {
		// readFully, as a single read may fill fewer bytes than requested.
		stream.readFully( data );
		}
		catch( Exception err ) { err.printStackTrace(); }
		return Image.createImage(data, 0, data.length);
	}
	
	/**
	 * Copies count entries starting at start into a new array. For example, start 8 and count 4
	 * copy entries 8 to 11 into positions 0 to 3, so fromImages must hold at least start+count
	 * entries.
	 */
	private Image[] sliceImages( Image[] fromImages, int start, int count ) {
		Image[] toImages = new Image[count];
		for( int i = start; i < (start+count); ++i ) {
			toImages[i-start] = fromImages[i];
		}
		return toImages;
	}
	
	// Packed image set: image count, then each image's byte size, then the image data
	private Image[] loadImageSet( String name ) {
		// Stays null if the count cannot be read; a later error leaves the remaining entries null,
		// because every exception below is swallowed.
		Image[] anImages = null;
		InputStream inStream = this.getClass().getResourceAsStream( getImagePath()+name );
		DataInputStream dataStream = new DataInputStream( inStream );
		try {
		// All sizes are read before any image data, matching the packed layout, so each readImage
		// call knows how many bytes belong to its image.
		int nImages = dataStream.readInt();
		int[] anImagesSize = new int[nImages];
		for( int i = 0; i < nImages; ++i ) 
		    anImagesSize[i] = dataStream.readInt();
		anImages = new Image[nImages];
		for( int i = 0; i < anImages.length; ++i ) {
			anImages[i] = this.readImage( dataStream, anImagesSize[i] );
		}
		// The stream is closed only on success, since the close sits inside the try.
		dataStream.close();
		}
		catch ( Exception err ) { }
		return anImages;
	}
	
	private Image[] loadImages( String[] names ) {
		// The result always has one slot per name; a file that fails to load leaves its slot null
		// without stopping the loop.
		Image[] anImages = new Image[names.length];
		for( int i = 0; i < names.length; ++i ) {
		try {
			anImages[i] = Image.createImage( getImagePath()+names[i] );
		}
		catch( Exception err ) {	}
		}
		return anImages;
	}
	
	/**
	 * Empties and drops the top, bottom, turn, attack, wall and eye sets so the next loadAllImages
	 * reads them again. Field, warrior, font and menu images are kept.
	 */
	public final void releaseImages() {

		// clearImages nulls the entries of the shared array, so any caller still holding one of
		// these arrays sees nulls from then on.
		if ( topImages != null ) clearImages( topImages );
		if ( bottomImages != null ) clearImages( bottomImages );
		if ( turnImages != null ) clearImages( turnImages );
		if ( attackImages != null ) clearImages( attackImages );
		if ( wallImages != null ) clearImages( wallImages );
		if ( eyeImages != null ) clearImages( eyeImages );
		
		topImages = null;
		bottomImages = null;
		turnImages = null;
		attackImages = null;
		wallImages = null;
		eyeImages = null;
		// Suggests that the now unreferenced images be collected.
		System.gc();
	}
	
	public final void loadWarriorImages() {
		
		// The packed set is read on every call, even when all seven groups are already cached. It
		// must hold at least 28 images, seven groups of four.
		Image[] anWarriorImages = loadImageSet( warriorPrefix );
		
		// The groups start at 0, 4, 8 and so on up to 24; each group is cut only if its cache is
		// still empty.
		if( warriorFrames0 == null ) 
	          warriorFrames0 = sliceImages( anWarriorImages, 0, 4 );
		if( warriorFrames1 == null ) 
	          warriorFrames1 = sliceImages( anWarriorImages, 4, 4 );
		if( warriorFrames2 == null ) 
	          warriorFrames2 = sliceImages( anWarriorImages, 8, 4 );
		if( warriorFrames3 == null ) 
	          warriorFrames3 = sliceImages( anWarriorImages, 12, 4 );
		if( warriorFrames4 == null ) 
	          warriorFrames4 = sliceImages( anWarriorImages, 16, 4 );
		if( warriorFrames5 == null ) 
	          warriorFrames5 = sliceImages( anWarriorImages, 20, 4 );
		if( warriorFrames6 == null ) 
	          warriorFrames6 = sliceImages( anWarriorImages, 24, 4 );
		if( eyeImages == null ) eyeImages = loadImageSet( eyePrefix );
		// When called from loadAllImages this check finds the field images already loaded, so they
		// are not read again.
		if( fieldImages == null ) fieldImages = loadImages( fieldFiles );
	}
	
	public final void loadAllImages() {
		if( fieldImages == null ) fieldImages = loadImages( fieldFiles );
		if( topImages == null ) topImages = loadImages( topFiles );
		if( bottomImages == null ) bottomImages = loadImages( bottomFiles );
		if( turnImages == null ) turnImages = loadImages( turnFiles );
		if( attackImages == null ) attackImages = loadImages( attackFiles );
		// Warriors are loaded before the walls, but getWarriorFrames(7) reads wallImages directly,
		// so its result is correct only after this whole method has finished.
		loadWarriorImages();
		if( wallImages == null ) wallImages = loadImages( wallFiles );
	}
	
	public final Image getFontImage() { return fontImages[0]; }
	/**
	 * Private so that getInstance is the only way to create the object; only the font is loaded
	 * here.
	 */
	private GameAssets() {
		if ( fontImages == null ) fontImages = loadImages( fontFiles );
	}
	
	public final String[] getStoryText( int index ) {
		// Twelve story entries, so the index runs from 0 to 11. Each entry is an array of lines
		// whose first line is the title.
		return storyTexts[index];
	}
	
	private String[][] storyTexts = {
			{"ПОБЕГ.", "ГЕРОЙ ЗЕЛЕНЫХ ГОТОВИТ", "ПОБЕГ ИЗ ТЮРЬМЫ.", "НО ПУТЬ ЕМУ ПРЕГРАЖ-", "ДАЕТ ОХРАННИК. УНИЧ-", "ТОЖЬ ЕГО И ПУТЬ БУДЕТ", "СВОБОДЕН" },
			{"ПОДКОП.", "ПОСЛЕ ПОБЕГА ГЕРОЮ", "НУЖНО ВЫЗВОЛИТЬ СВОИХ", "СОЛДАТ. ЗАСТАВЬ ЖЕЛ-", "ТОГО НАЕМНИКА СДЕЛАТЬ", "ЗА ТЕБЯ РАБОТУ ПО", "ОЧИСТКЕ УРОВНЯ." },
			{"ДРАКА.", "ПОД СВОДАМИ ЗАМКА", "РАЗЫГРАЛАСЬ БИТВА!", "ПОБЕДИ ВРАГОВ ", "ХИТРОСТЬЮ И", "ПРЕВРАЩЕНИЯМИ." },
			{"ОКРУЖЕНИЕ.", "ДВА СИЛЬНЫХ ВРАГА", "ПОПАЛИ В ТВОЙ", "ЗАХВАТ. НЕ ДАЙ", "ИМ СБЕЖАТЬ!" },
			{"ЗАСАДА.", "НАШИ ВОИНЫ ПОПАЛИ В", "ЗАСАДУ СИНИХ И ЖЕЛ-", "ТЫХ! БЫСТРЕЕ ПЕРЕБЕЙ", "ВСЕХ СИНИХ И ПРЕГ-", "РАДИ ПУТЬ ЖЕЛТЫМ!" },
			{"ОПАСНАЯ ЯМА.", "ЧЕТВЕРО НА ОДНОГО!", "НО ПОБЕДИТ НЕ", "СИЛА, А РАЗУМ." },
			{"РАСКОЛ.", "ЖЕЛТЫЕ НАЕМНИКИ", "НАПАЛИ НА СВОИХ", "ПРЕЖНИХ ХОЗЯЕВ.", "НЕ МЕДЛИ, ПОМОГИ", "ИМ В БОЮ!" },
			{"ПЕРЕВОПЛОЩЕНИЕ.", "ПОД ЛИЧИНОЙ СЛАБОГО", "СЛУГИ ПОРОЙ СКРЫ-", "ВАЕТСЯ СИЛЬНЫЙ", "ВОИН" },
			{"БЕРСЕРК.", "ТВОЙ ВОИН СТОИТ", "ДЕСЯТКА ВРАГОВ!", "ПОМОГИ ЕМУ ПРОРВАТЬ", "ОКРУЖЕНИЕ." },
			{"ЛУЧЕВАЯ АТАКА.", "С ПОМОЩЬЮ ЧАСОМАГИИ", "ПОДНИМИ СМУТУ В", "РЯДАХ НАЕМНИКОВ,", "И УНИЧТОЖЬ ВРАЖЕСКОГО", "МАРШАЛА." },
			{"ЛОВУШКА ДЛЯ МАРШАЛА.", "МАРШАЛ ВРАГА ЗАГНАН", "В УГОЛ, НО ВСЕ ЕЩЕ", "СИЛЕН. ПРИВЕДИ", "ЕГО К ГИБЕЛИ!" },
			{"МАСКИ.", "РАСКИДАЙ СИЛЫ", "ПРОТИВНИКА, И УНИЧ-", "ТОЖЬ ИХ КОМАНДИРА." },
	};
	
    // Level file: map length, cell width and height bytes, map bytes, then a counted block of extra bytes
    private int[] readLevelData( String name ) {
	
    try { 	
 	 InputStream inStream = this.getClass().getResourceAsStream( name );
 	 DataInputStream dataStream = new DataInputStream( inStream );
 	 
 	 // Layout of the result: element 0 holds the map length, the map bytes follow, then the
 	 // extra-block count, then the extra bytes.
 	 int leadMapLen = dataStream.readInt();
 	 // Stored in the static fields as a side effect, before the rest of the file is read, so they
 	 // change even if a later read fails.
 	 cellWidth = dataStream.readUnsignedByte();
 	 cellHeight = dataStream.readUnsignedByte();
 	 // The 11 spare slots hold one for the map length, one for the extra count and up to nine
 	 // extra bytes. For example, a map of 64 gives 75 slots: map bytes at 1 to 64, the count at
 	 // 65, and extras at 66 to 74. A count above 9 overruns the array, which is caught and makes
 	 // the method return null.
 	 int[] anLevel = new int[leadMapLen + 11];
 	 int i = 0;
 	 int n = leadMapLen;
 	 anLevel[i++] = n;
 	 while( n > 0 ) {
 		anLevel[i] = dataStream.readUnsignedByte();
 	    --n;
 	    ++i;
 	 }
 	 n = dataStream.readUnsignedByte();
 	 anLevel[i++] = n;
 	 while( n > 0 ) {
   		anLevel[i] = dataStream.readUnsignedByte();
   	    --n;
   	    ++i;
   	 }
 	 dataStream.close();
 	 return anLevel;
    }
    catch( Exception err ) {	}
    
    return null;
  }
    
  public final int[] loadLevel( int nLevel ) {
	  // The level number is appended to an "l" prefix under the image folder, so level 3 is read
	  // from /img128x128/l3.
	  return readLevelData( getImagePath() + "l" + nLevel );
  }
  
  public final void loadMenuImages() {
	// Also loads the warrior set, eyes and field images through loadWarriorImages, so the menu can
	// draw warriors.
	if ( menuImages == null ) menuImages = loadImages( logoFiles );
	loadWarriorImages();
  } 
  
  private void clearImages( Image[] images ) {
	for( int i = 0; i < images.length; ++i ) images[i] = null;  
  }
  
  public final Image getMenuImage( int index ) {
	  // Checks the index range only; menuImages must already have been loaded by loadMenuImages,
	  // or this line fails on a null array.
	  if ( index >= 0 && menuImages.length > index) return menuImages[index];
	  return null;
  }
  
  public final void releaseMenuImages() {
	  // The check makes a repeated release harmless, and a later loadMenuImages reads the logos
	  // again.
	  if ( menuImages != null ) {
		  clearImages( menuImages );
		  menuImages = null;
	  }
	  System.gc();
  }
}
