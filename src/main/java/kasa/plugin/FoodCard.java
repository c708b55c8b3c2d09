/*
 * Plain holder of a card's id, type and osc, with no behaviour; its fields start null.
 */
package kasa.plugin;

/**
 * Stravovacia karta (Food) zamestnanca, ktorou sa platilo v doklade.
 */
public class FoodCard {
  public String kartaId;
  public String typ;
  public String osc;                       // Osobne cislo zamestnanca
  }
