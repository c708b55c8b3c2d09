package kasa.device;

/**
 * Prijemca kodov nacitanych citackou (skener ciarovych kodov, citacka kariet).
 */
public interface ReadersListener {

    /**
     * Vola sa vo vlakne Swingu. isBarcode je true pre ciarovy kod zo skenera.
     */
    public void codeReaded(String code, boolean isBarcode);
}
