package unnamed;

/**
 * The menu GameScreen shows: which menu, its rows (message keys or wrapped text lines), the
 * cursor and the layout, and the text pages wrapped once by GameScreen.initResources.
 */
public final class MenuState {
   public static int menuId;
   public static int backMenu;
   public static int titleId;
   public static int cursor;
   public static int itemCount;
   public static int scrollPos;
   public static int visibleRows;
   public static int menuWidth;
   public static int lineHeight;
   public static int footerHeight;
   public static boolean fixedRows;
   public static boolean initialized;
   public static String[] items;
   public static String[] pageA;
   public static String[] pageB;
   public static String[] pageC;
   public static String[] pageE;
   public static String[] pageF;
   public static String[] pageG;
   public static String[] pageH;
   public static String[] pageI;
   public static byte[] keys;
   public static byte[] generatedKeys;
}
