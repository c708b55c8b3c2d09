/*
 * Plain mutable holder with no behaviour; all four fields start null until a caller sets them.
 */
package kasa.plugin;

import java.math.BigDecimal;
import java.util.Date;

/**
 * An activated gift card that can pay: its balance, validity and region as the server gave them.
 */
public class CoopDcardPay
{
    public String dkartaKod;
    public BigDecimal zostatok;
    public Date platiDo;
    public String region;
}
