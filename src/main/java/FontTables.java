/*
 * Constants shared by every implementing class: metrics of the small plain system font (getFont(0,
 * 0, 8)), line measures derived from its height, and fixed numeric tables.
 */
import javax.microedition.lcdui.Font;

interface FontTables
{
	static final Font font = Font.getFont(0,0,8);
	static final int fontHeight = font.getHeight();
	static final int cjkCharWidth = font.charWidth('\u5B57');
	/**
	 * Five pixels less than the font height; a 16-pixel font gives 10.
	 */
	static final int lineSpacing = fontHeight-5;
	static final int lineHeight = fontHeight;
	
	static final int charWidths[] = {
			7,  0,  0,  5,  4,  3,  2,  4,  3,  1,  3,  2,  3,
			4,  1,  0,  6,  3,  3,  2,  3,  3,  0,  0,  2,  2,
			4,  4,  1,  3,  6,  5,  2,  5,  3,  3,  1,  3,  3,
			3,  1,  6,  7,  6,  7,  6,  0,  1,  0,  3,  2,  2,
			1,  1,  1,  2,  3,  1,  3,  1,  4,  7,  20, 6,  2
	};

  static short shortTableA[] = {
      177,194,194
  };
    
  /**
   * Interface fields are implicitly static and final, so this and fontHeightAlt are constants too.
   */
  static int spacing = 3 * fontHeight;
        
  static short shortTableB[] = {
	  171,138,212
  };
  static short shortTableC[] = {
      46, 65, 46
  };
  static short shortTableD[] = {
  	   138, 171,  212
  };
  
  static int fontHeightAlt = fontHeight;
}
