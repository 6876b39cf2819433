package com.brareza.pishgammobile.items;

/**
 * A product of the wish list: the same fields as a horizontal product card.
 */
public class WishListItem extends ProductHorizontalItem {
}
