package unnamed;

/**
 * Holds one saved entry; sessionKey is chosen at random for each instance.
 */
public final class SaveRecord {
   private volatile int sessionKey = RandomUtil.nextBounded(Integer.MAX_VALUE);
   private byte typeCode;
   private byte flags;
   private byte level;
   private int score;
   private byte slot;
   private int timeStamp;
   private String nameText;
   private String valueText;

   public SaveRecord(byte typeCode, byte flags, byte level, int score, byte slot, int timeStamp, String nameText, String valueText) {
      this.typeCode = typeCode;
      this.flags = flags;
      this.level = level;
      this.score = score;
      this.slot = slot;
      this.timeStamp = timeStamp;
      this.nameText = nameText;
      this.valueText = valueText;
   }
}
