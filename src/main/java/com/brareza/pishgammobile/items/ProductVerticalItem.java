package com.brareza.pishgammobile.items;

/**
 * A product card of the vertical and grid product lists: the same fields as a horizontal card.
 */
public class ProductVerticalItem extends ProductHorizontalItem {
}
