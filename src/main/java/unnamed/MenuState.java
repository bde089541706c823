package unnamed;

/**
 * The menu GameScreen shows: which menu, its rows (message keys or wrapped text lines), the
 * cursor and the layout, and the text pages wrapped once by GameScreen.initResources.
 */
public final class MenuState {
   /**
    * Which menu is shown; PauseTest reads 1 as the pause menu and 0 as the main menu.
    */
   public static int menuId;
   public static int backMenu;
   public static int titleId;
   public static int cursor;
   public static int itemCount;
   public static int pageRows;
   public static int visibleRows;
   public static int menuWidth;
   public static int lineHeight;
   public static int headerHeight;
   public static boolean fixedRows;
   public static boolean initialized;
   public static String[] items;
   /**
    * The help's rules row shows this very array as its items, not a copy.
    */
   public static String[] controlsPage;
   public static String[] rulesPage;
   public static String[] aboutPage;
   public static String[] exitPage;
   public static String[] scoresPage;
   public static String[] upSellPage;
   public static String[] demoOverPage;
   public static String[] demoInfoPage;
   /**
    * One message key per row; the main menu's array ends in -1, which is not a row.
    */
   public static byte[] keys;
   public static byte[] levelKeys;
}
