/**
 * The tamper-check table. Entry i is the key of index i in the classes that check it:
 * EventScene.K0..K7, RichManCanvas.integrityKey8..13, GameMap.integrityKey14..17 and
 * NpcCardAction.verifyStamp18..19. The three names refer to the same array.
 */
public final class GuardTable {
    public static final int[] checks = new int[]{
        29366, 33018, 38861, 25478, 42034, 45412, 41321, 55387,
        55828, 51498, 20630, 42069, 9672, 25478,
        33239, 39205, 45412, 31866,
        52921, 26019
    };
    public static final int[] guards = checks;
    public static final int[] stamps = checks;
}
