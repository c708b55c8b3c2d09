/*
 * Decides whether a bonus can be applied to a receipt and which item units it consumes. Lines are
 * fed in first. Then resolve sorts the positive lines by price and removes from them the returned
 * units and the units claimed by earlier bonuses. After that it allocates units: required filter
 * units come from the cheapest end and discount units from the most expensive end. Every
 * allocation helper decrements the same working array, so a unit is claimed at most once, and the
 * order of steps in resolve decides which rows are used.
 */
package kasa.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kasa.KasaUtilities;
import kasa.library.Nat;
import kasa.library.TngUtilities;

public class CoopBonusSolverXY
   {
   /**
    * Used only to add a product description next to each code in the missing-items messages.
    */
   private final CoopItemNameByEanSearchable eanSearch;
   private final List<CoopBonusXYItem> positiveItemsXY = new ArrayList<>();
   private final List<CoopBonusXYItem> negativeItemsXY = new ArrayList<>();
   /**
    * Stays null until resolve runs, which also makes it the guard against a second resolve call.
    * The array holds the same item objects as positiveItemsXY, so the decrements show up in both.
    */
   private CoopBonusXYItem[] workItemsXY;
   
   public CoopBonusSolverXY(CoopItemNameByEanSearchable eanSearch)
      {
      this.eanSearch = eanSearch;
      }
   
   /**
    * Zero quantities are dropped. Negative quantities are kept apart and later subtracted from
    * matching positive rows.
    */
   public void addItemXY(String xx, String productCode, int quantity, 
         BigDecimal price, BigDecimal vat)
      {
      if (quantity > 0)
         this.positiveItemsXY.add(new CoopBonusXYItem(xx, productCode, quantity, 
               price, vat));
      
      if (quantity < 0)
         this.negativeItemsXY.add(new CoopBonusXYItem(xx, productCode, quantity, 
               price, vat));
      } //addItemXY()
   
   public CoopBonusXY resolve(CoopBonus bonus, List<CoopBonusXY> usedBonusesXY) throws Exception
      {
      // Quantities are consumed in place, so a second run would see already reduced rows and must
      // be refused.
      if (this.workItemsXY != null)
         throw new Exception(Nat.nox("Metóda resolve() volaná opakovane"));
      
      if (this.positiveItemsXY.isEmpty())
         {
         String msg = Nat.nox("Doklad neobsahuje žiadnu kladnú položku");
         return new CoopBonusXY(bonus, false, msg, null, null);
         }
      
      // After this sort, index 0 is the cheapest row. Filter allocation walks forward from it, and
      // discount allocation walks backward from the dearest row.
      this.workItemsXY = this.positiveItemsXY.toArray(new CoopBonusXYItem[0]);
      Arrays.sort(this.workItemsXY, comparatorPriceQuantity());
      
      // Returns and earlier bonuses must be subtracted before any allocation, or the same units
      // could be filtered or discounted twice.
      decreaseByNegativeItems();

      decreaseByUsedBonuses(usedBonusesXY);
      
      String[] listFilterProductCodes = TngUtilities.strTokenizeOrNull(bonus.polozkaFilter, '|');
      Set<String> setFilterProductCodes = null;
      List<CoopBonusXYItem> filteredItems = null;
      // A null token list means the bonus has no filter condition, and filteredItems stays null in
      // the result.
      if (listFilterProductCodes != null)
         {
         TngUtilities.arrayItemsTrim(listFilterProductCodes);
         setFilterProductCodes = TngUtilities.arrayToSetWithTrim(listFilterProductCodes);
         filteredItems = new ArrayList<>();
         // Only the mandatory filterFrom units are taken here. Optional extra filter units are
         // taken only after the discount succeeds, so they never compete with discount units.
         int rest = addFilterItems(setFilterProductCodes, bonus.filterFrom, filteredItems);
         if (rest != 0)
            {
            String missingFilter = syntetizeMissingItems(listFilterProductCodes, rest);
            String msg = Nat.nox("Chýbajú položky pre akceptovanie bonusu: %1", missingFilter);
            return new CoopBonusXY(bonus, false, msg, null, null);
            }
         }

      String[] listZlavaProductCodes = TngUtilities.strTokenizeOrNull(bonus.polozkaZlava, '|');
      TngUtilities.arrayItemsTrim(listZlavaProductCodes);
      Set<String> setZlavaProductCodes = TngUtilities.arrayToSetWithTrim(listZlavaProductCodes);
      List<CoopBonusXYDiscount> discountItems = new ArrayList<>();
      // q is the number of units actually discounted, capped at useTo. Rows with no valid unit
      // discount are skipped.
      int q = addZlavyItems(bonus, setZlavaProductCodes, bonus.useTo, discountItems);
      if (q < bonus.useFrom)
         { //bonus sa nepodarilo aplikovat, lebo sa nepodarilo nakupit uvedeny 
           // minimalny pocet poloziek pre zľave
         String missing = syntetizeMissingItems(listZlavaProductCodes, bonus.useFrom - q);
         String msg = Nat.nox("Chýbajú položky pre zľavu: %1", missing);
         return new CoopBonusXY(bonus, false, msg, null, null);
         }
      
      //nacitaj v hodnote od-do, pokial su, hocake polozky z Filter
      if (setFilterProductCodes != null && bonus.filterTo > bonus.filterFrom)
         addFilterItems(setFilterProductCodes, bonus.filterTo - bonus.filterFrom, filteredItems);
      
      String msg = null;
      // The bonus still succeeds but reports how many more units could be discounted. For example,
      // useTo 3 with q 1 reports 2 more units.
      int rest = bonus.useTo - q;
      if (rest > 0)
         {
         String missing = syntetizeMissingItems(listZlavaProductCodes, rest);
         msg = Nat.nox("Možné zľavniť ďalšie chýbajúce položky: %1", missing);
         }
      return new CoopBonusXY(bonus, true, msg, filteredItems, discountItems);
      } //resolve()

   /**
    * Returns how many of maxQuantity units could not be found. Zero means the request was fully
    * met.
    */
   private int addFilterItems(Set<String> filterProductCodes, int maxQuantity, 
         List<CoopBonusXYItem> filteredItems)
      {
      CoopBonusXYItem itemXY;
      CoopBonusXYItem usedItemXY;
      int i;
      int q;
      int rest = maxQuantity;
      // Each matching row yields as many units as it can. A new item carries the taken count,
      // while the working row keeps the remainder.
      for (i = 0; i < this.workItemsXY.length && rest > 0; i++)
         { //najprv prejde vsetky produkty, ktore sa mu hodia na vytvorenie Filter
         itemXY = this.workItemsXY[i];
         if ((itemXY.quantity >= 1) && filterProductCodes.contains(itemXY.productCode))
            {
            q = decQuantity(itemXY, rest);
            usedItemXY = new CoopBonusXYItem(itemXY.xx, itemXY.productCode, q, 
                  itemXY.price, itemXY.vat);
            filteredItems.add(usedItemXY);
            rest -= q;
            }
         }
      return rest;
      }

   /**
    * Returns the number of units discounted, maxQuantity minus whatever is left.
    */
   private int addZlavyItems(CoopBonus bonus, Set<String> setZlavaProductCodes, 
         int maxQuantity, List<CoopBonusXYDiscount> discountItems)
         throws Exception
      {
      BigDecimal unitDiscount;
      CoopBonusXYDiscount discountXY;
      CoopBonusXYItem itemXY;
      int i;
      int q;
      int rest = maxQuantity;

      for (i = this.workItemsXY.length - 1; i >= 0 && rest > 0; i--)
         {
         itemXY = this.workItemsXY[i];
         if ((itemXY.quantity >= 1) && setZlavaProductCodes.contains(itemXY.productCode))
            {
            unitDiscount = calcDiscount(bonus, itemXY.price);
            if (unitDiscount != null)
               { //k polozke je mozne vytvorit zlavu
               q = decQuantity(itemXY, rest);
               discountXY = new CoopBonusXYDiscount(itemXY.xx, itemXY.productCode,
                     bonus.bonusName, bonus.gameCode, q, unitDiscount, itemXY.vat);
               discountItems.add(discountXY);
               rest -= q;
               }
            }
         }
      return maxQuantity - rest;
      }   //addZlavyItems()
   
   /**
    * Builds a text such as "2 ks položiek z" followed by one "code - description" per line. With
    * 12 codes, only the first nine appear, then a line "...". A rest of zero or less gives null.
    */
   private String syntetizeMissingItems(String[] allowedProductCodes, int restQuantity)
      {
      int i;
      if (restQuantity < 1)
         return null;
      
      StringBuilder sb = new StringBuilder();
      
      sb.append(restQuantity);
      sb.append(' ');
      sb.append(Nat.x("ks položiek z"));
      sb.append('\n');
      for (i = 0; i < allowedProductCodes.length; i++)
         {
         if (i > 0)
            sb.append('\n');
         if (i > 8)
            {
            sb.append("...");
            break;
            }
         sb.append(allowedProductCodes[i]);
         sb.append(" - ");
         sb.append(eanSearch.search(allowedProductCodes[i]));
         }
      return sb.toString();
      }
   
   private void decreaseByNegativeItems()
      {
      if (this.negativeItemsXY.isEmpty() )
         return;
      
      for (CoopBonusXYItem itemXY : negativeItemsXY)
         decreaseFromCheapest(itemXY.productCode, -itemXY.quantity);
      } //decreaseByNegativeItems()

   /**
    * Walks from the cheapest row and takes from rows with this product code until the quantity is
    * covered. Any excess is ignored. Example: returning 3 units against rows of 2 and 5 units
    * leaves them at 0 and 4.
    */
   private void decreaseFromCheapest(String productCode, int quantity)
      {
      CoopBonusXYItem itemXY;
      int i;
      int q = quantity;
      for (i = 0; i < this.workItemsXY.length && q > 0; i++ )
         {
         itemXY = this.workItemsXY[i];
         if (productCode.equals(itemXY.productCode))
            q -= decQuantity(itemXY, q);
         }
      } //decreaseFromCheapest()
   
   /**
    * Each earlier filter or discount entry points to a row by its xx and must be removable in
    * full. A missing row or a short quantity throws. Filter items may be null, but discount items
    * are read without a null check.
    */
   private void decreaseByUsedBonuses(List<CoopBonusXY> usedBonusesXY) throws Exception
      {
      if ((usedBonusesXY == null) || usedBonusesXY.isEmpty())
         return;

      CoopBonusXYItem itemXY;
      for (CoopBonusXY usedBonusXY : usedBonusesXY)
         {
         if (usedBonusXY.filteredItems != null)
            for (CoopBonusXYItem filteredItem : usedBonusXY.filteredItems)
               {
               itemXY = findItemByXX(filteredItem.xx);
               if (itemXY == null)
                  throw new Exception(Nat.nox("Použitý kupón %1, filter odkazuje na neexistujúci "
                        + "riadok položky", usedBonusXY.bonus.bonusCode));

               if (decQuantity(itemXY, filteredItem.quantity) != filteredItem.quantity)
                  throw new Exception(Nat.nox("Použitý kupón %1, filter odkazuje na riadok s "
                        + "nedostatočným množstvom položky", usedBonusXY.bonus.bonusCode));
               } //for (vsetky polozky filtra)
         
         for (CoopBonusXYDiscount discountItem : usedBonusXY.discountItems)
            {
            itemXY = findItemByXX(discountItem.vazbaXx);
            if (itemXY == null)
               throw new Exception(Nat.nox("Použitý kupón %1 odkazuje na neexistujúci "
                     + "riadok položky", usedBonusXY.bonus.bonusCode));

            if (decQuantity(itemXY, discountItem.quantity) != discountItem.quantity)
               throw new Exception(Nat.nox("Použitý kupón %1 odkazuje na riadok s "
                     + "nedostatočným množstvom položky", usedBonusXY.bonus.bonusCode));
            } //for (vsetky polozky zľavy)
         } //for (vsetky pouzité bonusy)
      } //decreaseByUsedBonuses()
   
   /**
    * Returns the first row whose xx matches, or null if none does.
    */
   private CoopBonusXYItem findItemByXX(String xx)
      {
      CoopBonusXYItem itemXY;
      int i;
      for  (i = 0; i < this.workItemsXY.length; i++)
         {
         itemXY = this.workItemsXY[i];
         if (xx.equals(itemXY.xx))
            return itemXY;
         }
      return null;
      } //findItemByXX()
   
   /**
    * Takes min(quantity, quantityMax) from the row and returns it. For example, a quantity of 5
    * with a maximum of 3 takes 3 and leaves 2. An empty row gives 0.
    */
   private static int decQuantity(CoopBonusXYItem itemXY, int quantityMax)
      {
      if (itemXY.quantity < 1)
         return 0;
      int use = itemXY.quantity > quantityMax ? quantityMax : itemXY.quantity;
      itemXY.quantity -= use;
      return use;
      } //decQuantity()
      
   /**
    * A null price or a price of zero or less gives no discount. A free item returns the full price
    * without the checks below.
    */
   private static BigDecimal calcDiscount(CoopBonus bonus, BigDecimal price)
      {
      BigDecimal discount = null;
      
      if ((price == null) || (price.signum() < 1))
         return null;
      
      if (bonus.isXYPevnaZlava())
         discount = bonus.amount;
      else
      if (bonus.isXYPevnaSuma())
         discount = price.subtract(bonus.amount);
      else
      if (bonus.isXYPercent())
         discount = calcDiscountByPercent(price, bonus.amount);
      else
      if (bonus.isXYZadarmo())
         return price;
      else
         return null;

      // Both the discount and the price left after it must stay above zero once rounded to cents.
      // For example, a fixed discount of 3.00 on 2.50 is rejected. The unrounded discount is what
      // gets returned.
      if (round2(discount).signum() < 1)
         return null;
      if (round2(price.subtract(discount)).signum() < 1)
         return null;
      return discount;
      } //calcDiscount()
   
   /**
    * @param price cena
    * @param percent percento, napr. 6.5 znamena 6.5 %
    * @return celkova vyska zlavy v EUR; napr. price = 10.00, percento=1.5,
    *       return 0.15
    */
   public static BigDecimal calcDiscountByPercent(BigDecimal price, BigDecimal percent)
      {
      if (price == null)
         return null;
      if ((price.signum() == 0) || (percent == null) || (percent.signum() == 0))
         return KasaUtilities.SUMA_ZERO;
      
      // Example: a price of 3.99 at 12.5 percent gives 3.99 × 0.125 = 0.49875, kept at five
      // decimals.
      BigDecimal ret = percent.movePointLeft(2);
      ret = price.multiply(ret);
      ret = ret.setScale(5, RoundingMode.HALF_UP);
      return ret;
      } //calcDiscountByPercent()

   private static BigDecimal round2(BigDecimal amount)
      {
      // Used only to test signs at cent precision.
      return amount.setScale(2, RoundingMode.HALF_UP);
      } //round2()
   
   private static Comparator<CoopBonusXYItem> comparatorPriceQuantity()
      {
      return CoopBonusSolverXY::comparatorPriceQuantity;
      }
   
   /**
    * Lower price first. At equal prices the larger quantity comes first, so rows of 2 and 5 units
    * at 1.00 sort with the 5-unit row ahead.
    */
   private static int comparatorPriceQuantity(CoopBonusXYItem first, CoopBonusXYItem second)
      {
      int c = first.price.compareTo(second.price); // first.price ascending
      if (c == 0)
         c = second.quantity - first.quantity;     // second.quantity descending
      
      return c;
      } //comparatorPriceQuantity()

   }   //class CoopBonusSolverXY
