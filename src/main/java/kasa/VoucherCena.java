/*
 * Carries one price-list row as findCena builds it: price group, source promotion, VAT rate, gross
 * and net unit price, discount type and the two percentage discounts.
 */
package kasa;

import java.math.BigDecimal;

/**
 * Cena tovaru z cennika: cenova skupina, akcia, sadzba DPH, cena s DPH a bez DPH a zlavy.
 */
public class VoucherCena {
  public String     censkup;
  public String     akcia;                 // Akcia, z ktorej cena pochadza (inak null)
  public BigDecimal sadzbaDph;
  public BigDecimal cenaSdph;
  public BigDecimal cenaBdph;
  public char       zlavaTyp = 'B';        // Zlavovy typ (A, B, C, D, E, F), pozri VoucherItem.calcZlava
  public BigDecimal zlavaAkcia;            // Akciova zlava v percentach
  public BigDecimal zlavaBal;              // Zlava za cele balenie v percentach
  }
