package kasa.plugin;

/**
 * Finds the goods name for a product code (EAN), for the hints of CoopBonusSolverXY.
 */
@FunctionalInterface
public interface CoopItemNameByEanSearchable
{
    /**
     * Never throws; an unknown code gives a placeholder text.
     */
    String search(String ean);
}
