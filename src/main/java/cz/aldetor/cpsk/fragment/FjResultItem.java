package cz.aldetor.cpsk.fragment;

/**
 * A row of the results list. The adapter rejects any type other than these two.
 */
public abstract class FjResultItem {

   public static final int ITEM_JOURNEY = 0;
   public static final int ITEM_AD = 1;

   /**
    * Gets the item type, either {@link #ITEM_JOURNEY} or {@link #ITEM_AD}.
    * @return item type
    */
   public abstract int getItemType();
}
