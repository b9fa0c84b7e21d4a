/**
 * GameMap's name for the tamper-check table in GuardTable.
 */
public final class IntegrityTable {
    public static final int[] values = GuardTable.checks;
}
